/*
 * Hands out one QbicInterface created on first use. The first call with a non-null Context builds
 * it, later calls return that same object whatever Context they pass, and a null Context gets
 * null.
 */
package com.sollario.common;

import android.content.Context;
import android.util.Log;

public class QbicInterfaceInstance {
    private static final String TAG = "QbicInterfaceInstance";
    private static QbicInterface instance;

    public static QbicInterface getInstance(Context context) {
        QbicInterface qi = null;
        if (context == null) {
            Log.e(TAG, "newing QbicInterface but context is null!");
        } else {
            if (instance == null) {
                instance = new QbicInterface(context);
            }
            qi = instance;
        }
        return qi;
    }
}
