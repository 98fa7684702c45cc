/*
 * Robolectric tests that drive the device endpoints over HTTP through the ServerTestBase helpers:
 * device info, LEDs, audio volumes, the iBeacon, Ethernet, the presence kit, the global proxy, and
 * reboot and shutdown. Each test posts a change, then reads it back through the API, through node
 * files, through Settings or through Robolectric shadows. The power binder is replaced by a
 * recording proxy, so shutdown requests leave a trace in mPowerCalls instead of reaching a real
 * device.
 */
package com.sollario.qjetty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.IPowerManager;
import android.os.PowerManager;
import android.os.SystemProperties;
import android.provider.Settings;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowServiceManager;

/**
 * The jobs that read and drive the device's parts.
 */
public class DeviceTest extends ServerTestBase {
    /**
     * Each entry is a method name followed by its arguments as Arrays.toString prints them, for
     * example shutdown[false, null, false]; the reboot test searches this list.
     */
    private final List<String> mPowerCalls = new ArrayList<>();

    @Override
    protected void device() {
        // A power service that records what is asked of it.
        IPowerManager power = (IPowerManager) Proxy.newProxyInstance(IPowerManager.class.getClassLoader(),
                new Class<?>[] {IPowerManager.class}, (proxy, method, args) -> {
                    mPowerCalls.add(method.getName() + Arrays.toString(args));
                    Class<?> type = method.getReturnType();
                    // boolean methods answer false, other non-void primitive methods answer 0, and
                    // object or void methods answer null.
                    return type == boolean.class ? Boolean.FALSE : type.isPrimitive() && type != void.class ? 0 : null;
                });
        // Registered under the binder name "power", so lookups of the power service reach this
        // proxy.
        ShadowServiceManager.addBinderService("power", IPowerManager.class, power);
    }

    /**
     * Polls a GET until its body holds the text: Ethernet changes land a second after the reply.
     */
    private Response await(String path, String text) throws Exception {
        // Ten seconds from now; at 200 ms per pass that allows about 50 extra requests.
        long deadline = System.currentTimeMillis() + 10000;
        Response response = get(path);
        while (!response.body.contains(text) && System.currentTimeMillis() < deadline) {
            Thread.sleep(200);
            response = get(path);
        }
        // Once the deadline passes the last reply is returned as it is, so the caller's assertion
        // reports what was last seen.
        return response;
    }

    @Test
    public void deviceInfo() throws Exception {
        JSONObject info = get("/info").json().getJSONObject("results");
        assertTrue(info.getInt("total_storage_size_mb") > 0);
        assertTrue(info.getInt("available_memory_size_mb") > 0);
        // Total memory can never be below the available memory.
        assertTrue(info.getInt("total_memory_size_mb") >= info.getInt("available_memory_size_mb"));
        // Each single-key path returns one field as {"value": ...}, matching that field in the
        // full results.
        assertEquals(info.getInt("total_storage_size_mb"), get("/info/total_storage_size_mb").json().getInt("value"));
        assertEquals(info.getString("fw_version"), get("/info/fw_version").json().getString("value"));
        assertEquals("TD-1060", get("/info/model_id").json().getString("value"));
        // An unknown key is refused with 400 rather than 404.
        assertEquals(400, get("/info/colour").status);

        // ethernet_ip is the first IPv4 address of an interface named eth and a digit.
        String ethernetIp = Collections.list(NetworkInterface.getNetworkInterfaces()).stream()
                .filter(intf -> intf.getName().matches("eth\\d"))
                .flatMap(intf -> Collections.list(intf.getInetAddresses()).stream())
                .filter(addr -> !addr.isLoopbackAddress() && addr instanceof Inet4Address)
                .map(InetAddress::getHostAddress).findFirst().orElse("0.0.0.0");
        assertEquals(ethernetIp, info.getString("ethernet_ip"));
        assertEquals(ethernetIp, get("/info/ethernet_ip").json().getString("value"));
    }

