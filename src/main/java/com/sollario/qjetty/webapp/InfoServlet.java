/*
 * Serves device information as JSON over HTTP GET: doGetList gathers twelve values from the device
 * interface reached through getAndroidContext() and returns them together in one object under
 * "results", while doGetResource returns a single value picked by a key. Both methods use the same
 * key constants, so any field name seen in the list output can also be requested on its own. Each
 * method builds its JSON completely before touching the response, so a JSON error ends in a
 * server-error reply instead of a partly written body. Successful replies carry status 200 and a
 * UTF-8 JSON content type.
 */
package com.sollario.qjetty.webapp;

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
 * This class implement devices information servlet(http GET).<br>
 *
 */
public class InfoServlet extends RestServlet {
    /**
     * Log tag for the error messages written when building a reply fails.
     */
    private static final String TAG = "InfoServlet";

    // constants for json output
    private static final String FW_VERSION = "fw_version";
    /**
     * Each key is both a field name in the list output and the string matched in doGetResource, so
     * renaming one changes the list field and the single-value lookup together.
     */
    private static final String MODEL_ID = "model_id";
    private static final String IP_ADDRESS = "ip_address";
    private static final String UP_TIME = "up_time";
    /**
     * The storage and memory keys carry ints, so they appear as JSON numbers, while the other keys
     * carry strings.
     */
    private static final String AVAILABLE_STORAGE_SIZE_MB = "available_storage_size_mb";
    private static final String TOTAL_STORAGE_SIZE_MB = "total_storage_size_mb";
    private static final String AVAILABLE_MEMORY_SIZE_MB = "available_memory_size_mb";
    private static final String TOTAL_MEMORY_SIZE_MB = "total_memory_size_mb";
    private static final String CPU_USAGE_PERCENT = "cpu_usage_percent";
    private static final String SERIAL_NUMBER = "serial_number";
    private static final String WIFI_IP = "wifi_ip";
    private static final String ETHERNET_IP = "ethernet_ip";

    /**
     * Reads every value first, then builds {"results": {...}} with one field per key. In org.json,
     * putting a null value removes the mapping, so a getter that returns null simply leaves its
     * field out of the output instead of failing.
     */
    void doGetList(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

        // All twelve reads happen outside the try block, so only the JSON building below is
        // covered by the JSONException handler.
        String fwVersion = QbicInterfaceInstance.getInstance(getAndroidContext()).getFWversion();
        String modelID = QbicInterfaceInstance.getInstance(getAndroidContext()).getModelID();
        String ip = QbicInterfaceInstance.getInstance(getAndroidContext()).getIp();
        String upTime = QbicInterfaceInstance.getInstance(getAndroidContext()).getUpTime();
        int availableStorageSize = QbicInterfaceInstance.getInstance(getAndroidContext()).getStorageAvalSizeMB();
        int storageSize = QbicInterfaceInstance.getInstance(getAndroidContext()).getStorageTotalSizeMB();
        int availableMemSize = QbicInterfaceInstance.getInstance(getAndroidContext()).getMemAvalSizeMB();
        int memorySize = QbicInterfaceInstance.getInstance(getAndroidContext()).getMemTotalSizeMB();
        String cpupercent = QbicInterfaceInstance.getInstance(getAndroidContext()).getTotalCpuPercent();
        String serialNumber = QbicInterfaceInstance.getInstance(getAndroidContext()).getSerialNumber();
        String wifiIp = QbicInterfaceInstance.getInstance(getAndroidContext()).getWiFiIp();
        String ethIp = QbicInterfaceInstance.getInstance(getAndroidContext()).getEthernetIp();

        // Outer wrapper declared outside the try so it is still in scope when the reply is
        // written.
        JSONObject jsonResult = new JSONObject();

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put(FW_VERSION, fwVersion);
            jsonObject.put(MODEL_ID, modelID);
            jsonObject.put(IP_ADDRESS, ip);
            jsonObject.put(UP_TIME, upTime);
            jsonObject.put(AVAILABLE_STORAGE_SIZE_MB, availableStorageSize);
            jsonObject.put(TOTAL_STORAGE_SIZE_MB, storageSize);
            jsonObject.put(AVAILABLE_MEMORY_SIZE_MB, availableMemSize);
            jsonObject.put(TOTAL_MEMORY_SIZE_MB, memorySize);
            jsonObject.put(CPU_USAGE_PERCENT, cpupercent);
            jsonObject.put(SERIAL_NUMBER, serialNumber);
            jsonObject.put(WIFI_IP, wifiIp);
            jsonObject.put(ETHERNET_IP, ethIp);

            // Uses the same "results" wrapper that LedServlet's list reply uses.
            jsonResult.put("results", jsonObject);
        } catch (JSONException e) {
            Log.e(TAG, "doGet exception:" + e);
            e.printStackTrace();
            // Returns before any status or content type is set, leaving the whole reply to
            // responseServerError.
            QResponse.responseServerError(resp);
            return;
        }

