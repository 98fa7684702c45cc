package com.sollario.qjetty.webapp;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.sollario.common.QbicInterfaceInstance;

import java.io.File;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * this class support LED control and LED list.<br> 
 * */
public class LedControl {
    private static final String TAG = "LedControl";

    public static final String RED = "red";
    public static final String GREEN = "green";
    public static final String BLUE = "blue";

    /**
     * The strings returned by toString are the LED type names used in URLs and in the list
     * response. Renaming one of them changes the REST API.
     */
    public static enum LED_TD_10 {
        LED_BARS("led_bars"),
        SIDE_LED("side_led"),
        FRONT_LED("front_led");

        private final String name;
        private LED_TD_10(String s) {
            name = s;
        }
        public String toString(){
            return name;
        }
    }
    
    public static enum LED_FHD {
        FRONT_LED("front_led");

        private final String name;
        private LED_FHD(String s) {
            name = s;
        }
        public String toString(){
            return name;
        }
    }

    /**
     * Models are chosen by prefix match on Build.MODEL, and "D-10" is tested alongside "TD-10".
     * Any model that matches no prefix gets an empty LED list, and all set and get calls for it
     * fail.
     */
    private static final String MODEL_NAME_TD_10_PREFIX = "TD-10";
    private static final String MODEL_NAME_D_10_PREFIX = "D-10";// for D-10 case
    private static final String MODEL_NAME_FHD_PREFIX = "FHD-";// for FHD family

    /**
     * Get Led list which this model support
     * 
     * @return led list
     */
    public static JSONArray listAll() {
        JSONArray arr = new JSONArray();
        if (Build.MODEL.startsWith(MODEL_NAME_TD_10_PREFIX)
                || Build.MODEL.startsWith(MODEL_NAME_D_10_PREFIX)) {
            for (LED_TD_10 ledType : LED_TD_10.values()) {
                arr.put(ledType.toString());
            }
        } else if (Build.MODEL.startsWith(MODEL_NAME_FHD_PREFIX)) {
            // NOTE: to be done
        } else {
            //to be done
        }
        return arr;
    }

    /**
     * Set LED Color.<br>
     * 
     * @param ledType to be set
     * @param context android context
     * @param red red value
     * @param green green value
     * @param blue blue value
     * @return <code>boolean</code> indicate whether value has been set
     */
    public static boolean setRGB(String ledType, android.content.Context context,
            int red, int green, int blue) {
        // Returns false both for an unknown ledType and for an unsupported model. LedServlet turns
        // either case into a 400 response. RGB values are passed through without any range check.
        boolean isLedTypeSet = false;
        if (Build.MODEL.startsWith(MODEL_NAME_TD_10_PREFIX)
                || Build.MODEL.startsWith(MODEL_NAME_D_10_PREFIX)) {
            // led_bars and side_led drive the same hardware, so setting one of them also changes
            // the other.
            if (LED_TD_10.LED_BARS.toString().equals(ledType)
                    || LED_TD_10.SIDE_LED.toString().equals(ledType)) {
                QbicInterfaceInstance.getInstance(context).setLedBarsColor(red, green, blue);
                isLedTypeSet = true;
            } else if (LED_TD_10.FRONT_LED.toString().equals(ledType)) {                
                QbicInterfaceInstance.getInstance(context).setFrontLedColor(red, green, blue);
                isLedTypeSet = true;
            }
        } else if (Build.MODEL.startsWith(MODEL_NAME_FHD_PREFIX)) {
            // NOTE: to be done
        } else {
            //to be done
        }
        return isLedTypeSet;
    }
    
    
    /**
     * Get LED color value. No power control here
     * 
     * @param ledType
     * @return led color, Null if the specific led type is not exist
     * @throws JSONException
     */
    public static JSONObject getRGB(String ledType)
            throws JSONException, NumberFormatException {
        // Returns null for an unknown type or an unsupported model, and LedServlet reports that as
        // a 400. A null ledType is also mapped to null here rather than throwing.
        int[] ledColor = null;
        if (ledType == null) {
            Log.w(TAG, "ledType should not be null");
            return null;
        }
        JSONObject jsonObject = new JSONObject();
        if (Build.MODEL.startsWith(MODEL_NAME_TD_10_PREFIX)
                || Build.MODEL.startsWith(MODEL_NAME_D_10_PREFIX)) {
            if (LED_TD_10.LED_BARS.toString().equals(ledType)
                    || LED_TD_10.SIDE_LED.toString().equals(ledType)) {
                ledColor = getTD10LedBarsColor(); 
            }else if(LED_TD_10.FRONT_LED.toString().equals(ledType)){
                ledColor = getTD10FrontLedColor();
            }else{
                return null;
            }
        } else if (Build.MODEL.startsWith(MODEL_NAME_FHD_PREFIX)) {
            //NOTE: to implement this
            return null;
        } else {
            //to be done
            return null;
        }
        // The helpers return null when a sysfs read throws IOException, and indexing that null
        // array would throw a NullPointerException here. A colour whose sysfs file is missing
        // stays 0, and one whose read fails becomes -1.
        jsonObject.put(RED, ledColor[0]);
        jsonObject.put(GREEN, ledColor[1]);
        jsonObject.put(BLUE, ledColor[2]);              
        return jsonObject;
    }
    
