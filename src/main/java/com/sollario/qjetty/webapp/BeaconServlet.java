/*
 * Serves beacon settings as a JSON REST resource and leaves the actual state to the BeaconControl
 * singleton. A list GET advertises the supported beacon types. A resource GET returns
 * BeaconControl's JSON for one type, and a resource POST passes the parsed request body to
 * setBeacon and writes back the JSON it returns. A null result from BeaconControl is treated as an
 * unrecognized type and answered as a bad request. A NetworkConfigException raised during a set is
 * answered with status 500 and its message.
 */
package com.sollario.qjetty.webapp;

import android.util.Log;

import com.sollario.qjetty.webapp.network.BeaconControl;
import com.sollario.qjetty.webapp.network.NetworkConfigException;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BeaconServlet extends RestServlet {
    private static final String TAG = BeaconServlet.class.getSimpleName();

    public BeaconServlet(){
        super();
    }

    @Override
    void doGetList(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        JSONObject jsonResult = new JSONObject();
        JSONArray array = new JSONArray();

        try {
            // The type list is fixed here, so on success the body is {"results":["ibeacon"]} no
            // matter what BeaconControl itself supports.
            array.put("ibeacon");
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

    @Override
    void doGetResource(HttpServletRequest request,
                       HttpServletResponse response, String type) throws ServletException,
            IOException {
        JSONObject jsonObject = null;
        try {
            jsonObject = BeaconControl.getInstance(getAndroidContext()).getBeacon(type);
        } catch (JSONException e) {
            e.printStackTrace();
            QResponse.responseServerError(response);
            return;
        }

        // A null object from getBeacon is the signal for an unknown beacon type.
        if (jsonObject == null) {
            QResponse.responseBadRequest(response, "un-recognized beacon type " + type);
        } else {
            response.setContentType("application/json;charset=UTF-8");
            response.setStatus(HttpServletResponse.SC_OK);
            PrintWriter writer = response.getWriter();
            writer.println(jsonObject.toString());
        }

    }

    @Override
    void doPostResource(HttpServletRequest request,
                        HttpServletResponse response, String type) throws ServletException,
            IOException {
        // A null body buffer is reported as a server error before any parsing.
        StringBuffer sb = QUtils.buildStringBufferFromRequest(request);
        if (sb == null) {
            QResponse.responseServerError(response);
            return;
        }
        JSONObject retObj = null;
        try {

            JSONObject jobj = new JSONObject(sb.toString());
            // Parsing the body and calling setBeacon share one try block, so a JSONException from
            // either step is answered through invalidJsonFormat with the raw body.
            retObj = BeaconControl.getInstance(getAndroidContext()).setBeacon(type, jobj);
        } catch (JSONException e) {
            QResponse.invalidJsonFormat(response, sb.toString(), e.getMessage());
            return;
        } catch (NetworkConfigException e) {
            // Configuration failures map to 500 with the exception message, while malformed input
            // goes through invalidJsonFormat instead.
            QResponse.responseDetail(response,HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
            return;
        }

        response.setContentType("application/json;charset=UTF-8");
        response.setStatus(HttpServletResponse.SC_OK);
        PrintWriter writer = response.getWriter();
        if (retObj == null) {
            QResponse.responseBadRequest(response,"un-recognized beacon type " + type);
        } else {
            writer.println(retObj.toString());
        }

    }
}
