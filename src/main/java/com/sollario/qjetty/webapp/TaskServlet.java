package com.sollario.qjetty.webapp;

import android.app.Instrumentation;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IPowerManager;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.StatFs;
import android.os.SystemClock;
import android.util.Log;

import com.sollario.common.OtaDefines;
import com.sollario.common.QbicInterfaceInstance;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.ProgressListener;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.fileupload.util.Streams;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * REST endpoints for device tasks: factory reset, firmware upload and update, reboot and shutdown,
 * key injection (POST) and screenshot (GET). Resources that are not recognised get the
 * unsupported-request response.
 */
public class TaskServlet extends RestServlet {
  private final static String TAG = TaskServlet.class.getSimpleName();
  private final static String FACTORYRESET = "factory_reset";
  private final static String UPDATEFIRMWARE = "update_firmware";
  private final static String UPLOADFIRMWARE = "upload_firmware";
  private final static String EXECUTEFIRMWARE = "execute_firmware_update";
  private final static String REBOOT = "reboot";
  private final static String KEYEVENT = "key_event";
  private final static String SCREENSHOT = "screenshot";
  private static final int INT_UPLOAD_BUFF_SIZE = 4 * 1024;
  private static final long MIN_CACHE_SPACE = 5 * 1024 * 1024;

  /**
   * Static so the limit covers every servlet instance. It is set under the TaskServlet.class lock
   * and cleared at the end of the upload branch. While it is true, any further upload_firmware or
   * update_firmware request is rejected at once.
   */
  private static volatile boolean isHandleUploadFirmware = false;
  private final Object mLock = new Object();
  /**
   * Per-request upload state. It is reset at the start of each upload. The last two fields are
   * written by mOtaStatusReceiver when the verify result arrives.
   */
  private boolean isUpload = false;
  private boolean isOtaVerify = false;
  private int mOtaResult = OtaDefines.OTA_INVALID;

  /**
   * Asks the power service to power off. A RemoteException is only logged, so the caller gets no
   * error.
   */
  public void shutdown() {
    IPowerManager pm = IPowerManager.Stub
        .asInterface(ServiceManager.getService(Context.POWER_SERVICE));
    try {
      pm.shutdown(false, null, false);
    } catch (RemoteException e) {
      Log.e(TAG, "Unable to shutdown device. " + e);
      e.printStackTrace();
    }
  }

  /**
   * Runs on the main looper. The reason "shutdown" powers the device off; any other reason,
   * including null, is passed to reboot.
   */
  private Handler mRebootHandler = new Handler(Looper.getMainLooper()) {
    public void handleMessage(Message msg) {
      String reason = null;
      if (msg.obj != null) {
        reason = (String) msg.obj;
      }
      if (reason != null && reason.equals("shutdown")) {
        shutdown();
      } else {
        QbicInterfaceInstance.getInstance(getAndroidContext()).reboot(reason);
      }
    }
  };

  private void sendWriteOtaBroadcast(Context context) {
    Intent intent = new Intent();
    intent.setAction(OtaDefines.STR_ACTION_START_OTA);
    context.sendBroadcast(intent);
  }

  /**
   * Free bytes = block size * available blocks. For example, 4096 * 1280 = 5 MiB, which exactly
   * meets MIN_CACHE_SPACE.
   */
  private long getCacheFreeSpace() {
    File cacheFolder = new File(OtaDefines.STR_OTA_ROOT);
    StatFs stat = new StatFs(cacheFolder.getPath());
    long blockSize = stat.getBlockSizeLong();
    long availableBlocks = stat.getAvailableBlocksLong();
    return blockSize * availableBlocks;
  }

  /**
   * Only checks that the folder exists. Nothing here creates it.
   */
  private boolean checkUploadFolder() {
    boolean ret = false;
    File uploadFolder = new File(OtaDefines.STR_OTA_ROOT);
    if (uploadFolder.exists()) {
      ret = true;
    }
    return ret;
  }

