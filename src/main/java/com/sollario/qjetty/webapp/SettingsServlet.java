/*
 * Serves device settings as a small JSON REST resource by overriding three RestServlet hooks: one
 * lists every setting under "results", one reads a single key as {"value": ...}, and one writes a
 * single key from a posted JSON body's "value" field. The key argument and the list's field names
 * both come from the string constants below, so those strings are the public API. Each access
 * fetches SettingControl or QbicInterfaceInstance through getInstance with the servlet's Android
 * context and content resolver, and this class keeps no setting of its own between requests.
 * QbicUtils hardware checks (HDMI device, second display, on/off display support) decide which
 * keys are reported or accepted. Failures go out through QResponse helpers, and successful writes
 * answer {"value":"OK"}.
 */
package com.sollario.qjetty.webapp;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.sollario.common.QbicInterfaceInstance;
import com.sollario.common.QbicUtils;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only constants, so each request builds its own JSONObject and concurrent requests share
 * nothing in this class.
 */
public class SettingsServlet extends RestServlet {
	private static final String TAG = "SettingsServlet";

	/**
	 * Each constant is used both as a field name in the list output and as a key matched by
	 * doGetResource and doPostResource, so changing a string changes what clients must send and
	 * parse.
	 */
	private static final String NTP_SERVER = "ntp_server";
	private static final String REBOOT_TIME = "reboot_time";
	private static final String IS_REBOOT_OPTIMIZED = "is_reboot_optimized";
    /**
     * The three schedule keys are read as plain strings; the accepted mode names and HH:MM time
     * format are enforced by the SettingControl setters, not here.
     */
    private static final String SCHEDULE_MODE = "schedule_reboot_mode";
    private static final String SCHEDULE_ON_TIME = "schedule_on_time";
    private static final String SCHEDULE_OFF_TIME = "schedule_off_time";

	/**
	 * Accepted by the single-key read and write, but doGetList never emits it and reports the same
	 * LCD state under display_state instead.
	 */
	private static final String IS_LCD_ON = "is_lcd_on";
	private static final String DISPLAY_STATE = "display_state";
	private static final String DISPLAY_BRIGHTNESS = "display_brightness";
	private static final String CONTENT_URL = "content_url";
    /**
     * Alias of content_url: reads and writes the same SettingControl content URL and is not part
     * of the list output.
     */
    private static final String SMIL_CONTENT_URL = "smil_content_url";
	private static final String ADB_ENABLED = "adb_enabled";
	private static final String ADB_OVER_TCP = "adb_over_tcp";
	private static final String PLAYER_NAME = "player_name";
	private static final String PLAY_GROUP = "play_group";
	private static final String SCREEN_ORIENTATION = "screen_orientation";
	private static final String TIMEZONE = "timezone";
	private static final String OTA_XML_URL = "ota_xml_url";
    private static final String APP_OTA_XML_URL = "app_ota_xml_url";
	/**
	 * The boolean passed to getHdmiMode and setHdmiMode picks the port: false for this key, true
	 * for display1_resolution.
	 */
	private static final String HDMI_MODE = "display0_resolution";
	private static final String HDMI1_MODE = "display1_resolution";
	/**
	 * The key string itself begins with a digit, so clients must use "24_time_format" exactly.
	 */
	private static final String TIME_FORMAT = "24_time_format";
	private static final String AUTOTIME_ENABLED = "auto_time_enabled";
	private static final String USER_AGENT = "user_agent";
    private static final String TOUCH_SOUNDS_ENABLED = "touch_sounds_enabled";
    private static final String SIGNEFFEX_ACCOUNT = "signeffex_account";


