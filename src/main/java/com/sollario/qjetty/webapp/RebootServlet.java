/*
 * Accepts POST on the servlet path and schedules a reboot or shutdown 500 ms later on the main
 * looper, after the {"value":"OK"} reply has been written. An optional JSON body {"reason": ...}
 * becomes the message object. "shutdown" calls the power manager, while any other reason, or none,
 * goes to the platform interface's reboot with that reason, which may be null.
 */
package com.sollario.qjetty.webapp;

import android.content.Context;
import android.os.Handler;
import android.os.IPowerManager;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Log;

import com.sollario.common.QbicInterfaceInstance;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Servlet that reboots or shuts down the system.
 *
 */
public class RebootServlet extends RestServlet {
    
    private static final String TAG = "RebootServlet";

    public RebootServlet() {
    	super();
    }
    
    private final int MESSAGE_BOOTLOADER = 0x1;
    /**
     * The handler is created with each servlet instance and bound to the main looper. It ignores
     * message.what and looks only at message.obj.
     */
    private Handler mRebootHandler = new Handler(Looper.getMainLooper()) {
	    @Override
	    public void handleMessage(Message message) {
            String reason = null;
		    if( message.obj != null ) {
		        reason = (String)message.obj;
            }
            // The comparison is exact and case-sensitive, so "Shutdown" leads to a reboot with
            // that string as the reason.
            if( reason != null && reason.equals("shutdown")) {
                shutdown();
            } else
                QbicInterfaceInstance.getInstance(getAndroidContext()).reboot(reason);

	    }
    };

	@Override
	void doPostList(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        JSONObject jobj = null;
        StringBuffer sb = QUtils.buildStringBufferFromRequest(request);
        if( sb== null) {
            QResponse.responseServerError(response);
            return;
        }
        // An empty body is accepted and means a reboot with a null reason.
        if( !sb.toString().isEmpty()) {
            try {
                jobj = new JSONObject(sb.toString());
            } catch (JSONException e) {
                QResponse.invalidJsonFormat(response,sb.toString(),e.getMessage());
                return;
            }
        }

        try {
            Message msg = new Message();
            // Without a "reason" key, msg.obj stays null.
            if( jobj != null && jobj.has("reason")) {
                String reason = jobj.getString("reason");
                msg.obj = reason;
            }
            // The message is queued before the reply is written, so the device action is already
            // scheduled even if writing the reply fails. The delay lets the reply go out first.
            mRebootHandler.sendMessageDelayed(msg, 500);
        } catch (JSONException e) {
            QResponse.responseBadRequest(response, "Invalid JSON, reason: " + e);
            return;
        }

        // Status and content type are set before the body is built, so a failing put leaves a 200
        // with an empty body.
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
    }

	public void shutdown() {
        // A RemoteException is only logged, and the client has already been answered with 200 by
        // then.
        IPowerManager pm = IPowerManager.Stub.asInterface(ServiceManager.getService(Context.POWER_SERVICE));
        try {
            pm.shutdown(false, null, false);
        } catch (RemoteException e) {
            Log.e(TAG, "Unable to shutdown device. " + e);
            e.printStackTrace();
        }
    }
    
}
