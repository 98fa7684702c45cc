package com.sollario.qjetty.webapp;

import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps one text message for each priority (1000, 2000, 3000), each in its own Settings.System
 * key. The stored value is the posted JSON object.
 */
public class TextMsgServlet extends RestServlet {
    private final static String TAG = TextMsgServlet.class.getSimpleName();

    private static final String KEY_MQTT_TEXTMSG_1000 = "mqtt_msg_1000";
    private static final String KEY_MQTT_TEXTMSG_2000 = "mqtt_msg_2000";
    private static final String KEY_MQTT_TEXTMSG_3000 = "mqtt_msg_3000";

    private static final int INT_PRIORITY_EMERGENCY  = 1000;
    private static final int INT_PRIORITY_HIGH    = 2000;
    private static final int INT_PRIORITY_NORMAL  = 3000;

    private static final String STR_MQTT_KEY_ID = "id";
    private static final String STR_MQTT_KEY_DATA = "data";

    /**
     * The resource must be exactly 1000, 2000 or 3000; any other value gets 400. A missing or
     * empty message still gives 200, with an empty body.
     */
    @Override
    void doGetResource(HttpServletRequest request,
                         HttpServletResponse response, String resource)
            throws ServletException, IOException {
        int type;
        try {
            type = Integer.parseInt(resource);
        } catch (Exception e) {
            QResponse.responseBadRequest(response, "invalid resource:" + resource);
            return;
        }

        String key;
        switch (type) {
            case INT_PRIORITY_EMERGENCY:
                key = KEY_MQTT_TEXTMSG_1000;
                break;
            case INT_PRIORITY_HIGH:
                key = KEY_MQTT_TEXTMSG_2000;
                break;
            case INT_PRIORITY_NORMAL:
                key = KEY_MQTT_TEXTMSG_3000;
                break;
            default:
                QResponse.responseBadRequest(response, "Invalid message type:" + type);
                return;
        }

        String content = Settings.System.getString(getAndroidContext().getContentResolver(), key);
        response.setContentType("application/json;charset=UTF-8");
        response.setStatus(HttpServletResponse.SC_OK);
        if (!TextUtils.isEmpty(content)) {
            PrintWriter writer = response.getWriter();
            writer.println(content);
        }
    }

    /**
     * The request body is read before the resource is validated.
     */
    @Override
    void doPostResource(HttpServletRequest request,
                          HttpServletResponse response, String resource)
            throws ServletException, IOException {
        Log.v(TAG, "resourec:" + resource);
        StringBuffer sb = QUtils.buildStringBufferFromRequest(request);
        if (sb == null) {
            QResponse.responseServerError(response);
        } else {
            int type;
            try {
                type = Integer.parseInt(resource);
            } catch (Exception e) {
                QResponse.responseBadRequest(response, "invalid resource:" + resource);
                return;
            }

            String key;
            switch (type) {
                case INT_PRIORITY_EMERGENCY:
                    key = KEY_MQTT_TEXTMSG_1000;
                    break;
                case INT_PRIORITY_HIGH:
                    key = KEY_MQTT_TEXTMSG_2000;
                    break;
                case INT_PRIORITY_NORMAL:
                    key = KEY_MQTT_TEXTMSG_3000;
                    break;
                default:
                    QResponse.responseBadRequest(response, "Invalid message type:" + type);
                    return;
            }

            // An empty body changes nothing and still answers OK. Otherwise the body must be a
            // JSON object containing "id"; only "id" is checked. The whole object replaces the
            // stored message for that priority.
            if (!sb.toString().isEmpty()) {
                try {
                    JSONObject jobj = new JSONObject(sb.toString());
                    if (jobj.has(STR_MQTT_KEY_ID)) {
                        Settings.System.putString(getAndroidContext().getContentResolver(), key, jobj.toString());
                    } else {
                        QResponse.invalidJsonFormat(response, sb.toString(), "miss key: id or data");
                        return;
                    }
                } catch (JSONException e) {
                    QResponse.invalidJsonFormat(response, sb.toString(), e.getMessage());
                    return;
                }
            }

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
     * The resource is "type/id", for example "2000/17". The message is cleared only if its stored
     * "id" equals the given id. Segments after the second are ignored.
     */
    @Override
    void doDeleteResource(HttpServletRequest request,
                          HttpServletResponse response, String resource)
            throws ServletException, IOException {

        String[] split = resource.split("/");
        try {
            if (split == null || split.length < 2) {
                responseUnsupportedRequest(request, response);
                return;
            }

            // A non-numeric type or id throws and ends up in the unsupported-request response.
            int type  = Integer.parseInt(split[0]);
            long clear_id = Long.parseLong(split[1]);
            String key;

            switch (type) {
                case INT_PRIORITY_EMERGENCY:
                    key = KEY_MQTT_TEXTMSG_1000;
                    break;
                case INT_PRIORITY_HIGH:
                    key = KEY_MQTT_TEXTMSG_2000;
                    break;
                case INT_PRIORITY_NORMAL:
                    key = KEY_MQTT_TEXTMSG_3000;
                    break;
                default:
                    QResponse.responseBadRequest(response, "Invalid message type:" + type);
                    return;
            }

            String current_msg = Settings.System.getString(getAndroidContext().getContentResolver(), key);
            if (TextUtils.isEmpty(current_msg)) {
                QResponse.responseBadRequest(response, "textmsg is empty for type:" + type);
                return;
            }

            JSONObject currentObj = new JSONObject(current_msg);
            long currentId = currentObj.getLong(STR_MQTT_KEY_ID);
            if (currentId != clear_id) {
                // id is not matched
                QResponse.responseBadRequest(response, "textmsg id is incorrect, expected id:" + currentId);
                return;
            }

            // clear current msg
            Settings.System.putString(getAndroidContext().getContentResolver(), key, "");
        } catch (Exception e) {
            Log.e(TAG, "doDeleteResource e:" + e + " \n" + Log.getStackTraceString(e));
            responseUnsupportedRequest(request, response);
            return;
        }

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
