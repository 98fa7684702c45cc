/*
 * start sets the model, the system properties, disk and memory figures, Ethernet and Wi-Fi stubs
 * and an OTA receiver before it creates the service, so the service sees all of them from onCreate
 * onward. serve calls start and then turns the main looper in 10 ms steps forever. copyPresenceKit
 * uses copyTree to give each run its own copy of the presence kit.
 */
package com.sollario.qjetty;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.net.IEthernetManager;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.SystemProperties;

import com.sollario.common.OtaDefines;
import com.sollario.common.QbicUtils;
import com.sollario.stubs.EthernetService;
import com.sollario.stubs.OtaVerifier;
import com.sollario.stubs.WifiRadio;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The host: installs the device's stand-ins, creates QJettyService and keeps the main looper
 * running until the process is stopped. Started by the README's start command, not by mvn test.
 */
@RunWith(RobolectricTestRunner.class)
public class QJettyHost {

    @Test
    public void serve() throws Exception {
        start();
        System.out.println("QJetty serves http://localhost:" + QbicUtils.QJETTY_PORT + "/v1; presence kit in "
                + SystemProperties.get("ro.qbic.presence.dir") + "; stop with Ctrl-C");
        // Each pass sleeps 10 ms of real time and advances the main looper by the same amount, so
        // messages and delayed work posted there actually run.
        while (true) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Installs the stand-ins, then creates the service as the device would.
     */
    public static ServiceController<QJettyService> start() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        // The model comes from -Dqbic.model, with a default when it is absent, and is set on both
        // Build.MODEL and ro.product.model.
        String model = System.getProperty("qbic.model", "TD-1060");
        ShadowBuild.setModel(model);
        SystemProperties.set("ro.product.model", model);
        SystemProperties.set("ro.qbic.presence.dir", copyPresenceKit().toString());
        // Any property starting with ro. or persist. is copied after the presence folder is set,
        // so a ro.qbic.presence.dir given with -D replaces the copied kit.
        System.getProperties().stringPropertyNames().stream()
                .filter(key -> key.startsWith("ro.") || key.startsWith("persist."))
                .forEach(key -> SystemProperties.set(key, System.getProperty(key)));

        File disk = new File("/");
        // The data folder and the OTA root both report the host disk's total, free and usable
        // space, converted to Robolectric StatFs blocks.
        for (String path : new String[] {Environment.getDataDirectory().getPath(), new File(OtaDefines.STR_OTA_ROOT).getPath()}) {
            ShadowStatFs.registerStats(path, (int) (disk.getTotalSpace() / ShadowStatFs.BLOCK_SIZE),
                    (int) (disk.getFreeSpace() / ShadowStatFs.BLOCK_SIZE),
                    (int) (disk.getUsableSpace() / ShadowStatFs.BLOCK_SIZE));
        }
        // The com.sun extension of the OS bean gives ActivityManager the host's real total and
        // free memory.
        com.sun.management.OperatingSystemMXBean os =
                (com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = os.getTotalMemorySize();
        memory.availMem = os.getFreeMemorySize();
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);

        // Ethernet answers from the EthernetService stub, Wi-Fi shows the stub's scan results and
        // saved networks, and an OtaVerifier receives the end-of-OTA broadcast.
        ShadowServiceManager.addBinderService(Context.ETHERNET_SERVICE, IEthernetManager.class, new EthernetService());
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setScanResults(WifiRadio.scanResults());
        WifiRadio.savedNetworks().forEach(wifi::addNetwork);
        app.registerReceiver(new OtaVerifier(), new IntentFilter(OtaDefines.STR_ACTION_END_OTA));

        // Only create is called, so onCreate runs but no start command is delivered.
        return Robolectric.buildService(QJettyService.class).create();
    }

    /**
     * Copies stubs/presence to a scratch folder under target/, so that a run leaves the tree as it
     * was.
     */
    private static Path copyPresenceKit() throws IOException {
        Path source = Paths.get("stubs", "presence");
        // A new, uniquely named folder with the prefix presence inside target, which is created
        // first if missing.
        Path target = Files.createTempDirectory(Files.createDirectories(Paths.get("target")), "presence");
        copyTree(source, target);
        return target;
    }

    /**
     * Copies the files under source to the same places under target, replacing the files there
     * and creating the folders that target lacks.
     */
    static void copyTree(Path source, Path target) throws IOException {
        // Files.walk lists a folder before its contents and must be closed, hence the try block.
        try (Stream<Path> files = Files.walk(source)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                // The source root relativizes to the empty path, so it maps onto target itself.
                Path copy = target.resolve(source.relativize(file).toString());
                // Copying a folder makes an empty folder, so parents exist before their files are
                // copied; folders already present are skipped because replacing a non-empty folder
                // would throw.
                if (!Files.isDirectory(copy)) {
                    Files.copy(file, copy, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
