/*
 * Exposes the stream volumes from AudioVolumesControl as a JSON REST resource through the three
 * RestServlet hooks it overrides. A list GET returns every stream's percentage under "results",
 * and a resource GET returns one stream's percentage under "value". A resource POST reads a
 * {"value": n} body and sets that stream. JSON build failures become server errors, unknown stream
 * names become bad requests, and successful calls write a single JSON line with status 200.
 */
package com.sollario.qjetty.webapp;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class AudioVolumesServlet extends RestServlet {

    private static final String TAG = AudioVolumesServlet.class.getSimpleName();

    @Override
    void doGetList(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {

        JSONObject jsonObject = new JSONObject();

        try {
            // The volumes are nested one level down, so the body looks like {"results":
            // {"stream_system": 60, "stream_music": 47, ...}}.
            JSONObject obj = AudioVolumesControl.getAllVolumes(getAndroidContext());
            jsonObject.put("results", obj);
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
    void doGetResource(HttpServletRequest request,
                       HttpServletResponse response, String stream_type) throws ServletException,
            IOException {
        int value = AudioVolumesControl.getVolume(getAndroidContext(), stream_type);
        // getVolume returns -1 for an unknown stream name, and this branch answers that case with
        // 400.
        if (value < 0) {
            QResponse.responseBadRequest(response, "un-recognized stream type " + stream_type);
        } else {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("value", value);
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
    void doPostResource(HttpServletRequest request,
                        HttpServletResponse response, String stream_type) throws ServletException,
            IOException {
        // A null body buffer is treated as a server-side read failure, not a client error.
        StringBuffer sb = QUtils.buildStringBufferFromRequest(request);
        if (sb == null) {
            QResponse.responseServerError(response);
            return;
        }

        try {
            JSONObject jobj = new JSONObject(sb.toString());
            // A missing "value" key or a non-integer value throws JSONException, which is reported
            // through invalidJsonFormat together with the raw body. Values outside 0 to 100 are
            // accepted here and clamped later by setVolume.
            int value = jobj.getInt("value");
            boolean result = AudioVolumesControl.setVolume(getAndroidContext(), stream_type, value);
            if (!result) {
                QResponse.responseBadRequest(response,"un-recognized volume stream type " + stream_type);
                return;
            }
        } catch (JSONException e) {
            QResponse.invalidJsonFormat(response, sb.toString(), e.getMessage());
            return;
        }

        // Reached only after setVolume has applied the volume, and the reply body is
        // {"value":"OK"}.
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
