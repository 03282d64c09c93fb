/*
 * Central holder of app-wide constants and of a few mutable global settings, all static and
 * reached as Constants.X from elsewhere in the app. Most entries are key names for stored
 * preferences or company configuration (PREF_*), remote method names passed to the request layer
 * (PHP_METHOD_*), socket event names (SOCKET_*) and NFC result names. Non-final statics such as
 * WRITE_LOG, CHECK_FOR_NFC, APPLICATION_TYPE and the admin-card and pass-phrase fields keep their
 * initial or Java default values until something assigns them. DEFAULT_COMPANY_CONFIGURATION
 * supplies string fallbacks for company settings.
 */
package com.briretix.hr.worktimemobilelan.utils;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.Map;

/**
 * Every member is static, so each non-final field here is one process-wide value shared by all
 * callers, and a change made by one caller is seen by all.
 */
public class Constants {

    //status for nfc audio: success short sound
    public static final int AUDIO_BIN_SUCCESS_SHORT = 111;

    //audio for nfc error
    public static final int AUDIO_NFC_ERROR = 222;

    //audio for nfc success
    public static final int AUDIO_NFC_SUCCESS = 333;

    //audio for timer out expired
    public static final int AUDIO_TIMER_BEEP_SHORT = 444;

    public static final int AUDIO_VADER = 555;

    //syncInterval - how often to check for connection; go sync; 20 s
    public static final String PREF_SYNC_INTERVAL = "syncInterval";
    /**
     * The unit is milliseconds: 20000 is the 20 s named in the comment above, and this value is
     * the default paired with the syncInterval key.
     */
    public static final long PREF_SYNC_INTERVAL_DEFAULT = 20000;

    //checkConnectionInterval - how often to check for connection;
    public static final String PREF_CHECK_CONNECTION_INTERVAL = "checkConnectionInterval";
    /**
     * Uses the same millisecond unit as the sync default, so 10000 means 10 s between connection
     * checks.
     */
    public static final long PREF_CHECK_CONNECTION_INTERVAL_DEFAULT = 10000;

    public static final String PREF_NUMBER_OF_CHECKS_BEFORE_SEND = "numberOfChecksBeforeSend";
    public static final int PREF_NUMBER_OF_CHECKS_BEFORE_SEND_DEFAULT = 3;

    //Split data when send to ot server
    public static final String PREF_ATTENDANCE_CHUNK_SIZE_FOR_SEND = "attendanceChunkSizeForSend";
    public static final String PREF_SNAPSHOT_CHUNK_SIZE_FOR_SEND = "snapshotChunkSizeForSend";

    public static final String PREF_BLUETOOTH_DEVICE_RECONNECT_INTERVAL = "bluetoothDeviceReconnectInterval";
    public static final String PREF_DEVICE_SIZE = "deviceSize";
    public static final String PREF_QR_CODE_SCAN_BUTTON = "qrCodeScanButton";
    public static final String PREF_SERVER_CALL_TIMEOUT = "serverCallTimeout";
    // Server Call Timeout in miliseconds. For bulk Call where there is more data so imeout needs to be longer.
    public static final String PREF_SERVER_BULK_CALL_TIMEOUT = "serverBulkCallTimeout";
    //JWT token
    public static  final  String PREF_JWT_TOKEN = "jwtToken";
    //JWT interval
    public static  final  String PREF_JWT_INTERVAL = "jwtInterval";
    //JWT invalid data attempts
    public static  final  String PREF_JWT_NUMBER_OF_INVALID_ATTEMPTS = "jwtNumberOfInvalidAttempts";

    /**
     * A runtime switch that starts as false; CHECK_FOR_NFC_BY_CONF next to it holds the config key
     * name of the same setting, a pattern repeated by the other *_BY_CONF fields below.
     */
    public static boolean CHECK_FOR_NFC = false;
    public static String CHECK_FOR_NFC_BY_CONF = "check_for_nfc";

