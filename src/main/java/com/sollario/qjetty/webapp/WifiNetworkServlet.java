/*
 * Manages saved Wi-Fi networks through the WifiControl instance for the Android context. GET on
 * the collection returns the configured networks under "results". POST on the collection runs the
 * command named by the body's "method" field, of which only "connect" is recognised. DELETE on a
 * resource removes the network whose numeric id is the path segment. Success replies use
 * {"value":"OK"}, and failures reported by WifiControl become bad requests.
 */
package com.sollario.qjetty.webapp;

import android.util.Log;

import com.sollario.qjetty.webapp.network.NetworkConfigException;
import com.sollario.qjetty.webapp.network.WifiControl;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class WifiNetworkServlet extends RestServlet {
    private static final String TAG = "WifiNetworkServlet";

    @Override
    void doGetList(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        JSONObject jsonResult = new JSONObject();

        try {
            // Whatever getNetworks returns is placed as-is under "results"; a JSONException from
            // put is answered as a server error.
            jsonResult.put("results", WifiControl.getInstance(getAndroidContext()).getNetworks());
        } catch (JSONException e) {
            Log.e(TAG, "JSON format exception: " + e);
            e.printStackTrace();
            QResponse.responseServerError(response);
            return;
        }

        response.setContentType("application/json;charset=UTF-8");
        response.setStatus(HttpServletResponse.SC_OK);
        PrintWriter writer = response.getWriter();
        writer.println(jsonResult);
    }


    @Override
    void doPostList(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        // Exam whether the post request is valid
        StringBuffer sb = QUtils.buildStringBufferFromRequest(request);
        if (sb == null) {
            QResponse.responseServerError(response);
        } else {
            JSONObject jobj;
            String networkMethod;
            try {
                jobj = new JSONObject(sb.toString());
                // "method" is mandatory: a missing field or a body that is not a JSON object both
                // end in invalidJsonFormat before any network is touched.
                networkMethod = jobj.getString("method");
            } catch (JSONException e) {
                QResponse.invalidJsonFormat(response, sb.toString(), e.getMessage());
                return;
            }
            if (networkMethod.equals("connect")) {
                try {
                    // The whole parsed body, including its "method" field, is handed to connect. A
                    // NetworkConfigException from it is answered as a bad request carrying its
                    // message.
                    WifiControl.getInstance(getAndroidContext()).connect(jobj);
                } catch (NetworkConfigException e) {
                    QResponse.responseBadRequest(response, e.getMessage());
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
            } else {
                QResponse.responseBadRequest(response, "un-recognized method:" + networkMethod);
            }
        }
    }

    @Override
    void doDeleteResource(HttpServletRequest request, HttpServletResponse response,
                          String resource) throws ServletException, IOException {
        int networkId;
        try {
            // The path segment must parse as a decimal int. For example, "12" selects network 12,
            // while "abc", "" or "3000000000" (beyond int range) throws NumberFormatException and
            // gets a bad request.
            networkId = Integer.valueOf(resource);
        } catch (NumberFormatException e) {
            QResponse.responseBadRequest(response,
                    "network id in request path should be an integer. Got " + resource);
            return;
        }
        // A false result from removeNetwork is reported as a bad request naming the id, not as a
        // server error.
        boolean ret = WifiControl.getInstance(getAndroidContext()).removeNetwork(networkId);
        if (ret) {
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
        } else {
            QResponse.responseBadRequest(response, "Unable to remove network id " + networkId);
        }
    }

}
