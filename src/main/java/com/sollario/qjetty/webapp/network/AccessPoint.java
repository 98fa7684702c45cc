package com.sollario.qjetty.webapp.network;

import android.net.wifi.ScanResult;

/**
 * One scanned access point: its SSID and its security as the codes WifiControl.connect uses
 * (0 none, 1 wep, 2 psk, 3 eap).
 */
public class AccessPoint {
    final String ssid;
    final int security;

    public AccessPoint(ScanResult result) {
        ssid = result.SSID;
        String capabilities = result.capabilities == null ? "" : result.capabilities;
        // The order matters: capabilities holding both PSK and EAP count as PSK. Example:
        // "[WPA2-PSK-CCMP][ESS]" gives PSK, and "[ESS]" gives none.
        if (capabilities.contains("WEP")) {
            security = WifiConfigController.SECURITY_WEP;
        } else if (capabilities.contains("PSK")) {
            security = WifiConfigController.SECURITY_PSK;
        } else if (capabilities.contains("EAP")) {
            security = WifiConfigController.SECURITY_EAP;
        } else {
            security = WifiConfigController.SECURITY_NONE;
        }
    }

    /**
     * Strips one pair of surrounding double quotes; null stays null.
     */
    public static String removeDoubleQuotes(String string) {
        // length > 1 keeps a lone quote unchanged. Example: "\"home\"" becomes home.
        if (string != null && string.length() > 1
                && string.startsWith("\"") && string.endsWith("\"")) {
            return string.substring(1, string.length() - 1);
        }
        return string;
    }
}
