package com.sollario.qjetty.webapp;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * Reads device nodes such as /sys/class/leds/red/brightness.
 */
public class SysFile {

    /**
     * Returns the node's first line, trimmed. A missing node, or one that gives no text, throws
     * DeviceControlException naming the path; a failed read throws IOException.
     */
    public static String readSysFile(File file) throws IOException, DeviceControlException {
        if (!file.exists()) {
            throw new DeviceControlException("sys file not found: " + file.getPath());
        }
        String line;
        // Only the first line is read; anything after it is ignored.
        BufferedReader reader = new BufferedReader(new FileReader(file));
        try {
            line = reader.readLine();
        } finally {
            reader.close();
        }
        // A first line of only whitespace is treated like an empty node.
        if (line == null || line.trim().isEmpty()) {
            throw new DeviceControlException("sys file is empty: " + file.getPath());
        }
        return line.trim();
    }
}