    /**
     * This field has no initializer, so it is null until assigned, and code that reads it must
     * handle null.
     */
    public static  String SECURITY_ADMIN_PASS_PHRASE;
    public static String SECURITY_ADMIN_PASS_PHRASE_BY_CONF = "security_admin_pass_phrase";
    public static final String PREF_CONFIG_SECURITY_PIN = "configSecurityPin";

    public static final String PREF_COMPANY_ID = "companyId";
    public static final String PREF_COMPANY_NAME = "companyName";
    public static final String PREF_LICENCE_ID = "licenceId";
    public static final String PREF_COVID_SCAN = "covidScan";
    public static final String PREF_LICENCE_ACTIVATION_TIME = "licenceActivationTime";
    public static final String PREF_CHOOSE_PACKAGE = "choosePackage";
    public static final String PREF_CHECK_TYPE = "checkType";
    public static final String PREF_GEO_IP = "geoIp";
    public static final String PREF_TICK_TIMEOUT = "tickTimeout"; // in ms
    public static final String PREF_ATTENDANCE_SEND_INTERVAL = "attendanceSendInterval";
    public static final String PREF_USER_UPDATE_INTERVAL = "userUpdateInterval";
    // snapshoot - take snap or not
    public static final String PREF_SNAPSHOT = "snapshot";
    // Statuses taken from local device memory
    public static String PREF_STATUS_MAP =  "statusMap";
    public static String PREF_LOCATION_LIST =  "locationList";
    public static final String PREF_ACCESS_CONTROL =  "accessControl";
    public static final String PREF_DEVICE_ID = "deviceId";
    public static final String PREF_BLUETOOTH_DEVICE_ADDRESS = "bluetoothDeviceAddress";
    public static final String PREF_BLUETOOTH_DEVICE_NAME = "bluetoothDeviceName";
    public static final String PREF_ACCESS_CONTROL_STATUS = "accessControlStatus";
    /**
     * Integer.MIN_VALUE is the smallest int, so this marker can never equal a zero or positive
     * status value.
     */
    public static final int PREF_ACCESS_CONTROL_ONLY_STATUS = Integer.MIN_VALUE;

    public static final String PREF_LAST_UPDATE_USER = "lastUpdateUser";
    public static final String PREF_TEMP_UPDATE_USER_MILLIS = "tempUpdateUserMillis";
    public static final String PREF_MAX_ATTENDANCE_RECORDS = "maxAttendanceRecords";
    public static final String PREF_MAX_SNAPSHOOT_RECORDS = "maxSnapshootRecords";
    // Admin cards
    public static final String PREF_ADMIN_CARD_1 = "adminCard1";
    public static final String PREF_ADMIN_CARD_2 = "adminCard2";
    /**
     * STATIC_ADMIN_CARD_1 and STATIC_ADMIN_CARD_2 start as null, unlike the PREF_ADMIN_CARD_* key
     * names above, which are fixed strings.
     */
    public static  String STATIC_ADMIN_CARD_1;
    public static String  STATIC_ADMIN_CARD_1_BY_CONF = "static_admin_card_1";
    public static  String STATIC_ADMIN_CARD_2;
    public static  String STATIC_ADMIN_CARD_2_BY_CONF = "static_admin_card_2";
    // Permission and activity request codes
     public static final int OVERLAY_PERMISSION_REQ_CODE = 2222;
    /**
     * These request codes must stay distinct compile-time constants, because DialogUtil uses them
     * as case labels in a switch and duplicate labels would not compile.
     */
    public static final int HOME_SETTINGS_REQ_CODE = 1111;
    public static final int EXIT_KIOSK_REQ_CODE = 3333;
    public static final int QR_CODE_SCANNER_REQ_CODE = 7777;

