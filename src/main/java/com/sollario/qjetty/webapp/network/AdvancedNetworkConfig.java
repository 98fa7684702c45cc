/*
 * Turns a JSON object of advanced network options into an Android IpConfiguration.
 * setAdvancedConfig reads the ip_assignment and proxy_settings keys, maps their strings through
 * the two nested enums, and fills four fields that start as DHCP, no proxy, no proxy info and no
 * static configuration. The private validators parse and check addresses and proxy values and
 * write into those same fields. buildIpConfiguration packs whatever the fields hold, so it is
 * meant to run after setAdvancedConfig returns without an exception; called first, it yields a
 * DHCP, no-proxy configuration. Rejected values are reported as a NetworkConfigException with a
 * message for each case.
 */
package com.sollario.qjetty.webapp.network;

import android.net.IpConfiguration;
import android.net.LinkAddress;
import android.net.NetworkUtils;
import android.net.ProxyInfo;
import android.net.StaticIpConfiguration;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.android.net.module.util.ProxyUtils;

import java.net.Inet4Address;
import java.net.InetAddress;

import org.json.JSONException;
import org.json.JSONObject;

public class AdvancedNetworkConfig {
    private static final String TAG = "AdvancedNetworkConfig";

    /**
     * Defaults that buildIpConfiguration uses when the JSON has no ip_assignment or proxy_settings
     * key.
     */
    private IpConfiguration.IpAssignment mIpAssignment = IpConfiguration.IpAssignment.DHCP;
    private IpConfiguration.ProxySettings mProxySettings = IpConfiguration.ProxySettings.NONE;
    /**
     * Written only by the two proxy validators.
     */
    private ProxyInfo mHttpProxy = null;
    /**
     * Created only when ip_assignment is static, then filled by validateIpConfigFields.
     */
    private StaticIpConfiguration mStaticIpConfiguration = null;
    /**
     * Same text as STATIC, so either constant matches the JSON value "static".
     */
    public static final String STATIC_IP = "static";
    public static final String DHCP = "dhcp";
    public static final String STATIC = "static";
    public static final String NONE = "none";
    public static final String PAC = "pac";
    public AdvancedNetworkConfig() {}

    /**
     * Maps the JSON ip_assignment strings "dhcp" and "static" to constants.
     */
    public enum REST_API_IP_ASSIGN {
        DHCP(AdvancedNetworkConfig.DHCP),
        STATIC(AdvancedNetworkConfig.STATIC);

        private final String value;

        REST_API_IP_ASSIGN(String newValue) {
            value = newValue;
        }

        /**
         * Exact, case-sensitive match on the stored string. Anything else, such as "DHCP" or
         * "Static", throws IllegalArgumentException, which setAdvancedConfig turns into a
         * NetworkConfigException.
         */
        static REST_API_IP_ASSIGN fromValue(String value) {
            for (REST_API_IP_ASSIGN my : REST_API_IP_ASSIGN.values()) {
                if (my.value.equals(value)) {
                    return my;
                }
            }

            throw new IllegalArgumentException("Un-recognize ip assignment: " + value);
        }

        /**
         * Any value other than STATIC, null included, maps to DHCP.
         */
        static IpConfiguration.IpAssignment toIpAssignment(REST_API_IP_ASSIGN ipAssign) {
            return (ipAssign == STATIC) ? IpConfiguration.IpAssignment.STATIC :
                IpConfiguration.IpAssignment.DHCP;
        }

        public String getValue() {
            return this.value;
        }
    }

    /**
     * Maps the JSON proxy_settings strings "none", "static" and "pac".
     */
    public enum REST_API_PROXY_SETTING {
        NONE(AdvancedNetworkConfig.NONE),
        STATIC(AdvancedNetworkConfig.STATIC),
        PAC(AdvancedNetworkConfig.PAC);

        private final String value;

        REST_API_PROXY_SETTING(String newValue) {
            value = newValue;
        }

        /**
         * Same exact, case-sensitive lookup as the ip assignment enum; unknown text throws.
         */
        static REST_API_PROXY_SETTING fromValue(String value) {
            for (REST_API_PROXY_SETTING my : REST_API_PROXY_SETTING.values()) {
                if (my.value.equals(value)) {
                    return my;
                }
            }

            throw new IllegalArgumentException("Un-recognize proxy settings: " + value);
        }

        /**
         * STATIC and PAC map to their own settings; NONE or null falls back to no proxy.
         */
        static IpConfiguration.ProxySettings toProxySettings(REST_API_PROXY_SETTING proxySettings) {
            return (proxySettings == STATIC) ? IpConfiguration.ProxySettings.STATIC :
                (proxySettings == PAC) ? IpConfiguration.ProxySettings.PAC :
                IpConfiguration.ProxySettings.NONE;
        }

        public String getValue() {
            return this.value;
        }
    }

