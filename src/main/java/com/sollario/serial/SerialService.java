package com.sollario.serial;

import android.content.Context;
import android.os.SystemProperties;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The device's serial line: a tty node that carries text commands out and reads lines back.
 * The wanted state, the baud rate and the postfix that ends each sent command are kept in
 * persistent system properties.
 */
public class SerialService {
    private static final String TAG = "SerialService";
    private static final String KEY_SERIAL_DEV = "ro.qbic.serial.dev";
    private static final String KEY_SERIAL_ENABLE = "persist.sys.qbic-serial-enable";
    private static final String KEY_SERIAL_BAUDRATE = "persist.sys.qbic-serial-baudrate";
    private static final String KEY_SERIAL_POSTFIX = "persist.sys.qbic-serial-postfix";
    /**
     * Rates are kept as text so the stored property can be checked without parsing.
     */
    private static final List<String> BAUD_RATES = Arrays.asList("9600", "19200", "38400", "57600", "115200");
    private static final List<String> POSTFIXES = Arrays.asList("none", "cr", "lf", "crlf");
    /**
     * Entries line up with POSTFIXES by index, e.g. crlf maps to "\r\n". Keep both lists in the
     * same order.
     */
    private static final String[] POSTFIX_BYTES = {"", "\r", "\n", "\r\n"};

    private final String mDevice;
    private FileInputStream mInput;
    private FileOutputStream mOutput;
    private Thread mReader;
    private volatile String mLastCommand;

    public SerialService(Context context) {
        mDevice = SystemProperties.get(KEY_SERIAL_DEV, "/dev/ttyS1");
        // Only "true", case ignored, opens the line at start. A failed open is only logged.
        if (Boolean.parseBoolean(SystemProperties.get(KEY_SERIAL_ENABLE))) {
            open();
        }
    }

    public synchronized boolean getSerialEnabledState() {
        // Enabled means open. This can read false while the stored wanted state is true, after a
        // failed open.
        return mOutput != null;
    }

    /**
     * Keeps the wanted state and opens or closes the line; returns the state that holds
     * afterwards.
     */
    public synchronized boolean setSerialEnabledState(boolean enabled) {
        // The wanted state is stored even when opening fails, so the next start tries again.
        SystemProperties.set(KEY_SERIAL_ENABLE, String.valueOf(enabled));
        if (enabled && mOutput == null) {
            open();
        } else if (!enabled) {
            close();
        }
        return mOutput != null;
    }

    public int getSerialBaudRate() {
        String rate = SystemProperties.get(KEY_SERIAL_BAUDRATE);
        // An unset or unsupported stored rate reads as 9600.
        return BAUD_RATES.contains(rate) ? Integer.parseInt(rate) : 9600;
    }

    /**
     * Takes one of the supported rates, applied at once to an open line; any other value leaves
     * the rate as it was. Returns the rate in force.
     */
    public synchronized int setSerialBaudRate(int rate) {
        if (BAUD_RATES.contains(String.valueOf(rate))) {
            SystemProperties.set(KEY_SERIAL_BAUDRATE, String.valueOf(rate));
            if (mOutput != null) {
                applyBaudRate();
            }
        }
        return getSerialBaudRate();
    }

    public String getSerialPostFix() {
        String postfix = SystemProperties.get(KEY_SERIAL_POSTFIX, "cr");
        return POSTFIXES.contains(postfix) ? postfix : "cr";
    }

    /**
     * Takes none, cr, lf or crlf, case ignored; anything else leaves the postfix as it was.
     * Returns the postfix in force.
     */
    public String setSerialPostFix(String postfix) {
        // Locale.US keeps lower-casing independent of the device locale: "CRLF" becomes "crlf".
        String value = postfix == null ? "" : postfix.toLowerCase(Locale.US);
        if (POSTFIXES.contains(value)) {
            SystemProperties.set(KEY_SERIAL_POSTFIX, value);
        }
        return getSerialPostFix();
    }