  /**
   * Blocks the request thread. Each retry broadcasts START_OTA so that files can be cleared, waits
   * 2 s and measures again. After 3 broadcasts (about 6 s) with too little space it returns false.
   * An interrupted sleep is swallowed and the retries go on.
   */
  private boolean checkUploadFreeSpace() {
    int retryCnt = 0;
    boolean ret = true;
    long freespace = getCacheFreeSpace();
    while (freespace < MIN_CACHE_SPACE) {
      Log.v(TAG, "No enough free space, send start OTA write event for clear file: retry:" + (retryCnt + 1));
      if (retryCnt > 2) {
        Log.v(TAG, "No enough free space after 3 times retry");
        ret = false;
        break;
      }
      sendWriteOtaBroadcast(getAndroidContext());
      try {
        Thread.sleep(2000);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
      retryCnt++;
      freespace = getCacheFreeSpace();
    }
    return ret;
  }

  @Override
  void doPostResource(HttpServletRequest request,
                      HttpServletResponse response, String resource)
      throws ServletException, IOException {
    // The 200 status is set straight away. The MASTER_CLEAR broadcast is sent 2 s later from the
    // main looper.
    if (FACTORYRESET.equals(resource)) {
      Handler handler = new Handler(getAndroidContext().getMainLooper());
      handler.postDelayed(new Runnable() {
        @Override
        public void run() {
          Log.v(TAG, "start factory reset");
          getAndroidContext().sendBroadcast(new Intent("android.intent.action.MASTER_CLEAR"));
        }
      }, 2000);
      response.setStatus(HttpServletResponse.SC_OK);
    } else if (EXECUTEFIRMWARE.equals(resource)) {
      Log.v(TAG, "execute firmware update");
      Handler handler = new Handler(getAndroidContext().getMainLooper());
      handler.post(new Runnable() {
        @Override
        public void run() {
          Intent intent = new Intent();
          intent.setAction(OtaDefines.STR_ACTION_EXECUTE_OTA);
          getAndroidContext().sendBroadcast(intent);
        }
      });
      response.setStatus(HttpServletResponse.SC_OK);
    } else if (UPDATEFIRMWARE.equals(resource)
        || UPLOADFIRMWARE.equals(resource)) {
      // for safety, only one upload fw request is handled at same time
      synchronized (TaskServlet.class) {
        // A second concurrent upload gets 400 instead of waiting for the first.
        if (isHandleUploadFirmware) {
          QResponse.responseBadRequest(response, "firmware upload request is processing");
          return;
        }

        isHandleUploadFirmware = true;
      }
      // Reset before the receiver is registered, so this request never reads the verify result of
      // an earlier one.
      isUpload = false;
      isOtaVerify = false;
      mOtaResult = OtaDefines.OTA_INVALID;

      String contentType = request.getContentType();
      boolean ret = true;
      JSONObject resultObj = new JSONObject();
      byte[] buffer = new byte[INT_UPLOAD_BUFF_SIZE];
      Log.v(TAG, "contentType:" + contentType);
      boolean isMultipart = ServletFileUpload.isMultipartContent(request);
      Log.v(TAG, "isMultipart:" + isMultipart);
      if (isMultipart) {
        boolean checkRet = checkUploadFolder();
        if (checkRet) {
          IntentFilter filter = new IntentFilter();
          filter.addAction(OtaDefines.STR_ACTION_VERIFY_OTA_RESULT);
          // Registered before parsing so that a verify result sent in reply to END_OTA is caught.
          // It is unregistered below once the request has its response.
          this.getAndroidContext().registerReceiver(mOtaStatusReceiver, filter);
          ServletFileUpload upload = new ServletFileUpload();
          FileProgressListener progressListener = new FileProgressListener(getAndroidContext());
          upload.setProgressListener(progressListener);
          try {
            // parse file item
            FileItemIterator iter = upload.getItemIterator(request);
            // parse multi-part request
            while (iter.hasNext() && !isUpload) {
              FileItemStream item = iter.next();

              if (item.isFormField()) {
                String name = item.getFieldName();
                String value = Streams.asString(item.openStream());
                Log.v(TAG, "name:" + name);
                Log.v(TAG, "value:" + value);
              } else {
                InputStream is = item.openStream();
                String fieldName = item.getFieldName();
                String fileName = item.getName();
                String iContentType = item.getContentType();
                Log.v(TAG, "fieldName:" + fieldName);
                Log.v(TAG, "fileName:" + fileName);
                Log.v(TAG, "contentType:" + iContentType);
                // A file part with an empty file name carries no file and is skipped.
                if (fileName.length() == 0) {
                  continue;
                }

                FileOutputStream fout;

                // One fixed temp path for every upload; it is opened with truncation below. Its
                // permissions are opened to all users, not only the owner, because the second
                // argument is false.
                File tmpFile = new File(OtaDefines.STR_OTA_TEMP_FILE_PATH);
                if (!tmpFile.exists()) {
                  tmpFile.createNewFile();
                }
                tmpFile.setReadable(true, false);
                tmpFile.setWritable(true, false);
                tmpFile.setExecutable(true, false);
                // create the file on server
                fout = new FileOutputStream(tmpFile, false);
                try {
                  long totalBytesRead = 0L;
                  int bytesRead = 0;
                  long numbytes5MB = 0;
                  // curbytes5MB starts at -1, so space is checked before the first byte is
                  // written. After that it is checked once per 5 MiB boundary. A 12 MiB upload is
                  // checked at 0, 5 and 10 MiB.
                  long curbytes5MB = -1;
                  while (bytesRead != -1) {
                    // re-check free space each time another 5 MB has been written
                    if (numbytes5MB != curbytes5MB) {
                      curbytes5MB = numbytes5MB;
                      ret = checkUploadFreeSpace();
                    }
                    // Too little space stops the copy. ret stays false, the partial file is
                    // deleted, and the request ends with a server error.
                    if (!ret) {
                      break;
                    }

                    bytesRead = is.read(buffer);
                    if (bytesRead == -1) {
                      break;
                    }

                    totalBytesRead += bytesRead;
                    numbytes5MB = totalBytesRead / (5 * 1024 * 1024);
                    fout.write(buffer, 0, bytesRead);
                  }

                  // Flushed to disk before END_OTA announces the file path to other components.
                  fout.getFD().sync();
                } finally {
                  fout.close();
                }

                if (ret) {
                  isUpload = true;
                  resultObj.put("result", "success");
                  Intent intent = new Intent();
                  intent.setAction(OtaDefines.STR_ACTION_END_OTA);
                  intent.putExtra(OtaDefines.STR_OTA_KEY_OTA_FILE_PATH, OtaDefines.STR_OTA_TEMP_FILE_PATH);
                  getAndroidContext().sendBroadcast(intent);

                  synchronized (mLock) {
                    // Waits up to 8 s for mOtaStatusReceiver to notify. If no result arrives,
                    // isOtaVerify stays false and the response is a server error. If the result
                    // comes before the wait starts, isOtaVerify is already true and the wait only
                    // costs the timeout.
                    mLock.wait(8000);
                  }
                } else {
                  tmpFile.delete();
                }
              }
            } // end while
          } catch (Exception e) {
            Log.e(TAG, "firmware update exception:" + Log.getStackTraceString(e));
          }

          // Only OTA_OK gives 200. update_firmware also schedules EXECUTE_OTA 3 s later.
          // upload_firmware only stores and verifies; execution then needs
          // execute_firmware_update.
          if (isUpload && isOtaVerify) {
            switch (mOtaResult) {
              case OtaDefines.OTA_OK:  // ota certificate verify success
                if (UPDATEFIRMWARE.equals(resource)) {
                  Handler handler = new Handler(getAndroidContext().getMainLooper());
                  handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                      Intent intent = new Intent();
                      intent.setAction(OtaDefines.STR_ACTION_EXECUTE_OTA);
                      getAndroidContext().sendBroadcast(intent);
                    }
                  }, 3000);
                }

                response.setContentType("application/json;charset=UTF-8");
                response.setStatus(HttpServletResponse.SC_OK);
                PrintWriter writer = response.getWriter();
                writer.println(resultObj.toString());
                break;
              case OtaDefines.OTA_ERROR_CERT:
                QResponse.responseBadRequest(response, "Certificate error OTA file for //update_firmware");
                break;
              case OtaDefines.OTA_ERROR_VERSION:
                QResponse.responseBadRequest(response, "Error OTA version for //update_firmware");
                break;
              default:
                QResponse.responseServerError(response);
            }
          } else {
            Log.e(TAG, "Update firmware failed, isUpload:" + isUpload + " isOtaVerify:" + isOtaVerify);
            QResponse.responseServerError(response);
          }

          this.getAndroidContext().unregisterReceiver(mOtaStatusReceiver);

          // The temp file is removed on every outcome before the request finishes.
          File tmpFile = new File(OtaDefines.STR_OTA_TEMP_FILE_PATH);
          if (tmpFile.exists()) {
            Log.d(TAG, "delete temp ota firmware file before finish request");
            tmpFile.delete();
          }

        } else {
          QResponse.responseBadRequest(response, "create upload folder failed.");
        }
      } else {
        QResponse.responseBadRequest(response, "un-recognized request for //update_firmware");
      }