	/**
	 * Reads every setting into locals first, then assembles the JSON, so a getter that throws
	 * aborts the request before any output; only the LCD read is guarded and its failure drops one
	 * field instead of failing the list.
	 */
	@Override
	void doGetList(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		// Starts true and is cleared by any of the three LCD exceptions; it alone decides whether
		// display_state is emitted.
		boolean isLcdRetrieved = true;
		// Each getter calls getInstance again rather than holding one reference; the order of
		// reads has no dependency between them.
		String ntpServer = QbicInterfaceInstance.getInstance(getAndroidContext()).getNTPServer();
		String rebootTime = QbicInterfaceInstance.getInstance(getAndroidContext()).getRebootTimeFormatted();
		boolean isRebootOptimized = QbicInterfaceInstance.getInstance(getAndroidContext()).isOptimize();
        String schedule_mode = SettingControl.getInstance(getAndroidContext(),getAndroidContentResolver()).getScheduleMode();
        String schedule_on_time = SettingControl.getInstance(getAndroidContext(),getAndroidContentResolver()).getScheduleOnTime();
        String schedule_off_time = SettingControl.getInstance(getAndroidContext(),getAndroidContentResolver()).getScheduleOffTime();

		// The false default is only a placeholder: when the read fails the field is omitted, so
		// clients never receive a value that was not actually read.
		boolean isLcdOn = false;
        try {
            isLcdOn = SettingControl.getInstance(getAndroidContext(), getAndroidContentResolver()).getLcdState();
        } catch (DeviceControlException e) {
            Log.d(TAG, "Unable to get lcd state, " + e.getMessage());
            isLcdRetrieved = false;
        } catch (NumberFormatException nfe) {
            Log.e(TAG, "getLcdState NumberFormatException:" + nfe);
            isLcdRetrieved = false;
        } catch (IOException ie) {
            Log.e(TAG, "getLcdState IOException:" + ie);
            isLcdRetrieved = false;
        }
		// On HDMI devices getBrightness is not called and 0 is stored, but that 0 is never sent
		// because the brightness field is skipped on HDMI devices below.
		int brightness = (QbicUtils.isHdmiDevice())?0:(SettingControl.getInstance(getAndroidContext(), getAndroidContentResolver()).getBrightness());
		String contentUrl = SettingControl.getInstance(getAndroidContext(), getAndroidContentResolver()).getContentUrl();
		boolean adbEnabled = SettingControl.getInstance(getAndroidContext(), getAndroidContentResolver()).getAdbEnabled();
		boolean adbOverTcp = QbicUtils.getAdbOverTcp();
		String playerName = QbicInterfaceInstance.getInstance(getAndroidContext()).getPlayerName();
		String playGroup = QbicInterfaceInstance.getInstance(getAndroidContext()).getPlayGroup();
		int screenOrientation = SettingControl.getInstance(getAndroidContext(), getAndroidContentResolver()).getScreenOrientation();
		String timezone = SettingControl.getInstance(getAndroidContext(), getAndroidContentResolver()).getTimezone();
		String otaXmlUrl = SettingControl.getInstance(getAndroidContext(), getAndroidContentResolver()).getOTAXmlUrl();
        String appOtaXmlURL = SettingControl.getInstance(getAndroidContext(), getAndroidContentResolver()).getAppOTAXmlURL();
		// Both HDMI modes are read on every device even though they are emitted only on HDMI
		// devices.
		String hdmiMode = SettingControl.getInstance(getAndroidContext(), getAndroidContentResolver()).getHdmiMode(false);
		String hdmi1Mode = SettingControl.getInstance(getAndroidContext(), getAndroidContentResolver()).getHdmiMode(true);
		String time_format = SettingControl.getInstance(getAndroidContext(),getAndroidContentResolver()).getTimeFormat();
		boolean autotime_enabled = SettingControl.getInstance(getAndroidContext(),getAndroidContentResolver()).getAutoTimeEnabled();
        boolean isTouchSoundsEnabled = SettingControl.getInstance(getAndroidContext(),getAndroidContentResolver()).getTouchSoundsEnabled();
        String signeffex_account = SettingControl.getInstance(getAndroidContext(),getAndroidContentResolver()).getSignEffeXAccount();

		JSONObject jsonResult = new JSONObject();
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put(NTP_SERVER, ntpServer);
			jsonObject.put(REBOOT_TIME, rebootTime);
			jsonObject.put(IS_REBOOT_OPTIMIZED, isRebootOptimized);
            jsonObject.put(SCHEDULE_MODE, schedule_mode);
            jsonObject.put(SCHEDULE_ON_TIME, schedule_on_time);
            jsonObject.put(SCHEDULE_OFF_TIME, schedule_off_time);           
            // For example, a DeviceControlException from getLcdState leaves isLcdRetrieved false,
            // and the response simply lacks display_state.
            if(isLcdRetrieved) {
                jsonObject.put(DISPLAY_STATE, isLcdOn);
            }
            // Brightness is reported only by non-HDMI devices, matching the guard that made
            // brightness 0 above.
            if(!QbicUtils.isHdmiDevice()) {
                jsonObject.put(DISPLAY_BRIGHTNESS, brightness);
            }
			jsonObject.put(CONTENT_URL, contentUrl);
			jsonObject.put(ADB_ENABLED, adbEnabled);
			jsonObject.put(ADB_OVER_TCP, adbOverTcp);
			jsonObject.put(PLAYER_NAME, playerName);
			jsonObject.put(PLAY_GROUP, playGroup);
			jsonObject.put(SCREEN_ORIENTATION, screenOrientation);
			jsonObject.put(TIMEZONE, timezone);
			jsonObject.put(OTA_XML_URL, otaXmlUrl);
			jsonObject.put(APP_OTA_XML_URL, appOtaXmlURL);
			// An HDMI device always reports display0_resolution and adds display1_resolution only
			// when supportSecondDisplay is true; a non-HDMI device reports neither.
			if(QbicUtils.isHdmiDevice()) {
				jsonObject.put(HDMI_MODE, hdmiMode);
				if(QbicUtils.supportSecondDisplay()) {
					jsonObject.put(HDMI1_MODE, hdmi1Mode);
				}
			}
			jsonObject.put(TIME_FORMAT, time_format);
			jsonObject.put(AUTOTIME_ENABLED,autotime_enabled);
            jsonObject.put(TOUCH_SOUNDS_ENABLED,isTouchSoundsEnabled);
            jsonObject.put(SIGNEFFEX_ACCOUNT,signeffex_account);

			// The whole settings object is nested under "results", unlike single-key reads which
			// use "value" at top level.
			jsonResult.put("results", jsonObject);
		} catch (JSONException e) {
			Log.e(TAG, "doGet exception:" + e);
			e.printStackTrace();
			QResponse.responseServerError(response);
			return;
		}

