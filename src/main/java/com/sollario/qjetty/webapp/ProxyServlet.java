/*
 * Exposes the global proxy settings. POST on the servlet path builds a GlobalProxyConfig from the
 * JSON body, applies it and replies {"value":"OK"}. GET returns the current configuration as JSON
 * text. Malformed JSON and NetworkConfigException are both answered with 400, the latter carrying
 * the exception message.
 */
package com.sollario.qjetty.webapp;

import com.sollario.qjetty.webapp.network.GlobalProxyConfig;
import com.sollario.qjetty.webapp.network.NetworkConfigException;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles requests to set or read the global HTTP proxy configuration.
 */
public class ProxyServlet extends RestServlet {
  
  private static final String TAG = ProxyServlet.class.getSimpleName();
  
  @Override
  void doPostList( HttpServletRequest request, HttpServletResponse response )
      throws ServletException , IOException {
    
    // A null buffer means the body could not be read, and that is answered with 500.
    StringBuffer sb = QUtils.buildStringBufferFromRequest(request);
    if( sb== null) {
      QResponse.responseServerError(response);
      return;
    }

    try {
      JSONObject jobj = new JSONObject(sb.toString());
      
      // Building and applying happen inside the try, so a NetworkConfigException from either step
      // becomes a 400 before any success status is set.
      GlobalProxyConfig config = new GlobalProxyConfig(getAndroidContext(), jobj);
      config.set();
    } catch( JSONException e) {
      QResponse.invalidJsonFormat(response, sb.toString(), e.getMessage());
      return;
    } catch( NetworkConfigException e ) {
      QResponse.responseBadRequest(response, e.getMessage());
      return;
    }

    // Status and content type are set before the body is built, so if the put fails the method
    // returns a 200 with an empty body.
    response.setContentType("application/json;charset=UTF-8");
    response.setStatus(HttpServletResponse.SC_OK);
    JSONObject jsonResult = new JSONObject();
    try {
      jsonResult.put("value", "OK");
    } catch (JSONException e) {
      e.printStackTrace();
      return;
    }
    
    PrintWriter writer = response.getWriter();
    writer.println(jsonResult.toString());

    return;
  }
  
  @Override
  void doGetList (HttpServletRequest request, HttpServletResponse response )
      throws ServletException , IOException {
    
    String result;
    try {
      // The object returned by get() is serialized as is, so its toString output is exactly the
      // reply body.
      result = new GlobalProxyConfig(getAndroidContext()).get().toString();
    } catch (NetworkConfigException e) {
      QResponse.responseBadRequest(response, e.getMessage());
      return;
    }
    
    response.setContentType("application/json;charset=UTF-8");
    response.setStatus(HttpServletResponse.SC_OK);
    PrintWriter writer = response.getWriter();
    writer.println(result);
    
  }
}