    /**
     * Reads the two optional sections in order: ip assignment first, then proxy. An absent key
     * leaves the matching fields as they were. A failure in the ip section throws before the proxy
     * section is read, and fields already assigned earlier in the call keep their new values.
     */
    public void setAdvancedConfig(JSONObject advancedConfig) throws NetworkConfigException {
        String ipAssignmentStr;
        String proxySettingsStr;
        String staticIpStr;
        String dnsStr;
        // Stays null unless a non-empty dns2 key is present.
        String dns2Str = null;
        String gatewayStr;
        int networkPrefixLen;

        // Get the ip assignment and process the static ip settings if needed
        if (advancedConfig.has("ip_assignment")) {
            REST_API_IP_ASSIGN ipAssign = REST_API_IP_ASSIGN.DHCP;
            try {
                // A JSONException here is reported as a NetworkConfigException. An unknown string
                // is reported with the enum's own message.
                ipAssignmentStr = advancedConfig.getString("ip_assignment");
                ipAssign = REST_API_IP_ASSIGN.fromValue(ipAssignmentStr);
            } catch (JSONException e) {
                throw new NetworkConfigException("Unable to convert ip_assignment of advanced " +
                    "into integer.");
            } catch (IllegalArgumentException e) {
                throw new NetworkConfigException(e.getMessage());
            }

            // Set the ip assignment
            mIpAssignment = REST_API_IP_ASSIGN.toIpAssignment(ipAssign);

            //Process static ip settings if needed
            if (IpConfiguration.IpAssignment.STATIC.equals(mIpAssignment)) {
                // A fresh StaticIpConfiguration is made on each static request, so addresses from
                // an earlier call are not carried into it.
                mStaticIpConfiguration = new StaticIpConfiguration();
                try {

                    // static_ip, network_prefix_length, gateway and dns must all be present, or a
                    // JSONException is thrown and reported below. gateway and dns may be empty
                    // strings, which validateIpConfigFields skips.
                    staticIpStr = advancedConfig.getString("static_ip");

                    networkPrefixLen = advancedConfig.getInt("network_prefix_length");

                    gatewayStr = advancedConfig.getString("gateway");

                    dnsStr = advancedConfig.getString("dns");

                    // dns2 is optional, and an empty string counts as absent.
                    if (advancedConfig.has("dns2")) {
                        dns2Str = advancedConfig.getString("dns2");
                        if (dns2Str.isEmpty()) {
                            dns2Str = null;
                        }
                    }

                    // Validation writes straight into mStaticIpConfiguration.
                    validateIpConfigFields(
                        mStaticIpConfiguration,
                        staticIpStr,
                        networkPrefixLen,
                        gatewayStr,
                        dnsStr,
                        dns2Str);
                } catch (JSONException e) {
                    throw new NetworkConfigException("Unable to get some information for static ip " +
                        "assignment. " +  e);
                }
            }
        }

        // Process the proxy settings if needed
        if (advancedConfig.has("proxy_settings")) {
            REST_API_PROXY_SETTING proxySetting = REST_API_PROXY_SETTING.NONE;
            try {
                proxySettingsStr = advancedConfig.getString("proxy_settings");
                proxySetting = REST_API_PROXY_SETTING.fromValue(proxySettingsStr);
            } catch (JSONException e) {
                throw new NetworkConfigException("Unable to convert proxy_settings of advanced " +
                    "into integer.");
            } catch (IllegalArgumentException e) {
                throw new NetworkConfigException(e.getMessage());
            }

            // Set the proxy settings
            mProxySettings = REST_API_PROXY_SETTING.toProxySettings(proxySetting);

            // Only STATIC and PAC need more keys; NONE reads nothing further.
            if (mProxySettings == IpConfiguration.ProxySettings.STATIC) {
                try {
                    // All three static proxy keys must be present; a missing one throws
                    // JSONException.
                    String proxyHostStr = advancedConfig.getString("proxy_static_host");

                    int proxyPort = advancedConfig.getInt("proxy_static_port");

                    String proxyExclusionListStr = advancedConfig.getString("proxy_static_exclusion_list");

                    validateStaticProxySettings(proxyHostStr, proxyPort, proxyExclusionListStr);
                } catch (JSONException e) {
                    throw new NetworkConfigException("Unable to get some information for proxy " +
                        "settings. " +  e);
                }
            } else if (mProxySettings == IpConfiguration.ProxySettings.PAC) {
                try {
                    // proxy_pac_url must be present; validatePacProxySettings then checks that it
                    // is non-empty.
                    String proxyPac = advancedConfig.getString("proxy_pac_url");
                    validatePacProxySettings(proxyPac);
                } catch (JSONException e) {
                    throw new NetworkConfigException("Unable to get some information for proxy " +
                            "settings. " +  e);
                }
            }
        }
    }

