/*
 * Exercises AdvancedNetworkConfig, WifiConfigController and AccessPoint under Robolectric, so the
 * Android network classes work without a device. JSON settings go through setAdvancedConfig into
 * buildIpConfiguration. Each rejected case must throw NetworkConfigException with a message that
 * contains an expected phrase. A Wi-Fi controller takes an SSID, a security code and an optional
 * saved configuration, and getConfig builds the WifiConfiguration from the password, EAP and
 * advanced settings. The capability cases at the end map security codes 0 to 3 to open, WEP, PSK
 * and EAP.
 */
package com.sollario.qjetty.webapp.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.net.IpConfiguration;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiConfiguration.KeyMgmt;
import android.net.wifi.WifiEnterpriseConfig;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The validation of advanced network settings, and the Wi-Fi configurations built from them.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkRulesTest {
    /**
     * A valid static setup without braces, so a test can append keys or swap one value with
     * replace before wrapping it in {}.
     */
    private static final String STATIC = "\"ip_assignment\":\"static\",\"static_ip\":\"192.0.2.10\","
            + "\"network_prefix_length\":24,\"gateway\":\"192.0.2.1\",\"dns\":\"192.0.2.2\"";

    private static IpConfiguration build(String json) throws Exception {
        AdvancedNetworkConfig config = new AdvancedNetworkConfig();
        config.setAdvancedConfig(new JSONObject(json));
        return config.buildIpConfiguration();
    }

    /**
     * The fail call throws AssertionError, which this catch does not take, so an accepted input
     * still fails the test. A refusal passes only if its message contains the phrase.
     */
    private static void assertRefused(String json, String message) throws Exception {
        try {
            build(json);
            fail("accepted " + json);
        } catch (NetworkConfigException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(message));
        }
    }

    @Test
    public void staticAddressesAreCheckedOneByOne() throws Exception {
        // An empty dns2 is skipped rather than refused, so only one DNS server is kept.
        IpConfiguration ip = build("{" + STATIC + ",\"dns2\":\"\"}");
        assertEquals(IpConfiguration.IpAssignment.STATIC, ip.getIpAssignment());
        assertEquals("192.0.2.10/24", ip.getStaticIpConfiguration().getIpAddress().toString());
        assertEquals(1, ip.getStaticIpConfiguration().getDnsServers().size());
        // With no proxy_settings key, the proxy settings come out as NONE.
        assertEquals(IpConfiguration.ProxySettings.NONE, ip.getProxySettings());
        assertEquals(IpConfiguration.IpAssignment.DHCP, build("{\"ip_assignment\":\"dhcp\"}").getIpAssignment());

        assertRefused("{" + STATIC.replace("192.0.2.10", "") + "}", "static ip is specified but empty");
        assertRefused("{" + STATIC.replace("192.0.2.10", "fe80::1") + "}", "Invalid static ip address");
        // The only 24 in STATIC is the prefix length, and 33 is above the 32 bits of an IPv4
        // address.
        assertRefused("{" + STATIC.replace("24", "33") + "}", "Invalid network prefix length");
        assertRefused("{" + STATIC.replace("192.0.2.1\"", "gateway\"") + "}", "Invalid gateway");
        assertRefused("{" + STATIC.replace("192.0.2.2", "300.0.0.1") + "}", "Invalid dns");
        assertRefused("{" + STATIC + ",\"dns2\":\"x\"}", "Invalid dns2");
        // Without prefix length, gateway and dns, the refusal is for missing keys rather than for
        // a bad value.
        assertRefused("{\"ip_assignment\":\"static\",\"static_ip\":\"192.0.2.10\"}", "Unable to get some information");
        // The assignment name is matched case-sensitively, so Static is not static.
        assertRefused("{\"ip_assignment\":\"Static\"}", "Un-recognize ip assignment");
    }

    @Test
    public void proxiesAreCheckedByKind() throws Exception {
        IpConfiguration ip = build("{\"proxy_settings\":\"static\",\"proxy_static_host\":\"proxy.example\","
                + "\"proxy_static_port\":8080,\"proxy_static_exclusion_list\":\"a.example,b.example\"}");
        assertEquals(IpConfiguration.ProxySettings.STATIC, ip.getProxySettings());
        assertEquals("proxy.example", ip.getHttpProxy().getHost());
        assertEquals("a.example,b.example", ip.getHttpProxy().getExclusionListAsString());
        assertEquals("http://wpad.example/p.pac", build("{\"proxy_settings\":\"pac\","
                + "\"proxy_pac_url\":\"http://wpad.example/p.pac\"}").getHttpProxy().getPacFileUrl().toString());

        String proxy = "{\"proxy_settings\":\"static\",\"proxy_static_host\":\"%s\",\"proxy_static_port\":%s,"
                + "\"proxy_static_exclusion_list\":\"%s\"}";
        assertRefused(String.format(proxy, "", "8080", ""), "Proxy hostname is empty");
        assertRefused(String.format(proxy, "proxy example", "8080", ""), "Invalid proxy hostname");
        // 70000 is beyond the largest port number, 65535.
        assertRefused(String.format(proxy, "proxy.example", "70000", ""), "Invalid proxy port");
        // Entries are separated by commas, and a space inside one is refused.
        assertRefused(String.format(proxy, "proxy.example", "8080", "a b"), "Invalid proxy exclusion list");
        assertRefused("{\"proxy_settings\":\"static\",\"proxy_static_host\":\"proxy.example\",\"proxy_static_port\":8080}",
                "Unable to get some information for proxy");
        assertRefused("{\"proxy_settings\":\"pac\",\"proxy_pac_url\":\"\"}", "proxy pac is empty");
        assertRefused("{\"proxy_settings\":\"socks\"}", "Un-recognize proxy settings");
    }

    @Test
    public void wifiConfigurationFollowsTheSecurity() throws Exception {
        WifiConfigController open = new WifiConfigController("Lobby", 0, null);
        WifiConfiguration config = open.getConfig();
        // The SSID is stored wrapped in double quotes.
        assertEquals("\"Lobby\"", config.SSID);
        assertTrue(config.allowedKeyManagement.get(KeyMgmt.NONE));
        // Without a saved configuration, no network ID is carried over.
        assertEquals(WifiConfiguration.INVALID_NETWORK_ID, config.networkId);

        WifiConfiguration saved = new WifiConfiguration();
        saved.networkId = 4;
        WifiConfigController psk = new WifiConfigController("Office", 2, saved);
        psk.setPassword("secret123");
        psk.setAdvancedConfig(new JSONObject("{" + STATIC + "}"));
        config = psk.getConfig();
        assertEquals("\"secret123\"", config.preSharedKey);
        // The network ID 4 from the saved configuration is kept, and the static advanced settings
        // still apply to it.
        assertEquals(4, config.networkId);
        assertEquals(IpConfiguration.IpAssignment.STATIC, config.getIpAssignment());
        String rawKey = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";
        psk.setPassword(rawKey);
        // A 64-digit hex string is taken as a raw key and left unquoted, while the shorter
        // passphrase above was quoted.
        assertEquals(rawKey, psk.getConfig().preSharedKey);

        WifiConfigController wep = new WifiConfigController("Old", 1, null);
        wep.setPassword("0123456789");
        // Ten hex digits form a raw WEP key and stay unquoted, while five plain characters get
        // quotes.
        assertEquals("0123456789", wep.getConfig().wepKeys[0]);
        wep.setPassword("abcde");
        assertEquals("\"abcde\"", wep.getConfig().wepKeys[0]);

        WifiConfigController eap = new WifiConfigController("Corp", 3, null);
        eap.setEapConfig(WifiEnterpriseConfig.Eap.PEAP, WifiEnterpriseConfig.Phase2.MSCHAPV2, "alice", "pw", "anon");
        config = eap.getConfig();
        assertTrue(config.allowedKeyManagement.get(KeyMgmt.WPA_EAP));
        assertEquals(WifiEnterpriseConfig.Eap.PEAP, config.enterpriseConfig.getEapMethod());
        assertEquals("alice", config.enterpriseConfig.getIdentity());
    }

    @Test
    public void wifiConfigurationIsRefusedWhenIncomplete() throws Exception {
        // WEP and PSK networks are refused when they have no password.
        for (int security : new int[] {1, 2}) {
            try {
                new WifiConfigController("Office", security, null).getConfig();
                fail("no password for security " + security);
            } catch (NetworkConfigException expected) {
            }
        }
        WifiConfigController eap = new WifiConfigController("Corp", 3, null);
        // An EAP network must name a method, so Eap.NONE is refused.
        eap.setEapConfig(WifiEnterpriseConfig.Eap.NONE, WifiEnterpriseConfig.Phase2.NONE, "alice", "pw", null);
        try {
            eap.getConfig();
            fail("no eap method");
        } catch (NetworkConfigException expected) {
        }
        try {
            // A null access point is refused in the constructor, before getConfig is ever reached.
            new WifiConfigController((AccessPoint) null, null);
            fail("no access point");
        } catch (NetworkConfigException expected) {
        }
    }

    @Test
    public void accessPointSecurityComesFromItsCapabilities() throws Exception {
        String[][] cases = {{"[ESS]", "0"}, {"[WEP][ESS]", "1"}, {"[WPA2-PSK-CCMP][ESS]", "2"}, {"[WPA2-EAP-CCMP][ESS]", "3"}};
        for (String[] c : cases) {
            ScanResult result = new ScanResult();
            result.SSID = "Net";
            result.capabilities = c[0];
            // The capabilities string is the assertion message, so a failure names its case.
            assertEquals(c[0], Integer.parseInt(c[1]), new AccessPoint(result).security);
        }
        assertEquals("Lobby", AccessPoint.removeDoubleQuotes("\"Lobby\""));
        // A lone quote is both the first and the last character but stays as it is, so stripping
        // needs at least two characters.
        assertEquals("\"", AccessPoint.removeDoubleQuotes("\""));
        // Null is returned unchanged.
        assertNull(AccessPoint.removeDoubleQuotes(null));
    }
}
