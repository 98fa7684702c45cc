/*
 * Reads and changes the Ethernet state and IP configuration of the "eth0" interface through the
 * platform EthernetManager, using one lazily created static instance. Reads run synchronously.
 * setState and setNetwork each start a new thread that waits one second before calling
 * EthernetManager, so they return before the change is applied, and a failure inside that thread
 * never reaches the caller. setNetwork validates the JSON request and converts it with
 * AdvancedNetworkConfig; the delayed task then stores any static addresses in Settings.System
 * before applying the configuration.
 */
package com.sollario.qjetty.webapp;

import android.content.ContentResolver;
import android.content.Context;
import android.net.EthernetManager;
import android.net.IpConfiguration;
import android.net.LinkAddress;
import android.net.ProxyInfo;
import android.net.StaticIpConfiguration;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import com.sollario.qjetty.webapp.network.AdvancedNetworkConfig;
import com.sollario.qjetty.webapp.network.NetworkConfigException;

import java.net.InetAddress;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class EthernetControl {
    private static final String TAG = "EthernetControl";

    private Context mContext;
    /**
     * Holds the first instance that getInstance creates; later calls reuse it and ignore the
     * context they pass.
     */
    static private EthernetControl sInstance = null;

    private EthernetManager mEthernetManager;

    public EthernetControl(Context context) {
        mContext = context;
        Looper.prepare();
        mEthernetManager = (EthernetManager) mContext.getSystemService(Context.ETHERNET_SERVICE);
    }

    static public EthernetControl getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new EthernetControl(context);
        }
        return sInstance;
    }

    public boolean getState() {
        // Enabled while an Ethernet interface is available.
        return mEthernetManager.isAvailable();
    }

    /**
     * A task to enable or disable Ethernet.
     */
    class EthernetStateTask implements Runnable {
        boolean mState;

        EthernetStateTask(boolean value) {
            mState = value;
        }

        @Override
        public void run() {
            // The one-second pause runs on the new thread, so setState returns at once. An
            // interrupt only prints the stack trace, and the change is still applied afterwards.
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            Log.d(TAG, "Commit set set ethernet enabled:" + mState);
            mEthernetManager.setEthernetEnabled(mState);
        }
    }

    public void setState(boolean value) {
        new Thread(new EthernetStateTask(value)).start();
    }

    public JSONObject getNetwork() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        LinkAddress ipAddress;
        InetAddress gateway;
        ArrayList<InetAddress> dnsServers;
        // Only the assignment mode of eth0 decides this branch, and any mode other than STATIC is
        // reported as "dhcp".
        IpConfiguration.IpAssignment mode = mEthernetManager.getConfiguration("eth0").getIpAssignment();
        if (mode == IpConfiguration.IpAssignment.STATIC) {
            /* status to static */
            jsonObject.put("ip_assignment", "static");

            StaticIpConfiguration staticIpConfiguration
                            = mEthernetManager.getConfiguration("eth0").getStaticIpConfiguration();
            // Returns early with only "ip_assignment", so the proxy keys are skipped when a static
            // mode has no static configuration.
            if (staticIpConfiguration == null) {
                return jsonObject;
            }

            ipAddress = staticIpConfiguration.ipAddress;
            gateway = staticIpConfiguration.gateway;
            dnsServers = staticIpConfiguration.dnsServers;

            if (ipAddress != null) {
                String ip = ipAddress.getAddress().getHostAddress();
                int prefix = ipAddress.getPrefixLength();
                jsonObject.put("static_ip", ip);
                jsonObject.put("network_prefix_length", prefix);
            }

            if (gateway != null) {
                String gw = gateway.getHostAddress();
                jsonObject.put("gateway", gw);
            }

            // Only the first two DNS servers are reported, as "dns" and "dns2", and any further
            // servers are ignored.
            if (dnsServers != null && dnsServers.size() > 0) {
                String dns = dnsServers.get(0).getHostAddress();
                jsonObject.put("dns", dns);
                if (dnsServers.size() > 1) {
                    String dns2 = dnsServers.get(1).getHostAddress();
                    jsonObject.put("dns2", dns2);
                }
            }

        } else {
            jsonObject.put("ip_assignment", "dhcp");
        }

        ProxyInfo httpProxy ;
        IpConfiguration ipConfig = mEthernetManager.getConfiguration("eth0");
        IpConfiguration.ProxySettings proxySettings = ipConfig.getProxySettings();
        // Proxy keys are added only for STATIC or PAC settings, so under any other setting the
        // result has no proxy information.
        if (proxySettings == IpConfiguration.ProxySettings.STATIC) {
            jsonObject.put("proxy_settings","static");
            httpProxy = ipConfig.getHttpProxy();
            jsonObject.put("proxy_static_host", httpProxy.getHost());
            jsonObject.put("proxy_static_port", httpProxy.getPort());
            jsonObject.put("proxy_static_exclusion_list", httpProxy.getExclusionListAsString());
        } else if (proxySettings == IpConfiguration.ProxySettings.PAC) {
            jsonObject.put("proxy_settings", "pac");
            httpProxy = ipConfig.getHttpProxy();
            jsonObject.put("proxy_pac_url", httpProxy.getPacFileUrl().toString());
        }
        return jsonObject;
    }

    class IpConfigurationTask implements Runnable {
        IpConfiguration mIpConfig;

        IpConfigurationTask(IpConfiguration ipConfig) {
            mIpConfig = ipConfig;
        }

        @Override
        public void run() {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            Log.d(TAG, "Commit set network:" + mIpConfig);

            commitSetNetwork(mIpConfig);
        }
    }

    /**
     * Anything thrown while validating or building the IpConfiguration reaches the caller
     * synchronously. After that, the apply step runs on a background thread and cannot report a
     * failure.
     */
    public void setNetwork(JSONObject jsonObject) throws JSONException, NetworkConfigException {
        // ip_assignment is optional, but if present it must be exactly "static" or "dhcp"; any
        // other value, e.g. "manual", is rejected with a JSONException.
        if (jsonObject.has("ip_assignment")) {
            /*
                Ensure this has a correct setting ,otherwise throw an exception.
             */
            String ipAssignment = jsonObject.getString("ip_assignment");
            if ("static".equals(ipAssignment) || "dhcp".equals(ipAssignment)) {
                /*
                    is a correct setting.
                 */
            } else {
                throw new JSONException("Un-recognized value of ip_assignment.");
            }
        }

        AdvancedNetworkConfig advancedNetworkConfig = new AdvancedNetworkConfig();
        advancedNetworkConfig.setAdvancedConfig(jsonObject);
        IpConfiguration ipConfiguration = advancedNetworkConfig.buildIpConfiguration();

        new Thread(new IpConfigurationTask(ipConfiguration)).start();
    }

    /**
     * Settings are written before the configuration reaches eth0, so the stored copy is already
     * updated if the interface change then fails.
     */
    public void commitSetNetwork(IpConfiguration ipConfiguration) {

        saveIpSettingInfo(ipConfiguration);

        mEthernetManager.setConfiguration("eth0", ipConfiguration);
    }

    /**
     * Writes the five Settings.System strings only when the configuration has a static part, and
     * any absent piece is written as null; for example, a single DNS server leaves
     * ethernet_static_dns2 null. A configuration without a static part leaves the stored values
     * untouched.
     */
    public  void saveIpSettingInfo(IpConfiguration ipConfiguration) {
        LinkAddress ipAddress;
        InetAddress gateway;
        ArrayList<InetAddress> dnsServers;
        String ipString = null;
        String gatewayString = null;
        String maskString = null;
        String dns1String = null;
        String dns2String = null;
        ContentResolver contentResolver = mContext.getContentResolver();
        StaticIpConfiguration staticIpConfiguration = ipConfiguration.getStaticIpConfiguration();
        if (staticIpConfiguration != null) {
            ipAddress = staticIpConfiguration.ipAddress;
            gateway = staticIpConfiguration.gateway;
            dnsServers = staticIpConfiguration.dnsServers;

            if (ipAddress != null) {
                ipString = ipAddress.getAddress().getHostAddress();
                maskString = interMask2String(ipAddress.getPrefixLength());
            }

            if (gateway != null) {
                gatewayString= gateway.getHostAddress();
            }

            if (dnsServers != null && dnsServers.size() > 0) {
                dns1String = dnsServers.get(0).getHostAddress();

                if (dnsServers.size() > 1) {
                    dns2String = dnsServers.get(1).getHostAddress();
                }
            }

            Settings.System.putString(contentResolver, "ethernet_static_ip", ipString);
            Settings.System.putString(contentResolver, "ethernet_static_netmask", maskString);
            Settings.System.putString(contentResolver, "ethernet_static_gateway", gatewayString);
            Settings.System.putString(contentResolver, "ethernet_static_dns1", dns1String);
            Settings.System.putString(contentResolver, "ethernet_static_dns2", dns2String);
        }

    }

    /**
     * Splits the prefix into whole octets (part) and leftover bits (remainder), then sums the top
     * remainder bits of one octet. For 20, part is 2 and remainder is 4, giving 128+64+32+16 = 240
     * and the result 255.255.240.0.
     */
    public String interMask2String(int prefixLength) {
        String netmask = null;
        int part = prefixLength / 8;
        int remainder = prefixLength % 8;
        int sum = 0;
        // Adds 2^(i-1) for i from 8 down to 9 - remainder; with remainder 0 the loop does not run
        // and sum stays 0.
        for (int i = 8; i > 8 - remainder; i--) {
            sum = sum + (int) Math.pow(2, (i - 1));
        }
        if (part == 0) {
            netmask = sum + ".0.0.0";
        } else if (part == 1) {
            netmask = "255." + sum + ".0.0";
        } else if (part == 2) {
            netmask = "255.255." + sum + ".0";
        } else if (part == 3) {
            netmask = "255.255.255." + sum;
        } else if (part == 4) {
            // A quotient of 4 (prefixes 32 to 39) yields all ones. A larger quotient matches no
            // branch, so the method returns null.
            netmask = "255.255.255.255";
        }
            return netmask;
    }
}