    @Test
    public void leds() throws Exception {
        // The LED names come back in this fixed order.
        assertEquals("[\"led_bars\",\"side_led\",\"front_led\"]", get("/led").json().getJSONArray("results").toString());
        // side_led's colour is written to the red, green and blue nodes, one integer each.
        assertEquals(200, post("/led/side_led", "{\"red\":255,\"green\":0,\"blue\":16}").status);
        assertEquals("255 0 16", node("leds/red/brightness") + " " + node("leds/green/brightness") + " "
                + node("leds/blue/brightness"));
        // led_bars reads back the colour just set on side_led, so both names share those three
        // nodes.
        assertEquals("{\"red\":255,\"green\":0,\"blue\":16}", get("/led/led_bars").body);

        // The front LED's red, green and blue are the power, status and nfc nodes; values are clamped.
        assertEquals(200, post("/led/front_led", "{\"red\":300,\"green\":7,\"blue\":-1}").status);
        assertEquals("255 7 0", node("leds/power/brightness") + " " + node("leds/status/brightness") + " "
                + node("leds/nfc/brightness"));
        // Writing the node directly and then reading 64 back shows that GET reads the nodes
        // themselves, not a value kept from the last POST.
        node("leds/nfc/brightness", "64");
        assertEquals("{\"red\":255,\"green\":7,\"blue\":64}", get("/led/front_led").body);
        // An unknown LED and a colour missing a channel are both refused with 400.
        assertEquals(400, post("/led/back_led", "{\"red\":255,\"green\":0,\"blue\":16}").status);
        assertEquals(400, post("/led/front_led", "{\"red\":255,\"green\":0}").status);
        assertEquals(400, get("/led/back_led").status);

        // Under a different model no LEDs are listed and even front_led is refused, so the LED set
        // depends on Build.MODEL.
        ShadowBuild.setModel("FHD-500");
        assertEquals(0, get("/led").json().getJSONArray("results").length());
        assertEquals(400, get("/led/front_led").status);
    }

    @Test
    public void audioVolumes() throws Exception {
        assertEquals(200, post("/audio_volumes/stream_music", "{\"value\":50}").status);
        // 50 % of 15 steps is step 8, which reads back as 53 %.
        assertEquals(53, get("/audio_volumes/stream_music").json().getInt("value"));
        // 150 is above the percentage range and is stored as 100.
        assertEquals(200, post("/audio_volumes/stream_alarm", "{\"value\":150}").status);
        JSONObject all = get("/audio_volumes").json().getJSONObject("results");
        assertEquals(100, all.getInt("stream_alarm"));
        assertEquals(53, all.getInt("stream_music"));
        // stream_voice cannot be read or written.
        assertEquals(400, get("/audio_volumes/stream_voice").status);
        assertEquals(400, post("/audio_volumes/stream_voice", "{\"value\":10}").status);
    }

    @Test
    public void iBeaconAdvertisesAndStoresOnlyValidSettings() throws Exception {
        // ibeacon is the only beacon type listed; eddystone is refused at the end.
        assertEquals("[\"ibeacon\"]", get("/beacon").json().getJSONArray("results").toString());
        // The POST answers with {"result":"success"} rather than echoing the settings.
        assertEquals("success", post("/beacon/ibeacon", "{\"state\":\"enabled\",\"major\":258,\"minor\":7,"
                + "\"power\":-59,\"advertise_mode\":\"low_latency\"}").json().getString("result"));
        JSONObject beacon = get("/beacon/ibeacon").json();
        assertEquals("enabled", beacon.getString("state"));
        assertEquals(258, beacon.getInt("major"));
        assertEquals(-59, beacon.getInt("power"));
        assertEquals("low_latency", beacon.getString("advertise_mode"));

        // Each body breaks one rule: a state other than enabled or disabled, a major of 65536, a
        // negative minor, a power of 0, an unknown advertise_mode and a malformed uuid.
        for (String bad : new String[] {"{\"state\":\"on\"}", "{\"state\":\"enabled\",\"major\":65536,\"minor\":1}",
                "{\"state\":\"enabled\",\"major\":1,\"minor\":-1}", "{\"state\":\"enabled\",\"major\":1,\"minor\":1,\"power\":0}",
                "{\"state\":\"enabled\",\"major\":1,\"minor\":1,\"advertise_mode\":\"fast\"}",
                "{\"state\":\"enabled\",\"major\":1,\"minor\":1,\"uuid\":\"not-a-uuid\"}"}) {
            assertEquals(bad, 400, post("/beacon/ibeacon", bad).status);
        }
        // The rejected bodies left the stored settings alone: major is still 258.
        assertEquals(258, get("/beacon/ibeacon").json().getInt("major"));

        // Disabling needs only the state; major and minor may be left out.
        assertEquals("success", post("/beacon/ibeacon", "{\"state\":\"disabled\"}").json().getString("result"));
        assertEquals("disabled", get("/beacon/ibeacon").json().getString("state"));
        assertEquals(400, get("/beacon/eddystone").status);
    }

