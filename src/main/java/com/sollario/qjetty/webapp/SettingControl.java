/*
 * Exposes device settings as plain getters and setters over Android settings tables, system
 * properties, sysfs nodes and platform services. Most pairs read and write one Settings.System or
 * Settings.Global key with a fixed default. A few add side effects such as broadcasts, reboots, or
 * writing a default when a value is unset. One shared instance comes from getInstance and keeps
 * the Context and ContentResolver of its first caller. Schedule setters check their input, write
 * persist.sys properties through reflection and then post a delayed broadcast on a main-thread
 * Handler, while screen orientation combines the stored user rotation with a hardware mirror flag.
 */
package com.sollario.qjetty.webapp;

import android.app.AlarmManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.media.AudioManager;
import android.os.DisplayOutputManager;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.Surface;

import com.android.internal.display.BrightnessSynchronizer;

import com.sollario.common.OtaDefines;
import com.sollario.common.QbicUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.TimeZone;

public class SettingControl {
    /**
     * Only this beacon type is handled by the beacon getters and setters; for any other type the
     * getters return their built-in default and the setters return false without writing.
     */
    public static final int BEACON_TYPE_IBEACON      = 0;
    /**
     * Created lazily by getInstance and then returned unchanged to every later caller.
     */
    private static SettingControl sInstance          = null;
    private String                TAG                = SettingControl.class.getSimpleName();
    private Context               mContext;
    private ContentResolver       mResolver;
    private static final boolean  DEBUG                                = false; 
    /**
     * Settings.System key holding the content URL; when it is unset or empty, getContentUrl falls
     * back to the read-only property below.
     */
    private static final String   CONTENT_PROVIDER_KEY                 = "qbic_content_url";
    private static final String   DEFCONTENT_PROPERTY_KEY              = "ro.qbic.content.def";
    /**
     * Stored in Settings.Global, unlike the two SMIL keys, which live in Settings.System.
     */
    private static final String   KEY_PTP_ENABLED                      = "qbic_ptpd_enabled";
    private static final String   KEY_SMIL_ORIGIN                      = "qbic_smil_origin";
    private static final String   KEY_SMIL_AUTOFIT                     = "qbic_smil_autofit";
    
    /**
     * Written only on the sysfs fallback path of setHdmiMode; nothing in this class reads it.
     */
    private static final String   KEY_HDMI_MODE                        = "display_0_resolution";
    
    /**
     * These properties are read and written through the reflective helpers; the two time
     * properties hold hour:minute text, as setScheduleOnTime and setScheduleOffTime check.
     */
    private static final String   STR_PERSIST_SCHEDULE_MODE           = "persist.sys.qbic-reboot-enable";
    private static final String   STR_PERSIST_SCHEDULE_ON_TIME         = "persist.sys.qbic-boot-time";
    private static final String   STR_PERSIST_SCHEDULE_OFF_TIME        = "persist.sys.qbic-screenoff-ti";
    /**
     * Broadcast by mScheduleRunnable after each accepted schedule change, at most once per 500 ms
     * burst.
     */
    private static final String   STR_ACTION_SCHEDULE_TRIGGER          = "com.sollario.action.schedule_reboot_trigger";
    /**
     * Mode names returned by getScheduleMode and matched case-insensitively by setScheduleMode;
     * the property itself stores them as true and false.
     */
    public  static final String   STR_DAILYREBOOT                      = "DailyReboot";
    public  static final String   STR_SCHEDULEONOFF                    = "ScheduleOnOff";
    
    /**
     * Holds the app upgrade URL, which carries an http or https prefix when set through
     * setAppOTAXmlURL.
     */
    private static final String   KEY_REMOTE_APP_UPGRADE_URL           = "qbic_remote_app_upgrade_url";

    /**
     * Package-private, so callers go through getInstance. The Handler is bound to the main looper,
     * so the delayed schedule broadcast runs on the main thread whatever thread called the setter.
     */
    SettingControl(Context context, ContentResolver resolver) {
        mContext = context;
        mResolver = resolver;
        mEventHandler = new Handler(mContext.getMainLooper());
    }

    /**
     * The first call fixes the Context and ContentResolver; the arguments of later calls are
     * ignored. Some methods read through the stored resolver and others through
     * mContext.getContentResolver().
     */
    public static SettingControl getInstance(Context context, ContentResolver resolver) {
        if (sInstance == null)
            sInstance = new SettingControl(context, resolver);
        return sInstance;
    }

    /**
     * Reads the framebuffer blank node; only 0 or 1 are accepted, with 0 (not blanked) reported as
     * on, as QbicInterface.setLcdState writes it. Any other value, or non-numeric text, throws
     * NumberFormatException.
     */
    public boolean getLcdState() throws NumberFormatException, IOException, DeviceControlException {

        boolean is_on = false;
        final String BACKLIGHT_FILE = "/sys/class/graphics/fb0/blank";
        File file;

        file = new File(BACKLIGHT_FILE);
        int state = Integer.valueOf(SysFile.readSysFile(file));

        if ((state != 0) && (state != 1)) {
            throw new NumberFormatException("lcd state is invalid, state:" + state);
        } else if (state == 0) {
            is_on = true;
        } else {
            is_on = false;
        }

        return is_on;
    }

