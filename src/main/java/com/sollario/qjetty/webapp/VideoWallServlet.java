/*
 * Exposes video wall settings over REST under two keys. GET "settings" reads the PTPd-enabled
 * flag, the SMIL origin and the SMIL auto-fit flag through SettingControl and returns them as
 * JSON, and POST "settings" writes back whichever of those three fields the body contains. POST
 * "calibration" copies the recognised fields of the body into a Bundle and starts an external
 * calibration activity with it as extras. Any other key is rejected as a bad request, and
 * successful POSTs reply {"value":"OK"}.
 */
package com.sollario.qjetty.webapp;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoWallServlet extends RestServlet {
    private static final String TAG = VideoWallServlet.class.getSimpleName();
    /**
     * Resource keys compared with the key argument. The field names below serve both as JSON field
     * names and as Bundle extra names, so each JSON field and its extra share one name.
     */
    private static final String KEY_SETTINGS = "settings";
    private static final String KEY_CALIBRATION = "calibration";

    private static final String ENABLED = "enabled";
    private static final String ORIGIN = "origin";
    private static final String AUTO_FIT = "auto_fit";

    /**
     * These fields are copied only by parseJson2Bundle for the calibration request; the settings
     * handlers ignore them.
     */
    private static final String DISPLAY_ID = "display_id";
    private static final String PATTERN = "pattern";
    private static final String ROOT_LAYOUT = "root_layout";

    @Override
    void doGetResource(HttpServletRequest request, HttpServletResponse response, String key)
            throws ServletException, IOException {
        Log.d(TAG, "doGetResource!!!");
        // Stays null unless a known key fills it, and the null check below turns any other key
        // into a bad request.
        JSONObject jsonObject = null;

        if (key.equals(KEY_SETTINGS)) {
            jsonObject = new JSONObject();

            // SettingControl.getInstance is called once per value, each time with the same Android
            // context and content resolver.
            boolean isEnabled = SettingControl.getInstance(getAndroidContext(), getAndroidContentResolver()).getPTPdEnabled();
            String origin = SettingControl.getInstance(getAndroidContext(), getAndroidContentResolver()).getSMILOrigin();
            boolean autoFit = SettingControl.getInstance(getAndroidContext(), getAndroidContentResolver()).getSMILAutoFit();
            Log.d(TAG, isEnabled + ", " + origin + ", " + autoFit);
            try {
                jsonObject.put(ENABLED, isEnabled);
                jsonObject.put(ORIGIN, origin);
                jsonObject.put(AUTO_FIT, autoFit);
            } catch (JSONException e) {
                Log.e(TAG, "Put json object exception: " + e);
                e.printStackTrace();
                QResponse.responseServerError(response);
                return;
            }
        }

        if (jsonObject == null) {
            QResponse.responseBadRequest(response, "un-recognized command " + key);
        } else {
            // jsonObject is the response
            response.setContentType("application/json;charset=UTF-8");
            response.setStatus(HttpServletResponse.SC_OK);
            PrintWriter writer = response.getWriter();
            writer.println(jsonObject);
        }
    }


    @Override
    void doPostResource(HttpServletRequest request, HttpServletResponse response, String key)
            throws ServletException, IOException {
        // Exam whether the post request is valid
        StringBuffer sb = QUtils.buildStringBufferFromRequest(request);
        if (sb == null) {
            QResponse.responseServerError(response);
        } else {
            if (key.equals(KEY_SETTINGS)) {
                try {
                    JSONObject jobj = new JSONObject(sb.toString());
                    // Each field is optional and applied on its own, so {"origin":"x"} changes
                    // only the origin. If a later field has the wrong type, the getter throws
                    // after earlier fields were already written, and the reply is
                    // invalidJsonFormat.
                    if (jobj.has(ENABLED)) {
                        boolean value = jobj.getBoolean(ENABLED);
                        SettingControl.getInstance(getAndroidContext(), getAndroidContentResolver()).setPTPdEnabled(value);
                    }

                    if (jobj.has(ORIGIN)) {
                        String value = jobj.getString(ORIGIN);
                        SettingControl.getInstance(getAndroidContext(), getAndroidContentResolver()).setSMILOrigin(value);
                    }

                    if (jobj.has(AUTO_FIT)) {
                        boolean value = jobj.getBoolean(AUTO_FIT);
                        SettingControl.getInstance(getAndroidContext(), getAndroidContentResolver()).setSMILAutoFit(value);
                    }

                } catch (JSONException e) {
                    QResponse.invalidJsonFormat(response, sb.toString(), e.getMessage());
                    return;
                }

            } else if (key.equals(KEY_CALIBRATION)){
                try {
                    Log.d(TAG, "calibration");
                    JSONObject jobj = new JSONObject(sb.toString());
                    // A null Bundle means a field had the wrong type. An empty body object {}
                    // still yields an empty Bundle and starts the activity.
                    Bundle data = parseJson2Bundle(jobj);
                    if (data == null) {
                        QResponse.responseBadRequest(response, "Invalid calibration settings.");
                        return;
                    }

                    Intent i = new Intent();
                    i.setClassName("com.sollario.videowallCalibration",
                            "com.sollario.videowallCalibration.CalibrationActivity");
                    // NEW_TASK lets startActivity run from a context that is not an Activity.
                    // RESET_TASK_IF_NEEDED lets an existing task of the calibration app be reset
                    // when it is brought forward.
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    // attach bundle information
                    i.putExtras(data);
                    getAndroidContext().startActivity(i);

                } catch (JSONException e) {
                    QResponse.invalidJsonFormat(response, sb.toString(), e.getMessage());
                    return;
                }
            } else {
                QResponse.responseBadRequest(response, "un-recognized command " + key);
                return;
            }
            // Reached only when the settings or calibration branch finished without returning, so
            // both branches share this OK reply.
            response.setContentType("application/json;charset=UTF-8");
            response.setStatus(HttpServletResponse.SC_OK);
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("value", "OK");
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }
            PrintWriter writer = response.getWriter();
            writer.println(jsonObject.toString());
        }
    }

    /**
     * Copies only the six known fields into a Bundle, using typed getters, and drops any other
     * keys. Any exception discards the partial Bundle and returns null: for example,
     * "display_id":"abc" makes getInt throw, and the caller then answers a bad request.
     */
    private Bundle parseJson2Bundle(JSONObject obj) {
        Bundle rtn = new Bundle();
        Log.d(TAG, obj.toString());
        try {
            if (obj.has(ENABLED)) {
                rtn.putBoolean(ENABLED, obj.getBoolean(ENABLED));
            }
            if (obj.has(ORIGIN)) {
                rtn.putString(ORIGIN, obj.getString(ORIGIN));
            }
            if (obj.has(AUTO_FIT)) {
                rtn.putBoolean(AUTO_FIT, obj.getBoolean(AUTO_FIT));
            }
            if (obj.has(ROOT_LAYOUT)) {
                rtn.putString(ROOT_LAYOUT, obj.getString(ROOT_LAYOUT));
            }
            if (obj.has(DISPLAY_ID)) {
                rtn.putInt(DISPLAY_ID, obj.getInt(DISPLAY_ID));
            }
            if (obj.has(PATTERN)) {
                rtn.putString(PATTERN, obj.getString(PATTERN));
            }
        } catch (JSONException je) {
            Log.d(TAG, je.toString());
            rtn = null;
        } catch (Exception e) {
            Log.d(TAG, e.toString());
            rtn = null;
        }

        return rtn;
    }
}