        // Reached only when every put succeeded; println adds a line separator after the JSON
        // text.
        resp.setContentType("application/json;charset=UTF-8");
        resp.setStatus(HttpServletResponse.SC_OK);
        PrintWriter out = resp.getWriter();
        out.println(jsonResult.toString());
    }

    /**
     * Maps devInfoKey to exactly one getter and replies {"value": v}. For example, "up_time" calls
     * getUpTime() and returns its string. Matching is case-sensitive, so "FW_VERSION" falls
     * through to the 400 branch. devInfoKey must be non-null because equals is called on it.
     */
    void doGetResource(HttpServletRequest req, HttpServletResponse resp, String devInfoKey) throws ServletException, IOException {
        // Holds string results; the int branches use their own local valueI so those values stay
        // JSON numbers.
        String value = null;

        JSONObject jsonObject = new JSONObject();

        try {
            if (devInfoKey.equals(FW_VERSION)) {
                value = QbicInterfaceInstance.getInstance(getAndroidContext()).getFWversion();
                jsonObject.put("value", value);
            } else if (devInfoKey.equals(MODEL_ID)) {
                value = QbicInterfaceInstance.getInstance(getAndroidContext()).getModelID();
                jsonObject.put("value", value);
            } else if (devInfoKey.equals(IP_ADDRESS)) {
                value = QbicInterfaceInstance.getInstance(getAndroidContext()).getIp();
                jsonObject.put("value", value);
            } else if (devInfoKey.equals(UP_TIME)) {
                value = QbicInterfaceInstance.getInstance(getAndroidContext()).getUpTime();
                jsonObject.put("value", value);
            } else if (devInfoKey.equals(AVAILABLE_STORAGE_SIZE_MB)) {
                // An int branch produces a number, for example {"value": 512}, not a quoted
                // string.
                int valueI = QbicInterfaceInstance.getInstance(getAndroidContext()).getStorageAvalSizeMB();
                jsonObject.put("value", valueI);
            } else if (devInfoKey.equals(TOTAL_STORAGE_SIZE_MB)) {
                int valueI = QbicInterfaceInstance.getInstance(getAndroidContext()).getStorageTotalSizeMB();
                jsonObject.put("value", valueI);
            } else if (devInfoKey.equals(AVAILABLE_MEMORY_SIZE_MB)) {
                int valueI = QbicInterfaceInstance.getInstance(getAndroidContext()).getMemAvalSizeMB();
                jsonObject.put("value", valueI);
            } else if (devInfoKey.equals(TOTAL_MEMORY_SIZE_MB)) {
                int valueI = QbicInterfaceInstance.getInstance(getAndroidContext()).getMemTotalSizeMB();
                jsonObject.put("value", valueI);
            } else if (devInfoKey.equals(CPU_USAGE_PERCENT)) {
                value = QbicInterfaceInstance.getInstance(getAndroidContext()).getTotalCpuPercent();
                jsonObject.put("value", value);
            } else if (devInfoKey.equals(SERIAL_NUMBER)) {
                value = QbicInterfaceInstance.getInstance(getAndroidContext()).getSerialNumber();
                jsonObject.put("value", value);
            } else if (devInfoKey.equals(WIFI_IP)) {
                value = QbicInterfaceInstance.getInstance(getAndroidContext()).getWiFiIp();
                jsonObject.put("value", value);
            } else if (devInfoKey.equals(ETHERNET_IP)) {
                value = QbicInterfaceInstance.getInstance(getAndroidContext()).getEthernetIp();
                jsonObject.put("value", value);
            } else {
                // 400 Bad Request
                QResponse.responseBadRequest(resp, "un-recognized device info key " + devInfoKey);
                // Returning here keeps the 200 status and body below from being written after the
                // 400.
                return;
            }
        } catch (NumberFormatException e) {
            // All three handlers behave the same way: log, print the trace, send a server error
            // and return before any success output.
            Log.e(TAG, "NumberFormatException:" + e);
            e.printStackTrace();
            QResponse.responseServerError(resp);
            return;
        } catch (IOException e) {
            Log.e(TAG, "IOException:" + e);
            e.printStackTrace();
            QResponse.responseServerError(resp);
            return;
        } catch (JSONException e) {
            Log.e(TAG, "doGet exception:" + e);
            e.printStackTrace();
            QResponse.responseServerError(resp);
            return;
        }

        // Only reached when a known key produced its value.
        resp.setContentType("application/json;charset=UTF-8");
        resp.setStatus(HttpServletResponse.SC_OK);
        PrintWriter out = resp.getWriter();
        out.println(jsonObject.toString());
    }
}