    /**
     * Maps the stored backlight level onto a 0–100 percentage, rounding to nearest. With minimum 1
     * and maximum 255, a stored 128 gives (128 - 1) * 100 / 254 + 0.5 = 50.5, truncated to 50. An
     * unset value defaults to the maximum and so reads as 100.
     */
    public int getBrightness() {
        PowerManager pManager = (PowerManager) mContext
                .getSystemService(Context.POWER_SERVICE);
        int minimumBacklight = pManager.getMinimumScreenBrightnessSetting();
        int maximumBacklight = pManager.getMaximumScreenBrightnessSetting();
        float x = 100.0F / (maximumBacklight - minimumBacklight);
        int value = Settings.System.getIntForUser(mContext.getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS, maximumBacklight,
                UserHandle.USER_CURRENT);
        float y = (value - minimumBacklight) * x + 0.5F;
        Log.d(TAG, "getBrightness " + minimumBacklight + " "  + maximumBacklight + " "  + value + " " + (int)y);
        return (int)y;
    }

    /**
     * Inverse of getBrightness: a percentage is scaled onto the power manager's backlight range.
     * Returns false, after logging, if any step throws.
     */
    public boolean setBrightness(int brightness) { 
        boolean result = false;
        try {
            PowerManager pManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
            int minimumBacklight = pManager.getMinimumScreenBrightnessSetting();
            int maximumBacklight = pManager.getMaximumScreenBrightnessSetting();
            float x = (float) (maximumBacklight - minimumBacklight) / 100;
            // With minimum 1 and maximum 255, 50 percent gives 50 * 2.54 + 0.5 + 1 = 128.5, cast
            // to 128, which getBrightness turns back into 50.
            float y = brightness * x + 0.5F + minimumBacklight;
            Log.d(TAG, "setBrightness " + minimumBacklight + " "  + maximumBacklight + " "  + brightness + " " + y);
            // The temporary brightness changes the panel at once; the settings write below makes
            // the value persist and be what getBrightness reads back.
            mContext.getSystemService(DisplayManager.class).setTemporaryBrightness(
                    Display.DEFAULT_DISPLAY, BrightnessSynchronizer.brightnessIntToFloat((int)y));
            Settings.System.putIntForUser(mContext.getContentResolver(),
                        Settings.System.SCREEN_BRIGHTNESS, (int)y, UserHandle.USER_CURRENT);
            result = true;
        } catch(Exception e) {
            Log.e(TAG, "setBrightness exception " + brightness, e);
        }
        return result;
    }

    /**
     * A non-empty stored URL is used, trimmed; only an unset or empty setting falls back to the
     * default property. A value cleared by setContentUrl is a single space. That is not empty, so
     * it trims to an empty result and does not reach the fallback.
     */
    public String getContentUrl() {

        String contentUrl = Settings.System.getString(mResolver, CONTENT_PROVIDER_KEY);
        String result = "";
        if(!TextUtils.isEmpty(contentUrl)) {
            result = contentUrl.trim();
        } else {
            String defContentUrl = SystemProperties.get(DEFCONTENT_PROPERTY_KEY);
            if(!TextUtils.isEmpty(defContentUrl))
                result = defContentUrl.trim();
        }
        return result;
    }

    /**
     * An empty or null url is stored as a single space rather than an empty string; getContentUrl
     * reads that back as empty.
     */
    public void setContentUrl(String url) {
        String content = "";
        if (TextUtils.isEmpty(url)) {
            content = " ";
        } else {
            content = url;
        }
        Settings.System.putString(mResolver, CONTENT_PROVIDER_KEY, content);
    }

    /**
     * Any non-zero value counts as enabled; a missing setting means disabled.
     */
    public boolean getAdbEnabled() {
        int ret = Settings.Global.getInt(mResolver, Settings.Global.ADB_ENABLED, 0);
        return ret != 0;
    }

    public void setAdbEnabled(boolean enabled) {
        Settings.Global.putInt(mResolver, Settings.Global.ADB_ENABLED, enabled ? 1 : 0);
    }
    
    /**
     * Stores the rotation and turns off accelerometer auto-rotation, so the stored USER_ROTATION
     * is the one that stays in effect.
     */
    private void setHdmiRotation(int cur_orientation) {
        Settings.System.putInt(mResolver, Settings.System.USER_ROTATION, cur_orientation);
        Settings.System.putInt(mResolver, Settings.System.ACCELEROMETER_ROTATION, 0);
    }
    