    public static final String PREF_SERVER_PROTOCOL = "serverProtocol";
    public static final String PREF_SERVER_URL = "serverUrl";
    public static final String PREF_SERVER_FOLDER_LOCATION = "serverFolderLocation";

    /**
     * These are remote method names handed to the request layer; for example, LicenceValidatorUtil
     * passes PHP_METHOD_ACTIVATE_DEVICE to VolleyUtil.volleyPostRequest.
     */
    public static final String PHP_METHOD_CHECK_CONNECTION = "checkConnection";
    public static final String PHP_METHOD_GET_COMPANY_CONFIG = "getCompanyConfig";
    public static final String PHP_METHOD_GET_USER_DATA = "getUserData";
    public static final String PHP_METHOD_GET_ATTENDANCE_STATUSES = "getAttendanceStatuses";
    public static final String PHP_METHOD_GET_ATTENDANCE_STATUSES_PLACE = "getAttendanceStatusesPlace";
    public static final String PHP_METHOD_GET_LOCATIONS = "getLocations";
    public static final String PHP_METHOD_GET_COMPANY_ADMIN_CARDS = "getCompanyAdminCards";

    // Only for activation. Is used to get license include info if the device with that id exists
    public static final String PHP_METHOD_ACTIVATE_DEVICE = "activateDevice";

    public static final String PHP_METHOD_GET_JWT_TOKEN = "getMobileToken";

    public static final String PHP_METHOD_SAVE_ATTENDANCE = "saveAttendance";
    public static final String PHP_METHOD_SAVE_FAILED_ATTENDANCE = "saveFailedAttendance";

    public static final int STATUS_COUNTER = 6000;
    public static final int STATUS_FOOD = 7;
    public static final int STATUS_TOTAL_NUMBER = 8;

    public static final String PHP_METHOD_SAVE_SNAPSHOT = "saveSnapshoot";
    public static final String PHP_METHOD_SAVE_FAILED_SNAPSHOOTS = "saveFailedSnapshoots";
    public static final String PHP_METHOD_SEND_ERROR = "sendError";

    public static final String DATABASE_UPDATE_LISTENER = "DATABASE_UPDATE_LISTENER";
    /**
     * These defaults act as markers for "not configured": LicenceValidatorUtil treats a device id
     * equal to DEFAULT_DEVICE_ID as unset and opens configuration instead of contacting the
     * server.
     */
    public static final String DEFAULT_DEVICE_ID = "";
    public static final String DEFAULT_COMPANY_ID = "";
    public static final String DEFAULT_SECURITY_KEY = "";
    public static final String PREF_SECURITY_KEY = "securityKey";
    /**
     * Socket event names; SOCKET_GET_USER_DATA has the same text as PHP_METHOD_GET_USER_DATA, so
     * the two are told apart only by the channel they are used on.
     */
    public static final String SOCKET_AUTHORIZATION = "success";
    public static final String SOCKET_ERROR = "error";
    public static final String SOCKET_USER_DATA_CHANGE = "userDataChange";
    public static final String SOCKET_GET_USER_DATA = "getUserData";
    public static final String SOCKET_GET_DATE_ATTENDANCE = "getDateAttendance";
    public static final String SOCKET_GET_FAILED_ATTENDANCE = "getFailedDateAttendanceAll";
    public static final String SOCKET_GET_FAILED_SNAPSHOTS = "getFailedSnapshots";
    public static final String PREF_KEY_KIOSK_MODE = "PREF_KEY_KIOSK_MODE";
    public static final String COMPANY_CONFIG_HAS_LOCATION = "hasLocation";

