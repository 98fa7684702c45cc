/*
 * Stand-in for the device's OTA verifier, which checks a written firmware file's certificate:
 * this one only takes a zip archive as good. It answers END_WRITE_OTA with VERIFY_OTA_RESULT,
 * OTA_OK for a zip archive and OTA_ERROR_CERT for anything else.
 */
package com.sollario.stubs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sollario.common.OtaDefines;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.zip.ZipInputStream;

public class OtaVerifier extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String path = intent.getStringExtra(OtaDefines.STR_OTA_KEY_OTA_FILE_PATH);
        Intent result = new Intent(OtaDefines.STR_ACTION_VERIFY_OTA_RESULT);
        result.putExtra(OtaDefines.STR_OTA_KEY_OTA_VERIFY_RESULT,
                isZip(path) ? OtaDefines.OTA_OK : OtaDefines.OTA_ERROR_CERT);
        context.sendBroadcast(result);
    }

    private static boolean isZip(String path) {
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(path))) {
            return zip.getNextEntry() != null;
        } catch (IOException | NullPointerException e) {
            return false;
        }
    }
}
