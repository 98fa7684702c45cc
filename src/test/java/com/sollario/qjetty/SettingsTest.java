/*
 * Checks the /settings endpoints through the base class: the list, single reads, a write of each
 * kind with what reads back, refused values, and the HDMI variant chosen by system properties.
 * read() asserts a 200 and returns the value field, and write() wraps a value as {"value": ...}
 * and returns only the status, so each check covers both the answer and what a read gives
 * afterwards. Side effects are looked for in sysfs nodes, system properties and broadcasts sent
 * once the main looper is idled; answerCec plays the TV's part on its own thread.
 */
package com.sollario.qjetty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemProperties;

import org.json.JSONObject;
import org.junit.Test;

/**
 * The /settings jobs.
 */
public class SettingsTest extends ServerTestBase {

    private Object read(String key) throws Exception {
        Response response = get("/settings/" + key);
        // The message names the key and the whole response, so a failing row shows which setting
        // failed and why.
        assertEquals(key + ": " + response, 200, response.status);
        return response.json().get("value");
    }

    private int write(String key, Object value) throws Exception {
        // JSONObject keeps the Java type, so 40 goes out as a JSON number and "bright" as a
        // string.
        return post("/settings/" + key, new JSONObject().put("value", value).toString()).status;
    }

    /**
     * Answers the CEC power query as the TV would: once the app writes 5 to the node, the TV's
     * status replaces it.
     */
    private static void answerCec(String status) {
        // Checks the node every 10 ms until the app's query value appears, then writes the TV's
        // status in its place.
        new Thread(() -> {
            try {
                while (!"5".equals(node("display/HDMI/cec_power_status"))) {
                    Thread.sleep(10);
                }
                node("display/HDMI/cec_power_status", status);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }).start();
    }

    @Test
    public void listAndOneRead() throws Exception {
        JSONObject list = get("/settings").json().getJSONObject("results");
        // The default reboot time is also stored in its persisted system property.
        assertEquals("04:00", list.getString("reboot_time"));
        assertEquals("04:00", SystemProperties.get("persist.sys.qbic-reboot-time"));
        assertEquals("DailyReboot", list.getString("schedule_reboot_mode"));
        assertTrue(list.has("display_brightness"));
        // In the copied sysfs tree the fb0 blank node reads as not blanked, so the panel counts as
        // on.
        assertTrue("fb0 is not blanked", list.getBoolean("display_state"));
        // A panel device lists no resolutions; those appear only with the HDMI properties set.
        assertFalse(list.has("display0_resolution"));
        assertEquals(list.getString("timezone"), read("timezone"));
        // volume is not a known setting, so reading it is a bad request.
        assertEquals(400, get("/settings/volume").status);

        node("graphics/fb0/blank", "2");
        assertFalse("an unknown panel state is left out", get("/settings").json().getJSONObject("results").has("display_state"));
    }

    @Test
    public void oneWriteOfEachKind() throws Exception {
        Object[][] writes = {
                {"ntp_server", "pool.ntp.org", "pool.ntp.org"},
                {"reboot_time", "03:30", "03:30"},
                {"is_reboot_optimized", false, false},
                {"schedule_reboot_mode", "scheduleonoff", "ScheduleOnOff"},
                {"schedule_on_time", "7:05", "7:05"},
                {"schedule_off_time", "22:30", "22:30"},
                {"display_brightness", 40, 40},
                {"content_url", "http://a.example/x.smil", "http://a.example/x.smil"},
                {"smil_content_url", "http://b.example/y.smil", "http://b.example/y.smil"},
                {"adb_enabled", true, true},
                {"player_name", "Lobby", "Lobby"},
                {"play_group", " east ", "east"},
                {"screen_orientation", 270, 3},
                {"timezone", "Asia/Tokyo", "Asia/Tokyo"},
                {"ota_xml_url", "http://ota.example/fw.xml", "http://ota.example/fw.xml"},
                {"app_ota_xml_url", "ota.example/apps.xml", "http://ota.example/apps.xml"},
                {"24_time_format", "enabled", "enabled"},
                {"auto_time_enabled", false, false},
                {"touch_sounds_enabled", true, true},
                {"signeffex_account", " Me@Example.COM ", "me@example.com"},
        };
        for (Object[] setting : writes) {
            String key = (String) setting[0];
            assertEquals(key, 200, write(key, setting[1]));
            assertEquals(key, setting[2], read(key));
        }
        // The later smil_content_url write is what content_url reads back, so the two keys share
        // one value.
        assertEquals("http://b.example/y.smil", read("content_url"));

        assertEquals(200, write("adb_enabled", false));
        assertEquals(200, write("adb_over_tcp", true));
        assertEquals(true, read("adb_over_tcp"));
        assertEquals("enabling adb over tcp turns adb on", true, read("adb_enabled"));

        // The panel: 1 in fb0's blank node is off, 0 is on.
        assertEquals(200, write("is_lcd_on", false));
        assertEquals("1", node("graphics/fb0/blank"));
        assertEquals(false, read("is_lcd_on"));
        assertEquals(200, write("is_lcd_on", true));
        assertEquals("0", node("graphics/fb0/blank"));
        assertEquals(true, read("is_lcd_on"));
        assertEquals(200, write("display_state", false));
        assertEquals(false, read("display_state"));

        // reboot_time and is_reboot_optimized trigger at once; the three schedule writes, once.
        idle(600);
        // 600 ms of looper time lets the single schedule trigger fire, giving 2 + 1 = 3.
        assertEquals(3, broadcasts().stream().filter("com.sollario.action.schedule_reboot_trigger"::equals).count());
        assertFalse(broadcasts().contains("qbic.action.intent.RESET_SAME_CONTENT_URL"));
        // Only a write that repeats the URL already set sends the reset broadcast; the earlier
        // writes did not.
        assertEquals(200, write("content_url", "http://b.example/y.smil"));
        assertTrue(broadcasts().contains("qbic.action.intent.RESET_SAME_CONTENT_URL"));
    }

    @Test
    public void badValuesAreRefusedAndLeaveTheSetting() throws Exception {
        // Each row must get 400: hours or minutes out of range, a missing minute, angles that are
        // not 0, 90, 180 or 270, an unknown zone, a word where a number belongs, and a key that
        // does not exist.
        Object[][] refused = {
                {"schedule_reboot_mode", "Weekly"},
                {"schedule_on_time", "24:00"},
                {"schedule_on_time", "7"},
                {"schedule_off_time", "22:60"},
                {"schedule_off_time", "ten:30"},
                {"screen_orientation", 45},
                {"screen_orientation", -1},
                {"timezone", "Mars/Olympus"},
                {"24_time_format", "yes"},
                {"display_brightness", "bright"},
                {"volume", 3},
        };
        for (Object[] setting : refused) {
            assertEquals(setting[0] + "=" + setting[1], 400, write((String) setting[0], setting[1]));
        }
        // The defaults survive every refused write.
        assertEquals("08:00", read("schedule_on_time"));
        assertEquals("00:00", read("schedule_off_time"));
        assertEquals("DailyReboot", read("schedule_reboot_mode"));
        assertEquals(0, read("screen_orientation"));
        // 2 is taken as an index and read back as is, unlike 270, which became 3.
        assertEquals(200, write("screen_orientation", 2));
        assertEquals(2, read("screen_orientation"));
    }

    @Test
    public void hdmiDeviceHasResolutionsAndDrivesTheTv() throws Exception {
        // These properties are read on each request, since the list changes here without
        // restarting the server.
        SystemProperties.set("ro.qbic.hdmionly", "true");
        SystemProperties.set("ro.qbic.seconddisplay", "true");
        JSONObject list = get("/settings").json().getJSONObject("results");
        assertFalse(list.has("display_brightness"));
        assertTrue(list.has("display1_resolution"));

        assertEquals(200, write("display1_resolution", "1280x720p-60"));
        assertEquals("1280x720p-60", read("display1_resolution"));
        assertEquals(400, get("/settings/display_brightness").status);

        // Both HDMI ports are told to turn the TV on; the state is the TV's CEC answer on port 0.
        assertEquals(200, write("display_state", true));
        assertEquals("1 1", node("display/HDMI/turnontv") + " " + node("display/HDMI1/turnontv"));
        // The read writes the query value, which the thread then replaces with 1; the test expects
        // 1 to count as standby, so display_state reads false.
        answerCec("1");
        assertEquals("in standby", false, read("display_state"));

        // With both ports disconnected, display_state cannot be read, and with the second display
        // also switched off, it cannot be written either.
        node("display/HDMI/connect", "0");
        node("display/HDMI1/connect", "0");
        assertEquals(400, get("/settings/display_state").status);
        SystemProperties.set("ro.qbic.seconddisplay", "false");
        assertEquals("with no HDMI connected", 400, write("display_state", true));

        // Without on/off support the display reads as always on, can't be switched off, and the
        // ScheduleOnOff mode is refused.
        SystemProperties.set("ro.qbic.supp-onoff-disp", "false");
        assertEquals(true, read("display_state"));
        assertEquals(400, write("display_state", false));
        assertEquals(400, write("schedule_reboot_mode", "ScheduleOnOff"));
    }
}
