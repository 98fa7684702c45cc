/*
 * Handles the "password" resource. A POST reads a JSON body, takes its "value" string, checks its
 * length against the configured bounds and stores it as the admin password through QUtils, while a
 * DELETE clears the stored password. Both verbs answer success with the JSON object
 * {"value":"OK"}, and any other resource name goes to responseUnsupportedRequest.
 */
package com.sollario.qjetty.webapp;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class UserServlet extends RestServlet {
    private static final String TAG = "UserServlet";
    /**
     * Inclusive length bounds for a new password, measured with String.length(), so a value of 4
     * to 16 characters is accepted. For example, "abc" (3) fails the minimum and a 17-character
     * value fails the maximum.
     */
    private int mPasswordMinLength = 4;
    private int mPasswordMaxLength = 16;


    @Override
    void doPostResource(HttpServletRequest request, HttpServletResponse response, String resource)
            throws ServletException, IOException {
        if (resource.equals("password")) {
            // A null buffer means the body could not be read, which is answered as a server error
            // rather than a bad request.
            StringBuffer sb = QUtils.buildStringBufferFromRequest(request);
            if (sb == null) {
                QResponse.responseServerError(response);
            } else {
                String value;
                try {
                    JSONObject jobj = new JSONObject(sb.toString());
                    // getString throws JSONException when "value" is absent, so a body such as {}
                    // ends in invalidJsonFormat and returns before any length check.
                    value = jobj.getString("value");
                } catch (JSONException e) {
                    QResponse.invalidJsonFormat(response, sb.toString(), e.getMessage());
                    return;
                }
                // check password
                if (value == null) {
                    QResponse.responseBadRequest(response, "value of password is necessary.");
                } else if (value.length() < mPasswordMinLength) {
                    QResponse.responseBadRequest(response, "length of password is too small, must larger than " + mPasswordMinLength + " bytes.");
                } else if (value.length() > mPasswordMaxLength) {
                    QResponse.responseBadRequest(response, "length of password is too large, must smaller than " + mPasswordMaxLength + " bytes.");
                } else {
                    // The password is stored only after all three checks pass, and the success
                    // body is written after it.
                    QUtils.setAdminPassword(value, getAndroidContentResolver());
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
                }
            }
        } else {
            responseUnsupportedRequest(request, response);
        }
    }


    @Override
    void doDeleteResource(HttpServletRequest request, HttpServletResponse response, String resource)
            throws ServletException, IOException {
        if (resource.equals("password")) {
            // Deletion reads no body and runs no checks; the reply is the same OK object as a
            // successful POST.
            QUtils.deleteAdminPassword(getAndroidContentResolver());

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
            responseUnsupportedRequest(request, response);
        }
    }


}
