/*
 * Assembles the WifiConfiguration for one connect request. The caller builds it from an SSID and
 * security code, or from a scanned AccessPoint, then calls setPassword, setEapConfig and
 * setAdvancedConfig as that security requires, and finally calls getConfig. getConfig starts a
 * fresh WifiConfiguration each time, quotes the SSID, carries over the networkId of any saved
 * network and fills in keys by security code. It finishes by attaching the IP and proxy settings,
 * and throws NetworkConfigException on a missing password, unknown codes or bad advanced settings.
 */
package com.sollario.qjetty.webapp.network;

import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiConfiguration.AuthAlgorithm;
import android.net.wifi.WifiConfiguration.KeyMgmt;
import android.net.wifi.WifiEnterpriseConfig;

import org.json.JSONObject;

/**
 * Builds the WifiConfiguration for one connect request from its SSID, security, password, EAP
 * settings and advanced IP and proxy settings.
 */
public class WifiConfigController {
    /**
     * These codes match AccessPoint's mapping from scan capabilities; getConfig rejects any other
     * value.
     */
    static final int SECURITY_NONE = 0;
    static final int SECURITY_WEP = 1;
    static final int SECURITY_PSK = 2;
    static final int SECURITY_EAP = 3;

    private final String mSsid;
    private final int mSecurity;
    private final WifiConfiguration mSavedConfig;
    /**
     * getConfig calls buildIpConfiguration on this object whether or not setAdvancedConfig was
     * ever called.
     */
    private final AdvancedNetworkConfig mAdvancedConfig = new AdvancedNetworkConfig();
    private String mPassword;
    /**
     * The EAP fields are read only when the security is SECURITY_EAP.
     */
    private int mEapMethod = WifiEnterpriseConfig.Eap.NONE;
    private int mPhase2Method = WifiEnterpriseConfig.Phase2.NONE;
    private String mIdentity;
    private String mEapPassword;
    private String mAnonymousIdentity;

    /**
     * @param saved the stored network with this SSID, or null
     */
    public WifiConfigController(String ssid, int security, WifiConfiguration saved) {
        mSsid = ssid;
        mSecurity = security;
        mSavedConfig = saved;
    }

    /**
     * @param ap the scanned access point, null when the SSID is not in the last scan
     */
    public WifiConfigController(AccessPoint ap, WifiConfiguration saved) throws NetworkConfigException {
        // scanned(ap) is evaluated before ap.security, so a null ap throws NetworkConfigException
        // instead of NullPointerException.
        this(scanned(ap).ssid, ap.security, saved);
    }

    private static AccessPoint scanned(AccessPoint ap) throws NetworkConfigException {
        if (ap == null) {
            throw new NetworkConfigException("The ssid is not found in the scan results; give its security.");
        }
        return ap;
    }

    public void setEapConfig(int eapMethod, int phase2Method, String identity, String password,
                             String anonymousIdentity) {
        mEapMethod = eapMethod;
        mPhase2Method = phase2Method;
        mIdentity = identity;
        mEapPassword = password;
        mAnonymousIdentity = anonymousIdentity;
    }

    public void setAdvancedConfig(JSONObject advanced) throws NetworkConfigException {
        mAdvancedConfig.setAdvancedConfig(advanced);
    }

    public void setPassword(String password) {
        mPassword = password;
    }

    public WifiConfiguration getConfig() throws NetworkConfigException {
        WifiConfiguration config = new WifiConfiguration();
        // The SSID from a scan is unquoted and is wrapped here: Office becomes "Office" with the
        // quotes included.
        config.SSID = quoted(mSsid);
        if (mSavedConfig != null) {
            // Copying the saved networkId makes the result refer to that stored network; without
            // one, the new configuration's default id stays.
            config.networkId = mSavedConfig.networkId;
        }
        switch (mSecurity) {
            case SECURITY_NONE:
                config.allowedKeyManagement.set(KeyMgmt.NONE);
                break;
            case SECURITY_WEP:
                // WEP uses no key management and allows both open and shared authentication.
                config.allowedKeyManagement.set(KeyMgmt.NONE);
                config.allowedAuthAlgorithms.set(AuthAlgorithm.OPEN);
                config.allowedAuthAlgorithms.set(AuthAlgorithm.SHARED);
                // A WEP key of 10, 26 or 58 hex digits is raw; any other key is ASCII text.
                int length = requirePassword().length();
                // requirePassword runs first and throws on a null or empty password. Traced:
                // "0123456789" has 10 hex digits and is stored raw, while "abcdefghij" has 10
                // characters but is not hex, so it is quoted.
                config.wepKeys[0] = (length == 10 || length == 26 || length == 58) && isHex(mPassword)
                        ? mPassword : quoted(mPassword);
                config.wepTxKeyIndex = 0;
                break;
            case SECURITY_PSK:
                // A 63-digit hex string is not 64 long, so it is quoted and treated as a
                // passphrase; "mypassword1" becomes "\"mypassword1\"".
                config.allowedKeyManagement.set(KeyMgmt.WPA_PSK);
                // 64 hex digits are the raw key; anything else is the passphrase.
                config.preSharedKey = requirePassword().length() == 64 && isHex(mPassword)
                        ? mPassword : quoted(mPassword);
                break;
            case SECURITY_EAP:
                config.allowedKeyManagement.set(KeyMgmt.WPA_EAP);
                config.allowedKeyManagement.set(KeyMgmt.IEEE8021X);
                try {
                    // WifiEnterpriseConfig throws IllegalArgumentException for an unknown method.
                    // It is rethrown as NetworkConfigException so the caller can report it like
                    // any other config error.
                    config.enterpriseConfig.setEapMethod(mEapMethod);
                    config.enterpriseConfig.setPhase2Method(mPhase2Method);
                } catch (IllegalArgumentException e) {
                    throw new NetworkConfigException("Un-recognized eap_method or eap_phase2_method.");
                }
                // These values are set exactly as setEapConfig received them.
                config.enterpriseConfig.setIdentity(mIdentity);
                config.enterpriseConfig.setPassword(mEapPassword);
                config.enterpriseConfig.setAnonymousIdentity(mAnonymousIdentity);
                break;
            default:
                // An unknown security code stops here, before the IP configuration is built.
                throw new NetworkConfigException("Un-recognized security: " + mSecurity);
        }
        // IP and proxy settings are applied last for every security, and any
        // NetworkConfigException they raise propagates.
        config.setIpConfiguration(mAdvancedConfig.buildIpConfiguration());
        return config;
    }

    private String requirePassword() throws NetworkConfigException {
        // Only the WEP and PSK branches call this; NONE and EAP never require mPassword.
        if (mPassword == null || mPassword.isEmpty()) {
            throw new NetworkConfigException("password is necessary for this security.");
        }
        return mPassword;
    }

    private static boolean isHex(String value) {
        // matches requires the whole string to be hex, and "+" needs at least one character. Its
        // only callers pass a password that requirePassword has already checked to be non-empty.
        return value.matches("[0-9A-Fa-f]+");
    }

    private static String quoted(String value) {
        // Quoting is the inverse of AccessPoint.removeDoubleQuotes.
        return "\"" + value + "\"";
    }
}
