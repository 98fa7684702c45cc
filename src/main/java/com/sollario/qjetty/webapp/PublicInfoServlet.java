/*
 * Answers GET on its servlet path with device identity read from the shared platform interface,
 * wrapped as {"results":{...}}: model id, serial number, player name and play group. An optional
 * "key" query parameter is answered with hash_code, the Java String hash of its first value.
 */
package com.sollario.qjetty.webapp;

import android.util.Log;

import com.sollario.common.QbicInterfaceInstance;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class PublicInfoServlet extends RestServlet {
	private static final String TAG = "PublicInfoServlet";
	private static final String MODEL_ID = "model_id";
	private static final String SERIAL_NUMBER = "serial_number";
	private static final String PLAYER_NAME = "player_name";
	private static final String PLAY_GROUP = "play_group";
	private static final String HASH_CODE = "hash_code";
	private static final String QUERY_STRING_KEY = "key";
	
	@Override
	void doGetList(HttpServletRequest request, HttpServletResponse response)
	throws ServletException, IOException {		
		
		String modelID = QbicInterfaceInstance.getInstance(getAndroidContext()).getModelID();
		String serialNumber = QbicInterfaceInstance.getInstance(getAndroidContext()).getSerialNumber();
		String playerName = QbicInterfaceInstance.getInstance(getAndroidContext()).getPlayerName();
		String playGroup = QbicInterfaceInstance.getInstance(getAndroidContext()).getPlayGroup();
		
		// Zero doubles as "no key": hash_code is omitted when no key is given and also when the
		// key's hash happens to be 0. A key of "a" gives 97.
		int hashCode = 0;
		String qString = request.getQueryString();
		if( qString != null ) {
			Map<String, List<String>> params = QUtils.splitQuery(qString);
			List<String> key = params.get(QUERY_STRING_KEY);
			if( key != null && !key.isEmpty()) {
				// Only the first entry of the key's value list is hashed, even if the parameter
				// repeats.
				String challengeKey = key.get(0);
				hashCode = challengeKey.hashCode();
			}
		}
		
		JSONObject jsonResult = new JSONObject();
		try {
			JSONObject jresults = new JSONObject();
			// Putting a null value removes the key in org.json, so an identity field that the
			// interface returns as null is absent from the reply.
			jresults.put(MODEL_ID, modelID);
			jresults.put(SERIAL_NUMBER, serialNumber);
			jresults.put(PLAYER_NAME, playerName);
			jresults.put(PLAY_GROUP, playGroup);
			if( hashCode != 0)
				jresults.put(HASH_CODE, hashCode);

			jsonResult.put("results", jresults);
		} catch (JSONException e) {
			Log.e(TAG, "doGet exception:"+e);
			e.printStackTrace();
			QResponse.responseServerError(response);
			return;
		}
			
		response.setContentType("application/json;charset=UTF-8");
		response.setStatus(HttpServletResponse.SC_OK);
		PrintWriter writer = response.getWriter();
		writer.println(jsonResult.toString());
		Log.d(TAG, "response public info");

		return;
	}
  
}