    /**
     * Writes the command and the postfix to the open line: "OK" once written, null when the line
     * is not open or the write fails.
     */
    public synchronized String sendSerialCommand(String command) {
        if (mOutput == null) {
            return null;
        }
        // getSerialPostFix always returns an entry of POSTFIXES, so the index is never -1.
        String postfix = POSTFIX_BYTES[POSTFIXES.indexOf(getSerialPostFix())];
        try {
            mOutput.write((command + postfix).getBytes(StandardCharsets.UTF_8));
            mOutput.flush();
            return "OK";
        } catch (IOException e) {
            Log.e(TAG, "sendSerialCommand failed: " + e);
            return null;
        }
    }

    /**
     * The last line received, null until one has come.
     */
    public String getSerialCommand() {
        return mLastCommand;
    }

    /**
     * Stops the reader and closes the line, leaving the wanted state as it is.
     */
    public synchronized void close() {
        if (mReader != null) {
            // The interrupt ends the reader's 20 ms sleep. join waits at most one second.
            mReader.interrupt();
            try {
                mReader.join(1000);
            } catch (InterruptedException e) {
                // Restores the caller's interrupt flag.
                Thread.currentThread().interrupt();
            }
            mReader = null;
        }
        closeQuietly(mInput);
        closeQuietly(mOutput);
        // Null streams make getSerialEnabledState false and let open run again.
        mInput = null;
        mOutput = null;
    }

    private void open() {
        try {
            // Input and output are separate streams on the same node. If the second open fails,
            // close releases the first.
            mInput = new FileInputStream(mDevice);
            mOutput = new FileOutputStream(mDevice);
        } catch (IOException e) {
            Log.e(TAG, "Unable to open " + mDevice + ": " + e);
            close();
            return;
        }
        // A line whose stty setup fails is closed, so an open line is always configured.
        if (!applyBaudRate()) {
            close();
            return;
        }
        mReader = new Thread(this::readLines, TAG);
        // As a daemon, the reader does not keep the process alive.
        mReader.setDaemon(true);
        mReader.start();
    }

    private boolean applyBaudRate() {
        try {
            // raw passes bytes through unchanged, and -echo stops the tty from echoing sent
            // commands back into the reader.
            Process stty = new ProcessBuilder("stty", "-F", mDevice,
                    String.valueOf(getSerialBaudRate()), "raw", "-echo")
                    .redirectErrorStream(true).start();
            // The output is discarded; only exit code 0 counts as success.
            stty.getInputStream().close();
            return stty.waitFor() == 0;
        } catch (IOException | InterruptedException e) {
            Log.e(TAG, "stty failed on " + mDevice + ": " + e);
            return false;
        }
    }

    /**
     * Polls the line until interrupted; a line ends at CR or LF.
     */
    private void readLines() {
        // A local copy, because close sets mInput to null after stopping this thread.
        InputStream input = mInput;
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        byte[] buffer = new byte[256];
        try {
            while (!Thread.currentThread().isInterrupted()) {
                // Polling available() instead of blocking in read lets the interrupt from close
                // end the loop.
                if (input.available() == 0) {
                    Thread.sleep(20);
                    continue;
                }
                int read = input.read(buffer);
                for (int i = 0; i < read; i++) {
                    if (buffer[i] == '\r' || buffer[i] == '\n') {
                        // Consecutive terminators give no empty lines. Example: "OK\r\n" yields
                        // "OK" once.
                        if (line.size() > 0) {
                            // Only the latest line is kept, and earlier ones are overwritten. The
                            // field is volatile so other threads see the update.
                            mLastCommand = line.toString("UTF-8");
                            line.reset();
                        }
                    } else {
                        line.write(buffer[i]);
                    }
                }
            }
        } catch (IOException e) {
            // A read error ends this thread, but the line stays open.
            Log.e(TAG, "Reading " + mDevice + " stopped: " + e);
        } catch (InterruptedException e) {
            // closed
        }
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                Log.e(TAG, "close failed: " + e);
            }
        }
    }
}