    /**
     * Creates a DisplayOutputManager by reflection and passes proc to setMirror. Returns that
     * call's result, or -1 if any step throws.
     */
    private int setLcdcMirror(int proc) {
        try {
            Object obj;
    
            Class<?> clazz = Class.forName("android.os.DisplayOutputManager");
            Object classobj = clazz.newInstance();
            Method setmethod = clazz.getMethod("setMirror", int.class);
            obj = setmethod.invoke(classobj, proc);
    
            proc = ((Integer)obj).intValue();
        } catch (Exception e) {
            Log.e(TAG, "getLcdcMirror, Fail to get ", e);
            proc = -1;
        }
    
        return proc;
    }
    
    
    /**
     * Returns the mirror state from DisplayOutputManager.getMirror, or -1 if the class cannot be
     * loaded or called. Callers compare with 1, so -1 is handled like mirror off.
     */
    private int getLcdcMirror() {
        int lcdc_proc = -1;
    
        try {
            Object obj;
    
            Class<?> clazz = Class.forName("android.os.DisplayOutputManager");
            Object classobj = clazz.newInstance();
            Method getmethod = clazz.getMethod("getMirror");
            obj = getmethod.invoke(classobj);
    
            lcdc_proc = ((Integer)obj).intValue();    	
        } catch(Exception e) {
            Log.e(TAG, "getLcdcMirror, Fail to get ", e);
        }
    
        return lcdc_proc;
    }
    
    /**
     * Stores the rotation, then asks PowerManager to reboot the device; the rotation is saved
     * first so it is in place after the restart.
     */
    private void showRebootToast(int cur_value) {
        setHdmiRotation(cur_value);
        PowerManager pm = (PowerManager) mContext.getSystemService(
        Context.POWER_SERVICE);
        pm.reboot("Mirror reboot");
    }
    
    /**
     * Without the hardware rotation property, or with the mirror off, the stored USER_ROTATION is
     * returned as is. With the mirror on, stored 90 and 270 swap, and stored 0 and 180 both report
     * 180. For example, mirror on and stored ROTATION_270 (3) gives ROTATION_90 (1).
     */
    public int getScreenOrientation() {
        int cur_value = 0;
        //
        // Current orientation = hdmi rotation(has reference with sysprop's value)
        // => Rotate the screen
        //    Clockwise(0,1,2,3 times 90 degree) => counterClockwise(0,3,2,1 times 90 degree)
        //
        int hdmi_rotation_value = Settings.System.getInt(mResolver,
                Settings.System.USER_ROTATION, 0);
        
        if (SystemProperties.getBoolean("persist.sys.qbic-hw-rotate", false) == true) {
            if (getLcdcMirror() == 1) {
                switch (hdmi_rotation_value) {
                    // For 270-degree Rotation.
                    case Surface.ROTATION_270 :
                        cur_value = Surface.ROTATION_90;
                        break;
                    case Surface.ROTATION_180 :
                        cur_value = Surface.ROTATION_180;
                        break;
                    // For 90-degree Rotation.
                    case Surface.ROTATION_90 :
                        cur_value = Surface.ROTATION_270;
                        break;
                    // The mirror itself provides the 180-degree rotation.
                    case Surface.ROTATION_0 :
                    default:
                        cur_value = Surface.ROTATION_180;
                        break;
                }
            } else {
                cur_value = hdmi_rotation_value;
            }
        }
        else {
            cur_value = hdmi_rotation_value;
        }

        // Clamps anything outside 0–3, such as a bad stored setting, to ROTATION_0.
        if (cur_value < Surface.ROTATION_0 || cur_value > Surface.ROTATION_270) {
            cur_value = Surface.ROTATION_0;
        }
        
        return cur_value;
    }

    /**
     * Accepts a Surface rotation index 0–3 or degrees 90, 180 or 270; 0 degrees is the same as
     * index 0. Anything else, such as 4 or 45, returns false and changes nothing. Some accepted
     * paths reboot the device after storing the rotation.
     */
    public boolean setScreenOrientation(int value) {
        //
        // New orientation(from Browser): Rotate the screen
        //                 Counterclockwise(0,1,2,3 times 90 degree) == NEW value(from Browser)
        //
        if (value < Surface.ROTATION_0 || (value > Surface.ROTATION_270 &&
                                             value != 90 && value != 180 && value !=270)) {
            return false;
        }

        if (value > Surface.ROTATION_270) {
            // Degrees are turned into an index, for example 270 becomes 3 (ROTATION_270).
            value = value / 90;
        }

        // With hardware rotation, 180 is done by the mirror, and while the mirror is on, 90 and
        // 270 are stored swapped, matching getScreenOrientation. Turning the mirror on (for 180)
        // or off (for 0) stores ROTATION_0 and reboots. A change that keeps the mirror state only
        // updates the stored rotation.
        if (SystemProperties.getBoolean("persist.sys.qbic-hw-rotate", false) == true) {
            if (value == Surface.ROTATION_180) {
                if (getLcdcMirror() == 1)
                    setHdmiRotation(Surface.ROTATION_0);   //Reset value!!!
                else {
                    setLcdcMirror(1);
                    showRebootToast(Surface.ROTATION_0); //Reset value!!!
                }
            } else if (value == Surface.ROTATION_0) {
                if (getLcdcMirror() == 1) {
                    setLcdcMirror(0);
                    showRebootToast(value);
                } else {
                    setHdmiRotation(value);
                }
            } else {
                if (getLcdcMirror() == 1) {
                    // For 90-degree Rotation.
                    if (value == Surface.ROTATION_90) {
                        setHdmiRotation(Surface.ROTATION_270);
                    } else if (value == Surface.ROTATION_270) {
                        // For 270-degree Rotation.
                        setHdmiRotation(Surface.ROTATION_90);
                    }
                } else {
                    setHdmiRotation(value);
                }
            }
        }
        else {
            setHdmiRotation(value);
        }
        
        return true;
    }

