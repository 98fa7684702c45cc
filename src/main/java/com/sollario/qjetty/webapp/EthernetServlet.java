/*
 * Maps two Ethernet resources, "state" and "network", onto EthernetControl for GET and POST. GET
 * "state" reports enabled or disabled based on interface availability, and GET "network" returns
 * getNetwork's JSON unchanged. POST "state" expects {"value": "enabled"} or {"value": "disabled"},
 * and POST "network" passes the whole body to setNetwork. EthernetControl applies changes on a
 * delayed background thread, so a POST answered with {"value":"OK"} means the change was accepted
 * and queued, not that it has taken effect. Any other resource name gets a bad request.
 */
package com.sollario.qjetty.webapp;

import com.sollario.qjetty.webapp.network.NetworkConfigException;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class EthernetServlet extends RestServlet {

    private static final String TAG = EthernetServlet.class.getSimpleName();

    @Override
    void doGetResource(HttpServletRequest request, HttpServletResponse response, String resource)
            throws ServletException,
            IOException {
        JSONObject jsonObject = new JSONObject();
        try {
            // For "network" the object is replaced entirely by getNetwork's result, so only
            // "state" fills the empty object created above.
            if (resource.equals("state")) {
                boolean state = EthernetControl.getInstance(getAndroidContext()).getState();
                if (state) {
                    jsonObject.put("value", "enabled");
                } else {
                    jsonObject.put("value","disabled");
                }
            } else if (resource.equals("network")) {
                jsonObject = EthernetControl.getInstance(getAndroidContext()).getNetwork();

            } else {
                QResponse.responseBadRequest(response, "un-recognized path " + resource);
                return;
            }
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

    @Override
    void doPostResource(HttpServletRequest request, HttpServletResponse response, String resource)
            throws ServletException,
            IOException {
        // A null body buffer is treated as a server error before any parsing.
        StringBuffer sb = QUtils.buildStringBufferFromRequest(request);
        if (sb == null) {
            QResponse.responseServerError(response);
            return;
        }

        try {
            JSONObject jobj = new JSONObject(sb.toString());
            if (resource.equals("state")) {
                // A missing "value" key throws JSONException and ends in invalidJsonFormat.
                // Matching is exact and case-sensitive, so "Enabled" is a bad request.
                String value = jobj.getString("value");
                if (value == null) {
                    QResponse.responseBadRequest(response, "value should not be null");
                    return;
                }

                boolean state;
                if (value.equals("enabled")) {
                    state = true;
                } else if (value.equals("disabled")) {
                    state = false;
                } else {
                    QResponse.responseBadRequest(response, "un-recognized value " + value);
                    return;
                }
                EthernetControl.getInstance(getAndroidContext()).setState(state);
            } else if (resource.equals("network")) {
                try {
                    EthernetControl.getInstance(getAndroidContext()).setNetwork(jobj);
                } catch (NetworkConfigException e) {
                    QResponse.responseBadRequest(response, e.getMessage());
                    return;
                }
            } else {
                QResponse.responseBadRequest(response, "un-recognized path " + resource);
                return;
            }
        } catch (JSONException e) {
            QResponse.invalidJsonFormat(response, sb.toString(), e.getMessage());
            return;
        }

        response.setContentType("application/json;charset=UTF-8");
        response.setStatus(HttpServletResponse.SC_OK);
        JSONObject jsonObject = new JSONObject();
        try{
            jsonObject.put("value","OK");
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        PrintWriter writer = response.getWriter();
        writer.println(jsonObject.toString());
    }

}