		// Content type is set before getWriter so the servlet container encodes the writer as
		// UTF-8.
		response.setContentType("application/json;charset=UTF-8");
		response.setStatus(HttpServletResponse.SC_OK);
		PrintWriter writer = response.getWriter();
		writer.println(jsonResult.toString());


	}

	/**
	 * Returns one setting as {"value": ...}; an unknown key gets a bad-request reply, and so do
	 * keys hidden on this hardware, for example display_brightness on an HDMI device falls through
	 * to the final branch and is reported as un-recognized.
	 */
	@Override
	void doGetResource(HttpServletRequest request, HttpServletResponse response, String key)
			throws ServletException, IOException {
		JSONObject jsonObject = new JSONObject();

		try {
			// The key is dereferenced directly, so a null key throws NullPointerException rather
			// than reaching the unknown-key reply.
			if (key.equals(NTP_SERVER)) {
				String ntpServer = QbicInterfaceInstance.getInstance(getAndroidContext()).getNTPServer();
				jsonObject.put("value", ntpServer);
			} else if (key.equals(REBOOT_TIME)) {
				String rebootTime = QbicInterfaceInstance.getInstance(getAndroidContext()).getRebootTimeFormatted();
				jsonObject.put("value", rebootTime);
			} else if (key.equals(IS_REBOOT_OPTIMIZED)) {
				boolean isRebootOptimized= QbicInterfaceInstance.getInstance(getAndroidContext()).isOptimize();
				jsonObject.put("value", isRebootOptimized);
			} else if (key.equals(SCHEDULE_MODE)) {
				String schedule_mode = SettingControl.getInstance(getAndroidContext(), getAndroidContentResolver()).getScheduleMode();
				jsonObject.put("value", schedule_mode);
            } else if (key.equals(SCHEDULE_ON_TIME)) {
                String schedule_on_time = SettingControl.getInstance(getAndroidContext(), getAndroidContentResolver()).getScheduleOnTime();
                jsonObject.put("value", schedule_on_time);
            } else if (key.equals(SCHEDULE_OFF_TIME)) {
                String schedule_off_time = SettingControl.getInstance(getAndroidContext(), getAndroidContentResolver()).getScheduleOffTime();
				jsonObject.put("value", schedule_off_time);
			} else if (key.equals(IS_LCD_ON)) {
				boolean isLcdOn = false;
				try {
					isLcdOn = SettingControl.getInstance(getAndroidContext(), getAndroidContentResolver()).getLcdState();
				} catch (DeviceControlException e) {
					QResponse.responseBadRequest(response, "Unable to get lcd state, " + e.getMessage());
					return;
				}
				jsonObject.put("value", isLcdOn);
			} else if (key.equals(DISPLAY_STATE)) {
				boolean isPanelOn = false;
				// Devices that cannot switch their display off are always reported as on, without
				// querying anything.
				if(!QbicUtils.supportOnOffDisplay()) {
                    isPanelOn = true;
                } else if(QbicUtils.isHdmiDevice()) {
					// Only the port selected by false is checked, so a device with just the other
					// port connected is refused here.
					if(!QbicUtils.isHdmiConnected(false)) {
						QResponse.responseBadRequest(response, "Unable to get display state due to HDMI is disconnected.");
						return;
					}
					int status = SettingControl.getInstance(getAndroidContext(), getAndroidContentResolver()).getCECPowerStatus();
					// CEC power status: 0 on, 1 standby, 2 standby to on, 3 on to standby
					switch(status) {
						case 0:
						case 2:
							isPanelOn = true;
							break;

						case 1:
						case 3:
							isPanelOn = false;
							break;

						// An unrecognized CEC status is answered as a bad request rather than a
						// server error.
						default:
							QResponse.responseBadRequest(response, "Unable to get display state.");
							return;
					}
				} else {
					try {
						isPanelOn = SettingControl.getInstance(getAndroidContext(), getAndroidContentResolver()).getLcdState();
					} catch (DeviceControlException e) {
						QResponse.responseBadRequest(response, "Unable to get display state, " + e.getMessage());
						return;
					}
				}
				jsonObject.put("value", isPanelOn);
			} else if (key.equals(DISPLAY_BRIGHTNESS) && !QbicUtils.isHdmiDevice()) {
				int brightness = SettingControl.getInstance(getAndroidContext(), getAndroidContentResolver()).getBrightness();
				jsonObject.put("value", brightness);
			} else if (key.equals(SMIL_CONTENT_URL)) {
                String url = SettingControl.getInstance(getAndroidContext(), getAndroidContentResolver()).getContentUrl();
                jsonObject.put("value", url);
            
            } else if (key.equals(CONTENT_URL)) {
				String url = SettingControl.getInstance(getAndroidContext(), getAndroidContentResolver()).getContentUrl();
				jsonObject.put("value", url);
			} else if (key.equals(ADB_ENABLED)) {
				boolean adbEnabled = SettingControl.getInstance(getAndroidContext(), getAndroidContentResolver()).getAdbEnabled();
				jsonObject.put("value", adbEnabled);

			} else if (key.equals(ADB_OVER_TCP)) {
				boolean adb_over_tcp = QbicUtils.getAdbOverTcp();
				jsonObject.put("value", adb_over_tcp);

			} else if (key.equals(PLAYER_NAME)) {
				String playerName = QbicInterfaceInstance.getInstance(getAndroidContext()).getPlayerName();
				jsonObject.put("value", playerName);
			} else if (key.equals(PLAY_GROUP)) {
				String playGroup = QbicInterfaceInstance.getInstance(getAndroidContext()).getPlayGroup();
				jsonObject.put("value", playGroup);
			} else if (key.equals(SCREEN_ORIENTATION)) {
				int screenOrientation = SettingControl.getInstance(getAndroidContext(), getAndroidContentResolver()).getScreenOrientation();
				jsonObject.put("value", screenOrientation);
			} else if (key.equals(TIMEZONE)) {
				String timezone = SettingControl.getInstance(getAndroidContext(), getAndroidContentResolver()).getTimezone();
				jsonObject.put("value", timezone);
			} else if (key.equals(OTA_XML_URL)) {
				String otaXmlUrl = SettingControl.getInstance(getAndroidContext(), getAndroidContentResolver()).getOTAXmlUrl();
				jsonObject.put("value", otaXmlUrl);
			} else if (key.equals(APP_OTA_XML_URL)) {
				String appOtaXmlUrl = SettingControl.getInstance(getAndroidContext(), getAndroidContentResolver()).getAppOTAXmlURL();
				jsonObject.put("value", appOtaXmlUrl);
			} else if ((key.equals(HDMI_MODE)||key.equals(HDMI1_MODE)) && QbicUtils.isHdmiDevice()) {
				String hdmi_mode = SettingControl.getInstance(getAndroidContext(), getAndroidContentResolver())
						.getHdmiMode(key.equals(HDMI1_MODE));
				jsonObject.put("value", hdmi_mode);
			} else if (key.equals(TIME_FORMAT)) {
				String format = SettingControl.getInstance(getAndroidContext(),getAndroidContentResolver()).getTimeFormat();
				jsonObject.put("value", format);
			} else if (key.equals(AUTOTIME_ENABLED)) {
				boolean isAutoTimeEnabled = SettingControl.getInstance(getAndroidContext(),getAndroidContentResolver()).getAutoTimeEnabled();
				jsonObject.put("value", isAutoTimeEnabled);
			} else if (key.equals(TOUCH_SOUNDS_ENABLED)) {
				boolean isTouchSoundsEnabled = SettingControl.getInstance(getAndroidContext(),getAndroidContentResolver()).getTouchSoundsEnabled();
				jsonObject.put("value", isTouchSoundsEnabled);
			} else if (key.equals(SIGNEFFEX_ACCOUNT)) {
				String account = SettingControl.getInstance(getAndroidContext(),getAndroidContentResolver()).getSignEffeXAccount();
				jsonObject.put("value", account);
			} else {
				QResponse.responseBadRequest(response, "un-recognized device info key " + key);
				return;
			}
		} catch (NumberFormatException numberFormatException) {
			Log.e(TAG, "NumberFormatException:" + numberFormatException);
			numberFormatException.printStackTrace();
			QResponse.responseServerError(response);
			return;
		} catch (IOException io) {
			Log.e(TAG, "IOException:" + io);
			io.printStackTrace();
			QResponse.responseServerError(response);
			return;

		} catch (JSONException e) {
			Log.e(TAG, "doGet exception:" + e);
			e.printStackTrace();
			QResponse.responseServerError(response);
			return;
		}

		response.setContentType("application/json;charset=UTF-8");
		response.setStatus(HttpServletResponse.SC_OK);
		PrintWriter writer = response.getWriter();
		writer.println(jsonObject.toString());

	}

	/**
	 * Reads the request body, parses it as JSON, then applies its "value" field to the setting
	 * named by key; setters that report failure and unsupported keys get a bad request, and only a
	 * fully applied change reaches the OK reply.
	 */
	@Override
	void doPostResource(HttpServletRequest request, HttpServletResponse response, String key)
			throws ServletException, IOException {
		// A null buffer means the body could not be read, which is treated as a server error
		// rather than bad input.
		StringBuffer sb = QUtils.buildStringBufferFromRequest(request);
		if (sb == null) {
			QResponse.responseServerError(response);
			return;
		}
		JSONObject jobj = null;
		// Parsing happens before key dispatch, so even an unknown key with a malformed body is
		// reported as invalid JSON, echoing the raw body and parser message.
		try {
			jobj = new JSONObject(sb.toString());
		} catch (JSONException e) {
			QResponse.invalidJsonFormat(response, sb.toString(), e.getMessage());
			return;
		}
		try {
			// Each branch reads "value" with a typed getter; a missing field or a wrong type
			// throws JSONException and ends in the "Invalid JSON key" reply at the bottom.
			if (key.equals(REBOOT_TIME)) {
				String value = jobj.getString("value");
				QbicInterfaceInstance.getInstance(getAndroidContext()).setRebootTime(value);
			} else if (key.equals(IS_REBOOT_OPTIMIZED)) {
				boolean value = jobj.getBoolean("value");
				QbicInterfaceInstance.getInstance(getAndroidContext()).setOptimize(value);
			} else if (key.equals(SCHEDULE_MODE)) {
				String schedule_mode = jobj.getString("value");
				// Both sides are lowercased, so any casing of the on/off schedule mode is refused
				// on devices without on/off display support before setScheduleMode is called.
				if (schedule_mode.toLowerCase().equals(SettingControl.STR_SCHEDULEONOFF.toLowerCase()) && (!QbicUtils.supportOnOffDisplay())) {
					QResponse.responseBadRequest(response,
							"Only support value (DailyReboot), fail to set to "+ schedule_mode);
					return;
				}
				// setScheduleMode validates the name itself; a false return means the value was
				// not one it accepts.
				boolean success = SettingControl.getInstance(getAndroidContext(), getAndroidContentResolver()).setScheduleMode(schedule_mode);
				if (!success) {
                    QResponse.responseBadRequest(response,
                    "Only support value (DailyReboot, ScheduleOnOff), fail to set to "+ schedule_mode);
                    return;
                }
            } else if (key.equals(SCHEDULE_ON_TIME)) {
                String schedule_on_time = jobj.getString("value");
                // Time strings are passed through untouched; setScheduleOnTime decides validity,
                // and false is reported with the expected HH:MM shape.
                boolean success = SettingControl.getInstance(getAndroidContext(), getAndroidContentResolver()).setScheduleOnTime(schedule_on_time);
                if (!success) {
                    QResponse.responseBadRequest(response,
                    "Only support value (HH:MM), fail to set to "+ schedule_on_time);
                    return;
                }
            } else if (key.equals(SCHEDULE_OFF_TIME)) {
                String schedule_off_time = jobj.getString("value");
                boolean success = SettingControl.getInstance(getAndroidContext(), getAndroidContentResolver()).setScheduleOffTime(schedule_off_time);
                if (!success) {
                    QResponse.responseBadRequest(response,
                    "Only support value (HH:MM), fail to set to "+ schedule_off_time);
                    return;
                }
            } else if (key.equals(IS_LCD_ON)) {
				// Unlike display_state, this key writes the LCD state with no capability or HDMI
				// check.
				boolean value = jobj.getBoolean("value");
				QbicInterfaceInstance.getInstance(getAndroidContext()).setLcdState(value);
			} else if (key.equals(DISPLAY_STATE)) {
				// The value is parsed before the capability checks, so a malformed body yields the
				// JSON error even on devices that cannot set display state.
				boolean value = jobj.getBoolean("value");
				if(!QbicUtils.supportOnOffDisplay()) {
					QResponse.responseBadRequest(response, "Not support to set display state.");
					return;
				} else if(QbicUtils.isHdmiDevice()) {
					boolean supportSecondDisplay = QbicUtils.supportSecondDisplay();
					// On HDMI devices the CEC power command goes to display 0 whenever either port
					// is connected, and to display 1 as well when a second display is supported;
					// with nothing connected the request is refused.
					if(QbicUtils.isHdmiConnected(false) || QbicUtils.isHdmiConnected(true)) {
						SettingControl.getInstance(getAndroidContext(), getAndroidContentResolver()).setCECPowerStatus(false, value);
						if(supportSecondDisplay) {
							SettingControl.getInstance(getAndroidContext(), getAndroidContentResolver()).setCECPowerStatus(true, value);
						}
					} else {
						QResponse.responseBadRequest(response, "Unable to set display state due to HDMI is disconnected.");
						return;
					}
				} else {
					QbicInterfaceInstance.getInstance(getAndroidContext()).setLcdState(value);
				}
			} else if (key.equals(DISPLAY_BRIGHTNESS) && !QbicUtils.isHdmiDevice()) {
				// getInt is used, and a false return from setBrightness becomes a bad request
				// echoing the requested value.
				int value = jobj.getInt("value");
				boolean ret = SettingControl.getInstance(getAndroidContext(), getAndroidContentResolver()).setBrightness(value);
				if (!ret) {
					QResponse.responseBadRequest(response,
							"Incorrect display brightness, fail to set to "+ value);
					return;
				}
			} else if (key.equals(NTP_SERVER)) {
				String value = jobj.getString("value");
				QbicInterfaceInstance.getInstance(getAndroidContext()).setNTPServer(value);
            } else if (key.equals(SMIL_CONTENT_URL)) {
                // Same logic as the content_url branch below, including the same-URL broadcast.
                String value = jobj.getString("value");
                String urlBefore = SettingControl.getInstance(getAndroidContext(), getAndroidContentResolver()).getContentUrl();
                SettingControl.getInstance(getAndroidContext(), getAndroidContentResolver()).setContentUrl(value);
                String urlAfter = SettingControl.getInstance(getAndroidContext(), getAndroidContentResolver()).getContentUrl();
                if(!TextUtils.isEmpty(urlBefore) && TextUtils.equals(urlBefore, urlAfter)) {
                    try {
                        Intent intent = new Intent(QbicUtils.INTENT_RESET_SAME_CONTENT_URL);
                        getAndroidContext().sendBroadcast(intent);
                    } catch(Exception e) {
                        Log.e(TAG, "Error during broadcast content url ["+value+"]", e);
                    }
                }

            } else if (key.equals(CONTENT_URL)) {
				// The URL is read before and after the write to detect an unchanged setting: for a
				// stored u1, posting u1 leaves before and after equal and sends the reset
				// broadcast, while posting u2 makes them differ and sends nothing here. An empty
				// stored URL never triggers the broadcast.
				String value = jobj.getString("value");
				String urlBefore = SettingControl.getInstance(getAndroidContext(), getAndroidContentResolver()).getContentUrl();
				SettingControl.getInstance(getAndroidContext(), getAndroidContentResolver()).setContentUrl(value);
				String urlAfter = SettingControl.getInstance(getAndroidContext(), getAndroidContentResolver()).getContentUrl();
				if(!TextUtils.isEmpty(urlBefore) && TextUtils.equals(urlBefore, urlAfter)) {
					// Broadcast failures are only logged; the request still completes with OK.
					try {
						Intent intent = new Intent(QbicUtils.INTENT_RESET_SAME_CONTENT_URL);
						getAndroidContext().sendBroadcast(intent);
					} catch(Exception e) {
						Log.e(TAG, "Error during broadcast content url ["+value+"]", e);
					}
				}
			} else if (key.equals(ADB_ENABLED)) {
				boolean value = jobj.getBoolean("value");
				SettingControl.getInstance(getAndroidContext(), getAndroidContentResolver()).setAdbEnabled(value);
			} else if (key.equals(ADB_OVER_TCP)) {
				// ADB is stopped if running, the TCP mode is changed, then ADB is started if it
				// was running or TCP was requested. Traces: off and false stays off; off and true
				// starts ADB; on and false restarts it without TCP. The non-short-circuit | gives
				// the same result as || for these booleans.
				boolean value = jobj.getBoolean("value");
				boolean isAdbEnable = SettingControl.getInstance(getAndroidContext(), getAndroidContentResolver()).getAdbEnabled();
				if(isAdbEnable) {
					//stop adb
					SettingControl.getInstance(getAndroidContext(), getAndroidContentResolver()).setAdbEnabled(false);
				}
				QbicUtils.setAdbOverTcp(value);
				if(isAdbEnable|value) {
					//start adb
					SettingControl.getInstance(getAndroidContext(), getAndroidContentResolver()).setAdbEnabled(true);
				}
			} else if (key.equals(PLAYER_NAME)) {
				String value = jobj.getString("value");
				QbicInterfaceInstance.getInstance(getAndroidContext()).setPlayerName(value);
			} else if (key.equals(PLAY_GROUP)) {
				String value = jobj.getString("value");
				QbicInterfaceInstance.getInstance(getAndroidContext()).setPlayGroup(value);
			} else if (key.equals(SCREEN_ORIENTATION)) {
				// setScreenOrientation returns false for unsupported angles; the message lists 0,
				// 90, 180 and 270.
				int value = jobj.getInt("value");
				boolean ret = SettingControl.getInstance(getAndroidContext(), getAndroidContentResolver()).setScreenOrientation(value);
				if (!ret) {
					QResponse.responseBadRequest(response,
							"Only support value (0, 90, 180, 270), fail to set to "+ value);
					return;
				}
			} else if (key.equals(TIMEZONE)) {
				// setTimezone decides whether the string is a usable timezone; false becomes a bad
				// request.
				String value = jobj.getString("value");
				boolean ret = SettingControl.getInstance(getAndroidContext(), getAndroidContentResolver()).setTimezone(value);
				if (!ret) {
					QResponse.responseBadRequest(response,
							"Incorrect timezone format, fail to set to "+ value);
					return;
				}
			} else if (key.equals(OTA_XML_URL)) {
				String value = jobj.getString("value");
				SettingControl.getInstance(getAndroidContext(), getAndroidContentResolver()).setOTAXmlUrl(value);
			} else if (key.equals(APP_OTA_XML_URL)) {
				String value = jobj.getString("value");
				SettingControl.getInstance(getAndroidContext(), getAndroidContentResolver()).setAppOTAXmlURL(value);
			} else if ((key.equals(HDMI_MODE)||key.equals(HDMI1_MODE)) && QbicUtils.isHdmiDevice()) {
				String value = jobj.getString("value");
				boolean ret = SettingControl.getInstance(getAndroidContext(), getAndroidContentResolver())
									.setHdmiMode(key.equals(HDMI1_MODE), value);
				if (!ret) {
					QResponse.responseBadRequest(response,
							"fail to set " + key + " as " + value);
					return;
				}
			} else if (key.equals(TIME_FORMAT)) {
				// setTimeFormat validates the posted string; false is reported with the key name
				// in the message.
				String value = jobj.getString("value");
				boolean ret = SettingControl.getInstance(getAndroidContext(), getAndroidContentResolver()).setTimeFormat(value);
				if (!ret) {
					QResponse.responseBadRequest(response,
							"Incorrect 24_time_format, fail to set to " + value);
					return;
				}
			} else if (key.equals(AUTOTIME_ENABLED)) {
				boolean isEnabled = jobj.getBoolean("value");
				SettingControl.getInstance(getAndroidContext(), getAndroidContentResolver()).setAutoTimeEnabled(isEnabled);
			} else if (key.equals(TOUCH_SOUNDS_ENABLED)) {
				boolean isEnabled = jobj.getBoolean("value");
				SettingControl.getInstance(getAndroidContext(), getAndroidContentResolver()).setTouchSoundsEnabled(isEnabled);
			} else if (key.equals(SIGNEFFEX_ACCOUNT)) {
				String account = jobj.getString("value");
				SettingControl.getInstance(getAndroidContext(), getAndroidContentResolver()).setSignEffeXAccount(account);
			} else {
				QResponse.responseBadRequest(response,
						"un-recognized device info key: " + key);
				return;
			}
		} catch (JSONException e) {
			QResponse.responseBadRequest(response,
					"Invalid JSON key: " + key + ", reason: " + e);
			return;
		}
		// Reached only after a branch completes without returning early, so OK means the setter
		// was called and did not report failure.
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

	}

}
