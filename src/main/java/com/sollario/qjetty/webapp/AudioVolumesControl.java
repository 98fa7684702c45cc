/*
 * Converts between percentage volumes (0 to 100) and Android's per-stream volume steps for four
 * streams, each chosen by a string key: system, music, notification and alarm. getAllVolumes calls
 * getVolume once per key and collects the current percentages into one JSON object. setVolume maps
 * a requested percentage back to a step index and applies it. Unknown keys are reported through
 * return values (-1 or false), not exceptions, and the servlet layer turns them into bad-request
 * responses.
 */
package com.sollario.qjetty.webapp;

import android.content.Context;
import android.media.AudioManager;

import org.json.JSONException;
import org.json.JSONObject;

public class AudioVolumesControl {

    /**
     * Keys in the result are the same stream_type strings that getVolume accepts, so each value is
     * a percentage, e.g. {"stream_music": 47, ...}.
     */
    public static JSONObject getAllVolumes(Context context) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("stream_system", getVolume(context,"stream_system"));
        jsonObject.put("stream_music", getVolume(context, "stream_music"));
        jsonObject.put("stream_notification", getVolume(context, "stream_notification"));
        jsonObject.put("stream_alarm", getVolume(context, "stream_alarm"));
        return jsonObject;
    }

    /**
     * Returns -1 for any unrecognized key, and callers treat a negative result as an unknown
     * stream.
     */
    public static  int getVolume(Context context, String stream_type) {
        AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);

        int type;
        if (stream_type.equals("stream_system")) {
            type = AudioManager.STREAM_SYSTEM;
        } else if (stream_type.equals("stream_music")) {
            type = AudioManager.STREAM_MUSIC;
        } else if (stream_type.equals("stream_notification")) {
            type = AudioManager.STREAM_NOTIFICATION;
        } else if (stream_type.equals("stream_alarm")) {
            type = AudioManager.STREAM_ALARM;
        } else {
            return -1;
        }

        int maxVol = am.getStreamMaxVolume(type);
        int vol = am.getStreamVolume(type);
        // Scales the current step to a percentage with rounding: step 7 of a 15-step stream gives
        // 700 / 15 = 46.67, which rounds to 47.
        return (int)Math.round((double)vol * 100 / maxVol);
    }

    public static boolean setVolume(Context context, String stream_type, int value) {


        // Out-of-range percentages are clamped rather than rejected, so 150 is applied as 100 and
        // -5 as 0.
        if (value < 0) {
             value = 0;
        } else if (value > 100) {
            value = 100;
        }

        AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        if (stream_type.equals("stream_system")) {
            int maxValue = am.getStreamMaxVolume(AudioManager.STREAM_SYSTEM);
            // Converts the percentage back to a step with rounding: 47 on a 15-step stream gives
            // 7.05, which rounds to 7, so a value read from getVolume maps back to the same step.
            int newValue = (int)Math.round((double)value * maxValue / 100);
            if (newValue > maxValue) {
                newValue = maxValue;
           }
            // A flags value of 0 changes the volume without showing the volume UI or playing a
            // sound.
            am.setStreamVolume(AudioManager.STREAM_SYSTEM, newValue, 0);

        } else if (stream_type.equals("stream_music")) {
            int maxValue = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            int newValue = (int)Math.round((double)value * maxValue / 100);
            if (newValue > maxValue) {
                newValue = maxValue;
            }
            am.setStreamVolume(AudioManager.STREAM_MUSIC, newValue, 0);

        } else if (stream_type.equals("stream_notification")) {
            int maxValue = am.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
            int newValue = (int)Math.round((double)value * maxValue / 100);
            if (newValue > maxValue) {
                newValue = maxValue;
            }
            am.setStreamVolume(AudioManager.STREAM_NOTIFICATION, newValue, 0);

        } else if (stream_type.equals("stream_alarm")) {
            int maxValue = am.getStreamMaxVolume(AudioManager.STREAM_ALARM);
            int newValue = (int)Math.round((double)value * maxValue / 100);
            if (newValue > maxValue) {
                newValue = maxValue;
            }
            am.setStreamVolume(AudioManager.STREAM_ALARM, newValue, 0);

        } else {
            // The method returns false without changing any stream when the key is unknown.
            return false;
        }

        return true;

    }
}