    /**
     * Returns the ID of this process's default TimeZone.
     */
    public String getTimezone() {
        TimeZone tz = TimeZone.getDefault();
        return tz.getID();
    }

    /**
     * Applies the ID through AlarmManager.setTimeZone only when it exactly matches, case included,
     * one of TimeZone.getAvailableIDs. An unknown ID returns false and changes nothing.
     */
    public boolean setTimezone(String timezoneID) {
        boolean findTimezone = false;
        String[] allTZs = TimeZone.getAvailableIDs();
        for (String timezone : allTZs) {
            if (timezone.equals(timezoneID)) {
                findTimezone = true;
                AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
                am.setTimeZone(timezoneID);
                break;
            }
        }

        return findTimezone;
    }
    
    /**
     * Stores the URL as given together with the first entry of VALUES_METHOD and of
     * VALUES_UPDATEMINUS. It then sends the reset broadcast only to receivers holding the OTA
     * permission.
     */
    public void setOTAXmlUrl(String otaxmlurl) {
        ContentResolver resolver = mContext.getContentResolver();
        Settings.System.putString(resolver,
                OtaDefines.PROVIDER_KEY_ACTION, otaxmlurl);
        Settings.System.putString(resolver,
                OtaDefines.PROVIDER_KEY_METHOD, OtaDefines.VALUES_METHOD[0]);
        Settings.System.putString(resolver,
                OtaDefines.PROVIDER_KEY_UPDATEMINUS, OtaDefines.VALUES_UPDATEMINUS[0]);
        mContext.sendBroadcast(new Intent(OtaDefines.ACTION_OTA_RESET),
                OtaDefines.PERMISSION_OTA);
    }
    
    /**
     * Returns null when the key was never written.
     */
    public String getOTAXmlUrl() {
        ContentResolver resolver = mContext.getContentResolver();
        String url = Settings.System.getString(resolver, OtaDefines.PROVIDER_KEY_ACTION);
        return url;
    }
    
    /**
     * getBeaconUUID writes this into settings the first time it finds no UUID stored.
     */
    private static final String STR_IBEACON_DEFAULT_UUID = "fb0b57a2-8228-44cd-913a-94a122ba1206";
    private static final String KEY_IBEACON_MODE    = "ibeacon_mode";
    private static final String KEY_IBEACON_MAJOR   = "ibeacon_major";
    private static final String KEY_IBEACON_MINOR   = "ibeacon_minor";
    private static final String KEY_IBEACON_UUID    = "ibeacon_uuid";
    private static final String KEY_IBEACON_TXPOWER = "ibeacon_txpower";
    
    /**
     * A missing setting and an unsupported beacon type both yield 1.
     */
    public int getBeaconMajor(int beacon_type) {
        int ret = 1;
        switch (beacon_type) {
            case BEACON_TYPE_IBEACON: {
                ret = Settings.System.getInt(mContext.getContentResolver(), KEY_IBEACON_MAJOR, ret);
                break;
            }
        }
        return ret;
    }
    
    /**
     * Returns the result of Settings.System.putInt, or false for another beacon type; major is
     * stored without a range check.
     */
    public boolean setBeaconMajor(int beacon_type, int major) {
        boolean ret = false;
        switch (beacon_type) {
            case BEACON_TYPE_IBEACON: {
                ret = Settings.System.putInt(mContext.getContentResolver(), KEY_IBEACON_MAJOR, major);
                break;
            }
        }
        return ret;
    }
    
    public int getBeaconMinor(int beacon_type) {
        int ret = 1;
        switch (beacon_type) {
            case BEACON_TYPE_IBEACON: {
                ret = Settings.System.getInt(mContext.getContentResolver(), KEY_IBEACON_MINOR, ret);
                break;
            }
        }
        return ret;
    }
    
    public boolean setBeaconMinor(int beacon_type, int minor) {
        boolean ret = false;
        switch (beacon_type) {
            case BEACON_TYPE_IBEACON: {
                ret = Settings.System.putInt(mContext.getContentResolver(), KEY_IBEACON_MINOR, minor);
                break;
            }
        }
        return ret;
    }
    
