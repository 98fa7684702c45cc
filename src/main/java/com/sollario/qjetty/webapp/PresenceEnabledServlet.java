/*
 * Reads and sets the on/off state of the presence service through this servlet's list GET and list
 * POST. Both methods first require getPresenceService() to return a service and answer with a
 * server error otherwise. A POST that enables presence is refused while the serial service exists
 * and reports itself enabled, so this endpoint does not turn presence on while serial is on.
 * Successful calls answer with status 200 and a small JSON object.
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

/**
 * This class implements presence enabled servlet.<br>
 * It supports GET and POST of the presence enabled state.
 */
public class PresenceEnabledServlet extends RestServlet {

    private static final String TAG = "PresenceEnabledServlet";
    
    /**
     * Returns whether presence detection is enabled.
     */
    void doGetList(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        if (getPresenceService() == null) {
            Log.e(TAG, "PresenceService is not started!");
            QResponse.responseServerError(resp);
            return;
        }else{
            // The reply is {"value": true} or {"value": false}.
            boolean value = getPresenceService().isPresenceEnabled();
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("value", value);
            } catch (JSONException e) {
                e.printStackTrace();
                QResponse.responseServerError(resp);
                return;
            }
            
            resp.setContentType("application/json;charset=UTF-8");
            resp.setStatus(HttpServletResponse.SC_OK);
            PrintWriter out = resp.getWriter();
            out.println(jsonObject.toString());
        }
    }
    
    /**
     * Enables or disables presence detection.
     */
    void doPostList(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        if (getPresenceService() == null) {
        	Log.e(TAG, "PresenceService is not started!");
            QResponse.responseServerError(resp);
            return;
        }else{
            // Reads the whole request body; a null result counts as a server error.
            StringBuffer jb = QUtils.buildStringBufferFromRequest(req);
            if(jb == null){
                QResponse.responseServerError(resp);
                return;
            }
            
            // Only a true value goes through the serial check below; disabling presence is never
            // blocked here.
            boolean value;
            try {
                JSONObject jobj = new JSONObject(jb.toString());
                // The body must look like {"value": true}; a missing field or a non-boolean value
                // throws JSONException and gets the invalid-JSON reply.
                value = jobj.getBoolean("value");
            } catch (JSONException e) {
                QResponse.invalidJsonFormat(resp, jb.toString(), e.getMessage());
                return;
            }

            // Presence cannot be enabled while the serial service is enabled.
            if (value && (getSerialService() != null)
                    && getSerialService().getSerialEnabledState()) {
                // Sends the server-error reply first, then appends a JSON body that names the
                // serial endpoint to disable before retrying.
                QResponse.responseServerError(resp);
                JSONObject jsonError = new JSONObject();
                try {
                    jsonError.put("error",
                            "Please disable serial service first:v1/serial/enabled");
                } catch (JSONException e) {
                    e.printStackTrace();
                    return;
                }
                PrintWriter errorOut = resp.getWriter();
                errorOut.println(jsonError.toString());
                return;
            }
            
             //Set the presence flag
            getPresenceService().setPresenceEnabledState(value);
            
            // The new state has already been applied at this point; the reply confirms it with
            // {"value": "OK"}.
            resp.setContentType("application/json;charset=UTF-8");
            resp.setStatus(HttpServletResponse.SC_OK);
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("value", "OK");
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }
            PrintWriter out = resp.getWriter();
            out.println(jsonObject.toString());
       }
    }
}
