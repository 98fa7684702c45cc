/*
 * Robolectric tests for the shared helpers in QbicUtils and QbicInterfaceInstance, called directly
 * rather than through HTTP. They check how URLs are classified and rewritten, how sizes are
 * formatted and rounded to blocks, zip extraction, folder listing, notification volume clamping
 * and reading the user agent from a worker thread. Files are made in a JUnit temporary folder, so
 * each test starts from an empty tree.
 */
package com.sollario.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The common helpers that no servlet reaches.
 */
@RunWith(RobolectricTestRunner.class)
public class CommonTest {
    /**
     * TemporaryFolder makes a fresh folder before each test and deletes it after, so the file
     * tests never see each other's files.
     */
    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    @Test
    public void urlsAreToldApartByHostPortAndPath() throws Exception {
        // A host and path with no scheme still count as a URL, while the empty string does not.
        assertTrue(QbicUtils.isUrl("example.com/a.smil"));
        assertFalse(QbicUtils.isUrl(""));
        assertTrue(QbicUtils.isLocalhostUrl("localhost:8080/local/a.png"));
        assertTrue(QbicUtils.isLocalhostUrl("http://127.0.0.1/x"));
        assertTrue(QbicUtils.isRemoteUrl("https://example.com/x"));
        // A localhost host makes a URL local whether or not it has a scheme, so it is not counted
        // as remote.
        assertFalse(QbicUtils.isRemoteUrl("http://localhost/x"));
        assertTrue(QbicUtils.isLocalhostJarvisUrl("http://localhost:8080/local/a.png"));
        // Only port 8080 matches the local resource form; the same path on 9090 is refused.
        assertFalse(QbicUtils.isLocalhostJarvisUrl("http://localhost:9090/local/a.png"));
        assertTrue(QbicUtils.isLocalhostDeprecatedMntUrl("http://localhost:8080/mnt/internal_storage/l/a.png"));
        // The localhost /local/ path maps onto /data/jarvis/resource/local/ and the next assertion
        // maps it back; a file under the cache folder has no URL and yields null.
        assertEquals("/data/jarvis/resource/local/a.png",
                QbicUtils.getFilePathFromLocalhostJarvisUrl("localhost:8080/local/a.png"));
        assertEquals("http://localhost:8080/local/a.png",
                QbicUtils.getUrlFromLocalhostJarvisFilePath("/data/jarvis/resource/local/a.png"));
        assertNull(QbicUtils.getUrlFromLocalhostJarvisFilePath("/data/jarvis/resource/cache/a.png"));
        assertEquals("", QbicUtils.filteredUrl("content://settings/system"));

        // Port 80 is dropped only for http and 443 only for https, so http on 443 keeps its port;
        // path and query pass through unchanged.
        assertEquals("http://a.example/p?q=1", QbicUtils.removeUrlDefaultPort(new URL("http://a.example:80/p?q=1")).toString());
        assertEquals("https://a.example/", QbicUtils.removeUrlDefaultPort(new URL("https://a.example:443/")).toString());
        assertEquals("http://a.example:443/", QbicUtils.removeUrlDefaultPort(new URL("http://a.example:443/")).toString());
    }

    @Test
    public void sizesAreRoundedToBlocksAndFormatted() throws Exception {
        // 5368709120 divided by 1048576 is 5120, printed with a grouping comma and MB; 1023 stays
        // in bytes with no unit, and 2048 becomes 2KB.
        assertEquals("5,120MB", QbicUtils.formatSize(5368709120L));
        assertEquals("1,023", QbicUtils.formatSize(1023));
        assertEquals("2KB", QbicUtils.formatSize(2048));

        // Sizes count whole blocks of the data partition: a file one byte over a block takes two
        // blocks, and an empty file takes none.
        long block = QbicUtils.getDataPartitionBlockSizeLong();
        File dir = mTemp.newFolder();
        File small = new File(dir, "small");
        Files.write(small.toPath(), new byte[(int) block + 1]);
        File empty = new File(dir, "empty");
        empty.createNewFile();
        assertEquals(2 * block, QbicUtils.getDataPartitionFileSize(small));
        assertEquals(0, QbicUtils.getDataPartitionFileSize(empty));
        // The total equals the small file alone, so in this call neither the empty file nor the
        // folder adds any blocks.
        assertEquals(2 * block, QbicUtils.getTotalUsedSize(Arrays.asList(small, empty, dir), false));
    }