      // Cleared after every path of the upload branch that returns normally, which lets the next
      // upload in.
      isHandleUploadFirmware = false;

      return;

    } else if (REBOOT.equals(resource)) {
      // The body is optional. An empty body reboots with a null reason. {"reason":"shutdown"}
      // powers off instead. The message runs 500 ms later, after the status below has been set.
      String reason;
      JSONObject jobj = null;
      StringBuffer sb = QUtils.buildStringBufferFromRequest(request);
      if (sb == null) {
        QResponse.responseServerError(response);
        return;
      } else if (!sb.toString().isEmpty()) {
        try {
          jobj = new JSONObject(sb.toString());
        } catch (JSONException e) {
          QResponse.invalidJsonFormat(response, sb.toString(), e.getMessage());
          return;
        }
      }

      try {
        Message msg = new Message();

        if (jobj != null && jobj.has("reason")) {
          reason = jobj.getString("reason");
          msg.obj = reason;
        }

        mRebootHandler.sendMessageDelayed(msg, 500);
      } catch (JSONException e) {
        QResponse.responseBadRequest(response, "Invalid JSON, reason: " + e);
        return;
      }

      response.setContentType("application/json;charset=UTF-8");
      response.setStatus(HttpServletResponse.SC_OK);

    } else if (KEYEVENT.equals(resource)) {
      // The body must be JSON with string fields "type" and "value". An empty body or a missing
      // key gets the invalid-JSON response.
      StringBuffer sb = QUtils.buildStringBufferFromRequest(request);
      if (sb == null) {
        QResponse.responseServerError(response);
        return;
      }

      try {
        JSONObject jobj = new JSONObject(sb.toString());
        String type = jobj.getString("type");
        String value = jobj.getString("value");
        if (!sendKeyEvent(type, value)) {
          QResponse.responseBadRequest(response, "Only support value (char or ASCII), fail to send key event.");
          return;
        }
      } catch (JSONException e) {
        QResponse.invalidJsonFormat(response, sb.toString(), e.getMessage());
        return;
      }

      response.setContentType("application/json;charset=UTF-8");
      response.setStatus(HttpServletResponse.SC_OK);

      JSONObject jsonObject = new JSONObject();
      try {
        jsonObject.put("value", "OK");
      } catch (JSONException e) {
        e.printStackTrace();
        return;
      }

      PrintWriter writer = response.getWriter();
      writer.println(jsonObject.toString());
    } else {
      responseUnsupportedRequest(request, response);
    }
  }

  @Override
  void doGetResource(HttpServletRequest request,
                     HttpServletResponse response, String resource)
      throws ServletException, IOException {
    // Captures to a file, streams it and then always removes it. If capture or streaming fails,
    // the request falls through to the unsupported-request response.
    if (SCREENSHOT.equals(resource)) {
      long time = System.currentTimeMillis();
      TaskScreenshotControl screenshot =
          new TaskScreenshotControl(getAndroidContext(),
                                    request.getParameterMap());

      if (screenshot.capture2File()) {
        boolean ret = false;
        OutputStream os = response.getOutputStream();
        response.setContentType(screenshot.getContentType());
        try {
          // The buffer size is set to the whole file size.
          response.setBufferSize((int) screenshot.getCaptureFileSize());
          ret = screenshot.readCaptureFile(os);
        } finally {
          if (os != null) {
            try {
              os.close();
            } catch (IOException e) {
              Log.e(TAG, "IOException", e);
            }
          }

          screenshot.rmCaptureFile();

          if (ret) {
            Log.e(TAG, "execute time:" + (System.currentTimeMillis() - time));
            response.setStatus(HttpServletResponse.SC_OK);
            return;
          }
        }
      }
    }

    responseUnsupportedRequest(request, response);
  }

  private BroadcastReceiver mOtaStatusReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(final Context context, Intent intent) {
      Log.v(TAG, "show action:" + intent.getAction());

      // Records the result first, then wakes the upload thread waiting on mLock.
      if (intent.getAction().equals(OtaDefines.STR_ACTION_VERIFY_OTA_RESULT)) {
        isOtaVerify = true;
        mOtaResult = intent.getIntExtra(OtaDefines.STR_OTA_KEY_OTA_VERIFY_RESULT, OtaDefines.OTA_INVALID);
        synchronized (mLock) {
          mLock.notify();
        }
      }
    }
  };

  @SuppressWarnings("deprecation")
  private boolean sendKeyEvent(String type, String val) {
    boolean ret = false;
    if (type == null || val == null) {
      return ret;
    }

    String text = null;
    if (type.equalsIgnoreCase("char")) {
      if (val.length() == 1) {
        text = val;
      }
    } else if (type.equalsIgnoreCase("ASCII")) {
      int code = 0;
      try {
        if (val.startsWith("0x") || val.startsWith("0X")) {
          code = Integer.parseInt(val.substring(2), 16);
        } else {
          code = Integer.parseInt(val);
        }
        // need to check the range
        char codeChar = (char) code;
        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append(codeChar);
        text = strBuilder.toString();
      } catch (NumberFormatException e) {
        Log.e(TAG, "sendKeyEvent NumberFormatException: " + e.toString());
        return ret;
      }
    } else {
      return ret;
    }

    if (text != null) {
      Log.d(TAG, "send KeyEvent: " + text);
      final Instrumentation inst = new Instrumentation();
      final String event = text;
      // sendStringSync cannot run on the main application thread, and it blocks. A separate thread
      // keeps the request from waiting on it.
      new Thread(new Runnable() {
        public void run() {
          inst.sendStringSync(event);
        }
      }).start();
      ret = true;
    }

    return ret;
  }


  /**
   * Sends START_OTA while the request body is read: once for each new 50 MiB block (120 MiB read
   * gives block 2) or after 60 s without one. Both fields start at -1, so the first update always
   * sends.
   */
  public class FileProgressListener implements ProgressListener {
    private long m50MB;
    private long mBytes;
    private long mContentLength;
    private long mStartUpdateTime;
    private Context mContext = null;

    public FileProgressListener(Context context) {
      m50MB = -1;
      mBytes = -1;
      mContentLength = -1;
      mStartUpdateTime = -1;
      mContext = context;
    }

    public void update(long pBytesRead, long pContentLength, int pItems) {
      // Report progress each time another 50 MB is read, or at least once a minute
      mBytes = pBytesRead;
      mContentLength = pContentLength;

      long num50mb = (pBytesRead / (50 * 1024 * 1024));
      long nowTime = SystemClock.elapsedRealtime();
      // On completion the block counter is reset and no broadcast is sent. pContentLength is -1
      // when the length is unknown.
      if (pBytesRead == pContentLength) {
        Log.v(TAG, "upload finish: " + pBytesRead + " bytes");
        m50MB = -1;
      } else if ((m50MB != num50mb)
          || (nowTime - mStartUpdateTime >= 60 * 1000)) {
        m50MB = num50mb;
        mStartUpdateTime = nowTime;
        sendWriteOtaBroadcast(mContext);
        Log.v(TAG, "Currently reading item " + pItems);
        if (pContentLength == -1) {
          Log.v(TAG, pBytesRead + " bytes have been read.");
        } else {
          Log.v(TAG, pBytesRead + " of " + pContentLength + " bytes have been read.");
        }
      }
    }
  }
}
