/*
 * Exposes device controls and status to a WebView's JavaScript through methods marked
 * @JavascriptInterface; getPlayGroup and setPlayGroup carry no mark, so script cannot reach them.
 * Requests go to sysfs files through write2SysFile, to system properties through reflective calls
 * on android.os.SystemProperties, to Settings.System, and to the platform's Wi-Fi, connectivity,
 * activity, power and audio services. The only shared state is the Context passed in at
 * construction, which serves every service lookup, content resolver call and broadcast. Several
 * getters write a default back when the stored value is empty, so reading can change stored state.
 * The reboot-schedule setters follow each property write with a broadcast.
 */
package com.sollario.common;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.os.StatFs;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

public class QbicInterface {
    /**
     * The one Context behind every service lookup and broadcast. The constructor is
     * package-private, so code outside the package gets an instance through QbicInterfaceInstance.
     */
    Context mContext;
    private static final String TAG = "QbicInterface";

    private static final String KEY_PLAY_GROUP = "qbic_play_group";
    private static final String KEY_PLAYER_NAME = "qbic_player_name";

    QbicInterface(Context c) {
        mContext = c;
    }

    @JavascriptInterface
    public void setLedBarsColor(int r, int g, int b) {
        // Each channel has its own sysfs brightness file; write2SysFile skips a file that does not
        // exist, so a missing LED is passed over without any error.
        File ledR = new File("/sys/class/leds/red/brightness");
        File ledG = new File("/sys/class/leds/green/brightness");
        File ledB = new File("/sys/class/leds/blue/brightness");

        // Each component is clamped to 0..255 before it is written; for example r = 300 becomes
        // 255 and r = -5 becomes 0.
        if (r < 0) {
            r = 0;
        } else if (r > 255) {
            r = 255;
        }

        if (g < 0) {
            g = 0;
        } else if (g > 255) {
            g = 255;
        }

        if (b < 0) {
            b = 0;
        } else if (b > 255) {
            b = 255;
        }

        // Writes run in the order red, green, blue; an error on one is logged and the rest still
        // run.
        write2SysFile(ledR, String.valueOf(r));
        write2SysFile(ledG, String.valueOf(g));
        write2SysFile(ledB, String.valueOf(b));
    }

    @JavascriptInterface
    public void setFrontLedColor(int r, int g, int b) {
        // Same clamping and write order as setLedBarsColor, but the three channels go to the
        // power, status and nfc LED files.
        File ledR = new File("/sys/class/leds/power/brightness");
		File ledG = new File("/sys/class/leds/status/brightness");
		File ledB = new File("/sys/class/leds/nfc/brightness");
        
        if (r < 0) {
            r = 0;
        } else if (r > 255) {
            r = 255;
        }

        if (g < 0) {
            g = 0;
        } else if (g > 255) {
            g = 255;
        }

        if (b < 0) {
            b = 0;
        } else if (b > 255) {
            b = 255;
        }

        write2SysFile(ledR, String.valueOf(r));
        write2SysFile(ledG, String.valueOf(g));
        write2SysFile(ledB, String.valueOf(b));
    }

    @JavascriptInterface
    public void setLcdState(boolean enable) {
        // enable=true writes "0" and false writes "1" to the framebuffer blank file; if the file
        // is absent, nothing is written and nothing is reported.
        File lcdOnOff = new File("/sys/class/graphics/fb0/blank");

        if (lcdOnOff != null && lcdOnOff.exists()) {
            try {
                FileOutputStream fout = new FileOutputStream(lcdOnOff);
                PrintWriter pWriter = new PrintWriter(fout);
                if (enable) {
                    pWriter.println("0");
                } else {
                    pWriter.println("1");
                }
                pWriter.flush();
                pWriter.close();
                fout.close();
            } catch (IOException e) {
                Log.d(TAG, "write error:" + e);
            }
        }
    }

    @JavascriptInterface
    public String getFWversion() {
   		// Empty string, never null, when the property is unset or the reflective read fails.
   		return getSystemProperties("ro.build.display.id");
    }


    @JavascriptInterface
    public String getModelID() {
        return getSystemProperties("ro.product.model");
    }
    @JavascriptInterface
    public String getUserAgent() {
        // The bridge calls this on its own thread, where no WebView may be created.
        return WebSettings.getDefaultUserAgent(mContext);
    }