    /**
     *
     * @return int red,green,blue[] after succeed. return NULL if the /sys file IO fail.<br>
     * If specific color failed to get but others ok, set its value to -1
     *  
     * @throws NumberFormatException 
     */
    private static int[] getTD10LedBarsColor() throws NumberFormatException{
        
        int[] ledColor = new int[3];
        File redSysFile = new File("/sys/class/leds/red/brightness");
        File greenSysFile = new File("/sys/class/leds/green/brightness");
        File blueSysFile = new File("/sys/class/leds/blue/brightness");
        try {
            if (redSysFile.exists()) {
                try {
                    // A brightness file containing non-numeric text throws NumberFormatException.
                    // That exception escapes this method and ends up as a server error in
                    // LedServlet.
                    ledColor[0] = Integer.valueOf(SysFile.readSysFile(redSysFile));
                } catch (DeviceControlException e) {
                    ledColor[0] = -1 ;
                }
            }
            if (greenSysFile.exists()) {
                try {
                    ledColor[1] = Integer.valueOf(SysFile.readSysFile(greenSysFile));
                } catch (DeviceControlException e) {
                    ledColor[1] = -1 ;
                }                
            }
            if (blueSysFile.exists()) {
                try {
                    ledColor[2] = Integer.valueOf(SysFile.readSysFile(blueSysFile));
                } catch (DeviceControlException e) {
                    ledColor[2] = -1;
                }                
            }
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, "getTD10LedBarsColor exception: " + e);
            ledColor = null;
        }
        return ledColor;
    }
    
    /**
     * Get Front LED colors
     * 
     * @return int red,green,blue[] after succeed. return NULL if the /sys file IO fail. 
     * If specific color failed to get but others ok, set its value to -1
     *  
     * @throws NumberFormatException 
     */
    private static int[] getTD10FrontLedColor() throws NumberFormatException{
        int[] ledColor = new int[3];
        // The front LED's red, green and blue channels are read from the LED nodes "power",
        // "status" and "nfc" respectively, not from nodes named after the colours.
        File redSysFile = new File("/sys/class/leds/power/brightness");
        File greenSysFile = new File("/sys/class/leds/status/brightness");
        File blueSysFile = new File("/sys/class/leds/nfc/brightness");
        try {
            if (redSysFile.exists()) {
                try {
                    ledColor[0] = Integer.valueOf(SysFile.readSysFile(redSysFile));
                } catch (DeviceControlException e) {
                    ledColor[0] = -1 ;
                }
            }
            if (greenSysFile.exists()) {
                try {
                    ledColor[1] = Integer.valueOf(SysFile.readSysFile(greenSysFile));
                } catch (DeviceControlException e) {
                    ledColor[1] = -1 ;
                }                
            }
            if (blueSysFile.exists()) {
                try {
                    ledColor[2] = Integer.valueOf(SysFile.readSysFile(blueSysFile));
                } catch (DeviceControlException e) {
                    ledColor[2] = -1;
                }                
            }
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, "getTD10FrontLedColor exception: " + e);
            ledColor = null;
        }
        return ledColor;
    }
}
