/*
 * Answers a GET on the collection with the Wi-Fi connection information that WifiControl builds as
 * a JSON object, written out unchanged. A JSONException while building it is logged and turned
 * into a server error, so no partial body is sent.
 */
package com.sollario.qjetty.webapp;

import android.util.Log;

import com.sollario.qjetty.webapp.network.WifiControl;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class WifiConnectInfoServlet extends RestServlet {
    private static final String TAG = "WifiConnectInfoServlet";

    @Override
    void doGetList(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        WifiControl wifiControl = WifiControl.getInstance(getAndroidContext());
        JSONObject connInfo;
        try {
            connInfo = wifiControl.getConnectionInfo();
        } catch (JSONException e) {
            Log.e(TAG, "getConnectionInfo exception. " + e);
            e.printStackTrace();
            QResponse.responseServerError(response);
            return;
        }

        // Headers and status are set only once the info object exists.
        response.setContentType("application/json;charset=UTF-8");
        response.setStatus(HttpServletResponse.SC_OK);
        PrintWriter writer = response.getWriter();
        writer.println(connInfo);
    }
}
