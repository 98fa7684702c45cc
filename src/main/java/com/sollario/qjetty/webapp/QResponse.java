/*
 * Static helpers that write error and status replies in one JSON shape, {"detail": "..."} plus any
 * extra fields, with content type application/json;charset=UTF-8. The overloads all funnel through
 * responseDetail, which adds the detail key, into responseStatusString, which sets the status and
 * writes the body. The status is set before the writer is used, so it takes effect only if the
 * response has not been committed yet.
 */
package com.sollario.qjetty.webapp;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class QResponse {
  
	/**
	 * The rejected body is wrapped under "content" next to the detail, giving for example
	 * {"content":"{bad","detail":"Invalid json content of request. <parser message>"}.
	 */
	public static void invalidJsonFormat(HttpServletResponse response, String content, String detail) throws IOException {
		JSONObject jobj = new JSONObject();
		try {
			jobj.put("content", content);
		} catch(JSONException e) {
			e.printStackTrace();
			// A failed put is turned into an unchecked exception, so it reaches the servlet
			// container instead of producing a JSON reply.
			throw new RuntimeException("responseBadRequest");
		}
		QResponse.responseBadRequest(response,"Invalid json content of request. "+detail, jobj);
	}
	public static void invalidContentType(HttpServletResponse response) throws IOException {
		responseBadRequest(response,"Must be the content-type 'application/json;charset=UTF-8' of http request.");
	}
	public static void responseNotFound (HttpServletResponse response,String detail) throws IOException {
		responseDetail(response,HttpServletResponse.SC_NOT_FOUND,detail);
	}
	public static void responseOk (HttpServletResponse response,String detail) throws IOException {
		responseDetail(response,HttpServletResponse.SC_OK,detail);
	}
	public static void responseServerError(HttpServletResponse response) throws IOException {
		responseDetail(response,HttpServletResponse.SC_INTERNAL_SERVER_ERROR,"Server error, please get android logcat and contact the system administrator.");
	}
	public static void responseBadRequest(HttpServletResponse response, String detail) throws IOException {
		responseBadRequest(response,detail,null);
	}
	public static void responseBadRequest(HttpServletResponse response,String detail, JSONObject jobj) throws IOException {
		responseDetail(response,HttpServletResponse.SC_BAD_REQUEST,detail,jobj);
	}
	public static void responseDetail(HttpServletResponse response,int status,String detail) throws IOException {
		responseDetail(response,status,detail,null);
	}
	public static void responseDetail(HttpServletResponse response,int status,
									  String detail,JSONObject jobj) throws IOException {
		// A caller's object is changed in place: "detail" is added to it and replaces any existing
		// "detail" value.
		if (jobj == null)
			jobj = new JSONObject();
		try {
			jobj.put("detail", detail);
		} catch(JSONException e) {
			e.printStackTrace();
			throw new RuntimeException("responseBadRequest");
		}
		responseStatusString(response,status,jobj.toString());
	}
	/**
	 * Despite the parameter name, detail is written verbatim as the whole body, so callers pass
	 * JSON that is already serialized.
	 */
	public static void responseStatusString(HttpServletResponse httpResponse,int status, String detail) throws IOException {
		httpResponse.setContentType("application/json;charset=UTF-8");
		httpResponse.setStatus(status);
		PrintWriter writer = httpResponse.getWriter();
		writer.println(detail);

	}
	/**
	 * Send a 401 Unauthorised HTTP response to the client
	 * 
	 * @param httpRequest
	 *            The HTTP request object from the client.
	 * @param httpResponse
	 *            The HTTP response object.
	 * @throws java.io.IOException
	 */
	public static void responseUnAuthorized(HttpServletRequest httpRequest,
											HttpServletResponse httpResponse) throws IOException {

		String detail;
		// When credentials were sent, the same Authorization value is echoed back in
		// WWW-Authenticate. Without them, no challenge header is set and only the 401 JSON is
		// sent.
		String reqAuth = httpRequest.getHeader("Authorization");
		if (reqAuth != null) {

			httpResponse.setHeader("WWW-Authenticate", reqAuth);
			detail = "Invalid_client, authentication credentials were incorrect.";
		} else {

			detail = "Invalid_client, authentication credentials were not provided.";
		}
		responseDetail(httpResponse,
				HttpServletResponse.SC_UNAUTHORIZED,detail);
	}

}