    @JavascriptInterface
    public String getIp() {
        String ip = "";
        // Picks the source by link: the Ethernet address when Ethernet is connected, otherwise the
        // Wi-Fi address.
        if(isEthernetConnected()){
            ip = getEthernetIp();
        }else{
            ip = getWiFiIp();
        }
        return ip;
    }

    @JavascriptInterface
    public String getWiFiIp() {
        String ip = "";
        if(isEthernetConnected()){
            ip = "0.0.0.0";
        }else{
	    WifiManager mWifiManager = (WifiManager) mContext.getSystemService(
                Context.WIFI_SERVICE);
	    WifiInfo wifiInf = mWifiManager.getConnectionInfo();
		int ipAddress = 0;
		if(wifiInf != null) {
			ipAddress = wifiInf.getIpAddress();
	    	}
        	ip = Formatter.formatIpAddress(ipAddress);
        }
        return ip;
    }

    @JavascriptInterface
    public String getEthernetIp() {
        String ip = "0.0.0.0";
        // The platform's Ethernet interface-name pattern; String.matches needs the whole interface
        // name to match it, not just part of it.
        String iface = mContext.getResources().getString(
        		com.android.internal.R.string.config_ethernet_iface_regex);
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface
                    .getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                if (!intf.getName().matches(iface))
                    continue;

                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress()) {
                        String sAddr = addr.getHostAddress();
                        boolean isIPv4 = sAddr.indexOf(':') < 0;
                        if (isIPv4)
                            return sAddr;
                    }
                }
            }
        } catch (Exception ex) {
        }
        return ip;
    }

    @JavascriptInterface
    public String getUpTime() {
        // 開機到現在所花的時間 (包括休眠)
        long realtimeMillis = SystemClock.elapsedRealtime();
        // Integer division to whole seconds; anything under 1000 ms would give 0 and is raised to
        // 1. Example: 3,725,000 ms gives 3725 s, which convert turns into "1:02:05".
        realtimeMillis = realtimeMillis / 1000;
        if (realtimeMillis == 0) {
            realtimeMillis = 1;
        }

        return convert(realtimeMillis);
    }

    @JavascriptInterface
    public int getStorageTotalSizeMB() {
        long availableSize = -1;
        File data = Environment.getDataDirectory();
        StatFs sf = new StatFs(data.getPath());
        long blockSize = sf.getBlockSize();
        long totalBlocks = sf.getBlockCount();
        // Bytes = block count × block size, then cut down to whole MB by formatSize.
        availableSize = totalBlocks * blockSize;

        return formatSize(availableSize);
    }

    @JavascriptInterface
    public int getStorageAvalSizeMB() {
        long availableSize = -1;
        File data = Environment.getDataDirectory();
        StatFs sf = new StatFs(data.getPath());
        long blockSize = sf.getBlockSize();
        // Counts the blocks available to apps, which can be fewer than the free blocks.
        long availCount = sf.getAvailableBlocks();
        availableSize = availCount * blockSize;

        return formatSize(availableSize);
    }

    @JavascriptInterface
    public int getMemTotalSizeMB() {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) mContext
                .getSystemService(Context.ACTIVITY_SERVICE);
        // getMemoryInfo fills mi in place; totalMem is in bytes and is cut down to whole MB.
        activityManager.getMemoryInfo(mi);

        return formatSize(mi.totalMem);
    }

    @JavascriptInterface
    public int getMemAvalSizeMB() {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) mContext
                .getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);

        return formatSize(mi.availMem);
    }

    @JavascriptInterface
    public String getTotalCpuPercent() {
        // CPU usage in percentage
        String ret = "0";
        final String SERVICE_CPU_USAGE = "sys.qbic.info.cpu_usage";
        // The "0" default is always replaced by the property read, which gives "" when the
        // property is unset or cannot be read.
        ret = getSystemProperties(SERVICE_CPU_USAGE);
        return ret;
    }

    @JavascriptInterface
    public String getNTPServer() {
        // NTP server domain name
        String ret = getSystemProperties("persist.sys.qbic-ntp");
        return ret;
    }

    @JavascriptInterface
    public void setNTPServer(String url) {
        // set NTP server domain name
        setSystemProperties("persist.sys.qbic-ntp", url);
    }

    @JavascriptInterface
    public boolean isOptimize() {
        boolean ret = true;
        String value = getSystemProperties("persist.sys.qbic-reboot-optimi");
        // An empty value turns the feature on by default: "true" is stored and true returned. Any
        // stored value other than exactly "true", such as "TRUE", gives false.
        if(TextUtils.isEmpty(value)) {
            setSystemProperties("persist.sys.qbic-reboot-optimi", "true");
        }else if(!TextUtils.equals(value,"true")) {
            ret = false;
        }
        return ret;
    }

    @JavascriptInterface
    public String getRebootTimeFormatted() {
        String time=getSystemProperties("persist.sys.qbic-reboot-time");
        // The first read of an empty value stores "04:00" and returns it, so reading writes the
        // property.
        if(TextUtils.isEmpty(time)){
             setSystemProperties("persist.sys.qbic-reboot-time", "04:00");
             time = "04:00";
        }
        return time;
    }

    @JavascriptInterface
    public void setOptimize(boolean value) {
        // set reboot optimize
        setSystemProperties("persist.sys.qbic-reboot-optimi", value ? "true" : "false");
        // Sent after the property write, and sent even when that write failed, since its result is
        // not checked.
        sendBroadcast("com.sollario.action.schedule_reboot_trigger");
    }

    @JavascriptInterface
    public void setRebootTime(String formatted_time) {
        // Stored as given, with no check on the format.
        setSystemProperties("persist.sys.qbic-reboot-time", formatted_time);
        sendBroadcast("com.sollario.action.schedule_reboot_trigger");
    }

    @JavascriptInterface
    public String getPlayerName() {
        // Lookup order: the Settings.System key, then the persist property, then the serial
        // number. The serial number is also saved through setPlayerName so later reads find it in
        // Settings.
        String player_name = Settings.System.getString(mContext.getContentResolver(), KEY_PLAYER_NAME);
        if (TextUtils.isEmpty(player_name)) {
            player_name = getSystemProperties("persist.sys.qbic-player-name");
        }
        // trim() catches the single space that setPlayerName stores for an empty name. Trace:
        // setPlayerName("") stores " ", the Settings read gives " ", the property step is skipped
        // because " " is not empty, the trim gives "", and the serial number is used. player_name
        // is not null here because getSystemProperties never returns null.
        if (TextUtils.isEmpty(player_name.trim())) {
            player_name = getSerialNumber();
            setPlayerName(player_name);
        }
        return player_name;
    }

    @JavascriptInterface
    public void setPlayerName(String player_name) {
        // A null or empty name is stored as one space, which getPlayerName treats as unset.
        if (TextUtils.isEmpty(player_name)) {
            player_name = " ";
        }
        Settings.System.putString(mContext.getContentResolver(), KEY_PLAYER_NAME, player_name);
    }

    public String getPlayGroup() {
        // A stored " " trims to "", and a missing value becomes "", so callers never see null.
        String playGroup = Settings.System.getString(mContext.getContentResolver(), KEY_PLAY_GROUP);
        if (!TextUtils.isEmpty(playGroup)) {
            playGroup = playGroup.trim();
        } else {
            playGroup = "";
        }
        return playGroup;
    }

    public void setPlayGroup(String playGroup) {
        if (TextUtils.isEmpty(playGroup)) {
            // Same single-space placeholder as setPlayerName.
            playGroup = " ";
        }
        Settings.System.putString(mContext.getContentResolver(), KEY_PLAY_GROUP, playGroup);
    }


    @JavascriptInterface
    public String getSerialNumber() {
        return Build.SERIAL;
    }

    @JavascriptInterface
    public void reboot(String why) {
        PowerManager pm = (PowerManager)
        mContext.getSystemService(Context.POWER_SERVICE);
        // A null reason is replaced with "java script". PowerManager.reboot needs the REBOOT
        // permission and throws a SecurityException without it.
        if (why != null) {
            pm.reboot(why);
        } else {
            pm.reboot("java script");
        }
    }

    @JavascriptInterface
    public int getNotificationVolume() {
    	int value;
		
    	AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
    	// Index on the stream's own scale, from 0 to getMaxNotificationVolume().
    	value = am.getStreamVolume(AudioManager.STREAM_NOTIFICATION);

    	return value;
      
    }

    @JavascriptInterface
    public void setNotificationVolume(int value) {
      
    	AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
    	int maxValue = getMaxNotificationVolume();      	

		// Clamped to 0..max for the stream; for example with a max of 7, an input of 10 becomes 7.
		// Flags 0 shows no volume UI and plays no sound.
		if(value<0){ //input para error
			value = 0;
		}else if (value>maxValue){
			value =maxValue;
		}

         am.setStreamVolume(AudioManager.STREAM_NOTIFICATION, value, 0);	    
      
    }

    @JavascriptInterface
    public int getMaxNotificationVolume() {
    	int value;
		
    	AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
    	value = am.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);

    	return value;
      
    }

    private void write2SysFile(File fd, String data) {

        // Writes only when the file exists and data is non-null; otherwise it returns silently.
        // PrintWriter records write errors instead of throwing them, so only opening or closing
        // the stream reaches the catch.
        if (fd != null && fd.exists()) {
            if (data != null) {
                try {
                    FileOutputStream fout = new FileOutputStream(fd);
                    PrintWriter pWriter = new PrintWriter(fout);
                    pWriter.println(data);
                    pWriter.flush();
                    pWriter.close();
                    fout.close();
                } catch (IOException e) {
                    Log.d(TAG, "write error:" + e);
                }
            }
        }
    }

    private String getSystemProperties(String key) {
        String ret = "";
        try {
            // Reaches android.os.SystemProperties.get(String) by reflection. Any failure (class
            // missing, access denied, invocation error) is logged and "" is returned.
            Class<?> systemPropertiesClass = Class.forName("android.os.SystemProperties");
            Method method = systemPropertiesClass.getMethod("get", new Class[] {
                    String.class
            });
            Object[] params = new Object[] {
                    key
            };
            // The method is static, so the receiver argument is ignored.
            Object obj = method.invoke(systemPropertiesClass, params);
            if (obj != null && obj instanceof String) {
                ret = (String) obj;
            }
        } catch (Exception e) {
            Log.e("SmartApi", "getSystemProperties, Fail to get " + key, e);
        }
        return ret;
    }

    private boolean setSystemProperties(String key, String value) {
        // true only when invoke completes without an exception.
        boolean ret = false;
        try {
            Class<?> systemPropertiesClass = Class.forName("android.os.SystemProperties");
            Method method = systemPropertiesClass.getMethod("set", new Class[] {
                    String.class, String.class
            });
            Object[] params = new Object[] {
                    key, value
            };
            method.invoke(systemPropertiesClass, params);
            ret = true;
        } catch (Exception e) {
            Log.e("SmartApi", "setSystemProperties, Fail to set " + key + " as " + value, e);
            ret = false;
        }
        return ret;
    }

    private String pad(int n) {
        // Pads to two digits: 5 gives "05" and 42 stays "42".
        return n >= 10 ? String.valueOf(n) : "0" + n;
    }

    private String convert(long t) {
        // Splits seconds into h:mm:ss with the hours unpadded and unbounded; 90061 s gives 25 h, 1
        // m and 1 s, printed as "25:01:01".
        int h = (int) (((t / 60) / 60));
        int m = (int) ((t / 60) % 60);
        int s = (int) (t % 60);
        return h + ":" + pad(m) + ":" + pad(s);
    }

    private boolean isEthernetConnected(){
        ConnectivityManager manager = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mEthernet = manager.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
        // A device without Ethernet yields null here, which counts as not connected.
        return mEthernet != null && mEthernet.isConnected();
    }

    private void sendBroadcast(String action) {
        Intent i = new Intent(action);
        mContext.sendBroadcast(i);
    }

    // bytes -> MB
    private int formatSize(long size) {
        // Integer division drops the remainder, so anything under one MB gives 0, and the int cast
        // assumes the MB count fits in an int.
        return (int) (size / QbicUtils.MB_IN_BYTES);
    }
}
