package com.sollario.qjetty.webapp;

import android.content.ContentResolver;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Request helpers shared by the servlets, and the admin password that /oauth2/token checks.
 */
public class QUtils {
    private static final String TAG = "QUtils";

    // The key that QbicUtils.getSecurityPasswd reads.
    private static final String KEY_ADMIN_PASSWORD = "qbic_security_pwd";

    /**
     * Returns the request body, empty when there is none, or null when it cannot be read.
     */
    public static StringBuffer buildStringBufferFromRequest(HttpServletRequest request) {
        StringBuffer sb = new StringBuffer();
        // The body is read in 1024-char chunks until end of stream.
        char[] buffer = new char[1024];
        try {
            Reader reader = request.getReader();
            int read;
            while ((read = reader.read(buffer)) != -1) {
                sb.append(buffer, 0, read);
            }
        } catch (IOException | IllegalStateException e) {
            Log.e(TAG, "Unable to read the request body: " + e);
            return null;
        }
        return sb;
    }

    /**
     * Splits a query string into its names and values, both URL-decoded; a name without '=' gets
     * an empty value.
     */
    public static Map<String, List<String>> splitQuery(String query) throws UnsupportedEncodingException {
        Map<String, List<String>> params = new LinkedHashMap<String, List<String>>();
        // query must not be null. Example: "a=1&&b&a=x+y" gives {a=[1, x y], b=[""]}. The empty
        // pair is skipped, '+' decodes to a space, and only the first '=' splits, so "k=a=b" gives
        // "a=b".
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int idx = pair.indexOf('=');
            String name = URLDecoder.decode(idx < 0 ? pair : pair.substring(0, idx), "UTF-8");
            String value = idx < 0 ? "" : URLDecoder.decode(pair.substring(idx + 1), "UTF-8");
            // Names keep their first-seen order, and repeated names collect their values in order.
            if (!params.containsKey(name)) {
                params.put(name, new ArrayList<String>());
            }
            params.get(name).add(value);
        }
        return params;
    }

    public static void setAdminPassword(String password, ContentResolver resolver) {
        Settings.Global.putString(resolver, KEY_ADMIN_PASSWORD, password);
    }

    public static void deleteAdminPassword(ContentResolver resolver) {
        // Storing null clears the password, after which verifyAdminPassword rejects every input.
        Settings.Global.putString(resolver, KEY_ADMIN_PASSWORD, null);
    }

    /**
     * True only when a password is stored and the given one equals it.
     */
    public static boolean verifyAdminPassword(String password, ContentResolver resolver) {
        String stored = Settings.Global.getString(resolver, KEY_ADMIN_PASSWORD);
        // An empty stored value counts as no password, so nothing matches it, null included.
        return !TextUtils.isEmpty(stored) && stored.equals(password);
    }
}