    /**
     * Reading has a side effect: when no UUID is stored, the default is both returned and written,
     * so later reads find it in settings. Other beacon types return an empty string.
     */
    public String getBeaconUUID(int beacon_type) {
        String ret = "";
        switch (beacon_type) {
            case BEACON_TYPE_IBEACON: {
                ContentResolver resolver = mContext.getContentResolver();
                ret = Settings.System.getString(resolver, KEY_IBEACON_UUID);
                if (TextUtils.isEmpty(ret)) {
                    ret = STR_IBEACON_DEFAULT_UUID;
                    // update UUID to Current Settings
                    Settings.System.putString(resolver, KEY_IBEACON_UUID, STR_IBEACON_DEFAULT_UUID);
                }
                break;
            }
        }
        return ret;
    }
    
    /**
     * An empty uuid is written as given; the next getBeaconUUID call treats it as unset and
     * replaces it with the default.
     */
    public boolean setBeaconUUID(int beacon_type, String uuid) {
        boolean ret = false;
        switch (beacon_type) {
            case BEACON_TYPE_IBEACON: {
                ret = Settings.System.putString(mContext.getContentResolver(), KEY_IBEACON_UUID, uuid);
                break;
            }
        }
        return ret;
    }
    
    /**
     * Defaults to -40 for a missing setting or another beacon type.
     */
    public int getBeaconTxPower(int beacon_type) {
        int ret = -40;
        switch (beacon_type) {
            case BEACON_TYPE_IBEACON: {
                ret = Settings.System.getInt(mContext.getContentResolver(), KEY_IBEACON_TXPOWER, ret);
                break;
            }
        }
        return ret;
    }
    
    public boolean setBeaconTxPower(int beacon_type, int txPower) {
        boolean ret = false;
        switch (beacon_type) {
            case BEACON_TYPE_IBEACON: {
                ret = Settings.System.putInt(mContext.getContentResolver(), KEY_IBEACON_TXPOWER, txPower);
                break;
            }
        }
        return ret;
    }
    
    /**
     * Defaults to 1 when unset or for another beacon type.
     */
    public int getBeaconAdvertiseMode(int beacon_type) {
        int ret = 1;
        switch (beacon_type) {
            case BEACON_TYPE_IBEACON: {
                ContentResolver resolver = mContext.getContentResolver();
                ret = Settings.System.getInt(resolver, KEY_IBEACON_MODE, ret);
                break;
            }
        }
        return ret;
    }
    
    public boolean setBeaconAdvertiseMode(int beacon_type, int mode) {
        boolean ret = false;
        switch (beacon_type) {
            case BEACON_TYPE_IBEACON: {
                ret = Settings.System.putInt(mContext.getContentResolver(), KEY_IBEACON_MODE, mode);
                break;
            }
        }
        return ret;
    }

    /**
     * Calls SystemProperties.get by reflection. Any failure is logged and gives an empty string,
     * which the schedule getters handle the same way as an unset property.
     */
    private String getSystemProperties(String key) {
        String ret = "";
        try {
            Object obj;
    
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            Method getmethod = clazz.getMethod("get", String.class);
            obj = getmethod.invoke(null, key);
    
            if (obj != null && obj instanceof String) {
                ret = (String)obj;
            }
        } catch(Exception e) {
            Log.e(TAG, "getSystemProperties, Fail to get "+key, e);
        }
    
        return ret;
    }
    
    /**
     * Calls SystemProperties.set by reflection and reports true only if nothing was thrown; the
     * callers in this class ignore the result.
     */
    private boolean setSystemProperties(String key, String value) {
        boolean ret = false;
        try {
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            Method method = clazz.getMethod("set", String.class, String.class);
            method.invoke(null, key, value);
            ret = true;
        } catch(Exception e) {
            Log.e(TAG, "setSystemProperties, Fail to set "+key +" as "+value, e);
        }
    
        return ret;
    }
    /**
     * On a read with no property set, writes true and reports DailyReboot, so the default is
     * persisted. Otherwise Boolean.parseBoolean decides: "true" in any letter case gives
     * DailyReboot and any other text gives ScheduleOnOff.
     */
    public String getScheduleMode() {
        String ret = getSystemProperties(STR_PERSIST_SCHEDULE_MODE);
        if (ret.isEmpty()) {
            setSystemProperties(STR_PERSIST_SCHEDULE_MODE, "true");
            ret = STR_DAILYREBOOT;
        } else {
            ret = Boolean.parseBoolean(ret) ? STR_DAILYREBOOT : STR_SCHEDULEONOFF;
        }

        return ret;
    }
    
