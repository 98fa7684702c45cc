/*
 * Exposes the device LEDs over REST. A list GET returns the LED names for this model, a resource
 * GET returns one LED's red, green and blue values, and a resource POST sets them. All device work
 * goes through LedControl. A null color object or a false set result becomes a 400 that names the
 * led type. A 200 reply with a UTF-8 JSON content type is written only after every step succeeds.
 */
package com.sollario.qjetty.webapp;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * This class implement device led servlet.<br>
 */
public class LedServlet extends RestServlet {

    private static final String TAG = "LedServlet";
    /**
     * Implement LED list(http GET).
     * 
     */
    void doGetList(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        
        // On models without LED support this array is empty, so the reply is {"results": []}
        // rather than an error.
        JSONArray arr = LedControl.listAll();
        JSONObject jsonObject = new JSONObject();
        
        try {
            jsonObject.put("results", arr);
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

    /**
     * Implement LED GET(http GET) for a given led type.<br>
     * It returns the specific LED's "red", "green" and "blue" values in decimal format.
     */
    void doGetResource(HttpServletRequest req, HttpServletResponse resp, String ledType)
            throws ServletException, IOException {
        JSONObject jsonObject = null;

        try {
            // getRGB returns null for a null or unknown led type and also for models it does not
            // handle, so all of these cases end in the 400 below.
            jsonObject = LedControl.getRGB(ledType);
        } catch (JSONException e) {
            e.printStackTrace();
            QResponse.responseServerError(resp);
            return;
        } catch (NumberFormatException e) {
            e.printStackTrace();
            QResponse.responseServerError(resp);
            return;            
        }
        if(jsonObject == null ){
            // 400 Bad Request
            QResponse.responseBadRequest(resp, "un-recognized led type " + ledType);
            return;
        }
        
        resp.setContentType("application/json;charset=UTF-8");
        resp.setStatus(HttpServletResponse.SC_OK);
        PrintWriter out = resp.getWriter();
        out.println(jsonObject.toString());
    }

    /**
     * Implement LED POST(http POST) for a given led type.<br>
     * It sets the led's RGB values from the "red", "green" and "blue" fields of the request body.
     */
    void doPostResource(HttpServletRequest req, HttpServletResponse resp, String ledType)
            throws ServletException, IOException {
        // Reads the whole request body; a null result is answered as a server error, not a client
        // error.
        StringBuffer jb = QUtils.buildStringBufferFromRequest(req);
        if (jb == null) {
            QResponse.responseServerError(resp);
            return;
        }

        boolean result = false;

        try {
            // The body must be a JSON object with numeric red, green and blue fields, such as
            // {"red":255,"green":0,"blue":0}. A missing or non-numeric field throws JSONException
            // and gets the invalid-JSON reply.
            JSONObject jobj = new JSONObject(jb.toString());
            int red = jobj.getInt("red");
            int green = jobj.getInt("green");
            int blue = jobj.getInt("blue");

            // The color values are passed through without range checks; setRGB returns false only
            // when the led type is not handled on this model.
            result = LedControl.setRGB(ledType, this.getAndroidContext(),red, green, blue);
            if (result == false) {
                /* 400 Bad Request */
                QResponse.responseBadRequest(resp, "un-recognized led type " + ledType);
                return;
            }
        } catch (JSONException e) {
            QResponse.invalidJsonFormat(resp, jb.toString(), e.getMessage());
            return;
        }

        // The reply is {"value": "OK"}, written after the LED has already been set.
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
