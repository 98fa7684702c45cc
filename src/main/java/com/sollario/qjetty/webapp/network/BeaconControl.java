/*
 * Controls one iBeacon advertisement over Bluetooth LE and reports its settings as JSON. A single
 * shared instance keeps the adapter, an enabled/disabled state and the last start error code.
 * setBeacon validates the request, may turn Bluetooth on, then calls startAdvertising, which
 * builds the payload and waits on mLock until the advertise callback sets the state or a timeout
 * passes. Only a successful start saves the values through SettingControl. getBeacon reads those
 * saved values back, so it reports the last beacon that started, not the last request. Both public
 * methods handle only the "ibeacon" type and return null for any other.
 */
package com.sollario.qjetty.webapp.network;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.sollario.common.QbicUtils;
import com.sollario.qjetty.webapp.SettingControl;

import java.nio.ByteBuffer;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class BeaconControl {

    private static final String TAG = BeaconControl.class.getSimpleName();
    public static final String STR_BEACON_STATE = "state";
    public static final String STR_BEACON_MAJOR = "major";
    public static final String STR_BEACON_MINOR = "minor";
    public static final String STR_BEACON_UUID = "uuid";
    public static final String STR_BEACON_POWER = "power";
    public static final String STR_BEACON_MODE = "advertise_mode";
    public static final String STR_ENABLED = "enabled";
    public static final String STR_DISABLED = "disabled";
    public static final String STR_MODE_LOW_POWER = "low_power";
    public static final String STR_MODE_BALANCE = "balanced";
    public static final String STR_MODE_LOW_LATENCY = "low_latency";
    public static final String STR_RES_IBEACON = "ibeacon";

    /**
     * Set lazily by getInstance.
     */
    private static BeaconControl sInstance = null;
    Context mContext;
    private BluetoothAdapter mBluetoothAdapter = null;
    /**
     * Set to enabled only by the advertise success callback; cleared by stopAdvertising and
     * whenever Bluetooth is found off.
     */
    private int mState = BEACON_DISABLED;
    /**
     * Last code from onStartFailure; -1 at start and after a success.
     */
    private int mErrorCode = -1;
    private static final int INT_MIN_INTERVAL = 20;
    private static final int INT_MAX_INTERVAL = 10240;
    private static final int BEACON_DISABLED = 0;
    private static final int BEACON_ENABLED = 1;
    /**
     * Monitor that startAdvertising waits on and that the advertise callbacks notify.
     */
    private Object mLock = new Object();
    private SettingControl mSettingControl;

    /**
     * Package-private; other callers go through getInstance. A null adapter is only logged here;
     * getBeacon, setBluetooth and stopAdvertising check for it before use.
     */
    BeaconControl(Context context) {
        mContext =  context;
        BluetoothManager bluetoothManager =
            (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            Log.e(TAG, "get bluetoothAdapter failed");
        }
        mSettingControl = SettingControl.getInstance(mContext, mContext.getContentResolver());
    }

    /**
     * Lazy singleton, built once under the class lock. Later calls ignore the context passed in.
     */
    public static synchronized BeaconControl getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new BeaconControl(context);
        }

        return sInstance;
    }

    /**
     * Returns null for any type other than "ibeacon". Major, minor, uuid and power come from the
     * saved settings, while the state comes from mState.
     */
    public JSONObject getBeacon (String beaconType) throws JSONException {
        JSONObject jobj = null;

        if(beaconType.equals(STR_RES_IBEACON)) {
            jobj = new JSONObject( );
            int advertiseMode;
            if(mBluetoothAdapter == null || mBluetoothAdapter.isEnabled() == false) {
                // the beacon cannot be advertising while bluetooth is off
                mState = BEACON_DISABLED;
            }

            if(mState == BEACON_ENABLED) {
                jobj.put(STR_BEACON_STATE, STR_ENABLED);
            } else {
                jobj.put(STR_BEACON_STATE, STR_DISABLED);
            }
            jobj.put(STR_BEACON_MAJOR, mSettingControl.getBeaconMajor(SettingControl.BEACON_TYPE_IBEACON));
            jobj.put(STR_BEACON_MINOR, mSettingControl.getBeaconMinor(SettingControl.BEACON_TYPE_IBEACON));
            jobj.put(STR_BEACON_UUID, mSettingControl.getBeaconUUID(SettingControl.BEACON_TYPE_IBEACON));
            jobj.put(STR_BEACON_POWER, mSettingControl.getBeaconTxPower(SettingControl.BEACON_TYPE_IBEACON));

            advertiseMode = mSettingControl.getBeaconAdvertiseMode(SettingControl.BEACON_TYPE_IBEACON);

            String advMode = "";
            // The modes are the values setBeacon stores from AdvertiseSettings. Any other stored
            // value comes back as an empty string.
            switch(advertiseMode) {
                case AdvertiseSettings.ADVERTISE_MODE_LOW_POWER:
                    advMode = STR_MODE_LOW_POWER;
                    break;
                case AdvertiseSettings.ADVERTISE_MODE_BALANCED:
                    advMode = STR_MODE_BALANCE;
                    break;
                case AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY:
                    advMode = STR_MODE_LOW_LATENCY;
                    break;
                default:
                    break;
            }
            jobj.put(STR_BEACON_MODE, advMode);
        }
        return jobj;
    }

    /**
     * Asks the adapter to switch on or off, then polls every 500 ms until it reports the wanted
     * state. After the eleventh sleep without the change, about 5.5 seconds, it throws. Asking for
     * the state already in effect skips the request and returns at once.
     */
    private boolean setBluetooth(boolean enable) throws NetworkConfigException {
        if (mBluetoothAdapter == null) {
            throw new NetworkConfigException("get bluetoothAdapter failed");
        }
        boolean isEnabled = mBluetoothAdapter.isEnabled();
        int tryCnt = 0;
        if (enable && !isEnabled) {
            mBluetoothAdapter.enable();
        } else if(!enable && isEnabled) {
            mBluetoothAdapter.disable();
        }

        while (enable != mBluetoothAdapter.isEnabled()) {
            //the peer should wait until bluetooth state changed
            Log.d(TAG, "wait bluetooth state change");
            try {
                Thread.sleep(500);
                tryCnt++;
                if(tryCnt > 10) {
                    throw new NetworkConfigException("enable/disable bluetooth failed");
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        }
        return true;
    }

    /**
     * Returns null for other types. For "enabled", each given field is checked before the
     * advertiser is touched, so a bad request leaves a running beacon alone; uuid, power and
     * advertise_mode fall back to saved values when absent. For "disabled", it stops advertising
     * and leaves the saved values unchanged.
     */
    public JSONObject setBeacon (String beaconType, JSONObject obj) throws JSONException, NetworkConfigException {
        JSONObject jobj = null;

        if(beaconType.equals(STR_RES_IBEACON)) {
            jobj = new JSONObject( );

            String beaconMode = QbicUtils.getJsonString(obj, STR_BEACON_STATE);
            if(TextUtils.isEmpty(beaconMode) ||
                ! (beaconMode.equals(STR_ENABLED) || beaconMode.equals(STR_DISABLED))) {
                throw new JSONException("JSON format error, format of field \"state\" shall be 'enabled' or 'disabled'");
            }

            if(beaconMode.equals(STR_ENABLED)) {
                int major, minor, txPower;
                String uuid;
                int advertiseMode;

                major = QbicUtils.getJsonInteger(obj, STR_BEACON_MAJOR);
                // Major and minor each fill two bytes of the payload, hence the range 0 to 65535.
                if(major < 0 || major > 0xffff) {
                    throw new JSONException("JSON format error, format of field \"major\" shall be [0 ~ 65535]");
                }

                minor = QbicUtils.getJsonInteger(obj, STR_BEACON_MINOR);
                if(minor < 0 || minor > 0xffff) {
                    throw new JSONException("JSON format error, format of field \"minor\" shall be [0 ~ 65535]");
                }

                if(obj.has(STR_BEACON_UUID)) {
                    uuid = QbicUtils.getJsonString(obj, STR_BEACON_UUID);
                    if(TextUtils.isEmpty(uuid)) {
                       throw new JSONException("JSON format error, format of field \"uuid\" is invalid");
                    }
                    // Checked here too, so that a running beacon is not stopped for a bad uuid.
                    try {
                        UUID.fromString(uuid);
                    } catch (IllegalArgumentException e) {
                        throw new JSONException("JSON format error, format of field \"uuid\" is invalid");
                    }
                } else {
                    uuid = mSettingControl.getBeaconUUID(SettingControl.BEACON_TYPE_IBEACON);
                }

                if(obj.has(STR_BEACON_POWER)) {
                    txPower = QbicUtils.getJsonInteger(obj, STR_BEACON_POWER);
                    // power should be negative value
                    if(txPower >= 0 || txPower <= 0xffffff00) {
                        throw new JSONException("JSON format error, format of field \"power\" shall be [-1 ~ -255]");
                    }
                } else {
                    txPower = mSettingControl.getBeaconTxPower(SettingControl.BEACON_TYPE_IBEACON);
                }

                if(obj.has(STR_BEACON_MODE)) {
                    String advMode = QbicUtils.getJsonString(obj, STR_BEACON_MODE);
                    // The mode text is trimmed, so " balanced " is accepted, but the match is
                    // case-sensitive.
                    if (advMode.trim().equals(STR_MODE_LOW_LATENCY)) {
                        advertiseMode = AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY;
                    } else if (advMode.trim().equals(STR_MODE_LOW_POWER)) {
                        advertiseMode = AdvertiseSettings.ADVERTISE_MODE_LOW_POWER;
                    } else if (advMode.trim().equals(STR_MODE_BALANCE)) {
                        advertiseMode = AdvertiseSettings.ADVERTISE_MODE_BALANCED;
                    } else {
                        throw new JSONException("JSON format error, format of field \"advertise_mode\" shall be [\"low_power\", \"balanced\", \"low_latency\"]");
                    }
                } else {
                    advertiseMode = mSettingControl.getBeaconAdvertiseMode(SettingControl.BEACON_TYPE_IBEACON);
                }

                // start iBeacon
                if(mBluetoothAdapter == null || mBluetoothAdapter.isEnabled() == false) {
                    // beacon is not advertising while bluetooth is off, so turn bluetooth on
                    mState = BEACON_DISABLED;
                    // Throws if there is no adapter or Bluetooth does not come on in time, before
                    // any advertising starts.
                    setBluetooth(true);
                }
                // A running beacon is stopped first so that the new payload takes effect;
                // otherwise start, stop and start run in sequence. startAdvertising makes no
                // attempt while mState is already enabled, so each start here follows a disabled
                // state.
                if(mState == BEACON_ENABLED) {
                    //re-start iBeacon
                    stopAdvertising();
                    startAdvertising(major, minor, uuid, txPower, advertiseMode);
                } else {
                    startAdvertising(major, minor, uuid, txPower, advertiseMode);
                    stopAdvertising();
                    startAdvertising(major, minor, uuid, txPower, advertiseMode);
                }
                // The result mirrors mState after the last start, and only the success callback
                // sets it to enabled.
                if(mState == BEACON_ENABLED) {
                    jobj.put("result", "success");
                } else {
                    jobj.put("result", "fail");
                }
            } else { /*beaconMode == STR_DISABLED*/
                stopAdvertising();
                jobj.put("result", "success");
            }
        }
        return jobj;
    }

    /**
     * Writes the 128-bit UUID as 16 big-endian bytes, high half first, matching the order of its
     * text form. For example, 00112233-4455-6677-8899-aabbccddeeff gives the bytes 00 11 22
     * through ff.
     */
    private byte[] getIdAsByte(UUID uuid)
    {
            ByteBuffer bb = ByteBuffer.wrap(new byte[16]);
            bb.putLong(uuid.getMostSignificantBits());
            bb.putLong(uuid.getLeastSignificantBits());
            return bb.array();
    }

    /**
     * Builds a non-connectable advertisement with no timeout and sends it, trying up to three
     * times; each try waits up to two seconds on mLock for a callback. On success the values are
     * saved through SettingControl; otherwise nothing is saved. Uses the adapter without a null
     * check, and setBeacon's Bluetooth step throws first when it is missing.
     */
    private void startAdvertising(int major, int minor, String str_uuid, int txPower, int mode) throws NetworkConfigException, JSONException {
        int retryCnt = 0;
        Log.d(TAG, "startAdvertising()");
        BluetoothLeAdvertiser advertiser = mBluetoothAdapter.getBluetoothLeAdvertiser();
        if (advertiser == null) {
            throw new NetworkConfigException("BluetoothLeAdvertiser is null");
        }

        // The radio power level is fixed at medium; txPower only goes into the payload.
        AdvertiseSettings settings = new AdvertiseSettings.Builder()
            .setAdvertiseMode(mode)
            .setConnectable(false)
            .setTimeout(0)
            .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM)
            .build();

        // Layout of the 24 bytes: 0-1 identifier, 2-17 uuid, 18-19 major, 20-21 minor, 22 power.
        // Byte 23 stays zero from allocate.
        ByteBuffer manufacturerData = ByteBuffer.allocate(24);
        byte[] uuid;
        try {
            // setBeacon checks a uuid it receives, but a saved uuid is parsed only here, so a bad
            // one is reported as a JSON error.
            uuid = getIdAsByte(UUID.fromString(str_uuid));
        } catch (IllegalArgumentException e) {
            throw new JSONException("JSON format error, format of field \"uuid\" is invalid");
        }
        // Each int is written big-endian into four bytes, and only the low two are used. For
        // example, major 1000 is 00 00 03 E8, giving 03 E8 at bytes 18 and 19.
        byte[] major_bytes = ByteBuffer.allocate(4).putInt(major).array();
        byte[] minor_bytes = ByteBuffer.allocate(4).putInt(minor).array();
        // Adding 256 leaves the low byte unchanged: -59 becomes 197, whose last byte 0xC5 is -59
        // as a signed byte.
        byte[] txPower_bytes = ByteBuffer.allocate(4).putInt(txPower + 256).array();

        manufacturerData.put(0, (byte)0x02);  //Beacon Identifier
        manufacturerData.put(1, (byte)0x15);  //Beacon Identifier
        for (int i = 2; i <= 17; i++) {
            manufacturerData.put(i, uuid[i-2]); //adding the UUID
        }
        manufacturerData.put(18, major_bytes[2]);  //major
        manufacturerData.put(19, major_bytes[3]);  //major
        manufacturerData.put(20, minor_bytes[2]);  //minor
        manufacturerData.put(21, minor_bytes[3]);  //minor
        manufacturerData.put(22, txPower_bytes[3]); //txPower

        // The payload goes out as manufacturer-specific data under id 76.
        AdvertiseData data = new AdvertiseData.Builder()
            .addManufacturerData(76, manufacturerData.array())
            .build();

        for (retryCnt = 0; retryCnt < 3; retryCnt++) {
            // Stops retrying once a callback has marked the beacon enabled.
            if(mState != BEACON_ENABLED) {
                Log.d(TAG, "startAdvertising");
                advertiser.startAdvertising(settings, data, mAdvertiseCallback);

                synchronized (mLock) {
                    try {
                        // mState is read after the wait, so a callback that fired before the wait
                        // began still counts once the two-second timeout ends.
                        mLock.wait(2000);
                    } catch(InterruptedException e) {
                        Log.e(TAG, "interrupt:" +  e.getMessage());
                    }
                }
                /* retry if failed to start */
                if(mState != BEACON_ENABLED) {
                    // An already-started failure means an advertisement using this callback is
                    // still active, so it is stopped before the next try.
                    if(mErrorCode ==  AdvertiseCallback.ADVERTISE_FAILED_ALREADY_STARTED) {
                        stopAdvertising();
                    }
                }
            } else {
                break;
            }
        }
        if (mState == BEACON_ENABLED) {
            /* store setting if success */
            mSettingControl.setBeaconMajor(SettingControl.BEACON_TYPE_IBEACON, major);
            mSettingControl.setBeaconMinor(SettingControl.BEACON_TYPE_IBEACON, minor);
            mSettingControl.setBeaconUUID(SettingControl.BEACON_TYPE_IBEACON, str_uuid);
            mSettingControl.setBeaconTxPower(SettingControl.BEACON_TYPE_IBEACON, txPower);
            mSettingControl.setBeaconAdvertiseMode(SettingControl.BEACON_TYPE_IBEACON, mode);
        }
    }

    /**
     * mState is cleared before the adapter check, so the state reads disabled even when there is
     * no adapter to stop.
     */
    private void stopAdvertising() {
        Log.d(TAG, "stopAdvertising");
        mState = BEACON_DISABLED;
        if(mBluetoothAdapter == null) {
            return;
        }
        BluetoothLeAdvertiser advertiser = mBluetoothAdapter.getBluetoothLeAdvertiser();
        if(advertiser != null) {
            advertiser.stopAdvertising(mAdvertiseCallback);
        }
    }

    /**
     * One callback object is shared by every start and stop, since stopAdvertising identifies the
     * advertisement by this object.
     */
    private AdvertiseCallback mAdvertiseCallback = new AdvertiseCallback() {
        @Override
        public void onStartSuccess(AdvertiseSettings settingsInEffect) {
            Log.i(TAG, "LE Advertise Started.");

            mState = BEACON_ENABLED;
            mErrorCode = -1;
            synchronized (mLock) {
                mLock.notify();
            }
        }

        @Override
        public void onStartFailure(int errorCode) {
            // A failure records the code but leaves mState as it was; startAdvertising uses the
            // code to decide whether to stop before retrying.
            Log.w(TAG, "LE Advertise Failed: "+ errorCode);
            mErrorCode = errorCode;
            synchronized (mLock) {
                mLock.notify();
            }
        }
    };
}
