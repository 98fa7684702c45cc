/*
 * Translates between the JSON proxy keys and the four Settings.Global global-proxy entries. set
 * reuses AdvancedNetworkConfig to check and parse the keys, then writes every entry, putting null
 * in the ones the chosen mode does not use. get reads the entries back and rebuilds the same keys,
 * with a PAC URL taking precedence over a host. get never reads mConfig, so the one-argument
 * constructor serves it.
 */
package com.sollario.qjetty.webapp.network;

import android.content.ContentResolver;
import android.content.Context;
import android.net.IpConfiguration;
import android.net.ProxyInfo;
import android.provider.Settings;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The device's global HTTP proxy, kept in Settings.Global and given as the proxy keys that
 * AdvancedNetworkConfig reads: proxy_settings none, static (proxy_static_host, proxy_static_port,
 * proxy_static_exclusion_list) or pac (proxy_pac_url).
 */
public class GlobalProxyConfig {
    private final ContentResolver mResolver;
    private final JSONObject mConfig;

    public GlobalProxyConfig(Context context, JSONObject config) {
        mResolver = context.getContentResolver();
        mConfig = config;
    }

    public GlobalProxyConfig(Context context) {
        this(context, null);
    }

    /**
     * Validates the proxy keys through AdvancedNetworkConfig and stores the proxy; "none" clears
     * it.
     */
    public void set() throws NetworkConfigException {
        // Because parsing goes through the same code as the Wi-Fi advanced settings, the key names
        // and checks are identical. A bad key throws here, before any write, so the stored proxy
        // stays as it was.
        AdvancedNetworkConfig advancedConfig = new AdvancedNetworkConfig();
        advancedConfig.setAdvancedConfig(mConfig);
        IpConfiguration ipConfig = advancedConfig.buildIpConfiguration();
        ProxyInfo proxy = ipConfig.getHttpProxy();
        // All four values start null, so whatever the chosen mode does not set gets cleared.
        // Switching from static to pac writes null to host, port and exclusion list; none clears
        // all four.
        String host = null;
        String port = null;
        String exclusionList = null;
        String pacUrl = null;
        if (ipConfig.getProxySettings() == IpConfiguration.ProxySettings.STATIC) {
            host = proxy.getHost();
            // The port is stored as decimal text, so 8080 becomes "8080", which get parses back.
            port = String.valueOf(proxy.getPort());
            exclusionList = proxy.getExclusionListAsString();
        } else if (ipConfig.getProxySettings() == IpConfiguration.ProxySettings.PAC) {
            pacUrl = proxy.getPacFileUrl().toString();
        }
        Settings.Global.putString(mResolver, Settings.Global.GLOBAL_HTTP_PROXY_HOST, host);
        Settings.Global.putString(mResolver, Settings.Global.GLOBAL_HTTP_PROXY_PORT, port);
        Settings.Global.putString(mResolver, Settings.Global.GLOBAL_HTTP_PROXY_EXCLUSION_LIST, exclusionList);
        Settings.Global.putString(mResolver, Settings.Global.GLOBAL_HTTP_PROXY_PAC, pacUrl);
    }

    /**
     * Gives back the stored proxy as the same keys; a stored port that is not a number throws.
     */
    public JSONObject get() throws NetworkConfigException {
        String host = Settings.Global.getString(mResolver, Settings.Global.GLOBAL_HTTP_PROXY_HOST);
        String port = Settings.Global.getString(mResolver, Settings.Global.GLOBAL_HTTP_PROXY_PORT);
        String exclusionList = Settings.Global.getString(mResolver, Settings.Global.GLOBAL_HTTP_PROXY_EXCLUSION_LIST);
        String pacUrl = Settings.Global.getString(mResolver, Settings.Global.GLOBAL_HTTP_PROXY_PAC);
        JSONObject result = new JSONObject();
        try {
            // PAC is tested first: if both a PAC URL and a host are stored, the result reports
            // pac.
            if (!TextUtils.isEmpty(pacUrl)) {
                result.put("proxy_settings", AdvancedNetworkConfig.PAC);
                result.put("proxy_pac_url", pacUrl);
            } else if (!TextUtils.isEmpty(host)) {
                result.put("proxy_settings", AdvancedNetworkConfig.STATIC);
                result.put("proxy_static_host", host);
                // Integer.parseInt throws NumberFormatException on a null or non-numeric port, and
                // the catch below turns that into NetworkConfigException.
                result.put("proxy_static_port", Integer.parseInt(port));
                // A missing exclusion list becomes "", so a static result always carries all three
                // static keys.
                result.put("proxy_static_exclusion_list", exclusionList == null ? "" : exclusionList);
            } else {
                result.put("proxy_settings", AdvancedNetworkConfig.NONE);
            }
        } catch (JSONException | NumberFormatException e) {
            throw new NetworkConfigException("Invalid stored global proxy: " + e.getMessage());
        }
        return result;
    }
}