    /**
     * An unset on-time is persisted and returned as 08:00; a stored value is returned unchanged.
     */
    public String getScheduleOnTime() {
        String ret = getSystemProperties(STR_PERSIST_SCHEDULE_ON_TIME);
        if (ret.isEmpty()) {
            setSystemProperties(STR_PERSIST_SCHEDULE_ON_TIME, "08:00");
            ret = "08:00";
        }

        return ret;
    }
    
    /**
     * In the same way, an unset off-time is persisted and returned as 00:00.
     */
    public String getScheduleOffTime() {
        String ret = getSystemProperties(STR_PERSIST_SCHEDULE_OFF_TIME);
        if (ret.isEmpty()) {
            setSystemProperties(STR_PERSIST_SCHEDULE_OFF_TIME, "00:00");
            ret = "00:00";
        }

        return ret;
    }
    
    /**
     * Compares case-insensitively, so "dailyreboot" is accepted. mode must not be null, since
     * toLowerCase is called on it. Unknown names return false and send nothing.
     */
    public boolean setScheduleMode(String mode) { 
        boolean ret = true;
        mode = mode.toLowerCase();
        if (mode.equals(STR_DAILYREBOOT.toLowerCase())) { 
            setSystemProperties (STR_PERSIST_SCHEDULE_MODE, "true");
            sendScheduleBroadcast();
        } else if (mode.equals(STR_SCHEDULEONOFF.toLowerCase())) {
            setSystemProperties(STR_PERSIST_SCHEDULE_MODE, "false");
            sendScheduleBroadcast();
        } else {
            ret = false;
        }
        return ret;
    }
    
    /**
     * Requires exactly two colon-separated parts, an hour of 0–23 and a minute of 0–59, then
     * stores the text unchanged. "8:5" passes and is stored as "8:5". "08:00:00" has three parts
     * and "08:" splits into one, so both return false. "ab:00" fails parsing and is logged. Null
     * input throws.
     */
    public boolean setScheduleOnTime(String onTime) {
        boolean ret = false;
        String[] result = onTime.split(":");
        if (result.length == 2) {
           try {
               int value = Integer.parseInt(result[0]);
               if (value < 0 || value > 23)
                   return ret;
               value = Integer.parseInt(result[1]);
               if (value < 0 || value > 59)
                   return ret;
           } catch (Exception e) {
               Log.e(TAG, "Invalid time", e);
               return ret;
           }

           ret = true;
           setSystemProperties(STR_PERSIST_SCHEDULE_ON_TIME, onTime);
           sendScheduleBroadcast();
        }
        return ret;
    }
    
    /**
     * Same checks and storage rules as setScheduleOnTime, applied to the off-time property.
     */
    public boolean setScheduleOffTime(String offTime) {
        boolean ret = false;
        String[] result = offTime.split(":");
        if (result.length == 2) {
           try {
               int value = Integer.parseInt(result[0]);
               if (value < 0 || value > 23)
                   return ret;
               value = Integer.parseInt(result[1]);
               if (value < 0 || value > 59)
                   return ret;
           } catch (Exception e) {
               Log.e(TAG, "Invalid time", e);
               return ret;
           }

           ret = true;
           setSystemProperties(STR_PERSIST_SCHEDULE_OFF_TIME, offTime);
           sendScheduleBroadcast();
        }
        return ret;
    }

    /**
     * Assigned in the constructor; this field initializer runs before the constructor body, so the
     * Handler is in place before any method can post.
     */
    private Handler mEventHandler = null;
    /**
     * Each call cancels a pending post and schedules a new one 500 ms later, so several schedule
     * changes in quick succession send a single broadcast.
     */
    private void sendScheduleBroadcast() {
        mEventHandler.removeCallbacks(mScheduleRunnable);
        mEventHandler.postDelayed(mScheduleRunnable, 500);
    }
    
    /**
     * Sent without a receiver permission, unlike the OTA reset broadcast.
     */
    private Runnable mScheduleRunnable = new Runnable() {
        public void run() {
            Intent i = new Intent(STR_ACTION_SCHEDULE_TRIGGER);
            mContext.sendBroadcast(i);
        }
    };
    
    /**
     * Maps an unset key to an empty string.
     */
    public String getAppOTAXmlURL() {
        ContentResolver resolver = mContext.getContentResolver();
        String url = Settings.System.getString(resolver, KEY_REMOTE_APP_UPGRADE_URL);
        if (url == null)
            url = "";
        return url;
    }
    
    
    private static final String KEY_SIGNEFFEX_ACCOUNT = "signeffex_account";
    
    /**
     * The result is trimmed and lower-cased, so the single space stored by setSignEffeXAccount for
     * empty input reads back as an empty string.
     */
    public String getSignEffeXAccount() {
        String accountEffex = Settings.System.getString(mContext.getContentResolver(), KEY_SIGNEFFEX_ACCOUNT);
        if (accountEffex != null)
            accountEffex = accountEffex.trim().toLowerCase();
        else
            accountEffex = "";
            
        return accountEffex;
    }
    