    public static final String NFC_SCANNER_RESULT = "nfcScannerResult";
    public static final String NFC_SCANNER_CARD_DATA = "nfcScannerCardData";
    public static final String NFC_SCANNER_CARD_NUMBER = "nfcScannerCardNumber";
    public static final String NFC_SCANNER_CARD_NUMBER_HEX = "nfcScannerCardNumberHex";
    public static final String Q5_NFC_RECEIVER_LISTENER = "com.briretix.com.perform.nfcscan";
    /**
     * Double-brace initialization builds an anonymous HashMap subclass. The reference is final but
     * the map's contents can still be changed at runtime. Every value, including numbers and
     * booleans, is stored as a string. PREF_ENABLE_SOUND can be used before its declaration
     * because it is a compile-time constant, which Java inlines.
     */
    public static final Map<String, String> DEFAULT_COMPANY_CONFIGURATION = new HashMap<String, String>(){{
        put(Constants.PREF_COMPANY_NAME, "Example Company Ltd");
        put(Constants.PREF_SNAPSHOT, "false");
        put(Constants.PREF_ADMIN_CARD_1, "adminCard1");
        put(Constants.PREF_ADMIN_CARD_2, "adminCard2");
        put(Constants.PREF_TICK_TIMEOUT, "5000");
        put(Constants.PREF_ENABLE_SOUND, "false");
        put(Constants.PREF_MAX_ATTENDANCE_RECORDS, "15000");
        put(Constants.PREF_MAX_SNAPSHOOT_RECORDS, "1500");
        put(Constants.PREF_USER_UPDATE_INTERVAL, "10000");
        put(Constants.PREF_ATTENDANCE_SEND_INTERVAL, "10000");
        put(Constants.PREF_CONFIG_SECURITY_PIN, "9876");
    }};

    // Boolean values are represented by strings "true" or "false" - as seen on DEFAULT_COMPANY_CONFIGURATION.

    // Use enableSound to turn sound on or off.
    public static final String PREF_ENABLE_SOUND = "enableSound";

    public static final String PREF_LAST_BACKUP = "lastBackup";

    /**
     * APPLICATION_TYPE is null until assigned; its config key name is "databaseType".
     */
    public static String APPLICATION_TYPE;
    public static String APPLICATION_TYPE_BY_CONF = "databaseType";
    public static String DATASOURCE = "ANDROID";

    //to enable or disable log from crash app if logs enabled on config file
        public static String MICROSOURUS_CRASH_REPORTS_BY_CONF = "microsourus_crash_reports";

    //TO ENABLE OR DISABLE LOGGING IN APP
    public static boolean WRITE_LOG;
    /**
     * WRITE_LOG has no initializer, so it is false until assigned, and LoggingUtil drops every
     * message while it is false.
     */
    public static String WRITE_LOG_BY_CONF = "write_log";

    //to enable or disable if app write log file at disc
    public static boolean PERSISTENT_LOG = false;
    public static String PERSISTENT_LOG_BY_CONF = "persistent_log";

    /**
     * Without an initializer this long is 0 until set; the BY_CONF and PREF_ names beside it are
     * the config and preference keys of the same setting.
     */
    public static long BLUETOOTH_DOOR_LOCK_SWITCH_OFF;
    public static String BLUETOOTH_DOOR_LOCK_SWITCH_OFF_BY_CONF = "bluetooth_door_lock_switch_off";
    public static final String PREF_BLUETOOTH_DOOR_LOCK_SWITCH_OFF = "bluetoothDoorLockSwitchOff";
    /**
     * Mutable global that starts empty and is meant to be overwritten at runtime.
     */
    public static String lastValidLocation = "";
    /**
     * Holds host and port only; the scheme is kept apart in REST_API_PROTOCOL, and both are
     * non-final, so they can be changed at runtime.
     */
    public static  String REST_API_LOCATION = "app.timeclock.example:443";
    public static  String REST_API_PROTOCOL = "https";
    public static final int COVID_SERVER_URL_TIMEOUT = 2000;
    public static final String COVID_SERVER_URL = "https://gateway.timeclock.example/covid/cc";
    /**
     * The mapper is null until something assigns it, so any use before that assignment gets null.
     */
    public static ObjectMapper mapper;

}
