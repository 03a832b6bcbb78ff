/*
 * Shared constants for the player: timing defaults, preference keys, field names for status
 * reports, REST path fragments, incoming notification message types and storage folder names. The
 * class holds only static final values and has no behaviour. Units differ between groups, some in
 * milliseconds and some in seconds, so check the unit comment before comparing or reusing a value.
 * Several constants are derived from others, so changing one can move a whole group.
 */
package esrg.digitalsignage.standbyplayer.util;

public class Globals {

    /**
     * This is 15 seconds in milliseconds, the same span as KEEP_ALIVE_DEFAULT_INTERVAL, which is
     * stored in seconds, so convert before swapping one for the other.
     */
    public static final Integer SCREEN_TIME_OUT_DEFAULT_INTERVAL = 15000;//milliseconds

    ////////////////////////////////////////////////////////////////////////////////////////////////////

    public static final String LOG_POSTAL_PLAYER = "StandbyPlayer";

    /**
     * This is a boxed Integer sentinel with the value -1.
     */
    public static final Integer DO_NOT_NOTIFY_SERVER = -1;

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    // Server

    public static final String URL_PATH_2 = "/dsa/api";

    /**
     * The base has no trailing slash, and URL_PATH_2 and the REST fragments all start with "/", so
     * joining them yields single slashes.
     */
    public static final String URL_PATH_ONLY = "https://player-server.example";

    /**
     * These are keys into stored preferences, not values, so renaming a string orphans data
     * already saved under the old key.
     */
    public static final String SERVER_PREFERENCE = "server_preference";
    public static final String SERVER_PREFERENCE_NOTIFICATIONS = "isRegIDLocal";
    public static final String IS_LOCAL_UUID = "isLocalUUID";

    /**
     * The WR_ values are field names in status and registration payloads, and the server sees only
     * the string, never the constant name.
     */
    public static final String WR_PLAYLIST_STATUS = "playlist_status";
    public static final String WR_TEMPLATE_STATUS = "player_status";
    public static final String WR_WIFI_STRENGHT = "wifi_strength";
    public static final String WR_SCREEN_RESOLUTION = "screen_resolution";
    public static final String WR_MANUFACTURER = "manufacturer";
    public static final String WR_MODEL = "model";
    public static final String WR_OS_VERSOIN = "os_version";
    public static final String WR_APP_VERSION = "app_version";
    public static final String WR_IMEI = "imei";
    public static final String WR_MEMORY_SIZE_STATUS = "memory_size_status";
    public static final String WR_MEMORY_FREE_STATUS = "memory_free_status";
    public static final String WR_DISK_FREE_STATUS = "disk_free_status";
    public static final String WR_CPU_STATUS = "cpu_status";
    public static final String WR_BATTERY_STATUS = "battery_status";
    public static final String WR_MESSAGE = "message";
    public static final String WR_IP_ADDRESS = "ip_address";
    public static final String WR_MAC_ADDRESS = "mac_address";
    public static final String WR_LICENSE_KEY = "license_key";
    /**
     * The constant is named for Pushy, but the field sent is "gcm_reg_id", so renaming the
     * constant leaves the wire format unchanged.
     */
    public static final String WR_PUSHY_REG_ID = "gcm_reg_id";
    public static final String WR_KEY_CODE = "key_code";
    public static final String WR_TYPE = "type";
    public static final String WR_PRODUCT_NUMBER = "product_number";
    public static final String WR_NOTIFICATION_TYPE = "notification_type";


    /////////////////////////////////////////
    //REST Paths

    public static final String REST_PATH = "/players";
    /**
     * Derived at compile time from REST_PATH, for example "/players" + "/status" gives
     * "/players/status", and every REST_PATH-based path moves if REST_PATH changes.
     */
    public static final String REST_PATH_STATUS = REST_PATH + "/status";
    /**
     * This resolves to "/players/gcm", despite the SETTINGS name.
     */
    public static final String REST_PATH_SETTINGS = REST_PATH + "/gcm";
    /**
     * This path and REST_PATH_COMMAND_STATUS sit at the root and are not under REST_PATH.
     */
    public static final String REST_PATH_CHECK_COMMANDS = "/playercommands";
    public static final String REST_PATH_UPDATE_TO_PUSHY_REGID = REST_PATH + "/updatetopushyregid";
    public static final String REST_PATH_FOR_SERVER_TIME = REST_PATH + "/getServerTime";
    public static final String REST_PATH_SCREENSHOOT = REST_PATH + "/uploadscreenshot";
    public static final String REST_PATH_REPORT = REST_PATH + "/uploadreport";
    public static final String REST_PATH_PROOF_OF_PLAY = REST_PATH + "/uploadproofofplay";
    public static final String REST_PATH_UPLOAD_PROOF_OF_PLAY_TO_S3 = REST_PATH + "/uploadproofofplayFile";
    public static final String REST_PATH_ACKNOWLEDGE_TRIGGER = REST_PATH + "/acknowledgetrigger";

    public static final String REST_PATH_COMMAND_STATUS = "/playercommands/status";
    public static final String REST_PATH_CONTENT_TYPE = REST_PATH + "/contenttype";

    ///////////////////////////////////////////////////////////////////////////////

