/*
 * Checks the /wifi endpoints against Robolectric's WifiManager, starting from the scan list that
 * WifiRadio.scanResults() gives and the one network the device has saved. Each test changes the
 * radio through the HTTP endpoints or the shadow and then checks the JSON that comes back, idling
 * the main looper after a connect so that it can finish. saved() reads the saved network's id from
 * the manager, so the tests compare against whatever id it was given.
 */
package com.sollario.qjetty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import com.sollario.stubs.WifiRadio;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * The /wifi jobs.
 */
public class WifiTest extends ServerTestBase {

    private WifiManager wifi() {
        return (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * The networkId of "Office", the network that the device has saved.
     */
    private int saved() {
        // Takes the first configured network; the tests rely on there being exactly one saved.
        return wifi().getConfiguredNetworks().get(0).networkId;
    }

    @Test
    public void wifiState() throws Exception {
        assertEquals("enabled", get("/wifi/state").json().getString("value"));
        assertEquals(200, post("/wifi/state", "{\"value\":\"disabled\"}").status);
        assertEquals("disabled", get("/wifi/state").json().getString("value"));
        assertEquals(400, post("/wifi/state", "{\"value\":\"off\"}").status);
        assertEquals(200, post("/wifi/state", "{\"value\":\"enabled\"}").status);
        assertTrue(wifi().isWifiEnabled());
    }

    @Test
    public void scanResultsLeaveOutHiddenAndAdHocNetworks() throws Exception {
        List<ScanResult> heard = new ArrayList<>(WifiRadio.scanResults());
        // Two copies of the first heard network, one with an empty SSID and one marked as ad hoc
        // with [IBSS]; both must be left out, so the two originals remain and Office is second.
        ScanResult hidden = new ScanResult(heard.get(0));
        hidden.SSID = "";
        ScanResult adHoc = new ScanResult(heard.get(0));
        adHoc.SSID = "Printer";
        adHoc.capabilities = "[IBSS]";
        heard.add(hidden);
        heard.add(adHoc);
        shadowOf(wifi()).setScanResults(heard);

        JSONArray results = get("/wifi/scan_results").json().getJSONArray("results");
        assertEquals(2, results.length());
        JSONObject office = results.getJSONObject(1);
        assertEquals("Office", office.getString("SSID"));
        assertEquals(5180, office.getInt("frequency"));
        assertTrue(office.getString("capabilities").contains("WPA2-PSK"));
    }

    @Test
    public void networksAreListedAndRemoved() throws Exception {
        int id = saved();
        JSONObject office = get("/wifi/network").json().getJSONArray("results").getJSONObject(0);
        assertEquals("Office", office.getString("SSID"));
        assertEquals(id, office.getInt("networkId"));
        // A listed network carries no advanced block.
        assertFalse(office.has("advanced"));

        Response removed = delete("/wifi/network/" + id);
        assertEquals(200, removed.status);
        assertEquals("OK", removed.json().getString("value"));
        assertEquals(0, get("/wifi/network").json().getJSONArray("results").length());
        // An id that is not a number is refused.
        assertEquals(400, delete("/wifi/network/office").status);
    }

    @Test
    public void connectAndConnectionInfo() throws Exception {
        int id = saved();
        // Connecting to the saved SSID with static addressing reuses its networkId, checked after
        // 600 ms of looper time.
        assertEquals(200, post("/wifi/network", "{\"method\":\"connect\",\"ssid\":\"Office\",\"password\":\"secret123\","
                + "\"advanced\":{\"ip_assignment\":\"static\",\"static_ip\":\"192.0.2.10\",\"network_prefix_length\":24,"
                + "\"gateway\":\"192.0.2.1\",\"dns\":\"192.0.2.2\"}}").status);
        idle(600);
        JSONObject info = get("/wifi/connect_info").json();
        assertEquals("Office", info.getString("ssid"));
        assertEquals("the saved network is the one connected", id, info.getInt("network_id"));

        // An open network needs only the SSID and security none.
        assertEquals(200, post("/wifi/network", "{\"method\":\"connect\",\"ssid\":\"Lobby\",\"security\":\"none\"}").status);
        idle(600);
        assertEquals("Lobby", get("/wifi/connect_info").json().getString("ssid"));

        // Each request is refused: no password or security, an unsupported security, an
        // unsupported EAP method, ip_assignment auto, a missing SSID, and an unknown method.
        String[] refused = {"{\"method\":\"connect\",\"ssid\":\"Cellar\"}",
                "{\"method\":\"connect\",\"ssid\":\"Office\",\"security\":\"wpa3\"}",
                "{\"method\":\"connect\",\"ssid\":\"Corp\",\"security\":\"eap\",\"eap_method\":\"leap\"}",
                "{\"method\":\"connect\",\"ssid\":\"Lobby\",\"advanced\":{\"ip_assignment\":\"auto\"}}",
                "{\"method\":\"connect\"}",
                "{\"method\":\"forget\",\"ssid\":\"Lobby\"}"};
        for (String request : refused) {
            assertEquals(request, 400, post("/wifi/network", request).status);
        }
    }
}
