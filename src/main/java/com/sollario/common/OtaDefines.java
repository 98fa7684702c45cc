/*
 * Shared constants for an over-the-air update flow: integer result codes, a temporary package path
 * under the cache root, Intent action strings and extra keys, XML element names for a firmware
 * description, and request keys with their allowed values for an API. Nothing here holds state or
 * logic, and each value is a compile-time constant.
 */
package com.sollario.common;

public class OtaDefines {
	/**
	 * The success code is zero, the positive codes name which check failed (certificate or
	 * version), and -1 is kept apart from all of them as the invalid result.
	 */
	public static final int OTA_INVALID = -1;
	public static final int OTA_OK = 0;
	public static final int OTA_ERROR_CERT = 1;
	public static final int OTA_ERROR_VERSION = 2;

	public static final String STR_OTA_ROOT = "/cache/";
	/**
	 * Built by concatenation, so it resolves to "/cache/otapackage.tmp"; changing STR_OTA_ROOT
	 * moves the temp file with it.
	 */
	public static final String STR_OTA_TEMP_FILE_PATH = STR_OTA_ROOT + "otapackage.tmp";

	/**
	 * Intent actions match by exact string, so any change here must be made on both the sending
	 * and the receiving side. These four share one prefix, which differs from the prefix of the
	 * ACTION_OTA_* group below.
	 */
	public static final String STR_ACTION_VERIFY_OTA_RESULT = "qbic.intent.action.VERIFY_OTA_RESULT";
	public static final String STR_ACTION_EXECUTE_OTA = "qbic.intent.action.EXECUTE_OTA";
	public static final String STR_ACTION_START_OTA = "qbic.intent.action.START_WRITE_OTA";
	public static final String STR_ACTION_END_OTA = "qbic.intent.action.END_WRITE_OTA";

	public static final String STR_OTA_KEY_OTA_VERIFY_RESULT = "ota_verify_result";
	public static final String STR_OTA_KEY_OTA_FILE_PATH = "ota_file_path";

	/********************************************************************************************
	 * XML
	 ********************************************************************************************/
	public static final String XML_KEY_FW = "firmware";
	/**
	 * Element names for the firmware description: model, version, build time, source and checksum,
	 * all under the "firmware" key.
	 */
	public static final String XML_KEY_MODEL = "model";
	public static final String XML_KEY_VERSION = "version";
	public static final String XML_KEY_BUILDTIME = "buildtime";
	public static final String XML_KEY_SRC = "source";
	public static final String XML_KEY_CHECKSUM = "checksum";

	/********************************************************************************************
	 * API
	 ********************************************************************************************/
	public static final String PERMISSION_OTA = "com.sollario.permission.OTA";
	// ---------------- key ----------------
	public static final String KEY_HEAD = "head";
	/**
	 * Field names of an API request; "head" holds the header part, and method and updateMinus take
	 * only the values listed further down.
	 */
	public static final String KEY_ACTION = "action";
	public static final String KEY_METHOD = "method";
	public static final String KEY_REQ_ID = "requestId";
	public static final String KEY_METADATA = "metadata";
	public static final String KEY_FW_UPDATE = "firmwareUpdate";
	public static final String KEY_DAILYREBOOT_INSTALL_PATH = "dailyRebootInstallPath";
	public static final String KEY_UPDATEMINUS = "updateMinus";
	// ---------------- value-method ----------------
	public static final String VALUE_METHOD_GET = "get";
	public static final String VALUE_METHOD_POST = "post";
	/**
	 * Holds the same two strings as the constants above it, so a new method value must be added in
	 * both places.
	 */
	public static final String[] VALUES_METHOD = {VALUE_METHOD_GET, VALUE_METHOD_POST};
	// ---------------- value-updateMinus ----------------
	public static final String VALUE_UPDATEMINUS_ALIGN = "alignDailyReboot";
	public static final String VALUE_UPDATEMINUS_IMM = "immediately";
	/**
	 * Same pairing as VALUES_METHOD: the array mirrors the two updateMinus constants, one aligning
	 * the update with the daily reboot and one applying it immediately.
	 */
	public static final String[] VALUES_UPDATEMINUS = {VALUE_UPDATEMINUS_ALIGN, VALUE_UPDATEMINUS_IMM};

	public static final String ACTION_OTA_INSTALL = "com.sollario.intent.action.OTA.INSTALL";
	public static final String ACTION_OTA_RESET = "com.sollario.intent.action.OTA.RESET";
	public static final String ACTION_OTA_SET_ALIGN_DAILY_REBOOT_PATH = "com.sollario.intent.action.OTA.ALIGN_DAILY_REBOOT_PATH";
	public static final String ACTION_OTA_ALARM = "com.sollario.intent.action.OTA.ALARM";
	/**
	 * These provider keys name the same three ideas as KEY_ACTION, KEY_METHOD and KEY_UPDATEMINUS
	 * but are different strings, so the two sets cannot be swapped for each other.
	 */
	public static final String PROVIDER_KEY_ACTION = "qbic_ota_action";
	public static final String PROVIDER_KEY_METHOD = "qbic_ota_method";
	public static final String PROVIDER_KEY_UPDATEMINUS = "qbic_ota_updateMinus";
}