    public static final String NEW_PLAYLIST_PATH = "/playlist/contents";
    public static final String NEW_TEMPLATE_PATH = "/template/contents";

    ///////////////////////////////////////////////////////////////////////////////
    // Notifications

    public static final String PUSHY_SENDER_ID = "YOUR_PUSHY_SENDER_ID";

    public static final String CHANGE_GCM_TO_PUSHY = "change_gcm_to_pushy";

    /**
     * These are message-type strings carried by incoming notifications, matched by exact value.
     */
    public static final String PUSHY_MESSAGE_NEW_PLAYLIST = "new_playlist";
    public static final String PUSHY_MESSAGE_NEW_TEMPLATE = "new_template";
    public static final String PUSHY_MESSAGE_SCREEN_SHOT = "screen_shot";
    public static final String PUSHY_MESSAGE_STATUS = "status";
    public static final String PUSHY_MESSAGE_LICENSE_EXPIRED = "license_expired";
    public static final String PUSHY_SEND_CONFIGURATIONS = "send_configurations";
    public static final String PUSHY_REQUEST_REPORT = "request_report";
    public static final String PUSHY_REQUEST_PROOF_OF_PLAY = "request_proof_of_play";
    public static final String PUSHY_RESET = "reset";
    /**
     * PUSHY_REBOOT and STATUS_MSG_REBOOT share the string "reboot", so a single comparison against
     * that text matches both.
     */
    public static final String PUSHY_REBOOT = "reboot";
    public static final String PUSHY_RECYCLE = "recycle";
    public static final String PUSHY_LAUNCH_PLAYER = "launch_player";
    public static final String PUSHY_INSTALL_UPDATE = "install_update";
    public static final String PUSHY_UPDATE_LICENSE = "validate_license";
    public static final String PUSHY_CHECK_NEW_COMMANDS = "new_commands";
    public static final String GSM_QUIT_SBP = "quit_sbp";

    public static final String STATUS_MSG_NEW_SETTINGS = "new_settings";
    /**
     * The constant name mentions Pushy, but its value is "renew_gcm".
     */
    public static final String STATUS_MSG_RENEW_PUSHY = "renew_gcm";
    public static final String STATUS_MSG_DELETE_AND_RESYNC = "delete_and_resync";
    public static final String STATUS_MSG_UPDATE_APP = "update_app";
    public static final String STATUS_MSG_UNSYNC = "unsync";
    public static final String STATUS_MSG_REBOOT = "reboot";

    /**
     * This is in seconds.
     */
    public static final Integer PUSHY_INTERVAL = 3;//seconds

    public static final String NOTIFICATION_TYPE_LOCAL = "local";
    public static final String NOTIFICATION_TYPE_PUSHY = "pushy";

    ///////////////////////////////////////////////////////////////////////
    // Check if it's on
    public static final Integer KEEP_ALIVE_DEFAULT_INTERVAL = 15; //seconds
    /**
     * Both check-commands intervals chain back to KEEP_ALIVE_DEFAULT_INTERVAL, so each resolves to
     * 15 seconds and follows any change to the keep-alive value.
     */
    public static final Integer CHECK_COMMANDS_DEFAULT_INTERVAL_FOR_LIVE_SERVER = KEEP_ALIVE_DEFAULT_INTERVAL;//TODO check if needs to be different from keep-alive
    public static final Integer CHECK_COMMANDS_DEFAULT_INTERVAL_FOR_LOCAL_SERVER = CHECK_COMMANDS_DEFAULT_INTERVAL_FOR_LIVE_SERVER;//TODO check if needs to be different from keep-alive
    public static final Integer LATENCY_EXCEEDED_COUNTER = 5;//TODO if we have too many latency exceeded we need to make some warning to the users
    /**
     * This is in milliseconds, unlike the second-based intervals above.
     */
    public static final Integer API_LATENCY_MAX_TIME = 400;//milliseconds
    /**
     * This takes its value from LATENCY_EXCEEDED_COUNTER, so the allowed clock difference is 5
     * seconds and changes whenever that counter changes.
     */
    public static final Integer DIFFERENCE_BETWEEN_PLAYER_AND_SERVER_TIME_IN_SECONDS = LATENCY_EXCEEDED_COUNTER;

    public static final Integer DEFAULT_VALUE_FOR_APP_ON_EXIT_TIMEOUT = 0;

    ///////////////////////////////////////////////////////////////////////////////////////////////////
    // Hard disk
    public static final String LOG_PATH = "/Log";
    public static final String MEDIA_ITEMS_PATH = "/Media";
    public static final String TEMP_DOWNLOAD = "/Media in Download";
    public static final String SCREENSHOTS_PATH = "/ScreenShots";
    public static final String THEMES_PATH = "/Themes";

    public static final String SAVE_IF_IS_WIFI = "isUsingWifi";
    public static final String MANAGER_NAME = "DSA Manager";
    /**
     * The manager package is the player package name with ".manager" appended.
     */
    public static final String DSA_PLAYER_MANAGER_PACKAGE_NAME = "esrg.digitalsignage.standbyplayer.manager";

    public static final String DSA_PLAYER_PACKAGE_NAME = "esrg.digitalsignage.standbyplayer";
}
