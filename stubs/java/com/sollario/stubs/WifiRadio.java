/*
 * Stand-in for the device's Wi-Fi radio: what it hears in a scan, one open access point and one
 * WPA2 access point, and the network it has joined before, that WPA2 access point.
 */
package com.sollario.stubs;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class WifiRadio {

    public static List<ScanResult> scanResults() {
        return Arrays.asList(
                accessPoint("Lobby", "02:00:00:00:00:01", "[ESS]", 2412, -48),
                accessPoint("Office", "02:00:00:00:00:02", "[WPA2-PSK-CCMP][RSN-PSK-CCMP][ESS]", 5180, -61));
    }

    public static List<WifiConfiguration> savedNetworks() {
        WifiConfiguration office = new WifiConfiguration();
        office.SSID = "\"Office\"";
        office.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        return Collections.singletonList(office);
    }

    private static ScanResult accessPoint(String ssid, String bssid, String capabilities, int frequency, int level) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.BSSID = bssid;
        result.capabilities = capabilities;
        result.frequency = frequency;
        result.level = level;
        // Microseconds like a real ScanResult timestamp, but counted from the epoch rather than
        // from boot.
        result.timestamp = System.currentTimeMillis() * 1000;
        return result;
    }
}
