/*
 * Checks the serial endpoints and the serial service against a pair of pseudo-terminals that socat
 * creates before the server starts. The server is pointed at one end through a system property,
 * and the tests read and write the other end as the attached device would. device() runs during
 * the base class's setup, so the pair and the cleared serial properties are in place before the
 * service exists; stopSocat ends the process after each test. Some tests go through HTTP, while
 * others build SerialService directly to check its start-up, a line that cannot be opened, and
 * which rates and postfixes it keeps.
 */
package com.sollario.qjetty;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemProperties;

import com.sollario.serial.SerialService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;

/**
 * The serial line, with socat's pseudo-terminal pair in place of the device's tty.
 */
public class SerialTest extends ServerTestBase {
    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();
    /**
     * Holds both pseudo-terminals open for the length of one test.
     */
    private Process mSocat;
    private File mDevice;
    private File mPeer;

    @Override
    protected void device() throws Exception {
        File dir = mTemp.newFolder();
        // The end the server opens as its tty; mPeer is the end the test reads and writes in the
        // device's place.
        mDevice = new File(dir, "ttyS1");
        mPeer = new File(dir, "peer");
        // raw with echo=0 stops either end from translating or echoing bytes, so what the server
        // writes reaches the peer unchanged and nothing written to the peer comes back.
        mSocat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + mDevice, "pty,raw,echo=0,link=" + mPeer)
                .inheritIO().start();
        // socat makes the links after it starts, so this waits up to 100 × 50 ms = 5 s for both;
        // it carries on either way, and a slow start shows up as a failed assertion.
        for (int i = 0; i < 100 && !(mDevice.exists() && mPeer.exists()); i++) {
            Thread.sleep(50);
        }
        // The service looks up its line through this property, so it must be set before the base
        // class starts the server.
        SystemProperties.set("ro.qbic.serial.dev", mDevice.getPath());
        // Empty values leave the service on its defaults, which the tests expect to be disabled,
        // 9600 baud and a cr postfix.
        for (String key : new String[] {"persist.sys.qbic-serial-enable", "persist.sys.qbic-serial-baudrate",
                "persist.sys.qbic-serial-postfix"}) {
            SystemProperties.set(key, "");
        }
        // Serial and presence are refused together, so presence starts off to let the tests switch
        // serial on.
        SystemProperties.set("persist.sys.qbic-presence-enable", "false");
    }

    @After
    public void stopSocat() {
        mSocat.destroy();
    }

    /**
     * Polls available() instead of blocking in read(), so a byte that never arrives ends the loop
     * after 5 s with a short string, and the caller's assertEquals shows what did arrive. count is
     * a byte count.
     */
    private String readPeer(int count) throws Exception {
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        try (FileInputStream in = new FileInputStream(mPeer)) {
            long deadline = System.currentTimeMillis() + 5000;
            while (received.size() < count && System.currentTimeMillis() < deadline) {
                if (in.available() > 0) {
                    received.write(in.read());
                } else {
                    Thread.sleep(10);
                }
            }
        }
        return received.toString("UTF-8");
    }

    @Test
    public void serialEnabledAndCommand() throws Exception {
        // Before it is enabled, the status reports the defaults as strings and both command verbs
        // answer 405.
        assertEquals("{\"enabled\":\"false\",\"baudrate\":\"9600\",\"postfix\":\"cr\"}", get("/serial/enabled").body);
        assertEquals(405, get("/serial/command").status);
        assertEquals(405, post("/serial/command", "{\"command\":\"PWR ON\"}").status);

        JSONObject enabled = post("/serial/enabled", "{\"enabled\":true,\"baudrate\":19200,\"postfix\":\"CRLF\"}").json();
        assertEquals("true", enabled.getString("enabled"));
        assertEquals("19200", enabled.getString("baudrate"));
        assertEquals("crlf", enabled.getString("postfix"));
        // stty reads the speed the device end actually has, which proves the rate reached the tty
        // and was not only stored.
        Process stty = new ProcessBuilder("stty", "-F", mDevice.getPath()).start();
        assertTrue(new String(stty.getInputStream().readAllBytes(), UTF_8).contains("speed 19200 baud"));

        assertEquals("{}", get("/serial/command").body);
        assertEquals("ok", post("/serial/command", "{\"command\":\"PWR ON\"}").json().getString("result"));
        // 8 bytes: six for PWR ON plus CR and LF from the crlf postfix.
        assertEquals("PWR ON\r\n", readPeer(8));
        // Two lines in one write; the poll below expects the last one, STATUS 1, to become the
        // current command rather than VOL 12.
        try (FileOutputStream out = new FileOutputStream(mPeer)) {
            out.write("VOL 12\rSTATUS 1\n".getBytes(UTF_8));
        }
        String command = null;
        // Up to 100 polls 20 ms apart, about 2 s, for the server to read the line.
        for (int i = 0; i < 100 && !"STATUS 1".equals(command); i++) {
            Thread.sleep(20);
            command = get("/serial/command").json().optString("command", null);
        }
        assertEquals("STATUS 1", command);

        // A request keeps every field that it leaves out.
        assertEquals("{\"enabled\":\"true\",\"baudrate\":\"19200\",\"postfix\":\"crlf\"}", post("/serial/enabled", "{}").body);
        // Disabling keeps the rate and postfix, and afterwards the command endpoint is refused
        // again.
        assertEquals("{\"enabled\":\"false\",\"baudrate\":\"19200\",\"postfix\":\"crlf\"}",
                post("/serial/enabled", "{\"enabled\":false}").body);
        assertEquals(405, get("/serial/command").status);
    }

    @Test
    public void serialAndPresenceAreNotOnTogether() throws Exception {
        // Each side is refused with 500 while the other is on, and the refused side stays off.
        assertEquals(200, post("/serial/enabled", "{\"enabled\":true}").status);
        assertEquals(500, post("/presence/enabled", "{\"value\":true}").status);
        assertFalse(get("/presence/enabled").json().getBoolean("value"));
        assertEquals(200, post("/serial/enabled", "{\"enabled\":false}").status);
        assertEquals(200, post("/presence/enabled", "{\"value\":true}").status);
        assertEquals(500, post("/serial/enabled", "{\"enabled\":true}").status);
        assertEquals("false", get("/serial/enabled").json().getString("enabled"));
    }

    @Test
    public void wantedStateIsAppliedWhenTheServiceIsCreated() throws Exception {
        // With this wish stored before construction, the service is expected to open the line at
        // once, write PING with the default CR postfix (5 bytes) and keep the property true after
        // close.
        SystemProperties.set("persist.sys.qbic-serial-enable", "true");
        SerialService service = new SerialService(RuntimeEnvironment.getApplication());
        try {
            assertTrue(service.getSerialEnabledState());
            assertEquals("OK", service.sendSerialCommand("PING"));
            assertEquals("PING\r", readPeer(5));
        } finally {
            service.close();
        }
        assertTrue(Boolean.parseBoolean(SystemProperties.get("persist.sys.qbic-serial-enable")));
    }

    @Test
    public void lineThatCannotBeOpenedStaysDisabled() throws Exception {
        // A path that does not exist, so opening the line fails.
        SystemProperties.set("ro.qbic.serial.dev", new File(mDevice.getParent(), "missing").getPath());
        SerialService service = new SerialService(RuntimeEnvironment.getApplication());
        assertFalse(service.setSerialEnabledState(true));
        // With the line never opened, sending and reading return null rather than throwing.
        assertNull(service.sendSerialCommand("PING"));
        assertNull(service.getSerialCommand());

        // A plain file opens but is no tty, so stty fails.
        File plain = new File(mDevice.getParent(), "plain");
        plain.createNewFile();
        SystemProperties.set("ro.qbic.serial.dev", plain.getPath());
        assertFalse(new SerialService(RuntimeEnvironment.getApplication()).setSerialEnabledState(true));
    }

    @Test
    public void onlySupportedRatesAndPostfixesAreKept() {
        SerialService service = new SerialService(RuntimeEnvironment.getApplication());
        assertEquals(9600, service.getSerialBaudRate());
        assertEquals("cr", service.getSerialPostFix());
        // Each setter returns the value now in effect: 0 and 14400 are not taken, so the rate
        // stays 115200; "None" is stored lowercased, "" and "tab" leave it at none, and "lf" is
        // taken.
        assertEquals(115200, service.setSerialBaudRate(115200));
        assertEquals(115200, service.setSerialBaudRate(0));
        assertEquals(115200, service.setSerialBaudRate(14400));
        assertEquals("none", service.setSerialPostFix("None"));
        assertEquals("none", service.setSerialPostFix(""));
        assertEquals("none", service.setSerialPostFix("tab"));
        assertEquals("lf", service.setSerialPostFix("lf"));
    }
}
