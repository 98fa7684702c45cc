/*
 * Answers a GET on the collection with the array returned by WifiControl.scanResults, wrapped as
 * {"results": [...]}. A JSONException while wrapping is logged and answered as a server error
 * before any header or status is set.
 */
package com.sollario.qjetty.webapp;

import android.util.Log;

import com.sollario.qjetty.webapp.network.WifiControl;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WifiScanResultsServlet extends RestServlet {
    private static final String TAG = "WifiScanResultsServlet";

    @Override
    void doGetList(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        JSONObject jsonResult = new JSONObject();

        WifiControl wifiControl = WifiControl.getInstance(getAndroidContext());
        // scanResults is called outside the try block, so only the put below is guarded.
        JSONArray array = wifiControl.scanResults();
        try {
            jsonResult.put("results", array);
        } catch (JSONException e) {
            Log.e(TAG, "Put json array to json object exception: " + e);
            e.printStackTrace();
            QResponse.responseServerError(response);
            return;
        }

        response.setContentType("application/json;charset=UTF-8");
        response.setStatus(HttpServletResponse.SC_OK);
        PrintWriter writer = response.getWriter();
        writer.println(jsonResult);
    }
}
