/*
 * Reads and changes the serial link's settings: the enabled flag, baud rate and postfix. GET
 * reports all three as JSON strings. POST merges whichever fields the body has over the current
 * values and refuses to enable serial while the presence service is on. It then applies the values
 * through the service's setters and reports what those setters return. If the serial service is
 * absent, both methods log the problem and reply with a server error.
 */
package com.sollario.qjetty.webapp;

import android.util.Log;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class SerialEnabledServlet extends RestServlet {
    private static final String TAG = "SerialEnabledServlet";

    @Override
    void doGetList(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        if (getSerialService() == null) {
            Log.e(TAG, "SerialService is not started!");
            QResponse.responseServerError(response);
        } else {
            boolean isEnabled = getSerialService().getSerialEnabledState();
            int baudRate = getSerialService().getSerialBaudRate();
            String postFix = getSerialService().getSerialPostFix();

            JSONObject jsonObject = new JSONObject();
            try {
                // Every value is sent as a string: an enabled service at 9600 baud gives
                // "enabled":"true" and "baudrate":"9600". The postfix is lower-cased.
                jsonObject.put("enabled", String.valueOf(isEnabled));
                jsonObject.put("baudrate", String.valueOf(baudRate));
                jsonObject.put("postfix", postFix.toLowerCase());
            } catch (JSONException e) {
                e.printStackTrace();
                QResponse.responseServerError(response);
                return;
            }

            response.setContentType("application/json;charset=UTF-8");
            response.setStatus(HttpServletResponse.SC_OK);

            PrintWriter writer = response.getWriter();
            writer.println(jsonObject.toString());
        }
    }

    @Override
    void doPostList(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        if (getSerialService() == null) {
            Log.e(TAG, "SerialService is not started!");
            QResponse.responseServerError(response);
        } else {
            // A field that the request leaves out keeps its value.
            boolean enabled = getSerialService().getSerialEnabledState();
            int baudrate = getSerialService().getSerialBaudRate();
            String postfix = getSerialService().getSerialPostFix();

            // A null buffer means the body could not be read, so nothing is changed.
            StringBuffer sb = QUtils.buildStringBufferFromRequest(request);
            if (sb == null) {
                QResponse.responseServerError(response);
            } else {
                try {
                    JSONObject jobj = new JSONObject(sb.toString());
                    // A field of the wrong type raises JSONException, which ends the request with
                    // an invalid-JSON reply before any setting changes.
                    if (jobj.has("enabled")) {
                        enabled = jobj.getBoolean("enabled");
                    }
                    if (jobj.has("baudrate")) {
                        baudrate = jobj.getInt("baudrate");
                    }
                    if (jobj.has("postfix")) {
                        postfix = jobj.getString("postfix");
                    }
                } catch (JSONException e) {
                    QResponse.invalidJsonFormat(response, sb.toString(), e.getMessage());
                    return;
                }

                // The merged value is checked, so a body that leaves out "enabled" is also refused
                // when serial is already enabled and presence is on. Disabling is never blocked.
                if (enabled && getPresenceService() != null &&
                        getPresenceService().isPresenceEnabled()) {
                    // The JSON error is written after the server-error status so the client learns
                    // which endpoint to switch off first.
                    QResponse.responseServerError(response);
                    JSONObject jsonError = new JSONObject();
                    try {
                        jsonError.put("error", "Please disable presence service first:v1/presence/enabled");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return ;
                    }

                    PrintWriter writerError = response.getWriter();
                    writerError.println(jsonError.toString());

                    return;
                }

                // Baud rate and postfix are applied before the enabled state. Each setter's return
                // value replaces the requested one, so the reply shows what the service actually
                // took.
                baudrate = getSerialService().setSerialBaudRate(baudrate);
                postfix = getSerialService().setSerialPostFix(postfix);
                enabled = getSerialService().setSerialEnabledState(enabled);

                response.setContentType("application/json;charset=UTF-8");
                response.setStatus(HttpServletResponse.SC_OK);

                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("enabled", String.valueOf(enabled));
                    jsonObject.put("baudrate", String.valueOf(baudrate));
                    jsonObject.put("postfix", postfix.toLowerCase());
                } catch (JSONException e) {
                    e.printStackTrace();
                    return ;
                }

                PrintWriter writer = response.getWriter();
                writer.println(jsonObject.toString());
            }
        }
    }
}
