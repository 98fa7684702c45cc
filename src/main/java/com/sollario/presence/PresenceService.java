package com.sollario.presence;

import android.content.Context;
import android.os.SystemProperties;
import android.util.Log;

import com.sollario.qjetty.webapp.DeviceControlException;
import com.sollario.qjetty.webapp.SysFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * The presence kit: a PIR motion sensor and a light for each device, which the driver shows as
 * the nodes pir, light and gearing (whether the light follows the PIR) in the sub-folder named by
 * the device's index under the kit's folder.
 */
public class PresenceService {
    private static final String TAG = "PresenceService";
    private static final String KEY_PRESENCE_DIR = "ro.qbic.presence.dir";
    private static final String KEY_PRESENCE_ENABLE = "persist.sys.qbic-presence-enable";
    private static final String NODE_PIR = "pir";
    private static final String NODE_LIGHT = "light";
    private static final String NODE_GEARING = "gearing";

    private final File mDir;

    public PresenceService(Context context) {
        // The folder comes from ro.qbic.presence.dir, or /sys/class/presence when that property is
        // unset. The context is not kept.
        mDir = new File(SystemProperties.get(KEY_PRESENCE_DIR, "/sys/class/presence"));
    }

    public boolean isPresenceEnabled() {
        // Only the exact text "true" counts as enabled, so an unset property reads as disabled.
        return "true".equals(SystemProperties.get(KEY_PRESENCE_ENABLE));
    }

    public void setPresenceEnabledState(boolean enabled) {
        SystemProperties.set(KEY_PRESENCE_ENABLE, String.valueOf(enabled));
    }

    public int getMaxPresenceDevices() {
        // Every sub-folder counts as a device, whatever its name. A missing or unreadable folder
        // gives 0.
        File[] devices = mDir.listFiles(File::isDirectory);
        return devices == null ? 0 : devices.length;
    }

    // The trailing flag of the getters and setters changes nothing.
    public String getPirStatus(int index, boolean flag) {
        return readNode(index, NODE_PIR);
    }

    public String getLightStatus(int index, boolean flag) {
        return readNode(index, NODE_LIGHT);
    }

    public String getLightMode(int index, boolean flag) {
        return readNode(index, NODE_GEARING);
    }

    public String setLightStatus(int index, String value, boolean flag) {
        return writeNode(index, NODE_LIGHT, value);
    }

    public String setLightMode(int index, String value, boolean flag) {
        return writeNode(index, NODE_GEARING, value);
    }

    /**
     * The node's text, or null when it cannot be read.
     */
    private String readNode(int index, String node) {
        try {
            return SysFile.readSysFile(new File(mDir, index + File.separator + node));
        } catch (IOException | DeviceControlException e) {
            Log.d(TAG, "read " + node + " of device " + index + " failed: " + e.getMessage());
            return null;
        }
    }

    /**
     * Writes the value to an existing node and returns what the node reads afterwards, or null
     * when either fails.
     */
    private String writeNode(int index, String node, String value) {
        File file = new File(mDir, index + File.separator + node);
        // Nodes are never created. A null value or a missing node returns null without opening
        // anything.
        if (value == null || !file.exists()) {
            return null;
        }
        try (PrintWriter writer = new PrintWriter(new FileOutputStream(file))) {
            // PrintWriter does not throw on a failed write, so checkError is the only sign that
            // println failed. println also appends the line separator.
            writer.println(value);
            if (writer.checkError()) {
                return null;
            }
        } catch (IOException e) {
            Log.e(TAG, "write " + node + " of device " + index + " failed: " + e);
            return null;
        }
        // The read-back shows what the driver holds after the write, which need not equal the
        // value sent.
        return readNode(index, node);
    }
}