    /**
     * Empty or null input is stored as a single space.
     */
    public void setSignEffeXAccount(String url) {
        String content = "";
        if (TextUtils.isEmpty(url)) {
            content = " ";
        } else {
            content = url;
        }
        Settings.System.putString(mContext.getContentResolver(), KEY_SIGNEFFEX_ACCOUNT, content);
    }
    
    public void setAutoTimeEnabled(boolean z) {
        Settings.Global.putInt(mContext.getContentResolver(),
                Settings.Global.AUTO_TIME, z ? 1 : 0);
    }
    
    /**
     * Any positive value means enabled; when the setting does not exist at all, automatic time is
     * reported as enabled.
     */
    public boolean getAutoTimeEnabled() {
        try {
            return Settings.Global.getInt(mContext.getContentResolver(),
                                           Settings.Global.AUTO_TIME) > 0;
        } catch (Settings.SettingNotFoundException snfe) {
            return true;
        }
    }
    
    private boolean is24Hour(){
        return android.text.format.DateFormat.is24HourFormat(mContext);
    }
    
    /**
     * Reports 24-hour format as "enabled"; DateFormat.is24HourFormat uses the TIME_12_24 setting
     * when present and the locale otherwise.
     */
    public String getTimeFormat() {
        return is24Hour() ? "enabled" : "disabled";
    }
    
    /**
     * Only the exact lower-case strings "enabled" and "disabled" are accepted, stored as "24" or
     * "12". Anything else returns false, and null throws.
     */
    public boolean setTimeFormat(String value) {
        boolean result = false;
        if (value.equals("enabled")) {
            Settings.System.putString(mContext.getContentResolver(), Settings.System.TIME_12_24,
                                      "24");
            result = true;
        } else if (value.equals("disabled")) {
            Settings.System.putString(mContext.getContentResolver(), Settings.System.TIME_12_24,
                                      "12");
            result = true;
        }
        return result;
    }
    
    /**
     * Uses DisplayOutputManager when it can be constructed; otherwise reads the first line of the
     * matching sysfs mode node. Read errors are logged and leave an empty string, and an empty
     * node gives null from readLine.
     */
    public String getHdmiMode(boolean isSecondDisplay) {
        String hdmiMode = "";
        DisplayOutputManager displayManagement = null;
        try {
            displayManagement = new DisplayOutputManager();
            Log.d(TAG, "displayManagement is not null");
        } catch (Exception e) {
             Log.d(TAG, "getHdmiMode, can not get DisplayOutputManager object");            
        }
        if(displayManagement!=null) {
            int screen = 0;
            if (isSecondDisplay) {
                screen = displayManagement.SCREEN_1;
            } else {
                screen = displayManagement.SCREEN_0;
            }
            int deviceType = displayManagement.DISPLAY_TYPE_HDMI;
            hdmiMode = displayManagement.getCurrentMode(screen, deviceType);
        } else {
            try {
                FileReader fread;
                if (isSecondDisplay) {
                    String path = "/sys/class/display/HDMI1/mode";
                    fread = new FileReader(path);
                } else{
                    String path = "/sys/class/display/HDMI/mode";
                    fread = new FileReader(path);
                }
                BufferedReader buffer = new BufferedReader(fread);
                hdmiMode = buffer.readLine();
                fread.close();
                buffer.close();
            } catch (Exception e) {
                Log.e(TAG, "getHdmiMode -- Exception", e);
            } 

        }

        return hdmiMode;
    }
    
    /**
     * Applies a mode through DisplayOutputManager and saves its config. On the sysfs path it
     * accepts only four fixed mode strings, writes the mode to the node and records it in
     * settings. Success comes from reading the mode back with getHdmiMode and comparing exactly,
     * so a write that throws or is not applied returns false. An unsupported string on the sysfs
     * path returns false at once.
     */
    public boolean setHdmiMode(boolean isSecondDisplay, String hdmi) {
        boolean success = false;
        DisplayOutputManager displayManagement = null;
        try {
            displayManagement = new DisplayOutputManager();
            Log.d(TAG, "displayManagement is not null");
        } catch (Exception e) {
             Log.d(TAG, "setHdmiMode, can not get DisplayOutputManager object");            
        }
        try {
            if(displayManagement!=null) {
                int screen = 0;
                if (isSecondDisplay) {
                    screen = displayManagement.SCREEN_1;
                } else {
                    screen = displayManagement.SCREEN_0;
                }
                int deviceType = displayManagement.DISPLAY_TYPE_HDMI;
                displayManagement.setMode(screen, deviceType, hdmi);
                displayManagement.saveConfig();
            }
            else {
                switch (hdmi) {
                    case "1920x1080p-60":
                    case "1920x1080p-50":
                    case "1280x720p-60":
                    case "1280x720p-50":
                        File file;
                        if (isSecondDisplay) {
                            file = new File("/sys/class/display/HDMI1/mode");
                        } else{
                            file = new File("/sys/class/display/HDMI/mode");
                        }
                        // write2SysFile adds a line break; getHdmiMode reads back with readLine,
                        // which drops it, so the comparison below can match.
                        write2SysFile(file, hdmi);
                        Settings.System.putString(mContext.getContentResolver(), KEY_HDMI_MODE, hdmi);
                        break;
                    default:
                        Log.e(TAG, "un-support value:" + hdmi);
                        return false;
                }
            }
        } catch (Exception e) {
            Log.d(TAG,"setHdmiMode error", e);
        }
        String resolution = getHdmiMode(isSecondDisplay);
        if (TextUtils.equals(hdmi, resolution)) {
            success = true;
        }
        return success;
    }
    
