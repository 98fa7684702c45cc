/*
 * Serves REST requests about presence devices, each addressed by an integer index below the
 * service's maximum device count. GET on the list returns every index. GET on a resource reads the
 * pir, light and gearing states for one index, or only one of them when the path names it. POST on
 * a resource sets either the light state or the gearing mode from a JSON body. Every handler first
 * checks that a presence service was attached to the servlet context and that presence is enabled,
 * answering 404 or 405 otherwise, and every reply is a JSON object.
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

public class PresenceStatusServlet extends RestServlet {
	private static final String TAG = "PresenceStatusServlet";

	@Override
	void doGetList(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException{

		if (getPresenceService() == null) {
			responseUnsupportedRequest(request, response);
			return;
		}

		if (!getPresenceService().isPresenceEnabled()) {
			QResponse.responseDetail(response,HttpServletResponse.SC_METHOD_NOT_ALLOWED,"Presence service is not enabled!");
			return;
		}

		int num = getPresenceService().getMaxPresenceDevices();
		JSONArray jsonArray = new JSONArray();
		// Indices run from 0 to num-1, so a maximum of 3 yields {"results":[0,1,2]}, and a maximum
		// of zero or less yields an empty array.
		for(int i = 0; i < num; i++) {
			jsonArray.put(i);
		}
		JSONObject jsonResult = new JSONObject();
		try {
			jsonResult.put("results", jsonArray);
		} catch (JSONException e) {
			e.printStackTrace();
			QResponse.responseServerError(response);
			return;
		}

		response.setContentType("application/json;charset=UTF-8");
		response.setStatus(HttpServletResponse.SC_OK);
		PrintWriter writer = response.getWriter();
		writer.println(jsonResult.toString());

		return;
	}

	@Override
	void doGetResource(HttpServletRequest request,
					   HttpServletResponse response, String devices)
			throws ServletException, IOException {

		if (getPresenceService() == null) {
			responseUnsupportedRequest(request, response);
			return;
		}

		if (!getPresenceService().isPresenceEnabled()) {
			QResponse.responseDetail(response,HttpServletResponse.SC_METHOD_NOT_ALLOWED,"Presence service is not enabled!");
			return;
		}

		int index = 0;
		// A path of "2" splits into one part and "2/pir" into two, and the first part is always
		// the index. With "2/" the trailing empty part is dropped, so the whole string "2/" is
		// parsed as the index, fails, and gets a 400.
		String[] parts = devices.split("/");
		String pirStatus = null;
		String lightStatus = null;
		String gearingStatus = null;

		// With a bare index all three states are read for the same device. The pir read passes
		// true while the other two pass false.
		if( parts.length == 1 ) {
			try {
				index = Integer.valueOf(devices);
			} catch(NumberFormatException e) {
				QResponse.responseBadRequest(response, "un-recognized index device "+devices);
				return;
			}
			pirStatus = getPresenceService().getPirStatus(index, true);
			lightStatus = getPresenceService().getLightStatus(index, false);
			gearingStatus = getPresenceService().getLightMode(index, false);

		} else if( parts.length == 2) {
			try {
				index = Integer.valueOf(parts[0]);
			} catch(NumberFormatException e) {
				QResponse.responseBadRequest(response, "un-recognized index device "+devices);
				return;
			}
			// A device name other than pir, light or gearing leaves all three statuses null, so an
			// in-range index gets 200 with an empty JSON object.
			String device = parts[1];
			if( device.equalsIgnoreCase("pir") ) {
				pirStatus = getPresenceService().getPirStatus(index, true);
			} else if( device.equalsIgnoreCase("light") ) {
				lightStatus = getPresenceService().getLightStatus(index, false);
			} else if( device.equalsIgnoreCase("gearing") ) {
				gearingStatus = getPresenceService().getLightMode(index, false);
			}
		} else if( parts.length > 2) {
			QResponse.responseBadRequest(response, "un-recognized path "+devices);
			return;
		}

		// The range is checked after the status reads, so the getters also receive out-of-range
		// indices. With 4 devices, index 4 or -1 is read and then answered with 400.
		int num = getPresenceService().getMaxPresenceDevices();
		if( index < 0 || index >= num) {
			QResponse.responseBadRequest(response, "presence device index out-of-bound");
			return;
		}

		JSONObject jsonResult = new JSONObject();
		try {
			// Only non-null statuses become keys, so a status the service returns as null is
			// simply absent from the reply.
			if( pirStatus != null)
				jsonResult.put("pir", pirStatus);
			if( lightStatus != null)
				jsonResult.put("light", lightStatus);
			if( gearingStatus != null)
				jsonResult.put("gearing", gearingStatus);
		} catch (JSONException e) {
			e.printStackTrace();
			QResponse.responseServerError(response);
			return;
		}

		response.setContentType("application/json;charset=UTF-8");
		response.setStatus(HttpServletResponse.SC_OK);
		PrintWriter writer = response.getWriter();
		writer.println(jsonResult.toString());
		return;
	}

	@Override
	void doPostResource(HttpServletRequest request,
			HttpServletResponse response, String deviceIndex)
			throws ServletException, IOException {

		if (getPresenceService() == null) {
			responseUnsupportedRequest(request, response);
			return;
		}

		if (!getPresenceService().isPresenceEnabled()) {
			QResponse.responseDetail(response,HttpServletResponse.SC_METHOD_NOT_ALLOWED,"Presence service is not enabled!");
			return;
		}

		String result = null;
		boolean isLightOp = false;
		boolean isGearingOp = false;

		// The index is not compared with the device count here, so any parsable integer is passed
		// on to the setters.
		int idx = 0;
		try {
			idx = Integer.valueOf(deviceIndex);
		} catch(NumberFormatException e) {
			QResponse.responseBadRequest(response, "un-recognized index device "+deviceIndex);
			return;
		}

		StringBuffer sb = QUtils.buildStringBufferFromRequest(request);
		if( sb== null) {
			QResponse.responseServerError(response);
			return;
		}
		try {
			JSONObject jobj = new JSONObject(sb.toString());
			// If the body has both keys, "light" wins. Before the new light state is applied, the
			// light mode is set to "disable", and only the value returned by setLightStatus is
			// reported.
			if( jobj.has("light") ) {
				isLightOp = true;
				getPresenceService().setLightMode(idx, "disable", false);
				String val = jobj.getString("light");
				result = getPresenceService().setLightStatus(idx, val, false);
			} else if( jobj.has("gearing") ){
				isGearingOp = true;
				String val = jobj.getString("gearing");
				result = getPresenceService().setLightMode(idx, val, false);
			}
		} catch( JSONException e) {
			QResponse.invalidJsonFormat(response, sb.toString(), e.getMessage());
			return;
		}

		JSONObject jsonResult = new JSONObject();
		// A null result covers both a setter that returned null and a body with neither "light"
		// nor "gearing"; both are answered with 500.
		if( result == null) {
			QResponse.responseServerError(response);
		} else {
			try {
				if( isLightOp ) {
					// The returned value is lowercased, so "ON" is reported as "on".
					jsonResult.put("light", result.toLowerCase());
				} else if( isGearingOp) {
					jsonResult.put("gearing", result.toLowerCase());
				}
			} catch (JSONException e) {
				e.printStackTrace();
				QResponse.responseServerError(response);
				return;
			}

			response.setContentType("application/json;charset=UTF-8");
			response.setStatus(HttpServletResponse.SC_OK);
			PrintWriter writer = response.getWriter();
			writer.println(jsonResult.toString());
			return;
		}
	}

}