    /**
     * Rejects null or empty text, then builds a PAC ProxyInfo from the parsed Uri and stores it in
     * mHttpProxy. Returns true whenever it does not throw.
     */
    private boolean validatePacProxySettings(String proxyPac) throws NetworkConfigException {
        if (TextUtils.isEmpty(proxyPac)) {
            throw new NetworkConfigException("proxy pac is empty.");
        }

        Uri pacUri = Uri.parse(proxyPac);
        if (pacUri == null) {
            throw new NetworkConfigException("Invalid proxy pac.");
        }

        mHttpProxy = new ProxyInfo(pacUri);

        return true;
    }

    /**
     * Checks the host, port and exclusion list with ProxyUtils.validate and stores the proxy only
     * if they are valid. Each known failure code becomes its own exception message.
     */
    private boolean validateStaticProxySettings(
        String proxyHost,
        int proxyPort,
        String proxyExclusionList) throws NetworkConfigException {
        int result;

        // Cleared first, so a rejected proxy leaves no proxy from an earlier call behind.
        mHttpProxy = null;
        try {
            // The port goes in as text, so 8080 becomes "8080". A NumberFormatException from the
            // check is reported as an invalid port.
            result = ProxyUtils.validate(proxyHost, String.valueOf(proxyPort), proxyExclusionList);
            switch (result) {
                case ProxyUtils.PROXY_VALID:
                    mHttpProxy = new ProxyInfo(proxyHost, proxyPort, proxyExclusionList);
                    break;
                case ProxyUtils.PROXY_HOSTNAME_EMPTY:
                    throw new NetworkConfigException("Proxy hostname is empty.");
                case ProxyUtils.PROXY_HOSTNAME_INVALID:
                    throw new NetworkConfigException("Invalid proxy hostname.");
                case ProxyUtils.PROXY_PORT_EMPTY:
                    throw new NetworkConfigException("Proxy port is empty.");
                case ProxyUtils.PROXY_PORT_INVALID:
                    throw new NetworkConfigException("Invalid proxy port.");
                case ProxyUtils.PROXY_EXCLLIST_INVALID:
                    throw new NetworkConfigException("Invalid proxy exclusion list");
                // A code not listed above is only logged: mHttpProxy stays null and the method
                // still returns true.
                default:
                    Log.e(TAG, "Unknown proxy settings error");
            }
        } catch (NumberFormatException e) {
            throw new NetworkConfigException("Invalid port number.");
        }

        return true;
    }

    private Inet4Address getIPv4Address(String text) {
        try {
            return (Inet4Address) NetworkUtils.numericToInetAddress(text);
        } catch (IllegalArgumentException|ClassCastException e) {
            return null;
        }
    }

    /**
     * Checks each address in turn and writes the accepted ones into the given configuration. The
     * first failure throws and leaves any fields set before it in place. The ip address is
     * required; gateway, dns and dns2 are skipped when empty.
     */
    private void validateIpConfigFields(
        StaticIpConfiguration staticIpConfiguration,
        String ipAddress,
        int networkPrefixLength,
        String gateway,
        String dns,
        String dns2) throws NetworkConfigException {
        Inet4Address inetAddr;

        if (ipAddress == null || ipAddress.isEmpty()) {
            throw new NetworkConfigException("static ip is specified but empty");
        }
        inetAddr = getIPv4Address(ipAddress);
        if (inetAddr == null) {
            throw new NetworkConfigException("Invalid static ip address.");
        } else {
            if (networkPrefixLength < 0 || networkPrefixLength > 32) {
                throw new NetworkConfigException("Invalid network prefix length.");
            }
            staticIpConfiguration.ipAddress = new LinkAddress(inetAddr,
                networkPrefixLength);
        }
        if (!TextUtils.isEmpty(gateway)) {
            inetAddr = getIPv4Address(gateway);
            if (inetAddr == null) {
                throw new NetworkConfigException("Invalid gateway");
            } else {
                staticIpConfiguration.gateway = inetAddr;
            }
        }
        // dns is added before dns2, so the server list keeps them in that order.
        if (!TextUtils.isEmpty(dns)) {
            inetAddr = getIPv4Address(dns);
            if (inetAddr == null) {
                throw new NetworkConfigException("Invalid dns");
            } else {
                staticIpConfiguration.dnsServers.add(inetAddr);
            }
        }
        if ((dns2 != null) && !dns2.isEmpty()) {
            inetAddr = getIPv4Address(dns2);
            if (inetAddr == null) {
                throw new NetworkConfigException("Invalid dns2");
            } else {
                staticIpConfiguration.dnsServers.add(inetAddr);
            }
        }
    }

    /**
     * Uses the current field values. mStaticIpConfiguration and mHttpProxy may be null, as with
     * DHCP and no proxy.
     */
    public IpConfiguration buildIpConfiguration() {
        return new IpConfiguration(mIpAssignment, mProxySettings, mStaticIpConfiguration, mHttpProxy);
    }

}
