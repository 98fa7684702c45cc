package com.sollario.qjetty.webapp;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 * Takes a screenshot with the device's screencap tool into a file in the app's cache folder and
 * copies it to a response.
 */
public class TaskScreenshotControl {
    private static final String TAG = "TaskScreenshotControl";

    private final Context mContext;
    private File mCaptureFile;

    /**
     * The request parameters are taken as given; none of them changes the capture.
     */
    public TaskScreenshotControl(Context context, Map<String, String[]> params) {
        mContext = context;
    }

    /**
     * Runs "screencap -p <file>" and is true when a non-empty file came out.
     */
    public boolean capture2File() {
        try {
            // Each call makes a new file. rmCaptureFile deletes only the most recent one.
            mCaptureFile = File.createTempFile("screenshot", ".png", mContext.getCacheDir());
            Process process = new ProcessBuilder("screencap", "-p", mCaptureFile.getPath())
                    .redirectErrorStream(true).start();
            // The merged output is closed unread. The exit code is not checked; the file's length
            // decides success.
            process.getInputStream().close();
            process.waitFor();
        } catch (IOException | InterruptedException e) {
            Log.e(TAG, "screencap failed: " + e);
        }
        // False when the temp file could not be created, or when screencap left it empty.
        return mCaptureFile != null && mCaptureFile.length() > 0;
    }

    public String getContentType() {
        return "image/png";
    }

    /**
     * Only meaningful after capture2File returned true.
     */
    public long getCaptureFileSize() {
        return mCaptureFile.length();
    }

    /**
     * Copies the capture file to the stream; true when all of it was copied.
     */
    public boolean readCaptureFile(OutputStream os) {
        byte[] buffer = new byte[8192];
        try (InputStream is = new FileInputStream(mCaptureFile)) {
            int read;
            while ((read = is.read(buffer)) != -1) {
                os.write(buffer, 0, read);
            }
            // The stream is flushed but not closed; the caller owns it.
            os.flush();
            return true;
        } catch (IOException e) {
            Log.e(TAG, "readCaptureFile failed: " + e);
            return false;
        }
    }

    public void rmCaptureFile() {
        if (mCaptureFile != null) {
            mCaptureFile.delete();
        }
    }
}