    @Test
    public void unzipKeepsEntriesInsideTheDestination() throws Exception {
        File dir = mTemp.newFolder();
        File zip = new File(dir, "content.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // The entries are a folder entry, a file under it, a name that climbs above the
            // destination with .., and a file whose folders have no entry of their own.
            out.putNextEntry(new ZipEntry("media/"));
            out.putNextEntry(new ZipEntry("media/a.txt"));
            out.write("hello".getBytes("UTF-8"));
            out.putNextEntry(new ZipEntry("../escaped.txt"));
            out.write("outside".getBytes("UTF-8"));
            out.putNextEntry(new ZipEntry("docs/manual/b.txt"));
            out.write("no folder entry".getBytes("UTF-8"));
        }
        File dest = new File(dir, "dest");
        // dest does not exist yet; unzipFile must create it, along with docs/manual for the last
        // entry.
        QbicUtils.unzipFile(zip.getPath(), dest.getPath());
        assertEquals("hello", new String(Files.readAllBytes(new File(dest, "media/a.txt").toPath()), "UTF-8"));
        assertEquals("no folder entry", new String(Files.readAllBytes(new File(dest, "docs/manual/b.txt").toPath()), "UTF-8"));
        // The .. entry would land beside dest in the temporary folder, so its absence there shows
        // extraction stays inside the destination.
        assertFalse(new File(dir, "escaped.txt").exists());
    }

    @Test
    public void folderListingsFilterAndRecurse() throws Exception {
        File dir = mTemp.newFolder();
        new File(dir, "sub").mkdir();
        for (String name : new String[] {"a.png", ".hidden", "b.tmp", "sub/c.png", "sub/.d"}) {
            new File(dir, name).createNewFile();
        }
        // With recursion on, "." and ".tmp" drop the dot files and the .tmp file at every level,
        // while the folder sub is listed along with its file.
        List<String> names = QbicUtils.getDirFiles(dir.getPath(), true, ".", ".tmp").stream()
                .map(File::getName).sorted().collect(Collectors.toList());
        assertEquals(Arrays.asList("a.png", "c.png", "sub"), names);
        // Without recursion or filters the four top-level entries come back: a.png, .hidden, b.tmp
        // and sub.
        assertEquals(4, QbicUtils.getDirFiles(dir.getPath(), false, null, null).size());
        // A path naming a file instead of a folder yields an empty list, not an error.
        assertTrue(QbicUtils.getDirFiles(new File(dir, "a.png").getPath(), true, null, null).isEmpty());

        File shared = new File(dir, "shared");
        QbicUtils.mk777dirIfNeed(shared.getPath());
        assertTrue(shared.isDirectory() && shared.canWrite() && shared.canExecute());
    }

    @Test
    public void notificationVolumeIsClampedToTheStreamRange() {
        Context context = RuntimeEnvironment.getApplication();
        QbicInterface qbic = QbicInterfaceInstance.getInstance(context);
        int max = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE))
                .getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
        assertEquals(max, qbic.getMaxNotificationVolume());
        // Values above the maximum are stored as the maximum, negatives as 0, and values in range
        // unchanged.
        qbic.setNotificationVolume(max + 5);
        assertEquals(max, qbic.getNotificationVolume());
        qbic.setNotificationVolume(-3);
        assertEquals(0, qbic.getNotificationVolume());
        qbic.setNotificationVolume(2);
        assertEquals(2, qbic.getNotificationVolume());
        // A null context yields no instance instead of an exception.
        assertNull(QbicInterfaceInstance.getInstance(null));
    }

    @Test
    public void userAgentIsReadOnThePageBridgeThread() throws Exception {
        QbicInterface qbic = QbicInterfaceInstance.getInstance(RuntimeEnvironment.getApplication());
        // getUserAgent runs on a new thread, not the test thread; get blocks until it finishes and
        // rethrows anything it threw.
        FutureTask<String> bridge = new FutureTask<>(qbic::getUserAgent);
        new Thread(bridge).start();
        assertTrue(bridge.get().startsWith("Mozilla/"));
    }
}
