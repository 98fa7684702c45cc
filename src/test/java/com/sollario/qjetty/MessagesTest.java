/*
 * Robolectric tests for the text message and video wall endpoints, driven over HTTP through
 * ServerTestBase. Text messages are kept per numbered slot and deleted by id. Video wall settings
 * round-trip as JSON, and a calibration request starts an activity whose extras are checked
 * through the application shadow.
 */
package com.sollario.qjetty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * Text messages and the video wall.
 */
public class MessagesTest extends ServerTestBase {

    @Test
    public void textMessages() throws Exception {
        // An empty slot answers with an empty body, not an error.
        assertEquals("", get("/textmsg/1000").body);
        assertEquals(200, post("/textmsg/1000", "{\"id\":7,\"data\":\"Fire drill at noon\"}").status);
        assertEquals(200, post("/textmsg/3000", "{\"id\":8,\"data\":\"Welcome\"}").status);
        assertEquals("Fire drill at noon", get("/textmsg/1000").json().getString("data"));
        assertEquals(8, get("/textmsg/3000").json().getInt("id"));

        // Deleting needs the id of the message in that slot: 8 lives in slot 3000, so removing it
        // from 1000 fails; deleting 7 a second time fails too, and slot 3000 is untouched.
        assertEquals(400, delete("/textmsg/1000/8").status);
        assertEquals(200, delete("/textmsg/1000/7").status);
        assertEquals("", get("/textmsg/1000").body);
        assertEquals(400, delete("/textmsg/1000/7").status);
        assertEquals(8, get("/textmsg/3000").json().getInt("id"));

        // 1500 and high are not accepted slot numbers, a body without id is refused, and slot 4000
        // cannot be read.
        assertEquals(400, post("/textmsg/1500", "{\"id\":9}").status);
        assertEquals(400, post("/textmsg/high", "{\"id\":9}").status);
        assertEquals(400, post("/textmsg/2000", "{\"data\":\"no id\"}").status);
        assertEquals(400, get("/textmsg/4000").status);
        // A delete without an id has no handler, hence 404.
        assertEquals(404, delete("/textmsg/2000").status);
    }

    @Test
    public void videoWall() throws Exception {
        JSONObject settings = get("/videowall/settings").json();
        assertFalse(settings.getBoolean("enabled"));
        assertEquals(200, post("/videowall/settings", "{\"enabled\":true,\"origin\":\"1920,0\",\"auto_fit\":false}").status);
        // The settings come back exactly as posted, field order included.
        assertEquals("{\"enabled\":true,\"origin\":\"1920,0\",\"auto_fit\":false}", get("/videowall/settings").body);

        assertEquals(200, post("/videowall/calibration", "{\"display_id\":2,\"pattern\":\"grid\",\"enabled\":true}").status);
        // Its class name and extras carry the posted display_id and pattern.
        Intent calibration = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.sollario.videowallCalibration.CalibrationActivity", calibration.getComponent().getClassName());
        assertEquals(2, calibration.getIntExtra("display_id", 0));
        assertEquals("grid", calibration.getStringExtra("pattern"));

        // enabled must be a boolean, and layout cannot be read.
        assertEquals(400, post("/videowall/settings", "{\"enabled\":\"maybe\"}").status);
        assertEquals(400, get("/videowall/layout").status);
    }
}
