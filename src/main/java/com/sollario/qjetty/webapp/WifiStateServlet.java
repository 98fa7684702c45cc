/*
 * Reads and changes the Wi-Fi state through WifiControl. GET returns getWifiState's string under
 * "value". POST takes a "value" string from the JSON body and passes it to setWifiState, replying
 * {"value":"OK"} when that returns true and a message through responseOk when it returns false. A
 * NetworkConfigException from setWifiState becomes a bad request.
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

public class WifiStateServlet extends RestServlet {
    private static final String TAG = "WifiStateServlet";

    @Override
    void doGetList(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        JSONObject jsonResult = new JSONObject();

        String st = WifiControl.getInstance(getAndroidContext()).getWifiState();
        try {
            jsonResult.put("value", st);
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
        // Content type and OK status are set before the body is read, so the success path at the
        // end writes its body without setting them again.
        response.setContentType("application/json;charset=UTF-8");
        response.setStatus(HttpServletResponse.SC_OK);
        // Exam whether the post request is valid
        StringBuffer sb = QUtils.buildStringBufferFromRequest(request);
        if (sb == null) {
            QResponse.responseServerError(response);
        } else {
            String stateValue;
            try {
                JSONObject jobj = new JSONObject(sb.toString());
                // A missing "value" field or a body that is not a JSON object ends in
                // invalidJsonFormat before the state is touched.
                stateValue = jobj.getString("value");
            } catch (JSONException e) {
                QResponse.invalidJsonFormat(response, sb.toString(), e.getMessage());
                return;
            }
            boolean statResult;
            try {
                // setWifiState decides whether stateValue is an accepted state; a
                // NetworkConfigException from it becomes a bad request with its message.
                statResult = WifiControl.getInstance(getAndroidContext()).setWifiState(stateValue);
            } catch (NetworkConfigException e) {
                QResponse.responseBadRequest(response, e.getMessage());
                return;
            }

            // A false result is not treated as an error: the reply goes through responseOk with
            // the "setWifiEnabled returned false." message instead of the OK object.
            if (!statResult) {
                QResponse.responseOk(response, "setWifiEnabled returned false.");
            } else {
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
    }

}