    /**
     * Returns without error when the file is null or missing or the value is null; otherwise
     * writes the value followed by a line break.
     */
    private void write2SysFile(File file, String value) throws IOException {
        if (file == null || !file.exists() || value == null) {
            return;
        }
        FileOutputStream fout = new FileOutputStream(file);
        PrintWriter pWriter = new PrintWriter(fout);
        pWriter.println(value);
        pWriter.flush();
        pWriter.close();
        fout.close();
    }

    public boolean setAppOTAXmlURL(String url) {
        boolean ret = false;
        if (TextUtils.isEmpty(url)) {
            return ret;
        }
        ret = true;
        String httpUrl = url;
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            httpUrl = "http://" + url;
        }
        Settings.System.putString(mContext.getContentResolver(), KEY_REMOTE_APP_UPGRADE_URL, httpUrl);    
        Intent i = new Intent("com.sollario.launcher.REMOTE_APP_UPGRADE");
        mContext.sendBroadcast(i);
        return ret;
    }
    
    /**
     * Only a stored 1 means enabled; a missing setting or any other value means disabled.
     */
    public boolean getPTPdEnabled() {
        boolean enabled = false;
        int ret = Settings.Global.getInt(mContext.getContentResolver(), KEY_PTP_ENABLED, 0);
        if(ret==1){
            enabled=true;
        }
        return enabled;
    }
    public boolean setPTPdEnabled(boolean val) {
        int ret = (val)?1:0;
        return Settings.Global.putInt(mContext.getContentResolver(), KEY_PTP_ENABLED, ret);
    }
    
    public String getSMILOrigin() {
        String ret = "";
        ret = Settings.System.getString(mContext.getContentResolver(), KEY_SMIL_ORIGIN);
        if (ret == null)
            ret = "";
        return ret;
    }
    
    /**
     * Null is rejected; any other string, including an empty one, is stored.
     */
    public boolean setSMILOrigin(String origin) {
        if (origin == null) {
            return false;
        }
        return Settings.System.putString(mContext.getContentResolver(), KEY_SMIL_ORIGIN, origin);
    }
    
    /**
     * Defaults to enabled when unset; only a stored 1 means enabled.
     */
    public boolean getSMILAutoFit() {
        boolean enabled = false;
        int ret = Settings.System.getInt(mContext.getContentResolver(), KEY_SMIL_AUTOFIT, 1);
        if(ret==1){
            enabled=true;
        }
        return enabled;
    }
    
    public boolean setSMILAutoFit(boolean val) {
        int ret = (val)?1:0;
        return Settings.System.putInt(mContext.getContentResolver(), KEY_SMIL_AUTOFIT, ret);
    }
    
    /**
     * Triggers a CEC query and reads the status again every 500 ms while it stays 4, giving up
     * after 10 tries. A call can therefore block the calling thread for about 5 seconds and may
     * still return 4.
     */
    public int getCECPowerStatus(){
        int status = 4;
        int count = 10;
        while((count > 0) && (status == 4)){
            QbicUtils.triggerCEC(false);
            try{
                Thread.sleep(500);
            }catch(Exception e){
                Log.d(TAG, "getCECPowerStatus exception:" + e.toString());
            }
            status = QbicUtils.getCEC(false);
            count --;
        }
        return status;
    }
    
    public boolean setCECPowerStatus(boolean isSecondDisplay,boolean value){
        return QbicUtils.turnOnDisplay(isSecondDisplay, value);
    }

    /**
     * Only a stored 1 means enabled; a missing setting means disabled.
     */
    public boolean getTouchSoundsEnabled() {
        int value = Settings.System.getInt(mContext.getContentResolver(), Settings.System.SOUND_EFFECTS_ENABLED, 0);
        return value == 1;
    }

    /**
     * Loads or unloads the AudioManager sound effects first, then stores the flag that
     * getTouchSoundsEnabled reads.
     */
    public void setTouchSoundsEnabled(boolean value){
        AudioManager am = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
        if(value){
            am.loadSoundEffects();
        }else{
            am.unloadSoundEffects();
        }
        Settings.System.putInt(mContext.getContentResolver(), Settings.System.SOUND_EFFECTS_ENABLED, value ? 1 : 0);
    }
}
