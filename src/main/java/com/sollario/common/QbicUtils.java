package com.sollario.common;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.URLUtil;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Scanner;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class QbicUtils {
    private static final String CEC0_SYS_FILE = "/sys/class/display/HDMI/cec_power_status";
    private static final String CEC1_SYS_FILE = "/sys/class/display/HDMI1/cec_power_status";

    public static final long GB_IN_BYTES = 1073741824L;
    public static final long MB_IN_BYTES = 1048576L;
    public static final long KB_IN_BYTES = 1024L;

    // Error code
    public static final int PLAYFAIL_REMOTE_SMIL_CHANGED = 8888;
    public static final int PLAYFAIL_ORIENTATION_CHANGED =8889;
    public static final int PLAYFAIL_INVALID_URL = 8890;
    public static final int PLAYFAIL_UNSUPPORTED_SMIL_FORMAT = 8891;
    public static final int PLAYFAIL_NO_NETWORK = 8892;
    public static final int PLAYFAIL_ERROR_PAGE_TIMEOUT = 8893;
    public static final int PLAYFAIL_TIMESYNC_SWITCH = 8894;
    public static final int PLAYFAIL_CONTENT_URL_CHANGED = 8895;
    public static final int PLAYFAIL_TIME_CHANGED = 8896;
    public static final int PLAYFAIL_ERROR_PAGE_NETWORK_RESTART = 8897;
    public static final int PLAYFAIL_LOCALE_CHANGED = 8898;
    public static final int PLAYFAIL_ADS_CLICK = 8899;

    public static final String SMIL_LAUNCH_KEY_ERR_PAGE_TIMEOUT = "errorPageTimeout";
    public static final String SMIL_LAUNCH_KEY_SHOW_ERR_PAGE = "showErrorPage";

    public static final int QJETTY_PORT = 8080;
    public static final String LOCALHOST = "localhost";
    public static final String QJETTY_URL = "http://" + LOCALHOST + ":" + QJETTY_PORT;
    public static final String FILE_PREFIX = "file://";
    public static final String JARVIS_RES_DIR = File.separator + "data" + File.separator + "jarvis" + File.separator + "resource";
    public static final String JARVIS_LOCAL_URLPATH_PREFIX = File.separator + "local";
    public static final String JARVIS_LOCAL_URL = QJETTY_URL + JARVIS_LOCAL_URLPATH_PREFIX;
    public static final String JARVIS_LOCAL_DIR = JARVIS_RES_DIR + JARVIS_LOCAL_URLPATH_PREFIX;
    public static final String JARVIS_CACHE_DIR = JARVIS_RES_DIR + File.separator + "cache";
    public static final String JARVIS_DLING_DIR = JARVIS_RES_DIR + File.separator + "dling";
    public static final String INTERNAL_STORAGE_PATH = "/mnt/internal_storage";
    public static final String DEPRECATED_MNT_LOCAL_DIR = INTERNAL_STORAGE_PATH + File.separator +"l";
    public static final String DEPRECATED_MNT_LOCAL_URLPATH = DEPRECATED_MNT_LOCAL_DIR;
    public static final long DEF_SYSTEM_RESERVE_SPACE_BYTES = 500 * MB_IN_BYTES;

    private final static String TAG = QbicUtils.class.getSimpleName();

    public static final double DOUBLE_CORRECTION = 0.00001d;


    public static final String INTENT_QUERY_SPEED = "qbic.intent.action.QUERY_SPEED";
    public static final String INTENT_RESET_SAME_CONTENT_URL = "qbic.action.intent.RESET_SAME_CONTENT_URL";
    public static final String INTENT_START_WRITE_CACHE = "qbic.intent.action.START_WRITE_CACHE";
    public static final String INTENT_END_WRITE_CACHE = "qbic.intent.action.END_WRITE_CACHE";
    private static final String KEY_ADB_OVER_TCP = "persist.adb.tcp.port";
    private static final String STR_ADB_OVER_TCP_ON = "5555";
    private static final String STR_ADB_OVER_TCP_OFF = "0";

    private static final String SYS_FILE_TURNONTV0 = "/sys/class/display/HDMI/turnontv";
    private static final String SYS_FILE_TURNONTV1 = "/sys/class/display/HDMI1/turnontv";

    /**
     * Mime types for smil package.
     */
    public static final String[] SMIL_MIME_TYPES = {"application/smil",
            "application/smil+xml", "application/xml"};

    /**
     * Mime types for html package.
     */
    public static final String[] HTML_MIME_TYPES = {"text/html"};

    /**
     * Runtime generator for randomize.
     */
    private static final Random sRandom;

    /**
     * For Setting Provider Content URI.
     */
    public static final Uri CONTENT_PROVIDER_URI;

    /**
     * For Setting Provider to get/set Content URL.
     */
    private static final String CONTENT_PROVIDER_KEY = "qbic_content_url";

    /**
     * System property name for Def Content .
     */
    private static final String DEFCONTENT_PROPERTY_KEY = "ro.qbic.content.def";

    /**
     * System property for ads click app name
     */
    public static final String SYS_PROP_ADS_APP = "persist.sys.qbic-ads-app";

    /**
     * Static StatFs object on data partition for checking space info.
     */
    private static final StatFs sDataFileStats;

    /**
     * Static ComponentName for ads click, just for reduce creating instance of Componentname.
     */
    private static volatile ComponentName sAdsApp = null;

    /**
     * Whether the ads click app exist, just for reduce resolve activity for cpu performance.
     */
    private static volatile Boolean sIsAdsAppExist = null;

    /**
     * Sorts files from newest to oldest by last modified time; null or missing files count as oldest.
     */
    public static final Comparator<File> sFileTimeNew2OldComparator = new Comparator<File>() {
        @Override
        public int compare(final File lhs, final File rhs) {
            final long lhsTime = (lhs != null && lhs.exists()) ? lhs.lastModified() : 0L;
            final long rhsTime = (rhs != null && rhs.exists()) ? rhs.lastModified() : 0L;
            final long diff = rhsTime - lhsTime;
            // Compares the two times rather than returning (int) diff, because a long difference
            // cast to int could overflow and flip the sign. Newer files sort first, and a missing
            // file counts as time 0.
            return diff > 0L ? 1 : (diff < 0L ? -1 : 0);
        }
    };

    /**
     * Static initialize block.
     */
    static {
        // The generator is seeded once, when the class loads, and is shared through random(). Two
        // processes that load the class in the same millisecond get the same sequence.
        sRandom = new Random(System.currentTimeMillis());
        CONTENT_PROVIDER_URI = Settings.System.getUriFor(CONTENT_PROVIDER_KEY);
        // The data partition is stat'ed once, here. getDataPartitionAvailableBytes calls restat
        // before it reads, but getDataPartitionBlockSizeLong reads the values stored at load time
        // or at the last restat.
        sDataFileStats = new StatFs(Environment.getDataDirectory().getAbsolutePath());
    }

    /**
     * Hide Nav Bar for the window associated with this activity.
     *
     * @param aActivity The activity to hide system UI.
     */
    public static void hideSystemUI(final Activity aActivity) {
        final Window w = aActivity.getWindow();
        // addPrivateFlags and the flag are hidden APIs, so look them up by reflection.
        Method addPrivateFlagsMethod = null;
        // The value stays 0 unless the reflective lookup succeeds, and the invoke below runs only
        // when the method was found.
        int flagForceHideNavBar = 0;
        try {
            addPrivateFlagsMethod = Window.class.getMethod("addPrivateFlags", int.class);
            flagForceHideNavBar = WindowManager.LayoutParams.class.getField("PRIVATE_FLAG_FORCE_HIDE_NAV_BAR").getInt(null);
        } catch (Exception e) {
            addPrivateFlagsMethod = null;
        }
        if (addPrivateFlagsMethod != null){
            try {
                Log.d(TAG, "Set PRIVATE_FLAG_FORCE_HIDE_NAV_BAR");
                addPrivateFlagsMethod.invoke(w, flagForceHideNavBar);
                // Any failure from reflection or invoke is swallowed, so this method never reports
                // whether the nav bar was hidden.
                return;
            } catch (Exception e) {
            }
        }
    }
    /**
     * Disable notification panel expand feature.
     *
     * @param aActivity The activity to disable notification panel expand feature.
     */
    public static void disableStatusBarExpand(final Activity aActivity) {
        // The status bar service is looked up by its string name and passed as the receiver to the
        // reflected StatusBarManager.disable. If it is null, or not that type, the invoke throws
        // and the stack trace is printed.
        final Object statusBarService = aActivity.getSystemService("statusbar");
        try {
            final Class<?> statusBarManager = Class.forName("android.app.StatusBarManager");
            final Method disable = statusBarManager.getMethod("disable", Integer.TYPE);
            final int disableExpandFlag = statusBarManager.getField("DISABLE_EXPAND").getInt(null);
            disable.invoke(statusBarService, disableExpandFlag);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Set system locale with input locale.
     *
     * @param aLocale The target locale.
     * @return true for success false otherwise.
     */
    public static boolean setSystemLocale(final Locale aLocale){
        boolean ret = false;
        try{
            final Class<?> localePicker = Class.forName("com.android.internal.app.LocalePicker");
            final Method updateLocale = localePicker.getMethod("updateLocale", Locale.class);
            updateLocale.invoke(null, aLocale);
            ret = true;
        } catch(final Exception e){
            // aLocale.toString() is called inside the catch, so a null locale that makes
            // updateLocale fail raises a NullPointerException here instead of returning false.
            Log.e(TAG, "setSystemLocale, Fail to set " + aLocale.toString(), e);
            ret = false;
        }
        return ret;
    }

    /**
     * Set system property with given property name and value.
     *
     * @param aProperty The property name.
     * @param aPropertyValue The system property value.
     * @return true for success false otherwise.
     */
    public static boolean setSystemProperties(final String aProperty, final String aPropertyValue){
        boolean ret = false;
        try{
            final Class<?> systemPropertiesClass = Class.forName("android.os.SystemProperties");
            final Method setMethod = systemPropertiesClass.getMethod("set", String.class,  String.class);
            setMethod.invoke(null, aProperty, aPropertyValue);
            ret = true;
        } catch(final Exception e) {
            Log.e(TAG, "setSystemProperties, Fail to set " + aProperty + " as " + aPropertyValue, e);
            ret = false;
        }
        return ret;
    }

    /**
     * Get system property with given property name.
     *
     * @param aProperty The property name.
     * @return The system property value if possible, empty string "" otherwise.
     */
    public static String getSystemProperties(final String aProperty){
        String ret = "";
        try{
            final Class<?> systemPropertiesClass = Class.forName("android.os.SystemProperties");
            final Method getMethod = systemPropertiesClass.getMethod("get", String.class);
            final Object getObj = getMethod.invoke(null, aProperty);
            // Returns "" when the property is unset or the reflection fails. Callers compare
            // against literals like "true", so both cases read as "not set".
            if (getObj != null && getObj instanceof String){
                ret = (String) getObj;
            }
        } catch(final Exception e) {
            Log.e(TAG, "getSystemProperties, Fail to get " + aProperty, e);
        }
        return ret;
    }

    /**
     * Get the serial number of the device.
     *
     * @return The device serial number
     */
    public static String getSerialNumber() {
        return Build.SERIAL;
    }

    /**
     * Check the given url is localhost url or not.
     *
     * @param aUrlStr The url string to be checked.
     * @return true if the url string is localhost url, false otherwise.
     */
    public static boolean isLocalhostUrl(final String aUrlStr){
        boolean result = false;
        if (isUrl(aUrlStr)){
            final String httpUrl = addHttpHeaderIfNeed(aUrlStr);
            final Uri uri = Uri.parse(httpUrl);
            if (uri != null){
                final String hostUri = uri.getHost();
                if (LOCALHOST.equalsIgnoreCase(hostUri) || "127.0.0.1".equalsIgnoreCase(hostUri)){
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Check the given url is localhost url + deprecated mnt folder or not.
     *
     * @param aUrlStr The url string to be checked.
     * @return true if the url string is localhost url + deprecated mnt folder, false otherwise.
     */
    public static boolean isLocalhostDeprecatedMntUrl(final String aUrlStr){
        boolean result = false;
        if (isLocalhostUrl(aUrlStr)){
            final Uri uri = Uri.parse(addHttpHeaderIfNeed(aUrlStr));
            if (uri != null){
                final int port = uri.getPort();
                final String path = uri.getPath();
                if (QJETTY_PORT == port && path.startsWith(DEPRECATED_MNT_LOCAL_URLPATH + File.separator)){
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Check the given file path is deprecated localhost mnt folder or not.
     *
     * @param aFilePath The file path to be checked.
     * @return true if the file path is deprecated mnt folder, false otherwise.
     */
    public static boolean isLocalhostDeprecatedMntFilePath(final String aFilePath) {
        if (TextUtils.isEmpty(aFilePath)) {
            return false;
        }
        // The match is case-insensitive and by prefix only. The method is null-safe through the
        // isEmpty guard.
        return aFilePath.toLowerCase(Locale.US).startsWith("file:///sdcard/l/");
    }

    /**
     * Check the given url is localhost + jarvis local url or not.
     *
     * @param aUrlStr The url string to be checked.
     * @return true if the url string is localhost + jarvis local url, false otherwise.
     */
    public static boolean isLocalhostJarvisUrl(final String aUrlStr) {
        boolean result = false;
        if (isLocalhostUrl(aUrlStr)) {
            final Uri uri = Uri.parse(addHttpHeaderIfNeed(aUrlStr));
            if (uri != null) {
                final int port = uri.getPort();
                final String path = uri.getPath();
                if (QJETTY_PORT == port && path.startsWith(JARVIS_LOCAL_URLPATH_PREFIX + File.separator)) {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Return the local file path by given localhost + jarvis url.
     *
     * @param aUrlStr The unl string to be converted.
     * @return the file path for the local localhost + jarvis url, null otherwise.
     */
    public static String getFilePathFromLocalhostJarvisUrl(final String aUrlStr){
        String filePath = null;
        final Uri uri = Uri.parse(addHttpHeaderIfNeed(aUrlStr));
        if (uri != null) {
            filePath = JARVIS_RES_DIR + uri.getPath();
        }
        return filePath;
    }

    /**
     * Return url by given localhost + jarvis local file path.
     *
     * @param aFilePath The target file path to be converted.
     * @return the localhost + jarvis local url for the given local file path, null otherwise.
     */
    public static String getUrlFromLocalhostJarvisFilePath(final String aFilePath) {
        String urlStr = null;
        if (!TextUtils.isEmpty(aFilePath) && aFilePath.startsWith(JARVIS_LOCAL_DIR + "/")) {
            urlStr = QJETTY_URL + aFilePath.substring(JARVIS_RES_DIR.length());
        }
        return urlStr;
    }

    /**
     * Return url by given localhost deprecated mnt local file path.
     *
     * @param aFilePath The target file path to do conversion.
     * @return the localhost url for the given local file path, null otherwise.
     */
    public static String getUrlFromLocalhostDeprecatedMntFilePath(final String aFilePath) {
        String urlStr =null;
        if (!TextUtils.isEmpty(aFilePath) && aFilePath.startsWith(DEPRECATED_MNT_LOCAL_DIR + File.separator)) {
            urlStr = QJETTY_URL + aFilePath;
        }
        return urlStr;
    }

    /**
     * Check whether given url string is a smil file.
     *
     * @param aUrlStr The url string to be checked.
     * @return true if the give url string is a smil file, false otherwise.
     */
    public static boolean isSmilExtension(final String aUrlStr){
        if (TextUtils.isEmpty(aUrlStr)) {
            return false;
        }
        return aUrlStr.toLowerCase(Locale.US).endsWith(".smil");
    }

    /**
     * Check whether given url string is a remote url or not.
     *
     * @param aUrlStr The url string to be checked.
     * @return true if the give url string is remote url, false otherwise.
     */
    public static boolean isRemoteUrl(final String aUrlStr){
        return isUrl(aUrlStr) && !isLocalhostUrl(aUrlStr);
    }

    /**
     * Check whether given url string is a file:// url or not.
     *
     * @param aUrlStr The url string to be checked.
     * @return true if the give url string is file:// url, false otherwise.
     */
    public static boolean isFileUrl(final String aUrlStr) {
        if (TextUtils.isEmpty(aUrlStr)) {
            return false;
        }
        return aUrlStr.toLowerCase(Locale.US).startsWith(FILE_PREFIX);
    }

    /**
     * Check whether given name is a android activity name or not.
     *
     * @param aContext The Context to do check.
     * @param aName The Activity name to be checked.
     * @return true if the given activity name is activity, false otherwise.
     */
    public static boolean isActivity(final Context aContext, final String aName){
        return !TextUtils.isEmpty(aName) && getActivityComponentName(aContext, aName) != null;
    }

    /**
     * Return the ComponentName for the given activity name.
     *
     * @param aContext The Context to do the conversion.
     * @param aActivity The full activity name to be checked.
     * @return the ComponentName object for the give activity name, null otherwise.
     */
    public static ComponentName getActivityComponentName(final Context aContext, final String aActivity){
        ComponentName ret = null;
        if (TextUtils.isEmpty(aActivity)){
            Log.d(TAG, "getComponentName, empty component name " + aActivity);
            return ret;
        }

        // The name is expected in "package/class" form. Parts after a second "/" are ignored.
        final String[] names = aActivity.split("/");
        if (names == null || names.length < 2){
            Log.d(TAG, "getComponentName, not a component name " + aActivity);
            return ret;
        }

        final String pkg = names[0];
        final String cls = names [1];
        try{
            ret = new ComponentName(pkg, cls);
            ActivityInfo info = aContext.getPackageManager().getActivityInfo(ret, 0);
            if (info == null){
                Log.d(TAG, "can't find info for component " + aActivity);
                ret = null;
            }
        } catch(final Exception e){
            Log.d(TAG, "exception for component " + aActivity);
            ret = null;
        }

        // Falls back when the class was given as ".Main" or "Main". It is expanded against the
        // package to "pkg.Main" and looked up again. A class that already starts with the package
        // name is not retried.
        if (ret == null && !cls.startsWith(pkg)){
            final String fullName;
            if (!cls.startsWith(".")){
                fullName = pkg + "." + cls;
            } else {
                fullName = pkg + cls;
            }
            try{
                ret = new ComponentName(pkg, fullName);
                ActivityInfo info = aContext.getPackageManager().getActivityInfo(ret, 0);
                if (info == null){
                    Log.d(TAG, "can't find info for component " + aActivity);
                    ret = null;
                }
            } catch(final Exception e){
                Log.d(TAG, "exception for component " + aActivity);
                ret = null;
            }
        }
        return ret;
    }

    /**
     * Start the given activity.
     *
     * @param aActivity The activity to start new activity.
     * @param aComponentName The ComponentName object of the target activity to be started.
     * @return true if succeeded to start new activity, false otherwise.
     */
    public static boolean startActivity(final Activity aActivity, final ComponentName aComponentName){
        boolean ret = false;
        if (aComponentName != null){
            try{
                final Intent intent = new Intent();
                intent.setComponent(aComponentName);
                // NEW_TASK is needed because the launch can come from a non-activity flow.
                // RESET_TASK_IF_NEEDED brings an existing task of the target to its root state.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                aActivity.startActivity(intent);
                ret = true;
            } catch(final Exception e){
                Log.d(TAG, "Error during launch activity " + aComponentName, e);
            }
        }
        return ret;
    }

    /**
     * Check the given string is url or not.
     *
     * @param aUrlStr The target string to be checked.
     * @return true if the given string is url, false otherwise.
     */
    public static boolean isUrl(final String aUrlStr){
        boolean result = false;
        if (TextUtils.isEmpty(aUrlStr)) {
            return false;
        }

        // WEB_URL is matched against the string with a scheme added. If that fails, any http(s)
        // string that java.net.URL accepts still counts, which lets through hosts that WEB_URL
        // rejects.
        final String urlStr = addHttpHeaderIfNeed(aUrlStr);
        final Matcher matcher = Patterns.WEB_URL.matcher(urlStr);
        result = matcher.matches();
        if (!result && URLUtil.isNetworkUrl(urlStr)){
            try{
                new URL(urlStr);
                result = true;
            } catch(final Exception e){
                //no op.
            }
        }
        return result;
    }

    /**
     * Filter self resources url.
     *
     * @param aUrlStr The url to be filtered.
     * @return empty string if url is not a valid, the original url otherwise.
     */
    public static String filteredUrl(final String aUrlStr) {
        String filteredRet = aUrlStr;
        if (filteredRet == null) {
            filteredRet = "";
        } else if (filteredRet.startsWith("content:")) {
            filteredRet = "";
        } else if (filteredRet.startsWith("browser:")){
            filteredRet = "";
        }
        return filteredRet;
    }

    /**
     * Check if the mime type is smil.
     *
     * @param aCodec the mime type to be checked.
     * @return true if the mime type is a smil mime type, false otherwise.
     */
    public static boolean isSmilMimeType(final String aCodec){
        boolean ret = false;
        if (!TextUtils.isEmpty(aCodec)){
            for (final String smileMimeType:SMIL_MIME_TYPES){
                if (aCodec.toLowerCase(Locale.US).equals(smileMimeType.toLowerCase(Locale.US))){
                    ret = true;
                    break;
                }
            }
        }
        return ret;
    }

    /**
     * Add http:// header for the URL that doesn't start with http:// or https:// or file://
     *
     * @param urlStr The URL string to check.
     * @return the processed URL string, null for an empty string.
     */
    public static String addHttpHeaderIfNeed(final String urlStr) {
        String ret = urlStr;
        if (TextUtils.isEmpty(urlStr)) {
            ret = null;
        } else if (!isFileUrl(urlStr) && !urlStr.toLowerCase(Locale.US).startsWith("http://") && !urlStr.toLowerCase(Locale.US).startsWith("https://")){
            ret = "http://" + urlStr;
        }
        return ret;
    }

    /**
     * Check whether the current network is connected or not.
     *
     * @param aContext The Context to get connectivity service.
     * @return true if network is connected, false otherwise.
     */
    public static boolean isNetworkConnected(final Context aContext) {
        final ConnectivityManager cm =
                (ConnectivityManager) aContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo is null when no network is active, which is reported as
        // disconnected.
        final NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected());
    }

    /**
     * Get security password saved in Global setting provider.
     *
     * @param aContext The Context to get setting provider.
     * @return the security password if possible, null otherwise.
     */
    public static String getSecurityPasswd(final Context aContext) {
        String passwdStr = null;
        String qbicSecurityPasswd = "";
        try {
            // The settings key name is read from a hidden Settings.Global field by reflection.
            // When that field is absent, the literal key below is used instead.
            qbicSecurityPasswd = (String) Settings.Global.class.getDeclaredField("QBIC_SECURITY_PWD").get(null);
        } catch (Exception e){
            Log.e(TAG, "getSecurityPasswd, Fail to get QBIC_SECURITY_PWD define", e);
            qbicSecurityPasswd = "qbic_security_pwd";
        }

        if (!TextUtils.isEmpty(qbicSecurityPasswd)){
            passwdStr = Settings.Global.getString(aContext.getContentResolver(), qbicSecurityPasswd);
        }
        return passwdStr;
    }

    /**
     * MD5 hash a string with UTF8.
     *
     * @param aStr The String to do MD5 hash action.
     * @return the lower case hex MD5 hash string.
     */
    public static String MD5(final String aStr) {
        byte[] hash = null;
        try {
            final MessageDigest digest = MessageDigest.getInstance("MD5");
            // Always encodes as UTF-8, so the same string hashes the same on every device. A null
            // aStr throws a NullPointerException.
            hash = digest.digest(aStr.getBytes("UTF-8"));
        } catch (final NoSuchAlgorithmException e) {
            throw new RuntimeException("Huh, MD5 should be supported?", e);
        } catch (final UnsupportedEncodingException e) {
            throw new RuntimeException("Huh, UTF-8 should be supported?", e);
        }

        final StringBuilder hex = new StringBuilder(hash.length * 2);
        for (final byte b : hash) {
            // Pads a byte below 0x10 with a leading zero, so each byte gives exactly two hex
            // digits. For example, 0x0A becomes "0a" and the result is always 32 characters long.
            if ((b & 0xFF) < 0x10) hex.append("0");
            hex.append(Integer.toHexString(b & 0xFF));
        }
        return hex.toString();
    }

    /**
     * Read Content-Type for logging smil file.
     * @param aFileUrl The cached file url.
     * @return the Content-Type string, null on failure.
     */
    public static String readContentType(final String aFileUrl) {
        if (TextUtils.isEmpty(aFileUrl)) {
            return null;
        }
        String ret = null;
        FileReader fr = null;
        BufferedReader br = null;
        try {
            fr = new FileReader(aFileUrl.startsWith(FILE_PREFIX) ? aFileUrl.substring(FILE_PREFIX.length()) : aFileUrl);
            br = new BufferedReader(fr);
            String line = null;
            while( (line = br.readLine()) != null ) {
                if (line.toLowerCase(Locale.US).startsWith("content-type")) {
                    String[] strs = line.split(":");
                    // The last matching header wins. A value that itself contains ':' splits into
                    // more than two parts and is skipped.
                    if (strs != null && 2 == strs.length) {
                        ret = strs[1].trim();
                    }
                }
            }
        } catch(final Exception e) {
            Log.e(TAG, "readContentType, Exception for " + aFileUrl, e);
            ret = null;
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    Log.e(TAG, "IOException for closing reader for " + aFileUrl, e);
                }
            }
            if (fr != null) {
                try {
                    fr.close();
                } catch (IOException e) {
                    Log.e(TAG, "IOException for closing fr for " + aFileUrl, e);
                }
            }
        }
        return ret;
    }

    /**
     * Read Curl-Final-URL for real smil file name caching.
     * @param aFileUrl The cached file url.
     * @return the final real url string, null on failure.
     */
    public static String readCurlFinalUrl(final String aFileUrl) {
        if (TextUtils.isEmpty(aFileUrl)) {
            return null;
        }
        String ret = null;
        FileReader fr = null;
        BufferedReader br = null;
        try {
            fr = new FileReader(aFileUrl.startsWith(FILE_PREFIX) ? aFileUrl.substring(FILE_PREFIX.length()) : aFileUrl);
            br = new BufferedReader(fr);
            String line = null;
            while( (line = br.readLine()) != null ) {
                // The match is case-sensitive and needs the exact "Curl-Final-URL: " prefix with a
                // single space. The last occurrence in the file wins.
                if (line.startsWith("Curl-Final-URL: ")) {
                    ret = line.replaceFirst("Curl-Final-URL: ", "");
                }
            }
        } catch(final Exception e) {
            Log.e(TAG, "readCurlFinalUrl, Exception for " + aFileUrl, e);
            ret = null;
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    Log.e(TAG, "IOException for closing reader for " + aFileUrl, e);
                }
            }
            if (fr != null) {
                try {
                    fr.close();
                } catch (IOException e) {
                    Log.e(TAG, "IOException for closing fr for " + aFileUrl, e);
                }
            }
        }
        return ret;
    }


    /**
     * Get the first NIC that has an address.
     * @return NetworkInterface
     */
    public static NetworkInterface getNetworkInterface() {
        NetworkInterface netinf = null;
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs) {
                       // Returns the first interface that has any address at all, and that may
                       // include loopback.
                       netinf = intf;
                       return netinf;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "getNetworkInterface:" + e);
        }
        return netinf;
    }

    /**
     * Get the reverse weight count of an IPv6 address from its last group.
     * @param ip aIP
     * @return reverse weight count
     */
    public static long getIpv6Priority(String ip) {
        // Drops a scope suffix such as "%wlan0" before parsing. For example, "fe80::1a2b%wlan0"
        // gives 0x1a2b = 6699. An empty last group, as in "::", fails to parse and returns -1.
        int index = ip.indexOf('%');
        String addrStr = (index < 0) ? ip.toUpperCase() : ip.substring(0, index).toUpperCase();
        long result = -1;
        try {
            String[] token = addrStr.split(":");
            if (token.length > 0) {
                result = Long.parseLong(token[token.length - 1], 16);
                Log.v(TAG, "show getIpv6Priority:" + result);
            }
        } catch (Exception e) {
            Log.e(TAG, "getIpv6Priority parsing weigth invailed");
        }
        return result;
    }

    /**
     * get reverse weight count for IPv4 from its last octet
     * @param ip the IPv4 address string
     * @return count
     */
    public static long getIpv4Priority(String ip) {
        long result = -1;
        String[] token = ip.split("\\.");
        try {

            if (token.length > 0) {
                result = Long.parseLong(token[token.length - 1]);
                Log.v(TAG, "show getIpv4Priority:" + result);
            }
        } catch (Exception e) {
            Log.e(TAG, "getIpv4Priority parsing weigth invailed");
        }
        return result;
    }

    /**
     * Check whether the given address is IPv4, i.e. contains no ':'.
     */
    public static boolean isIpv4Addr(String ip) {
        // Anything without ':' is taken as IPv4, including host names and empty strings.
        int i = ip.indexOf(':');
        return i < 0;
    }

    /**
     * Get local ip list.
     *
     * @return the All IP address list for this server.
     */
    public static List<String> getIPAddress(){
        final List<String> ipList = new ArrayList<String>();
        try{
            final List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (final NetworkInterface intf : interfaces) {
                Log.v(TAG,"show network interface:"+intf.getName());
                final List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (final InetAddress addr : addrs) {
                    // Only loopback addresses are excluded. Link-local IPv6 addresses are
                    // included, with their "%scope" upper-cased.
                    if (!addr.isLoopbackAddress()) {
                        final String sAddr = addr.getHostAddress().toUpperCase(Locale.US);
                        ipList.add(sAddr);
                        Log.v(TAG,"Show ip adress ="+sAddr);
                    }
                }
            }
        } catch(final Exception e){
        }
        return ipList;
    }

    // Shared random generator.
    public static Random random() {
        return sRandom;
    }

    public static void unzipFile(String aZipFilePath, String aDestFolderPath) throws IOException {
        Log.v(TAG, "start unzipFile from:" + aZipFilePath + " to:" + aDestFolderPath);
        File destDir = new File(aDestFolderPath);
        if (!destDir.exists()) {
            destDir.mkdir();
        }
        // The trailing separator makes the containment check below reject sibling folders such as
        // "/dest2" when the destination is "/dest".
        final String destCanonicalPath = destDir.getCanonicalPath() + File.separator;

        ZipInputStream zipInputStream = new ZipInputStream(new FileInputStream(aZipFilePath));
        try {
            ZipEntry zipEntry = zipInputStream.getNextEntry();
            String filePath;
            while(zipEntry != null){
                // The entry path is built from the path as given, but checked through its
                // canonical form, so names with ".." are caught after they resolve.
                filePath = aDestFolderPath + File.separator + zipEntry.getName();
                // skip entries that would land outside the destination folder
                if (!new File(filePath).getCanonicalPath().startsWith(destCanonicalPath)) {
                    Log.w(TAG, "unzipFile, skip entry outside destination: " + zipEntry.getName());
                } else if(!zipEntry.isDirectory()){
                    // An archive need not list a file's folders as entries of their own.
                    new File(filePath).getParentFile().mkdirs();
                    extractFile(zipInputStream, filePath);
                }else{
                    File dir = new File(filePath);
                    dir.mkdir();
                }

                zipInputStream.closeEntry();
                zipEntry = zipInputStream.getNextEntry();
            }
        } finally {
            zipInputStream.close();
        }
    }

    private static void extractFile(ZipInputStream aZipInputStream, String aFilePath) throws IOException {
        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(aFilePath));
        try {
            byte[] byteBuffer = new byte[4096];
            int read = 0;
            while((read = aZipInputStream.read(byteBuffer)) != -1){
                bos.write(byteBuffer, 0, read);
            }
        } finally {
            bos.close();
        }
    }

    private static void write2SysFile(File file, String value) {
        if (file != null && file.exists() && value != null) {
            try {
                // The file must already exist. This only writes to existing sysfs nodes and never
                // creates a file. println adds the newline that the sysfs node reads.
                FileOutputStream fout =  new FileOutputStream(file);
                PrintWriter pWriter = new PrintWriter(fout);
                pWriter.println(value);
                pWriter.flush();
                pWriter.close();
                fout.close();
            } catch (Exception e) {
                Log.e(TAG, "write error:", e);
            }
        }
    }

    public static void triggerCEC(boolean isSecondDisplay){
        if (isHdmiConnected(isSecondDisplay)) {
            File file = null;
            if (!isSecondDisplay) {
                file = new File(CEC0_SYS_FILE);
            } else {
                file = new File(CEC1_SYS_FILE);
            }

            // Writes "5" to the cec_power_status node, and only while HDMI reports as connected.
            write2SysFile(file, "5");
        }
    }

    public static int getCEC(boolean isSecondDisplay) {
        // Falls back to 1 when HDMI is not connected, the node is missing, or the read fails.
        int result = 1;

        if (!isHdmiConnected(isSecondDisplay)) {
            Log.d(TAG, "getCEC" + (isSecondDisplay ? 1 : 0) + " hdmi not connected");
            return result;
        }

        File file = null;
        if (!isSecondDisplay) {
            file = new File(CEC0_SYS_FILE);
        } else {
            file = new File(CEC1_SYS_FILE);
        }
        if (!file.exists()) {
            Log.d(TAG, "getCEC" + (isSecondDisplay ? 1 : 0)
                    + " file not exist " + file.getAbsolutePath());
            return result;
        }

        try {
            Scanner scanner = new Scanner(file);
            result = scanner.nextInt();
            scanner.close();
            Log.d(TAG, "getCEC" + (isSecondDisplay ? 1 : 0) + " Result " + result);
        } catch (Exception e) {
            Log.d(TAG, "getCEC" + (isSecondDisplay ? 1 : 0) + " Exception", e);
        }
        return result;
    }

    public static boolean isHdmiDevice() {
        return "true".equals(getSystemProperties("ro.qbic.hdmionly"));
    }

    public static boolean supportOnOffDisplay(){
        // The default is true. Only an explicit "false" turns the feature off, and an unset
        // property leaves it on.
        return !"false".equals(getSystemProperties("ro.qbic.supp-onoff-disp"));
    }

    public static boolean isHdmiConnected(boolean isSecondDisplay) {
        boolean result = false;

        File file;
        if (!isSecondDisplay) {
            file = new File("/sys/class/display/HDMI/connect");
        } else {
            file = new File("/sys/class/display/HDMI1/connect");
        }

        if (!file.exists()) {
            return result;
        }

        try {
            Scanner scanner = new Scanner(file);
            int value = scanner.nextInt();
            scanner.close();
            // Any positive integer in the connect node means connected. A missing or unreadable
            // node means not connected.
            if (value > 0) {
                result = true;
            }
        } catch (Exception e) {
        }
        return result;
    }

    public static boolean supportSecondDisplay() {
        return "true".equals(getSystemProperties("ro.qbic.seconddisplay"));
    }

    public static boolean supportHdmiinDisplay() {
        return "true".equals(getSystemProperties("ro.qbic.hdmiin"));
    }

    public static String getHdmiinResolution() {
        String resolution = getSystemProperties("persist.sys.hdmiin.resolution");
        // Only "1", "2" or "3" are kept. Any other value, or an unset one, becomes "1".
        if ("1".equals(resolution) || "2".equals(resolution) || "3".equals(resolution)) {
        } else {
            resolution = "1";
        }
        return resolution;
    }

    public static boolean isrk3188() {
        return "rk3188".equals(getSystemProperties("ro.board.platform"));
    }

    public static boolean isBlockNewWindow() {
        return Boolean.TRUE.toString().equals(getSystemProperties("persist.sys.qbic-block-new-win"));
    }

    // Whether to show the security warning.
    public static boolean showSecurityWarning() {
        // The default is to show the warning. Only an explicit "false" hides it.
        return !Boolean.FALSE.toString().equals(getSystemProperties("persist.sys.qbic-security-warn"));
    }

    /**
     * Get smil url for given device.
     *
     * @param cr the ContentResolver for reading the setting provider.
     * @return the smil url string if possible, empty string "" otherwise.
     */
    public static String getContentUrl(final ContentResolver cr){
        String ret = Settings.System.getString(cr, CONTENT_PROVIDER_KEY);
        if (!TextUtils.isEmpty(ret)){
            ret = ret.trim();
        } else {
            // The settings value wins. The read-only property is only a fallback when the setting
            // is empty. Both are trimmed, so a stored " " yields "".
            ret = getSystemProperties(DEFCONTENT_PROPERTY_KEY);
            if (!TextUtils.isEmpty(ret)){
                ret = ret.trim();
            } else {
                ret = "";
            }
        }
        return ret;
    }

    /**
     * Set the given url string as smil url of this device.
     *
     * @param aContentUrl The content url string to set.
     */
    public static void setContentUrl(final String aContentUrl, final ContentResolver cr) {
        // An empty URL is stored as a single space, not as null. getContentUrl trims it back to
        // "", but the setting then counts as non-empty, so the property fallback is skipped.
        Settings.System.putString(cr, CONTENT_PROVIDER_KEY, TextUtils.isEmpty(aContentUrl) ? " " : aContentUrl);
    }

    /**
     * Custom function for converting double to int.
     *
     * @param aDoubleValue the value to convert.
     * @return the value truncated after a small correction away from zero.
     */
    public static int double2int(final double aDoubleValue){
        int ret = 0;
        // Values within 1e-5 of zero become 0. Otherwise the value is pushed 1e-5 away from zero
        // before the cast truncates it, so 2.999996 gives 3 and -2.999996 gives -3, while 2.5
        // still gives 2.
        if (Math.abs(aDoubleValue) < DOUBLE_CORRECTION){
            ret = 0;
        } else if (aDoubleValue < 0) {
            ret = (int)(aDoubleValue-DOUBLE_CORRECTION);
        } else {
            ret = (int)(aDoubleValue+DOUBLE_CORRECTION);
        }
        return ret;
    }
    /**
     * Return for xml date+time field with time zone adjustment like 2010-02-01T12:12:12-05:00.
     *
     * @param aTimeInMs The date + time in milliseconds form.
     * @return the yyyy-MM-ddThh:mm:ss+06:00 formated date + time string.
     */
    public static String getReportingTimeStr(final long aTimeInMs){
        String timeStr = "";
        try{
            // The pattern letters ZZZZZ give an offset with a colon, such as -05:00. The device's
            // default time zone is used.
            final SimpleDateFormat outDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ");
            timeStr = outDateFormat.format(aTimeInMs);
        } catch(final Exception e){
            Log.e(TAG, "getReportingTimeStr, Fail to create timestr", e);
        }
        return timeStr;
    }

    /**
     * Return for xml date+time field with time zone adjustment like 2010-02-01T12:12:12-05:00.
     * @return the yyyy-MM-ddThh:mm:ss+06:00 formated date + time string.
     */
    public static String getReportingTimeStr(){
        return getReportingTimeStr(System.currentTimeMillis());
    }

    /**
     * Return for xml date+time field with time zone adjustment like 2010-02-01T12:12:12Z.
     *
     * @param aTimeInMs The date + time in milliseconds form.
     * @return the yyyy-MM-ddThh:mm:ssZ formated date + time string.
     */
    public static String getReportingUtcTimeStr(final long aTimeInMs){
        String timeStr = "";
        try{
            final SimpleDateFormat outDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            outDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            timeStr = outDateFormat.format(aTimeInMs);
            // The format is in UTC with no zone letter, so "Z" is added by hand.
            timeStr += "Z";
        } catch(final Exception e){
            Log.e(TAG, "getReportingUtcTimeStr, Fail to create timestr", e);
        }
        return timeStr;
    }

    /**
     * Return for xml date+time field with time zone adjustment like 2010-02-01T12:12:12Z.
     * @return the yyyy-MM-ddThh:mm:ssZ formated date + time string.
     */
    public static String getReportingUtcTimeStr(){
        return getReportingUtcTimeStr(System.currentTimeMillis());
    }

    /**
     * Check the given activity name is valid or not.
     *
     * @param aContext The Context to check the activity is allowed to start.
     * @param aActivityName The target activity is going to be checked.
     * @return true if the activity could be started, false otherwise
     */
    public static boolean isValidActivity(final Context aContext, final String aActivityName) {
        boolean ret = false;
        if (!TextUtils.isEmpty(aActivityName)) {
            try {
                if (!TextUtils.isEmpty(aActivityName)) {
                    // unflattenFromString returns null for a name without '/'. The check here
                    // resolves against default-category activities, unlike
                    // getActivityComponentName, which uses getActivityInfo.
                    final ComponentName cm = ComponentName.unflattenFromString(aActivityName);
                    final Intent i = new Intent();
                    i.setComponent(cm);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    final List<ResolveInfo> list = aContext.getPackageManager().queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);
                    if (list != null && list.size() > 0){
                        ret = true;
                    }
                }
            } catch (final Exception e){
                ret = false;
            }
        }
        return ret;
    }

    /**
     * Check the ads click app is exist or not.
     *
     * @param aContext The Context to check the activity is allowed to start.
     * @return true if the ads click app exist, false otherwise
     */
    public static boolean isAdsAppExist(final Context aContext) {
        final ComponentName cm = getAdsClickComponentName();
        if (cm == null) {
            sAdsApp = null;
            sIsAdsAppExist =false;
        } else if (sAdsApp == null || !cm.equals(sAdsApp)) {
            sAdsApp = cm;
            sIsAdsAppExist = null;
        }
        if (sIsAdsAppExist == null) {
            final Intent i = new Intent();
            // cm is non-null here. When cm is null, sIsAdsAppExist was already set to false, so
            // this block is skipped.
            i.setComponent(cm);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            try {
                final List<ResolveInfo> list = aContext.getPackageManager().queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);
                sIsAdsAppExist = (list != null && list.size() > 0);
            } catch (final Exception e) {
                sIsAdsAppExist = false;
            }
        }
        // The volatile fields are read and written without a lock, so two threads may both run the
        // query. Each one stores an answer for the component it saw.
        return sIsAdsAppExist;
    }

    /**
     * Get ComponentName for ads click app.
     *
     * @return the ads click ComponentName if possible, null otherwise.
     */
    public static ComponentName getAdsClickComponentName() {
        ComponentName cm = null;
        try {
            String adsApp = getAdsClickActivity();
            if (!TextUtils.isEmpty(adsApp)) {
                adsApp = adsApp.trim();
                if (!TextUtils.isEmpty(adsApp)) {
                    cm = ComponentName.unflattenFromString(adsApp);
                }
            }
        } catch (Exception e){
            //no op.
        }
        return cm;
    }

    /**
     * Get ads click app.
     *
     * @return the ads click app name if possible, empty string "" otherwise.
     */
    public static String getAdsClickActivity() {
        return getSystemProperties(SYS_PROP_ADS_APP);
    }

    /**
     * Get currently available bytes on data partition, API size >= 18.
     *
     * @return the available bytes on data partition.
     */
    public static long getDataPartitionAvailableBytes() {
        sDataFileStats.restat(Environment.getDataDirectory().getAbsolutePath());
        return sDataFileStats.getAvailableBytes();
    }

    /**
     * Get block size on data partition, API size >= 18.
     *
     * @return the block size on data partition.
     */
    public static long getDataPartitionBlockSizeLong() {
        return sDataFileStats.getBlockSizeLong();
    }

    /**
     * Return file size according to data partition block size.
     * @param aFile The target file to be calculated.
     * @return the files size calculate according to data partition block size.
     */
    public static long getDataPartitionFileSize(final File aFile) {
        long fileSize = aFile.length();
        final long blockSize = getDataPartitionBlockSizeLong();
        // Rounds up to whole blocks of the data partition. With 4096-byte blocks, 5000 bytes gives
        // 8192, and 0 bytes stays 0.
        if (fileSize % blockSize > 0) {
            fileSize = (fileSize / blockSize + 1) * blockSize;
        }
        return fileSize;
    }

    /**
     * Get files of a dir.
     *
     * @param aDirPath The target dir is going to get files for.
     * @param aIsRecursive Flag to indicate recursive search.
     * @param aFilterPrefix Files whose names start with this prefix are excluded.
     * @param aFilterSuffix Files whose names end with this suffix are excluded.
     *
     * @return The all files left after filtering, empty list otherwise.
     */
    public static List<File> getDirFiles(final String aDirPath, final boolean aIsRecursive, final String aFilterPrefix, final String aFilterSuffix) {
        final List<File> ret = new ArrayList(0);
        if (TextUtils.isEmpty(aDirPath)) {
            Log.d(TAG, "Empty dirPath for " + aDirPath);
        } else {
            final File dir = new File(aDirPath);
            if (!dir.exists()) {
                Log.d(TAG, "Path not exist for " + aDirPath);
            } else if (!dir.isDirectory()) {
                Log.d(TAG, "Not a folder for " + aDirPath);
            } else {
                final File[] fileList = dir.listFiles();
                if (fileList == null || fileList.length == 0) {
                    Log.d(TAG, "No files for " + aDirPath);
                } else {
                    // listFiles returns null for an I/O error, and that is treated like an empty
                    // folder.
                    ret.addAll(Arrays.asList(fileList));
                }
            }
            // do filter if need
            if (!TextUtils.isEmpty(aFilterPrefix)) {
                // The loop goes backwards so that remove(index) does not shift the items not yet
                // checked.
                for (int f = ret.size() - 1; f >= 0; f--) {
                    final File file = ret.get(f);
                    if (file.getName().startsWith(aFilterPrefix)) {
                        ret.remove(f);
                    }
                }
            }

            if (!TextUtils.isEmpty(aFilterSuffix)) {
                for (int f = ret.size() - 1; f >= 0; f--) {
                    final File file = ret.get(f);
                    if (file.getName().endsWith(aFilterSuffix)) {
                        ret.remove(f);
                    }
                }
            }

            if (aIsRecursive) {
                final List<File> addlist = new ArrayList(0);
                // Subfolder contents are collected apart and added after the loop, so this loop
                // only visits entries of the current level. Filtered-out folders are not descended
                // into.
                for (int f = 0; f < ret.size(); f++) {
                    final File file = ret.get(f);
                    if (file.isDirectory()) {
                        addlist.addAll(getDirFiles(file.getAbsolutePath(), aIsRecursive, aFilterPrefix, aFilterSuffix));
                    }
                }

                if (!addlist.isEmpty()) {
                    ret.addAll(addlist);
                }
            }
        }
        return ret;
    }

    /**
     * Make 777 folder if possible.
     * @param aDirPath the path for the folder to create.
     */
    public static void mk777dirIfNeed(final String aDirPath) {
        mk777dirIfNeed(new File(aDirPath));
    }

    /**
     * Make 777 folder if possible.
     * @param aDir The full path File object for the folder to create.
     */
    public static void mk777dirIfNeed(final File aDir) {
        if (aDir != null && !aDir.exists()) {
            // Permissions are set only when this call creates the folder. An existing folder keeps
            // its mode, and only the last path element is created.
            aDir.mkdir();
            aDir.setReadable(true, false);
            aDir.setWritable(true, false);
            aDir.setExecutable(true, false);
        }
    }

    /**
     * Remove port in protocols.
     * @param aUrl The URL object to be removed the default port.
     * @return the converted URL without default port.
     */
    public static URL removeUrlDefaultPort(final URL aUrl) {
        URL ret = aUrl;
        // remove default port.
        ret = removePortAsProtocol(ret, "http", 80);
        ret = removePortAsProtocol(ret, "https", 443);
        return ret;
    }

    /**
     * Remove port in protocol.
     * @param aUrl The URL object to be removed the specified port.
     * @param aProtocol The protocol to be checked like http http https.
     * @param aPort The port to be removed for the specified protocol.
     *
     * @return the converted URL without default port.
     */
    private static URL removePortAsProtocol(final URL aUrl, final String aProtocol, final int aPort) {
        URL ret = aUrl;
        // The URL is changed only when the port was written out and equals the default for that
        // scheme. getPort is -1 when no port is given.
        if (ret == null || !aProtocol.equalsIgnoreCase(ret.getProtocol()) || aPort != ret.getPort()) {
            return ret;
        }

        final String portStr = ":" + aPort;
        final String[] tokens = ret.toString().split(portStr);
        final boolean isEndWithPortStr = ret.toString().endsWith(portStr);
        for (int t = 0; t < tokens.length; t++) {
            String newUrlStr = "";
            for (int i = 0; i < tokens.length; i++) {
                newUrlStr += tokens[i];
                if (t == i) {
                    continue;
                }
                if (i == tokens.length - 1) {
                    if (isEndWithPortStr) {
                        newUrlStr += portStr;
                    }
                } else {
                    newUrlStr += portStr;
                }
            }
            URL newUrl = null;
            try {
                newUrl = new URL(newUrlStr);
            } catch (Exception e) {
                //ignore
            }

            // replace with new url only new url's port has changed.
            if (newUrl != null && aPort != newUrl.getPort()) {
                Log.d(TAG, "removePort url change from " + ret + " to " + newUrl);
                ret = newUrl;
                return ret;
            }
        }
        Log.d(TAG, "removePort fail to correct url " + ret);
        return ret;
    }

    /**
     * Return total file size from given files.
     * @param aFiles The given file list.
     * @param aIncludeDir Flag to indicate include dir or not.
     * @return the total size of given files.
     */
    public static long getTotalUsedSize(final List<File> aFiles, final boolean aIncludeDir) {
        long totalUsed = 0;
        if (aFiles != null && aFiles.size() > 0) {
            for (final File file : aFiles) {
                // Without aIncludeDir, only regular files are counted. Each size is rounded up to
                // data-partition blocks.
                if (!aIncludeDir && !file.isFile()) {
                    //ignore
                    continue;
                }
                totalUsed += getDataPartitionFileSize(file);
            }
        }
        return totalUsed;
    }

    /**
     * Return whether adb over tcp is enabled
     * @return  adb over tcp status.
     */
    public static boolean getAdbOverTcp(){
        String ret  = getSystemProperties(KEY_ADB_OVER_TCP);
        // An unset property, or "0", means disabled. Any other port value counts as enabled.
        return (!TextUtils.isEmpty(ret) && !STR_ADB_OVER_TCP_OFF.equals(ret));
    }

    /**
     * Set adb over tcp
     * @param aEnable Flag to indicate enables or disables adb over tcp.
     */
    public static void setAdbOverTcp(boolean aEnable) {
        if (aEnable) {
            setSystemProperties(KEY_ADB_OVER_TCP, STR_ADB_OVER_TCP_ON);
        } else {
            setSystemProperties(KEY_ADB_OVER_TCP, STR_ADB_OVER_TCP_OFF);
        }
    }

    /**
     * Format the size number with , and unit like KB/MB.
     * @param aSize The given number.
     * @return the formatted file size string.
     */
    public static String formatSize(final long aSize) {
        long modSize = aSize;
        String suffix = null;
        // Uses at most two unit steps, with integer division. For example, 5,368,709,120 bytes
        // gives 5120 MB and is shown as "5,120MB". Values under 1024 have no unit.
        if (modSize >= 1024) {
            suffix = "KB";
            modSize /= 1024;
            if (modSize >= 1024) {
                suffix = "MB";
                modSize /= 1024;
            }
        }

        final StringBuilder resultBuffer = new StringBuilder(Long.toString(modSize));
        // Inserts a comma every three digits, counting from the right. A negative size is not a
        // special case, so the minus sign counts as a digit position.
        int commaOffset = resultBuffer.length() - 3;
        while (commaOffset > 0) {
            resultBuffer.insert(commaOffset, ',');
            commaOffset -= 3;
        }
        if (suffix != null) {
            resultBuffer.append(suffix);
        }

        return resultBuffer.toString();
    }

    public static String getJsonString(JSONObject obj, String name){
        String rtn = "";
        try {
            // Returns "" when the key is missing or not convertible. A null obj throws a
            // NullPointerException instead.
            rtn = obj.getString(name);
        }catch (JSONException e) {
        }
        return rtn;
    }

    public static int getJsonInteger(JSONObject obj, String name){
        int rtn = -1;
        try {
            // -1 stands for missing or not an int, so a stored -1 looks the same as a missing one.
            rtn = obj.getInt(name);
        }catch (JSONException e){
        }
        return rtn;
    }

    public static long getJsonLong(JSONObject obj, String name){
        long rtn = -1L;
        try{
            rtn = obj.getLong(name);
        }catch (JSONException e){
        }
        return rtn;
    }

    public static boolean turnOnDisplay(boolean aIsSecondDisplay, boolean aIsPoweron) {
        boolean ret = false;
        if (!isHdmiConnected(aIsSecondDisplay)) {
            return ret;
        }

        File file = null;
        if (!aIsSecondDisplay) {
            file = new File(SYS_FILE_TURNONTV0);
        } else {
            file = new File(SYS_FILE_TURNONTV1);
        }

        write2SysFile(file, aIsPoweron ? "1" : "0");
        // Returns true once HDMI is connected, even if the write fails or the node is missing.
        ret = true;
        return ret;
    }

}
