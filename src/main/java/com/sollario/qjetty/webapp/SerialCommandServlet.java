/*
 * Exposes the serial link's command over REST. GET reports the serial service's current command,
 * and POST sends the JSON "command" through the service and returns its result in lower case. Both
 * refuse when no serial service exists (unsupported request) or when serial is disabled (405), and
 * they check these in that order before reading anything else.
 */
package com.sollario.qjetty.webapp;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class SerialCommandServlet extends RestServlet {

    private static final String TAG = "SerialCommandServlet";

    @Override
    void doGetList(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        // The service is checked for null before the enabled state is read, because
        // getSerialEnabledState needs a service instance.
        if (getSerialService() == null) {
            responseUnsupportedRequest(request, response);
        } else if (!getSerialService().getSerialEnabledState()) {
            QResponse.responseDetail(response, HttpServletResponse.SC_METHOD_NOT_ALLOWED,
                    "Serial service is not enabled!");
        } else {
            String serialCommand = getSerialService().getSerialCommand();
            JSONObject jsonObject = new JSONObject();
            // With no current command the reply is still 200, with the empty object "{}".
            if (serialCommand != null) {
                try {
                    jsonObject.put("command", serialCommand);
                } catch (JSONException e) {
                    e.printStackTrace();
                    QResponse.responseServerError(response);
                    return;
                }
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
            responseUnsupportedRequest(request, response);
        } else if (!getSerialService().getSerialEnabledState()) {
            QResponse.responseDetail(response, HttpServletResponse.SC_METHOD_NOT_ALLOWED,
                    "Serial service is not enabled!");
        } else {
            String result = null;

            // A null buffer means the body could not be read, and the reply is a server error.
            StringBuffer sb = QUtils.buildStringBufferFromRequest(request);
            if (sb == null) {
                QResponse.responseServerError(response);
            } else {
                try {
                    JSONObject jobj = new JSONObject(sb.toString());
                    // A body without "command" gets a 400 with its own message rather than the
                    // generic invalid-JSON reply.
                    if (jobj.has("command")) {
                        String command = jobj.getString("command");
                        result = getSerialService().sendSerialCommand(command);
                    } else {
                        QResponse.responseBadRequest(response, "command is necessary.");
                        return;
                    }
                } catch (JSONException e) {
                    QResponse.invalidJsonFormat(response, sb.toString(), e.getMessage());
                    return;
                }

                JSONObject jsonObject = new JSONObject();

                // A null result from sendSerialCommand is reported as a server error.
                if (result == null) {
                    QResponse.responseServerError(response);
                } else {
                    try {
                        // The result is lower-cased, so a service reply of "OK" is returned as
                        // {"result":"ok"}.
                        jsonObject.put("result", result.toLowerCase());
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
        }
    }

}