    @Test
    public void ethernetStateAndNetwork() throws Exception {
        assertEquals("enabled", get("/ethernet/state").json().getString("value"));
        assertEquals(200, post("/ethernet/state", "{\"value\":\"disabled\"}").status);
        assertEquals("disabled", await("/ethernet/state", "disabled").json().getString("value"));
        // Only enabled and disabled are accepted.
        assertEquals(400, post("/ethernet/state", "{\"value\":\"off\"}").status);

        assertEquals("dhcp", get("/ethernet/network").json().getString("ip_assignment"));
        // A static setup with a /20 prefix, two DNS servers and a PAC proxy; the reply comes
        // before the change lands, hence the await.
        assertEquals(200, post("/ethernet/network", "{\"ip_assignment\":\"static\",\"static_ip\":\"10.1.2.3\","
                + "\"network_prefix_length\":20,\"gateway\":\"10.1.0.1\",\"dns\":\"10.1.0.2\",\"dns2\":\"10.1.0.3\","
                + "\"proxy_settings\":\"pac\",\"proxy_pac_url\":\"http://wpad.example/proxy.pac\"}").status);
        JSONObject network = await("/ethernet/network", "static_ip").json();
        assertEquals("10.1.2.3", network.getString("static_ip"));
        assertEquals(20, network.getInt("network_prefix_length"));
        assertEquals("10.1.0.3", network.getString("dns2"));
        assertEquals("http://wpad.example/proxy.pac", network.getString("proxy_pac_url"));
        // The prefix is also stored as a dotted netmask: 20 one bits give 255.255 and then
        // 11110000, which is 240, so 255.255.240.0.
        assertEquals("255.255.240.0", Settings.System.getString(
                RuntimeEnvironment.getApplication().getContentResolver(), "ethernet_static_netmask"));

        // auto is not a known ip_assignment, and 999 is not a valid IPv4 octet, so both are
        // refused.
        assertEquals(400, post("/ethernet/network", "{\"ip_assignment\":\"auto\"}").status);
        assertEquals(400, post("/ethernet/network", "{\"ip_assignment\":\"static\",\"static_ip\":\"10.1.2.999\","
                + "\"network_prefix_length\":24,\"gateway\":\"\",\"dns\":\"\"}").status);
        // The bare /ethernet path has no handler, which gives 404 rather than 400.
        assertEquals(404, get("/ethernet").status);
    }

