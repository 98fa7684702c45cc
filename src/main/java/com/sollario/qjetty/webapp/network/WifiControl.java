/*
 * Wraps the Android WifiManager so callers can read Wi-Fi state, scan results, saved networks and
 * the current connection as strings and JSON, and can switch Wi-Fi on or off, remove a network, or
 * join one described by a JSON object. One instance, created lazily by getInstance, holds the
 * context and a WifiManager that nearly every method goes through. connect turns the request's
 * ssid, security, EAP, advanced and password fields into a WifiConfigController and builds the
 * configuration once to check it. It then posts the disconnect, save and connect steps to the main
 * looper. The only state kept across calls is the scan refusal count that tryScan updates.
 */
package com.sollario.qjetty.webapp.network;

import android.content.Context;
import android.net.IpConfiguration;
import android.net.ProxyInfo;
import android.net.StaticIpConfiguration;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiEnterpriseConfig;
import android.net.wifi.WifiEnterpriseConfig.Eap;
import android.net.wifi.WifiEnterpriseConfig.Phase2;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.text.format.Formatter;
import android.util.AndroidRuntimeException;
import android.util.Log;

import java.util.BitSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WifiControl {
    private static final boolean DEBUG = false;
    private static final String TAG = "WifiControl";

    // How often should we conduct a wifi scan?
    private static final int WIFI_RESCAN_INTERVAL_MS = 10 * 1000;

    /**
     * Set once by the constructor; connect later uses it to reach the main looper.
     */
    Context mContext;

    // The singleton instance this class.
    static private WifiControl sInstance;

    /**
     * Fetched once in the constructor; every query and command here except connectTo goes through
     * this instance.
     */
    private WifiManager mWifiManager;

    // Scans refused in a row; the third gives up and starts the count again.
    private int mScanRetryCount = 0;

    /**
     * Package-private; other code is expected to go through getInstance.
     */
    WifiControl(Context context) {
        mContext = context;
        mWifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Return singleton instance:
     * @param context Application context (used for all backend APIs)
     * @return The service helper
     */
    static public WifiControl getInstance(Context context) {
        // The context passed on the first call is kept for good; later calls ignore their argument
        // and get the same instance.
        if (sInstance == null) {
            sInstance = new WifiControl(context);
        }
        return sInstance;
    }

    /**
     * Any state outside the four listed, such as WIFI_STATE_UNKNOWN, leaves the default "unknown".
     */
    public String getWifiState() {
        String state = "unknown";
        switch (mWifiManager.getWifiState()) {
            case WifiManager.WIFI_STATE_DISABLED:
                state = "disabled";
                break;
            case WifiManager.WIFI_STATE_DISABLING:
                state = "disabling";
                break;
            case WifiManager.WIFI_STATE_ENABLED:
                state = "enabled";
                break;
            case WifiManager.WIFI_STATE_ENABLING:
                state = "enabling";
                break;
        }
        return state;
    }

    /**
     * Only the exact strings "disabled" and "enabled" are accepted. The transitional values
     * getWifiState can report, such as "enabling", throw NetworkConfigException. The result is
     * whatever setWifiEnabled returns for the request.
     */
    public boolean setWifiState(String state) throws NetworkConfigException {
        if (state.equals("disabled")) {
            return mWifiManager.setWifiEnabled(false);
        } else if (state.equals("enabled")) {
            return mWifiManager.setWifiEnabled(true);
        } else {
            throw new NetworkConfigException("Un-recognized value:" + state);
        }
    }

    public void connectTo() {
        WifiManager wfMan = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        wfMan.forget(1, null);
        WifiConfiguration conf = new WifiConfiguration();
        conf.setIpConfiguration(new IpConfiguration());
    }

    /**
     * Trigger a wifi scan and return the raw results in JSON format.
     *
     * @return scan results in JSON format.
     */
    public JSONArray scanResults() {
        // The scan is only requested, not waited for, and tryScan's result is ignored.
        // getScanResults then returns whatever the last finished scan left.
        tryScan();

        JSONArray json = new JSONArray();
        List<ScanResult> scanResults = mWifiManager.getScanResults();
        if (scanResults != null) {
            for (ScanResult scanResult : scanResults) {
                // Entries with an empty or null SSID and ad-hoc networks (capabilities containing
                // "[IBSS]") are dropped. For example, "[WPA2-PSK-CCMP][ESS]" is kept.
                if (scanResult.SSID == null || scanResult.SSID.length() == 0
                        || scanResult.capabilities.contains("[IBSS]")) {
                    continue;
                }
                JSONObject obj = new JSONObject();
                try {
                    obj.put("BSSID", scanResult.BSSID);
                    obj.put("SSID", scanResult.SSID);
                    obj.put("capabilities", scanResult.capabilities);
                    obj.put("frequency", scanResult.frequency);
                    obj.put("level", scanResult.level);
                    obj.put("timestamp", scanResult.timestamp);
                } catch (JSONException e) {
                    Log.e(TAG, "Format wifi scan results to JSON causes exception: " + e);
                    e.printStackTrace();
                    // A JSON failure becomes an unchecked AndroidRuntimeException, so callers need
                    // no throws clause.
                    throw new AndroidRuntimeException(e);
                }
                json.put(obj);
            }
        }
        return json;
    }

    /**
     * Returns null rather than an empty array when getConfiguredNetworks returns null, so callers
     * must check for null.
     */
    public JSONArray getNetworks() {
        JSONArray json = new JSONArray();
        List<WifiConfiguration> configs = mWifiManager.getConfiguredNetworks();
        if (configs == null) {
            json = null;
        } else {
            for (WifiConfiguration config : configs) {
                JSONObject obj = new JSONObject();
                try {
                    obj.put("BSSID", config.BSSID);
                    obj.put("FQDN", config.FQDN);
                    // Uses the same AccessPoint.removeDoubleQuotes normalization as
                    // findWifiConfigurationBySsid, so an SSID reported here is one that connect
                    // can look up.
                    obj.put("SSID", AccessPoint.removeDoubleQuotes(config.SSID));
                    // Each BitSet is sent as one number through bitToLong. For example, bits 0 and
                    // 2 become 5.
                    obj.put("allowedAuthAlgorithms", bitToLong(config.allowedAuthAlgorithms));
                    obj.put("allowedGroupCiphers", bitToLong(config.allowedGroupCiphers));
                    obj.put("allowedKeyManagement", bitToLong(config.allowedKeyManagement));
                    obj.put("allowedPairwiseCiphers", bitToLong(config.allowedPairwiseCiphers));
                    obj.put("allowedProtocols", bitToLong(config.allowedProtocols));
                    obj.put("hiddenSSID", config.hiddenSSID);
                    obj.put("networkId", config.networkId);
                    obj.put("priority", config.priority);
                    obj.put("status", config.status);
                    obj.put("wepTxKeyIndex", config.wepTxKeyIndex);

                    WifiEnterpriseConfig enterpriseConfig = config.enterpriseConfig;
                    // EAP fields are added only for enterprise networks. No EAP password is ever
                    // written out.
                    if (enterpriseConfig.getEapMethod() != WifiEnterpriseConfig.Eap.NONE) {
                        obj.put("eap_method", eapMethodToString(enterpriseConfig.getEapMethod()));
                        obj.put("eap_phase2_method", eapPhase2MethodToString(
                                enterpriseConfig.getPhase2Method()));
                        obj.put("eap_identity", enterpriseConfig.getIdentity());
                        obj.put("eap_anonymous", enterpriseConfig.getAnonymousIdentity());
                    }

                    // The advanced object is attached only when a static IP or a proxy is set. The
                    // "dhcp" value alone does not set hasAdvanced, so a DHCP network with no proxy
                    // has no "advanced" key.
                    JSONObject advanced = new JSONObject();
                    boolean hasAdvanced = false;

                    IpConfiguration.IpAssignment ipAssignment = config.getIpAssignment();
                    if (ipAssignment == IpConfiguration.IpAssignment.STATIC) {
                        advanced.put("ip_assignment", "static");
                        hasAdvanced = true;
                        StaticIpConfiguration staticIpConfig = config.getStaticIpConfiguration();
                        advanced.put("static_ip",
                                staticIpConfig.ipAddress.getAddress().getHostAddress());
                        advanced.put("gateway", staticIpConfig.gateway.getHostAddress());
                        advanced.put("network_prefix_length",
                                staticIpConfig.ipAddress.getNetworkPrefixLength());
                        // At most two DNS servers are reported, as "dns" and "dns2"; any further
                        // entries are left out.
                        if (staticIpConfig.dnsServers.size() > 0) {
                            advanced.put("dns", staticIpConfig.dnsServers.get(0).getHostAddress());
                        }
                        if (staticIpConfig.dnsServers.size() > 1) {
                            advanced.put("dns2", staticIpConfig.dnsServers.get(1).getHostAddress());
                        }
                    } else {
                        advanced.put("ip_assignment", "dhcp");
                    }

                    IpConfiguration.ProxySettings proxySettings = config.getProxySettings();
                    // Only the STATIC and PAC proxy modes add fields; any other mode adds nothing
                    // and does not mark the object as advanced.
                    if (proxySettings == IpConfiguration.ProxySettings.STATIC) {
                        hasAdvanced = true;
                        advanced.put("proxy_settings", "static");
                        ProxyInfo proxyInfo = config.getHttpProxy();
                        advanced.put("proxy_static_host", proxyInfo.getHost());
                        advanced.put("proxy_static_port", proxyInfo.getPort());
                        advanced.put("proxy_static_exclusion_list",
                                proxyInfo.getExclusionListAsString());
                    } else if (proxySettings == IpConfiguration.ProxySettings.PAC) {
                        hasAdvanced = true;
                        advanced.put("proxy_settings", "pac");
                        ProxyInfo proxyInfo = config.getHttpProxy();
                        advanced.put("proxy_pac_url", proxyInfo.getPacFileUrl().toString());
                    }

                    if (hasAdvanced) {
                        obj.put("advanced", advanced);
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "Format getConfiguredNetworks results to JSON causes exception: " + e);
                    e.printStackTrace();
                    throw new AndroidRuntimeException(e);
                }
                json.put(obj);
            }
        }
        return json;
    }

    /**
     * Passes straight through and returns the manager's result.
     */
    public boolean removeNetwork(int networkId) {
        return mWifiManager.removeNetwork(networkId);
    }

    /**
     * Requires "ssid". Every other key is optional, but an unknown security or EAP name, or a
     * non-object "advanced", throws NetworkConfigException before anything is posted.
     */
    public boolean connect(JSONObject conf) throws NetworkConfigException {
        WifiConfigController controller = null;

        String ssid = null;
        String security = null;
        String password = null;
        String eapPassword = null;
        String identity = null;
        String anonymousIdentity = null;
        // Stays -1 when the request names no eap_method, and that value is handed to setEapConfig
        // as it is.
        int eap_method = -1;
        int phase2_method = WifiEnterpriseConfig.Phase2.NONE;

        try {
            ssid = conf.getString("ssid");
        } catch (JSONException e) {
            throw new NetworkConfigException("Unable to get ssid.");
        }

        // The saved network is looked up by its unquoted SSID. It goes to each controller and
        // later decides whether the delayed task calls save.
        WifiConfiguration savedConfig = findWifiConfigurationBySsid(ssid);

        if (conf.has("security")) {
            try {
                security = conf.getString("security");
            } catch (JSONException e) {
                throw new NetworkConfigException(
                        "Unable to get necessary wifi connect information. " + e);
            }

            // Security names must match exactly, case included, unlike the EAP names that
            // getEapMethod compares ignoring case.
            if (security.equals("none")) {
                controller = new WifiConfigController(ssid, WifiConfigController.SECURITY_NONE, savedConfig);
            } else if (security.equals("wep")) {
                controller = new WifiConfigController(ssid, WifiConfigController.SECURITY_WEP, savedConfig);
            } else if (security.equals("psk")) {
                controller = new WifiConfigController(ssid, WifiConfigController.SECURITY_PSK, savedConfig);
            } else if (security.equals("eap")) {
                controller = new WifiConfigController(ssid, WifiConfigController.SECURITY_EAP, savedConfig);
                // An EAP method or phase 2 method is parsed only when its key is present. A
                // present but unknown value throws.
                if (conf.has("eap_method")) {
                    eap_method = getEapMethod(conf);
                }
                if (conf.has("eap_phase2_method")) {
                    phase2_method = getEapPhase2Method(conf);
                }

                // The three EAP strings are optional; a missing key leaves the value null, and it
                // is passed on as null.
                try {
                    identity = conf.getString("eap_identity");
                } catch (JSONException e) {
                }

                try {
                    eapPassword = conf.getString("eap_password");
                } catch (JSONException e) {
                }

                try {
                    anonymousIdentity = conf.getString("eap_anonymous");
                } catch (JSONException e) {
                }
                controller.setEapConfig(
                        eap_method, phase2_method, identity, eapPassword, anonymousIdentity);
            } else {
                throw new NetworkConfigException("Un-recognized security: " + security);
            }
        } else {
            // No security given: derive it from the scanned access point.
            AccessPoint ap = findAccessPointBySsid(ssid);
            // The AccessPoint comes from the raw scan SSID with no quote stripping. If nothing
            // matches, the controller is built with a null access point.
            controller = new WifiConfigController(ap, savedConfig);
        }

        if (conf.has("advanced")) {
            JSONObject advanced;
            try {
                advanced = conf.getJSONObject("advanced");
            } catch (JSONException e) {
                throw new NetworkConfigException("Un-recognized format advanced. " + e);
            }

            // Applied after the security setup, so the advanced settings go onto whichever
            // controller was chosen above.
            controller.setAdvancedConfig(advanced);
        }

        try {
            // With no "password" key, setPassword receives null.
            password = conf.getString("password");
        } catch (JSONException e) {
        }
        controller.setPassword(password);
        // Built here first, so that a setting it cannot take fails this call, not the delayed
        // connection.
        controller.getConfig();
        // A copy is needed because controller is assigned more than once, so the anonymous
        // Runnable cannot capture it directly.
        final WifiConfigController finalController = controller;
        // Tying the Handler to the main looper makes the task run on the main thread whichever
        // thread called connect.
        Handler handler = new Handler(mContext.getMainLooper());
        // The connection runs 500 ms later on the main looper. connect() has already returned by
        // then, so its true result only means the attempt was posted.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                final WifiConfiguration config;
                try {
                    // The configuration is built again at run time, after the check in connect.
                    config = finalController.getConfig();
                    WifiInfo info = mWifiManager.getConnectionInfo();
                    // Any current connection is dropped first when the manager reports connection
                    // info.
                    if (info != null) {
                        mWifiManager.disconnect();
                    }

                    // save runs only when a configuration with this SSID already existed when
                    // connect was called.
                    if (savedConfig != null) {
                        mWifiManager.save(config, null);
                    }
                    // getConfig is called a third time here, and that result is what connect uses.
                    mWifiManager.connect(finalController.getConfig(), null);
                } catch (NetworkConfigException e) {
                }

            }
        }, 500);

        return true;
    }

    public JSONObject getConnectionInfo() throws JSONException {
        WifiInfo info = mWifiManager.getConnectionInfo();
        if (info == null) {
            return null;
        }
        JSONObject json = new JSONObject();
        json.put("bssid", info.getBSSID());
        json.put("ssid", AccessPoint.removeDoubleQuotes(info.getSSID()));
        json.put("is_hidden_ssid", info.getHiddenSSID());
        String ipAddress = Formatter.formatIpAddress(info.getIpAddress());
        json.put("ip_address", ipAddress);
        json.put("network_id", info.getNetworkId());
        json.put("mac_address", info.getMacAddress());

        return json;
    }

    /**
     * Convert intern int EAP method type to string.
     */
    String eapMethodToString(int eap) {
        // Covers the same seven names getEapMethod accepts. Any other value is logged and reported
        // as "unknown".
        switch (eap) {
            case Eap.PEAP:
                return "peap";
            case Eap.TLS:
                return "tls";
            case Eap.TTLS:
                return "ttls";
            case Eap.PWD:
                return "pwd";
            case Eap.SIM:
                return "sim";
            case Eap.AKA:
                return "aka";
            case Eap.NONE:
                return "none";
            default:
                Log.e(TAG, "Unable to convert EAP method:" + eap);
                return "unknown";
        }
    }

    /**
     * Convert intern int EAP phase2 method type to string.
     */
    String eapPhase2MethodToString(int method) {
        // Mirrors getEapPhase2Method for its five names; any other value is logged and reported as
        // "unknown".
        switch (method) {
            case Phase2.PAP:
                return "pap";
            case Phase2.MSCHAP:
                return "mschap";
            case Phase2.MSCHAPV2:
                return "mschapv2";
            case Phase2.GTC:
                return "gtc";
            case Phase2.NONE:
                return "none";
            default:
                Log.e(TAG, "Unable to convert EAP Phase2 method:" + method);
                return "unknown";
        }
    }

    /**
     * Convert string type EAP method to intern int type.
     */
    int getEapMethod(JSONObject conf) throws NetworkConfigException {
        String eap_method;
        try {
            eap_method = conf.getString("eap_method");
        } catch (JSONException e) {
            throw new NetworkConfigException("Un-recognized format eap_method. " + e);
        }
        if (eap_method.equalsIgnoreCase("aka")) {
            return Eap.AKA;
        } else if (eap_method.equalsIgnoreCase("none")) {
            return Eap.NONE;
        } else if (eap_method.equalsIgnoreCase("peap")) {
            return Eap.PEAP;
        } else if (eap_method.equalsIgnoreCase("pwd")) {
            return Eap.PWD;
        } else if (eap_method.equalsIgnoreCase("sim")) {
            return Eap.SIM;
        } else if (eap_method.equalsIgnoreCase("tls")) {
            return Eap.TLS;
        } else if (eap_method.equalsIgnoreCase("ttls")) {
            return Eap.TTLS;
        } else {
            throw new NetworkConfigException("Un-recognized eap_method:" + eap_method);
        }
    }

    /**
     * Convert string type EAP phase2 method to intern int type.
     */
    int getEapPhase2Method(JSONObject conf) throws NetworkConfigException {
        // Matching ignores case, so "MSCHAPv2" gives Phase2.MSCHAPV2. Unknown names throw rather
        // than fall back to NONE.
        String phase2_method;
        try {
            phase2_method = conf.getString("eap_phase2_method");
        } catch (JSONException e) {
            throw new NetworkConfigException("Un-recognized format eap_phase2_method. " + e);
        }

        if (phase2_method.equalsIgnoreCase("gtc")) {
            return Phase2.GTC;
        } else if (phase2_method.equalsIgnoreCase("mschap")) {
            return Phase2.MSCHAP;
        } else if (phase2_method.equalsIgnoreCase("mschapv2")) {
            return Phase2.MSCHAPV2;
        } else if (phase2_method.equalsIgnoreCase("none")) {
            return Phase2.NONE;
        } else if (phase2_method.equalsIgnoreCase("pap")) {
            return Phase2.PAP;
        } else {
            throw new NetworkConfigException("Un-recognized eap_phase2_method:" + phase2_method);
        }
    }

    /**
     * Reads the scan results already held, without starting a scan, and returns the first exact
     * SSID match. Returns null if the list is null or nothing matches.
     */
    private AccessPoint findAccessPointBySsid(String expectedSsid) {
        AccessPoint foundAp = null;
        List<ScanResult> scanResults = mWifiManager.getScanResults();
        if (scanResults != null) {
            for (ScanResult scanResult : scanResults) {
                if (expectedSsid.equals(scanResult.SSID)) {
                    foundAp = new AccessPoint(scanResult);
                    break;
                }
            }
        }
        return foundAp;
    }

    /**
     * Returns the first saved network whose unquoted SSID equals the argument, or null if the
     * argument is null, the list is null, or nothing matches.
     */
    private WifiConfiguration findWifiConfigurationBySsid(String expectedSsid) {
        if (expectedSsid == null) {
            return null;
        }

        WifiConfiguration foundConfig = null;
        List<WifiConfiguration> configuredNetworks = mWifiManager.getConfiguredNetworks();
        if (configuredNetworks != null) {
            for (WifiConfiguration configuredNetwork : configuredNetworks) {
                String ssid = AccessPoint.removeDoubleQuotes(configuredNetwork.SSID);
                if (expectedSsid.equals(ssid)) {
                    foundConfig = configuredNetwork;
                    break;
                }
            }
        }

        return foundConfig;
    }

    /**
     * Reports failure only on the third refused scan in a row. For example: refused makes the
     * count 1 and returns true, refused again makes it 2 and returns true, and refused a third
     * time returns false and resets the count to 0. Any accepted scan also resets it.
     */
    private boolean tryScan() {
        boolean scanSuccess = mWifiManager.startScan();
        if (!scanSuccess) {
            mScanRetryCount++;
            if (mScanRetryCount < 3) {
                return true;
            }
            mScanRetryCount = 0;
            Log.w(TAG, "Wifi scan failed.");
            return false;
        }
        mScanRetryCount = 0;
        return true;
    }

    /**
     * Convert Bitset to long.
     */
    private static long bitToLong(BitSet value) {
        long result = 0l;
        for (int i = 0; i < value.length(); ++i) {
            result += value.get(i) ? (1l << i) : 0l;
        }
        return result;
    }

}
