/*
 * Checks the /task endpoints: factory reset, firmware upload and update, reboot, key events and
 * the screenshot. device() creates /cache before the server starts when the host lacks it, and
 * removeCache deletes it afterwards only if this test made it. Delayed actions are checked by
 * idling the main looper past their delay and then looking for the broadcast or the reboot reason;
 * upload builds a one-part multipart body by hand and sends it through the base class's send().
 */
package com.sollario.qjetty;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.PowerManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Test;

/**
 * The /task jobs.
 */
public class TaskTest extends ServerTestBase {
    private static final File CACHE = new File("/cache");
    /**
     * True only when mkdir made the folder, so a /cache that the host already had is never
     * deleted.
     */
    private boolean mMadeCache;

    @Override
    protected void device() {
        // The firmware upload writes to the device's /cache folder.
        mMadeCache = CACHE.mkdir();
    }

    @After
    public void removeCache() {
        if (mMadeCache) {
            CACHE.delete();
        }
    }

    /**
     * The boundary in the header lacks the two leading dashes that each delimiter line adds, and
     * the closing delimiter ends with two more.
     */
    private Response upload(String resource, byte[] file) throws Exception {
        String boundary = "----firmware";
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"update.zip\"\r\n"
                + "Content-Type: application/octet-stream\r\n\r\n").getBytes(UTF_8));
        body.write(file);
        body.write(("\r\n--" + boundary + "--\r\n").getBytes(UTF_8));
        return send(LOCAL, "POST", "/task/" + resource, "multipart/form-data; boundary=" + boundary, body.toByteArray());
    }

    @Test
    public void factoryReset() throws Exception {
        assertEquals(200, send(LOCAL, "POST", "/task/factory_reset", null, null).status);
        // The reset broadcast is delayed: it is absent right after the answer and present after
        // 2.1 s of looper time.
        assertFalse(broadcasts().contains("android.intent.action.MASTER_CLEAR"));
        idle(2100);
        assertTrue(broadcasts().contains("android.intent.action.MASTER_CLEAR"));
    }

    @Test
    public void firmwareUploadIsAnsweredByTheOtaVerifier() throws Exception {
        // A real zip with one 10000-byte entry passes verification, and the temporary file is gone
        // once it has been checked.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("payload.bin"));
            out.write(new byte[10000]);
        }
        Response uploaded = upload("upload_firmware", zip.toByteArray());
        assertEquals(200, uploaded.status);
        assertEquals("success", uploaded.json().getString("result"));
        assertFalse(new File(CACHE, "otapackage.tmp").exists());

        // Plain text is not a zip, so it is refused and no update is started.
        assertEquals(400, upload("upload_firmware", "not a firmware".getBytes(UTF_8)).status);
        assertFalse(broadcasts().contains("qbic.intent.action.EXECUTE_OTA"));

        assertEquals(200, upload("update_firmware", zip.toByteArray()).status);
        // The update starts only after a delay, here passed with 3.1 s of looper time.
        idle(3100);
        assertTrue(broadcasts().contains("qbic.intent.action.EXECUTE_OTA"));
        // A JSON body instead of a multipart upload is refused.
        assertEquals(400, post("/task/update_firmware", "{}").status);

        // Without the cache folder each upload is refused for that, not as one still in progress.
        assertTrue(CACHE.delete());
        for (int i = 0; i < 2; i++) {
            assertEquals("create upload folder failed.", upload("upload_firmware", zip.toByteArray()).json().getString("detail"));
        }
    }

    @Test
    public void executeFirmwareUpdate() throws Exception {
        assertEquals(200, send(LOCAL, "POST", "/task/execute_firmware_update", null, null).status);
        // This update is started after only 10 ms of looper time.
        idle(10);
        assertTrue(broadcasts().contains("qbic.intent.action.EXECUTE_OTA"));
    }

    @Test
    public void reboot() throws Exception {
        assertEquals(200, post("/task/reboot", "{\"reason\":\"nightly\"}").status);
        idle(600);
        // Robolectric's PowerManager shadow records each reboot reason, here the one from the
        // request body.
        assertEquals("[nightly]", shadowOf(service().getSystemService(PowerManager.class)).getRebootReasons().toString());
        // A body that is not valid JSON is a bad request.
        assertEquals(400, post("/task/reboot", "[").status);
    }

    @Test
    public void keyEvent() throws Exception {
        // char takes exactly one character and ASCII takes a 0x hex value, so "ab", a bare "A" and
        // the unknown type scancode are refused; an unknown task gives 404.
        assertEquals(200, post("/task/key_event", "{\"type\":\"char\",\"value\":\"a\"}").status);
        assertEquals(200, post("/task/key_event", "{\"type\":\"ASCII\",\"value\":\"0x41\"}").status);
        assertEquals(400, post("/task/key_event", "{\"type\":\"char\",\"value\":\"ab\"}").status);
        assertEquals(400, post("/task/key_event", "{\"type\":\"ASCII\",\"value\":\"A\"}").status);
        assertEquals(400, post("/task/key_event", "{\"type\":\"scancode\",\"value\":\"30\"}").status);
        assertEquals(404, post("/task/format", "{}").status);
    }

    @Test
    public void screenshot() throws Exception {
        Response shot = get("/task/screenshot");
        assertEquals(200, shot.status);
        assertTrue(shot.headers, shot.headers.contains("Content-Type: image/png"));
        // Compared as raw bytes, since the trimmed text body would change a PNG.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs", "screen.png")), shot.bytes);
        // The servlet deletes the file just after it closes the response, so give it a moment.
        FilenameFilter captures = (dir, name) -> name.startsWith("screenshot");
        // Up to 100 × 20 ms = 2 s for the capture files to go.
        for (int wait = 0; wait < 100 && service().getCacheDir().list(captures).length > 0; wait++) {
            Thread.sleep(20);
        }
        assertEquals(0, service().getCacheDir().list(captures).length);
        assertEquals(404, get("/task/recording").status);
    }
}