    @Test
    public void presenceEnabledAndStatus() throws Exception {
        // Kit 0 is the folder named 0 inside the presence directory set by the host; its files
        // hold the kit's state.
        File kit = new File(SystemProperties.get("ro.qbic.presence.dir"), "0");
        assertFalse(get("/presence/enabled").json().getBoolean("value"));
        // Status answers 405 while presence is disabled.
        assertEquals(405, get("/presence/status").status);
        assertEquals(200, post("/presence/enabled", "{\"value\":true}").status);
        assertTrue(get("/presence/enabled").json().getBoolean("value"));

        // Once presence is enabled, status lists the kit numbers it finds, here only 0.
        assertEquals("[0]", get("/presence/status").json().getJSONArray("results").toString());
        JSONObject status = get("/presence/status/0").json();
        assertEquals("0", status.getString("pir"));
        assertEquals("off", status.getString("light"));
        assertEquals("enable", status.getString("gearing"));

        // The reply reports the light in lower case while the file keeps the text as posted;
        // turning the light on also wrote disable into the gearing file.
        assertEquals("on", post("/presence/status/0", "{\"light\":\"ON\"}").json().getString("light"));
        assertEquals("ON", new String(Files.readAllBytes(new File(kit, "light").toPath())).trim());
        assertEquals("disable", new String(Files.readAllBytes(new File(kit, "gearing").toPath())).trim());
        assertEquals("enable", post("/presence/status/0", "{\"gearing\":\"enable\"}").json().getString("gearing"));
        // A field name after the kit number returns that field alone.
        assertEquals("{\"pir\":\"0\"}", get("/presence/status/0/pir").body);

        // Reading a missing or non-numeric kit gives 400, while posting to a missing kit fails
        // with 500.
        assertEquals(400, get("/presence/status/1").status);
        assertEquals(400, get("/presence/status/x").status);
        assertEquals(500, post("/presence/status/1", "{\"light\":\"on\"}").status);
    }

    @Test
    public void globalProxy() throws Exception {
        assertEquals("none", get("/proxy").json().getString("proxy_settings"));
        assertEquals(200, post("/proxy", "{\"proxy_settings\":\"static\",\"proxy_static_host\":\"proxy.example\","
                + "\"proxy_static_port\":3128,\"proxy_static_exclusion_list\":\"intranet.example,lan\"}").status);
        JSONObject proxy = get("/proxy").json();
        assertEquals("static", proxy.getString("proxy_settings"));
        assertEquals("proxy.example", proxy.getString("proxy_static_host"));
        assertEquals(3128, proxy.getInt("proxy_static_port"));
        assertEquals("intranet.example,lan", proxy.getString("proxy_static_exclusion_list"));

        assertEquals(200, post("/proxy", "{\"proxy_settings\":\"pac\",\"proxy_pac_url\":\"http://wpad.example/p.pac\"}").status);
        // In PAC mode only proxy_settings and proxy_pac_url are returned, and org.json escapes
        // each slash as \/.
        assertEquals("{\"proxy_settings\":\"pac\",\"proxy_pac_url\":\"http:\\/\\/wpad.example\\/p.pac\"}", get("/proxy").body);
        // A host containing a space and the unknown socks mode are refused, and the earlier PAC
        // setting stays in place.
        assertEquals(400, post("/proxy", "{\"proxy_settings\":\"static\",\"proxy_static_host\":\"bad host\","
                + "\"proxy_static_port\":3128,\"proxy_static_exclusion_list\":\"\"}").status);
        assertEquals(400, post("/proxy", "{\"proxy_settings\":\"socks\"}").status);
        assertEquals("pac", get("/proxy").json().getString("proxy_settings"));

        assertEquals(200, post("/proxy", "{\"proxy_settings\":\"none\"}").status);
        // With none, the reply holds only proxy_settings.
        assertEquals("{\"proxy_settings\":\"none\"}", get("/proxy").body);
    }

    @Test
    public void rebootAndShutdown() throws Exception {
        // The reason in the body is passed on to the reboot; idle is called after each request,
        // before the shadow's reboot reasons are read.
        assertEquals(200, post("/reboot", "{\"reason\":\"maintenance\"}").status);
        idle(600);
        // A request with no body reboots with the reason java script, as the list below shows.
        assertEquals(200, send(LOCAL, "POST", "/reboot", null, null).status);
        idle(600);
        assertEquals(Arrays.asList("maintenance", "java script"),
                shadowOf(service().getSystemService(PowerManager.class)).getRebootReasons());

        // The reason shutdown becomes a shutdown call on the power service, with the arguments
        // false, null and false, instead of a reboot.
        assertEquals(200, post("/reboot", "{\"reason\":\"shutdown\"}").status);
        idle(600);
        assertTrue(mPowerCalls.toString(), mPowerCalls.contains("shutdown[false, null, false]"));
        // A truncated JSON body is refused with 400.
        assertEquals(400, post("/reboot", "{\"reason\":").status);
    }
}
