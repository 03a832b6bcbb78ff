/*
 * Keeps the player's settings as plain fields. The fields are filled from the app's default
 * SharedPreferences when an instance is built, and are written back only by an explicit save. The
 * constructor reads each key with a fallback for a first run. Getters and setters then work only
 * on the in-memory copy, so a change is lost unless savePreferences is later called on the same
 * instance. Three interval setters also send in-process broadcasts, so alarm owners can reschedule
 * at once, even before the value is saved. Two restore methods write fixed or given values
 * straight to storage and leave the fields alone, so a new instance is needed to see them.
 */
package esrg.digitalsignage.standbyplayer;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import esrg.digitalsignage.standbyplayer.util.DeviceMetrics;
import esrg.digitalsignage.standbyplayer.util.Globals;
import esrg.digitalsignage.standbyplayer.util.Utils;

/**
 * Helper class which loads/saves persisted application settings.
 */
public class PreferencesHelper {
    public static final String SETTINGS = "SETTINGS";

    /**
     * Storage keys for the values below. The constructor, savePreferences and both restore methods
     * must use the same constant for a value, or a saved value is never read back. Changing a
     * key's text leaves the value stored under the old text unreachable on devices that already
     * hold it.
     */
    public static final String PREF_KEY_CODE = "pref_key_code";
    public static final String PREF_LICENSE = "pref_license";
    public static final String PREF_PLAYER_ON = "pref_player_on";
    public static final String PREF_APP_PROTECTION = "pref_app_protection";
    public static final String PREF_WIFI_PROTECTION = "pref_wifi_protection";
    /**
     * Holds an int. When the key is absent, the constructor falls back to the value from
     * DeviceMetrics.getAppVersion, and both restore methods overwrite it with that value.
     */
    public static final String PREF_APP_VERSION = "app_version";
    public static final String PREF_PROPERTY_REG_ID = "registration_id";
    public static final String PREF_PROPERTY_OLD_REG_ID = "old_registration_id";
    public static final String PREF_REMOTE_DESKTOP_ID = "remote_desktop_id";


    /**
     * Playlist and template ids and their update stamps are stored as longs. 0 is both the read
     * fallback and the value both restore methods write, so 0 is what an unset or reset entry
     * looks like.
     */
    public static final String PREF_CURRENT_PLAYLIST = "current_playlist";
    public static final String PREF_PLAYLIST_UPDATE_DATE = "playlist_update_date";

    public static final String PREF_CURRENT_TEMPLATE = "current_template";
    public static final String PREF_CURRENT_TEMPLATE_UPDATE_DATE = "template_update_date";
    public static final String CURRENT_CONTENT_TYPE = "current_content_type";
    public static final String PREF_GALLERY_PATH = "gallery_path";

    public static final String PREF_LAST_UPDATE_SUCCESS_STATUS_DATE = "last_update_success_status_date";

    public static final String PREF_USER_INTERACTION = "pref_user_interaction";

    /**
     * The unprefixed wake and sleep hour and minute keys hold one schedule, next to
     * PREF_POWER_OPTION and PREF_ENERGY_SAVING. restoreDefaultPreferences resets this group to 0
     * and false.
     */
    public static final String PREF_ENERGY_SAVING = "pref_energy_saving";
    public static final String PREF_POWER_OPTION = "pref_power_option";
    public static final String PREF_POWER_WAKE_UP_HOUR = "pref_power_wake_up_hour";
    public static final String PREF_POWER_WAKE_UP_MINUTE = "pref_power_wake_up_minute";
    public static final String PREF_POWER_SLEEP_HOUR = "pref_power_sleep_hour";
    public static final String PREF_POWER_SLEEP_MINUTE = "pref_power_sleep_minute";

    /**
     * Read and saved like the others, but neither restore method writes it, so its stored value
     * survives a reset.
     */
    public static final String PREF_ENERGY_SAVING_ACTIVE = "pref_energy_saving_active";

    /**
     * Each weekday below has four keys in the same order: wake hour, wake minute, sleep hour,
     * sleep minute. Neither restore method writes any of them, so per-day schedules persist
     * through both resets.
     */
    public static final String PREF_POWER_MON_WAKE_UP_HOUR = "pref_power_mon_wake_up_hour";
    public static final String PREF_POWER_MON_WAKE_UP_MINUTE = "pref_power_mon_wake_up_minute";
    public static final String PREF_POWER_MON_SLEEP_HOUR = "pref_power_mon_sleep_hour";
    public static final String PREF_POWER_MON_SLEEP_MINUTE = "pref_power_mon_sleep_minute";

    public static final String PREF_POWER_TUE_WAKE_UP_HOUR = "pref_power_tue_wake_up_hour";
    public static final String PREF_POWER_TUE_WAKE_UP_MINUTE = "pref_power_tue_wake_up_minute";
    public static final String PREF_POWER_TUE_SLEEP_HOUR = "pref_power_tue_sleep_hour";
    public static final String PREF_POWER_TUE_SLEEP_MINUTE = "pref_power_tue_sleep_minute";

    public static final String PREF_POWER_WED_WAKE_UP_HOUR = "pref_power_wed_wake_up_hour";
    public static final String PREF_POWER_WED_WAKE_UP_MINUTE = "pref_power_wed_wake_up_minute";
    public static final String PREF_POWER_WED_SLEEP_HOUR = "pref_power_wed_sleep_hour";
    public static final String PREF_POWER_WED_SLEEP_MINUTE = "pref_power_wed_sleep_minute";

    public static final String PREF_POWER_THU_WAKE_UP_HOUR = "pref_power_thu_wake_up_hour";
    public static final String PREF_POWER_THU_WAKE_UP_MINUTE = "pref_power_thu_wake_up_minute";
    public static final String PREF_POWER_THU_SLEEP_HOUR = "pref_power_thu_sleep_hour";
    public static final String PREF_POWER_THU_SLEEP_MINUTE = "pref_power_thu_sleep_minute";

    public static final String PREF_POWER_FRI_WAKE_UP_HOUR = "pref_power_fri_wake_up_hour";
    public static final String PREF_POWER_FRI_WAKE_UP_MINUTE = "pref_power_fri_wake_up_minute";
    public static final String PREF_POWER_FRI_SLEEP_HOUR = "pref_power_fri_sleep_hour";
    public static final String PREF_POWER_FRI_SLEEP_MINUTE = "pref_power_fri_sleep_minute";

    public static final String PREF_POWER_SAT_WAKE_UP_HOUR = "pref_power_sat_wake_up_hour";
    public static final String PREF_POWER_SAT_WAKE_UP_MINUTE = "pref_power_sat_wake_up_minute";
    public static final String PREF_POWER_SAT_SLEEP_HOUR = "pref_power_sat_sleep_hour";
    public static final String PREF_POWER_SAT_SLEEP_MINUTE = "pref_power_sat_sleep_minute";

    public static final String PREF_POWER_SUN_WAKE_UP_HOUR = "pref_power_sun_wake_up_hour";
    public static final String PREF_POWER_SUN_WAKE_UP_MINUTE = "pref_power_sun_wake_up_minute";
    public static final String PREF_POWER_SUN_SLEEP_HOUR = "pref_power_sun_sleep_hour";
    public static final String PREF_POWER_SUN_SLEEP_MINUTE = "pref_power_sun_sleep_minute";

    public static final String PREF_SBP_PATH = "pref_sbp_path";

    public static final String PREF_APP_ON_EXIT = "pref_app_on_exit";
    public static final String PREF_APP_ON_EXIT_TIMEOUT = "pref_app_on_exit_timeout";

    public static final String PREF_WIFI_MAC = "pref_wifi_mac";

    public static final String PREF_SBPMANAGER = "pref_sbpmanager";
    public static final String PREF_FLAG_FOR_SMDT = "pref_flag_for_smdt";

    public static final String PREF_REBOOT = "pref_reboot";
    public static final String PREF_REBOOT_HOUR = "pref_reboot_hour";
    public static final String PREF_REBOOT_MINUTE = "pref_reboot_minute";

    public static final String PREF_USB_PLAYLIST = "pref_usb_playlist";

    public static final String PREF_PLAYER_DESCRIPTION = "player_description";

    public static final String PREF_PROOF_OF_PLAY_GEN = "proof_of_play_gen";
    public static final String PREF_PROOF_OF_PLAY_START_HOUR = "proof_of_play_start_hour";
    public static final String PREF_PROOF_OF_PLAY_START_MINUTE = "proof_of_play_start_minute";
    public static final String PREF_PROOF_OF_PLAY_END_HOUR = "proof_of_play_end_hour";
    public static final String PREF_PROOF_OF_PLAY_END_MINUTE = "proof_of_play_end_minute";

    /**
     * Both intervals fall back to Globals constants when absent. The check-commands interval can
     * also be governed by a text file; see setUser_check_commands_interval.
     */
    public static final String PREF_USER_KEEP_ALIVE_INTERVAL = "keep_alive_interval";
    public static final String PREF_USER_CHECK_COMMANDS_INTERVAL = "check_commands_interval";

    public static final String PREF_MONITOR_INTERVAL = "monitor_interval";
    public static final String PREF_TIME_OF_DAILY_PURGE = "time_of_daily_purge";
    public static final String PREF_KEEP_ALIVE_STATUS = "keep_alive_status";
    public static final String PREF_MOUSE_INTERACTION = "pref_mouse_interaction";

    public static final String PLAYER_CONTENT_TYPE_ID = "player_content_type";
    public static final String PLAYER_CONTENT_PLAY_TYPE = "player_content_play_type";

    public static final String PREF_DOWNLOAD_PL_ID = "id_to_download";
    /**
     * Despite the key text, it holds a boolean, which is read into
     * multizoneAppVersionNameForFirstTime with a fallback of false.
     */
    public static final String PREF_GET_THE_3X_APP_VERSION_FOR_FIRST_TIME = "3x_app_version";
    public static final String VALID_CONTENT_ID = "valid_content_id";
    public static final String VALID_CONTENT_UP_T = "valid_content_up_t";
    public static final String VALID_CONTENT_TYPE = "valid_content_type";
    public static final String VALID_PLAYLIST_TYPE = "valid_playlist_type";
    public static final String INVALID_STATUS = "invalid_status";
    public static final String AFTER_DELETE_AND_RESYNC = "after_delete_and_resync";
    public static final String LATENCY_COUNTER = "latency_counter";
    public static final String IS_MEDIA_FOLDER_EMPTY = "is_media_folder_empty";
    /**
     * Both hold ints that fall back to 0 and are read into tX and tY. The two key strings are
     * spelled differently, so each must stay exactly as written to match stored data.
     */
    public static final String translateX = "translate_X";
    public static final String translateY = "translateY";

    /**
     * A boolean key read into the pushEnabled field. It is exposed through getPushyEnabled and
     * setPushyEnabled.
     */
    public static final String pushyEnabled = "pushyEnabled";
    public static final String COUNTER_FOR_POP_LOGS = "counter_for_pop_logs";
    public static final String NO_CONNECTION_ERROR_OCCURED = "no_connection_error_occured";
    public static final String AVOID_NO_RESPONSE_SERVER = "avoid_no_response_server";
    public static final String QUIT_DSA = "quit_dsa";
    public static final String LAST_MANAGER_VERSION = "last_manager_version";
    public static final String POP_DATE = "pop_date";

    public static final String IS_DOWNLOAD_IN_PROGRESS = "is_download_in_progress";
    public static final String SKIP_MEDIA_RENAMING = "skip_media_renaming";

    public static final String IS_BUTTON_SHOWN = "is_button_shown";
    /**
     * A string key whose fallback is "00:00:00". There is no getter or setter for it, so the only
     * way it changes is through storage.
     */
    public static final String START_TIME = "start_time";
    public static final String PREF_IS_COMMAND_REBOOT = "pref_is_command_reboot";
    public static final String PREF_PLAYBACK_TYPE = "pref_playback_type";
    public static final String PREF_MASTER = "pref_master_on";
    public static final String PREF_MASTER_IP = "pref_master_ip";
    public static final String PREF_SYNC_PLAYLIST = "pref_sync_playlist";
    public static final String PREF_VERBOSE_LOG = "pref_verbose_log";
    public static final String KEYBOARD_TRIGGER = "keyboard_trigger";
    public static final String KEYBOARD_PROPERTY = "keyboard_property";
    public static final String SERVER_ADDRESS = "serverAddress";
    public static final String GPIO_PROPERTY = "gpio_property";
    public static final String GPIO_TYPE = "gpio_type";
    public static final String GPIO1_HIGH = "gpio1_high";
    public static final String GPIO2_HIGH = "gpio2_high";
    public static final String USER_FOLDER = "user_folder";
    public static final String VERBOSE_MODE = "verbose_mode";
    public static final String IS_REGISTERED = "is_registered";
    /**
     * Both fall back to Long.MAX_VALUE rather than 0 when absent, so an unset value compares
     * greater than any other long.
     */
    public static final String RUN_ONCE_DATE = "run_once_date";
    public static final String LAST_REPEATED_RUNONCE = "last_repeated_runonce";

    /**
     * The context's default SharedPreferences, fetched once in the constructor. The save and both
     * restore methods open their editors from it.
     */
    SharedPreferences preferences;
    /**
     * Held for the instance's lifetime, for later DeviceMetrics, Utils and LocalBroadcastManager
     * calls made after construction.
     */
    Context context;
    int keyCode;
    String license;
    boolean playerOn = false;
    boolean appProtection = false;
    boolean wifiProtection = false;
    int appVersion;
    String remoteDesktopId;
    long currentPlaylist;
    long currentPlaylistUpdateDate;
    long currentTemplate;
    long currentTemplateUpdateDate;
    long currentContentType;
    String galleryPath;
    long lastUpdateSuccessStatusDate;
    boolean userInteraction = false;

    /**
     * The initializer true never survives construction, because the constructor overwrites it with
     * the stored value or a fallback of false.
     */
    boolean energySaving = true;

    /**
     * As with energySaving, the constructor replaces this true with the stored value or false.
     */
    boolean reboot = true;
    int rebootHour;
    int rebootMinute;

    String playerDescription;
    boolean proofOfPlayGen = false;
    int proofOfPlayStartHour;
    int proofOfPlayStartMinute;
    int proofOfPlayEndHour;
    int proofOfPlayEndMinute;

    /**
     * Compared against new values by the interval setters to decide whether an alarm reset
     * broadcast is sent.
     */
    int userKeepAliveInterval;
    int userCheckCommandsInterval;
    int monitorInterval;
    long timeOfDailyPurge;
    boolean keepAliveStatus;
    String registrationId;
    String oldRegistrationId;
    boolean mouseInteraction = false;

    long contentTypeId;
    long contentPlayType;

    /**
     * The boxed Boolean fields start non-null, because the constructor fills them from getBoolean.
     * If a setter later stores null, savePreferences throws NullPointerException when it unboxes
     * the value for putBoolean.
     */
    Boolean isButtonShown;
    String startTime;
    Boolean commandReboot;
    long playbackType;
    Boolean master;
    String masterIp;
    String syncPlaylist;
    /**
     * An int, unlike the boolean verboseMode further down. restoreDefaultPreferences writes back
     * the current value of this field but forces VERBOSE_MODE to false.
     */
    int verboseLog;
    Boolean keyboardTrigger;
    String keyboardProperty;
    String serverAddress;
    String gpioProperty;
    int gpioType;
    Boolean gpio1High;
    Boolean gpio2High;
    String userFolder;
    boolean verboseMode;
    boolean registered;
    /**
     * Primitive longs behind boxed Long accessors. The getters box on return, and the setters
     * unbox, so passing null to setRunOnceDate or setLastRepeatedRunonce throws
     * NullPointerException.
     */
    long runOnceDate;
    long lastRepeatedRunonce;

    /**
     * Read and saved, but written by neither restore method.
     */
    String wifiMac;
    boolean sbpmanager = false;
    boolean usbPlaylist = false;

    String sbpPath;

    String appOnExit;
    int appOnExitTimeout;

    boolean energySavingActive;

    /**
     * An int with 0 as the read fallback. restoreDefaultPreferences writes 0 back.
     */
    int powerOption;

    int powerWakeUpHour;
    int powerWakeUpMinute;
    int powerSleepHour;
    int powerSleepMinute;

    int powerMonWakeUpHour;
    int powerMonWakeUpMinute;
    int powerMonSleepHour;
    int powerMonSleepMinute;

    int powerTueWakeUpHour;
    int powerTueWakeUpMinute;
    int powerTueSleepHour;
    int powerTueSleepMinute;

    int powerWedWakeUpHour;
    int powerWedWakeUpMinute;
    int powerWedSleepHour;
    int powerWedSleepMinute;

    int powerThuWakeUpHour;
    int powerThuWakeUpMinute;
    int powerThuSleepHour;
    int powerThuSleepMinute;

    int powerFriWakeUpHour;
    int powerFriWakeUpMinute;
    int powerFriSleepHour;
    int powerFriSleepMinute;

    int powerSatWakeUpHour;
    int powerSatWakeUpMinute;
    int powerSatSleepHour;
    int powerSatSleepMinute;

    int powerSunWakeUpHour;
    int powerSunWakeUpMinute;
    int powerSunSleepHour;
    int powerSunSleepMinute;

    /**
     * Saved by savePreferences and read at construction, but written by neither restore method, so
     * they survive a reset unchanged.
     */
    long validContentId;
    long validContentUpT;
    long validContentType;
    long validPlaylistType;
    long latencyCounter;

    Boolean mediaFolderEmpty;
    int tX;
    int tY;
    Boolean pushEnabled;
    int counterForPopLogs;
    Boolean noConnectionErr;
    Boolean avoidNoResponseServer;
    Boolean quitDsa;
    String lastManagerVersion;
    String popDate;
    Boolean downloadInProgress;
    Boolean skipMediaRenaming;
    Boolean multizoneAppVersionNameForFirstTime;
    /**
     * restoreDefaultPreferences writes this field's current value back to storage, so a reset
     * keeps the pending download id.
     */
    long idOfPlaylistToDownload;

    Boolean invalidStatus;
    Boolean afterDeleteAndResync;

    public boolean isUserInteraction() {
        return userInteraction;
    }

    /**
     * Saved under PLAYER_CONTENT_PLAY_TYPE. restoreDefaultPreferences resets only
     * PLAYER_CONTENT_TYPE_ID to 0, so this key keeps its last saved value.
     */
    public long getContentPlayType() {
        return contentPlayType;
    }

    public void setContentPlayType(long contentPlayType){
        this.contentPlayType = contentPlayType;
    }

    /**
     * restoreDefaultPreferences writes false to this key. The other restore method does not touch
     * it.
     */
    public boolean isMouseInteraction() {
        return mouseInteraction;
    }

    public void setMouseInteraction(boolean mouseInteraction) {
        this.mouseInteraction = mouseInteraction;
    }

    /**
     * The stored fallback is 0. restoreDefaultAppLockedPreferences writes this field's current
     * value, not a parameter, so it carries whatever the instance holds when called.
     */
    public long getTimeOfDailyPurge() {
        return timeOfDailyPurge;
    }

    public void setTimeOfDailyPurge(long timeOfDailyPurge) {
        this.timeOfDailyPurge = timeOfDailyPurge;
    }

    /**
     * restoreDefaultAppLockedPreferences writes the caller's keepAliveStatus for this key, and
     * restoreDefaultPreferences writes false.
     */
    public boolean isKeepAliveStatus() {
        return keepAliveStatus;
    }

    public void setKeepAliveStatus(boolean keepAliveStatus) {
        this.keepAliveStatus = keepAliveStatus;
    }

    /**
     * Returns the value loaded at construction, which is Globals.KEEP_ALIVE_DEFAULT_INTERVAL when
     * nothing was stored, or the last value set on this instance.
     */
    public int getUser_keep_alive_interval() {
        return userKeepAliveInterval;
    }

    public int getUser_check_commands_interval() {
        return userCheckCommandsInterval;
    }

    /**
     * The fallback is 0 when the key is absent. So on a fresh install, the first call to
     * setMonitor_interval with any non-zero value changes the field and sends a reset broadcast.
     */
    public int getMonitor_interval() {
        return monitorInterval;
    }

    /**
     * Updates the field and tells the monitor alarm's receiver to reschedule, but only when the
     * value differs. For example, with the field at 0, passing 15 stores 15 and broadcasts 15;
     * passing 15 again does nothing. The new value is not persisted until savePreferences runs.
     */
    public void setMonitor_interval(int interval) {
        //set preference and send alarm
        if(getMonitor_interval() != interval){
            Log.e("Set KA",""+interval);
            this.monitorInterval = interval;
            // The broadcast goes out right away, before any save. The receiver therefore runs on
            // the new interval even if the app stops before savePreferences writes it.
            sendSignalToResetMonitorAlarm(interval);
        }
    }

    /**
     * Same pattern as setMonitor_interval, applied to the keep-alive alarm. If the field is 5 and
     * 10 is passed, the field becomes 10 and "Reset_Keep_Alive_Alarm" is sent with interval 10. If
     * 5 is passed, nothing happens.
     */
    public void setUser_keep_alive_interval(int interval) {
        //set preference and send alarm
        if(getUser_keep_alive_interval() != interval){
            Log.e("Set KA",""+interval);
            this.userKeepAliveInterval = interval;
            sendSignalToResetKeepAliveAlarm(interval);
        }
    }

    /**
     * Picks the value source from a text file read through Utils. When the file yields 0, the
     * in-memory field is compared and updated. Otherwise the file is authoritative: it is
     * rewritten and re-read, and the field is left as it was. In that second case, savePreferences
     * keeps writing the earlier field value under PREF_USER_CHECK_COMMANDS_INTERVAL.
     */
    public void setUser_check_commands_interval(int interval) {
        //set preference and send alarm
        int storedInterval = Integer.parseInt(Utils.getIntervalFromTextFile(this.context));
        // Worked case: the file yields 0, the field is 60, and 30 is passed. The field becomes 30
        // and the reset broadcast carries 30. Passing 60 only logs "No changes".
        if(storedInterval == 0){
            if(getUser_check_commands_interval() != interval){
                Log.e("Set Cc_Cmd",""+interval);
                this.userCheckCommandsInterval = interval;
                sendSignalToResetCheckCommandsAlarm(interval);
            }else{
                Log.v("Set CC","No changes");
            }
        }else{
            // Worked case: the file yields 120 and 30 is passed. The file is rewritten, and the
            // broadcast carries the number parsed back from it. Passing 120 only logs.
            if(storedInterval != interval){
                Utils.createCmdQueueCheckTextFile(this.context,interval);
                // The file is read a second time after the write, so the broadcast carries the
                // value parsed from the file rather than the argument. This second parse can also
                // throw NumberFormatException.
                sendSignalToResetCheckCommandsAlarm(Integer.parseInt(Utils.getIntervalFromTextFile(this.context)));
            }else{
                Log.v("Set CMD Check Interval","No changes");
            }
        }
    }

    /**
     * The proof-of-play window is kept as four separate hour and minute ints with no range check.
     * restoreDefaultPreferences resets only the generation flag, so these four keys keep their
     * stored values.
     */
    public int getProof_of_player_start_hour() {
        return proofOfPlayStartHour;
    }

    public void setProof_of_player_start_hour(int proof_of_player_start_hour) {
        this.proofOfPlayStartHour = proof_of_player_start_hour;
    }

    public int getProof_of_player_start_minute() {
        return proofOfPlayStartMinute;
    }

    public void setProof_of_player_start_minute(int proof_of_player_start_minute) {
        this.proofOfPlayStartMinute = proof_of_player_start_minute;
    }

    public int getProof_of_player_end_hour() {
        return proofOfPlayEndHour;
    }

    public void setProof_of_player_end_hour(int proof_of_player_end_hour) {
        this.proofOfPlayEndHour = proof_of_player_end_hour;
    }

    public int getProof_of_player_end_minute() {
        return proofOfPlayEndMinute;
    }

    public void setProof_of_player_end_minute(int proof_of_player_end_minute) {
        this.proofOfPlayEndMinute = proof_of_player_end_minute;
    }

    /**
     * Both restore methods write this flag. The app-locked one uses its parameter, and the full
     * one writes false.
     */
    public boolean isProofOfPlayGen() {
        return proofOfPlayGen;
    }

    public void setProofOfPlayGen(boolean proofOfPlayGen) {
        this.proofOfPlayGen = proofOfPlayGen;
    }

    /**
     * No range check is made, so out-of-range hours or minutes are stored as given. Both restore
     * methods write the reboot flag, hour and minute: one from its parameters, the other as false,
     * 0 and 0.
     */
    public int getRebootHour() {
        return rebootHour;
    }

    public void setRebootHour(int rebootHour) {
        this.rebootHour = rebootHour;
    }

    public int getRebootMinute() {
        return rebootMinute;
    }

    public void setRebootMinute(int rebootMinute) {
        this.rebootMinute = rebootMinute;
    }

    public boolean isReboot() {
        return reboot;
    }

    public void setReboot(boolean reboot) {
        this.reboot = reboot;
    }

    /**
     * Both restore methods write false to this key.
     */
    public boolean isUsbPlaylist() {
        return usbPlaylist;
    }

    public void setUsbPlaylist(boolean usbPlaylist) {
        this.usbPlaylist = usbPlaylist;
    }

    /**
     * restoreDefaultPreferences clears this to an empty string. The app-locked restore leaves it
     * alone.
     */
    public String getPlayerDescription() {
        return playerDescription;
    }

    public void setPlayerDescription(String playerDescription) {
        this.playerDescription = playerDescription;
    }

    /**
     * restoreDefaultAppLockedPreferences writes true to this key whatever its arguments are.
     * restoreDefaultPreferences writes false.
     */
    public boolean isWifiProtection() {
        return wifiProtection;
    }

    public void setWifiProtection(boolean wifiProtection) {
        this.wifiProtection = wifiProtection;
    }

    public String getWifiMac() {
        return wifiMac;
    }

    public void setWifiMac(String wifiMac) {
        this.wifiMac = wifiMac;
    }

    /**
     * restoreDefaultPreferences writes false. The app-locked restore leaves it untouched.
     */
    public boolean isSbpmanager() {
        return sbpmanager;
    }

    public void setSbpmanager(boolean sbpmanager) {
        this.sbpmanager = sbpmanager;
    }

    /**
     * Both restore methods clear this to "" and its timeout to 0.
     */
    public String getPrefAppOnExit() {
        return appOnExit;
    }

    public void setPrefAppOnExit(String prefAppOnExit) {
        this.appOnExit = prefAppOnExit;
    }

    public int getPrefAppOnExitTimeout() {
        return appOnExitTimeout;
    }

    public void setPrefAppOnExitTimeout(int prefAppOnExitTimeout) {
        this.appOnExitTimeout = prefAppOnExitTimeout;
    }

    /**
     * Read and saved, but written by neither restore method.
     */
    public String getSbpPath() {
        return sbpPath;
    }

    public void setSbpPath(String sbpPath) {
        this.sbpPath = sbpPath;
    }

    /**
     * The unprefixed schedule accessors through powerSleepMinute map one-to-one onto the keys that
     * restoreDefaultPreferences resets to 0.
     */
    public int getPowerWakeUpHour() {
        return powerWakeUpHour;
    }

    public void setPowerWakeUpHour(int powerWakeUpHour) {
        this.powerWakeUpHour = powerWakeUpHour;
    }

    public int getPowerWakeUpMinute() {
        return powerWakeUpMinute;
    }

    public void setPowerWakeUpMinute(int powerWakeUpMinute) {
        this.powerWakeUpMinute = powerWakeUpMinute;
    }

    public int getPowerSleepHour() {
        return powerSleepHour;
    }

    public void setPowerSleepHour(int powerSleepHour) {
        this.powerSleepHour = powerSleepHour;
    }

    public int getPowerSleepMinute() {
        return powerSleepMinute;
    }

    public void setPowerSleepMinute(int powerSleepMinute) {
        this.powerSleepMinute = powerSleepMinute;
    }

    public boolean isEnergySavingActive() {
        return energySavingActive;
    }

    public void setEnergySavingActive(boolean energySavingActive) {
        this.energySavingActive = energySavingActive;
    }

    /**
     * An int with 0 as the fallback. No set of allowed values is enforced here.
     */
    public int getPowerOption() {
        return powerOption;
    }

    public void setPowerOption(int powerOption) {
        this.powerOption = powerOption;
    }

    /**
     * The weekday accessors from here through Sunday read and write the fields directly, with no
     * range check. An hour such as 25 is kept and saved as given.
     */
    public int getPowerMonWakeUpHour() {
        return powerMonWakeUpHour;
    }

    public void setPowerMonWakeUpHour(int powerMonWakeUpHour) {
        this.powerMonWakeUpHour = powerMonWakeUpHour;
    }

    public int getPowerMonWakeUpMinute() {
        return powerMonWakeUpMinute;
    }

    public void setPowerMonWakeUpMinute(int powerMonWakeUpMinute) {
        this.powerMonWakeUpMinute = powerMonWakeUpMinute;
    }

    public int getPowerMonSleepHour() {
        return powerMonSleepHour;
    }

    public void setPowerMonSleepHour(int powerMonSleepHour) {
        this.powerMonSleepHour = powerMonSleepHour;
    }

    public int getPowerMonSleepMinute() {
        return powerMonSleepMinute;
    }

    public void setPowerMonSleepMinute(int powerMonSleepMinute) {
        this.powerMonSleepMinute = powerMonSleepMinute;
    }

    public int getPowerTueWakeUpHour() {
        return powerTueWakeUpHour;
    }

    public void setPowerTueWakeUpHour(int powerTueWakeUpHour) {
        this.powerTueWakeUpHour = powerTueWakeUpHour;
    }

    public int getPowerTueWakeUpMinute() {
        return powerTueWakeUpMinute;
    }

    public void setPowerTueWakeUpMinute(int powerTueWakeUpMinute) {
        this.powerTueWakeUpMinute = powerTueWakeUpMinute;
    }

    public int getPowerTueSleepHour() {
        return powerTueSleepHour;
    }

    public void setPowerTueSleepHour(int powerTueSleepHour) {
        this.powerTueSleepHour = powerTueSleepHour;
    }

    public int getPowerTueSleepMinute() {
        return powerTueSleepMinute;
    }

    public void setPowerTueSleepMinute(int powerTueSleepMinute) {
        this.powerTueSleepMinute = powerTueSleepMinute;
    }

    public int getPowerWedWakeUpHour() {
        return powerWedWakeUpHour;
    }

    public void setPowerWedWakeUpHour(int powerWedWakeUpHour) {
        this.powerWedWakeUpHour = powerWedWakeUpHour;
    }

    public int getPowerWedWakeUpMinute() {
        return powerWedWakeUpMinute;
    }

    public void setPowerWedWakeUpMinute(int powerWedWakeUpMinute) {
        this.powerWedWakeUpMinute = powerWedWakeUpMinute;
    }

    public int getPowerWedSleepHour() {
        return powerWedSleepHour;
    }

    public void setPowerWedSleepHour(int powerWedSleepHour) {
        this.powerWedSleepHour = powerWedSleepHour;
    }

    public int getPowerWedSleepMinute() {
        return powerWedSleepMinute;
    }

    public void setPowerWedSleepMinute(int powerWedSleepMinute) {
        this.powerWedSleepMinute = powerWedSleepMinute;
    }

    public int getPowerThuWakeUpHour() {
        return powerThuWakeUpHour;
    }

    public void setPowerThuWakeUpHour(int powerThuWakeUpHour) {
        this.powerThuWakeUpHour = powerThuWakeUpHour;
    }

    public int getPowerThuWakeUpMinute() {
        return powerThuWakeUpMinute;
    }

    public void setPowerThuWakeUpMinute(int powerThuWakeUpMinute) {
        this.powerThuWakeUpMinute = powerThuWakeUpMinute;
    }

    public int getPowerThuSleepHour() {
        return powerThuSleepHour;
    }

    public void setPowerThuSleepHour(int powerThuSleepHour) {
        this.powerThuSleepHour = powerThuSleepHour;
    }

    public int getPowerThuSleepMinute() {
        return powerThuSleepMinute;
    }

    public void setPowerThuSleepMinute(int powerThuSleepMinute) {
        this.powerThuSleepMinute = powerThuSleepMinute;
    }

    public int getPowerFriWakeUpHour() {
        return powerFriWakeUpHour;
    }

    public void setPowerFriWakeUpHour(int powerFriWakeUpHour) {
        this.powerFriWakeUpHour = powerFriWakeUpHour;
    }

    public int getPowerFriWakeUpMinute() {
        return powerFriWakeUpMinute;
    }

    public void setPowerFriWakeUpMinute(int powerFriWakeUpMinute) {
        this.powerFriWakeUpMinute = powerFriWakeUpMinute;
    }

    public int getPowerFriSleepHour() {
        return powerFriSleepHour;
    }

    public void setPowerFriSleepHour(int powerFriSleepHour) {
        this.powerFriSleepHour = powerFriSleepHour;
    }

    public int getPowerFriSleepMinute() {
        return powerFriSleepMinute;
    }

    public void setPowerFriSleepMinute(int powerFriSleepMinute) {
        this.powerFriSleepMinute = powerFriSleepMinute;
    }

    public int getPowerSatWakeUpHour() {
        return powerSatWakeUpHour;
    }

    public void setPowerSatWakeUpHour(int powerSatWakeUpHour) {
        this.powerSatWakeUpHour = powerSatWakeUpHour;
    }

    public int getPowerSatWakeUpMinute() {
        return powerSatWakeUpMinute;
    }

    public void setPowerSatWakeUpMinute(int powerSatWakeUpMinute) {
        this.powerSatWakeUpMinute = powerSatWakeUpMinute;
    }

    public int getPowerSatSleepHour() {
        return powerSatSleepHour;
    }

    public void setPowerSatSleepHour(int powerSatSleepHour) {
        this.powerSatSleepHour = powerSatSleepHour;
    }

    public int getPowerSatSleepMinute() {
        return powerSatSleepMinute;
    }

    public void setPowerSatSleepMinute(int powerSatSleepMinute) {
        this.powerSatSleepMinute = powerSatSleepMinute;
    }

    public int getPowerSunWakeUpHour() {
        return powerSunWakeUpHour;
    }

    public void setPowerSunWakeUpHour(int powerSunWakeUpHour) {
        this.powerSunWakeUpHour = powerSunWakeUpHour;
    }

    public int getPowerSunWakeUpMinute() {
        return powerSunWakeUpMinute;
    }

    public void setPowerSunWakeUpMinute(int powerSunWakeUpMinute) {
        this.powerSunWakeUpMinute = powerSunWakeUpMinute;
    }

    public int getPowerSunSleepHour() {
        return powerSunSleepHour;
    }

    public void setPowerSunSleepHour(int powerSunSleepHour) {
        this.powerSunSleepHour = powerSunSleepHour;
    }

    public int getPowerSunSleepMinute() {
        return powerSunSleepMinute;
    }

    public void setPowerSunSleepMinute(int powerSunSleepMinute) {
        this.powerSunSleepMinute = powerSunSleepMinute;
    }

    /**
     * Loads the stored settings into the fields, each with a fallback used when its key is
     * missing. Any change made through the setters needs a later savePreferences on this same
     * instance to reach storage.
     */
    public PreferencesHelper(Context context) {
        this.context = context;
        // The default shared preferences file for the context. Settings written elsewhere under
        // these keys in that file are what this instance picks up.
        preferences = PreferenceManager.getDefaultSharedPreferences(context);

        // This fallback must equal the value restoreDefaultPreferences writes. Otherwise a reset
        // device and a fresh one would start with different key codes.
        keyCode = preferences.getInt(PREF_KEY_CODE, 3453452);
        license = preferences.getString(PREF_LICENSE, "");
        playerOn = preferences.getBoolean(PREF_PLAYER_ON, false);
        appProtection = preferences.getBoolean(PREF_APP_PROTECTION, false);
        wifiProtection = preferences.getBoolean(PREF_WIFI_PROTECTION, false);
        // Java evaluates the fallback argument before the call, so DeviceMetrics.getAppVersion
        // runs on every construction, even when a version is already stored.
        appVersion = preferences.getInt(PREF_APP_VERSION, DeviceMetrics.getAppVersion(context));
        remoteDesktopId = preferences.getString(PREF_REMOTE_DESKTOP_ID, "");

        currentPlaylist = preferences.getLong(PREF_CURRENT_PLAYLIST, 0L);
        currentPlaylistUpdateDate = preferences.getLong(PREF_PLAYLIST_UPDATE_DATE, 0L);

        currentTemplate = preferences.getLong(PREF_CURRENT_TEMPLATE, 0L);
        currentTemplateUpdateDate = preferences.getLong(PREF_CURRENT_TEMPLATE_UPDATE_DATE, 0L);

        currentContentType = preferences.getLong(CURRENT_CONTENT_TYPE, 0L);

        galleryPath = preferences.getString(PREF_GALLERY_PATH, "");

        lastUpdateSuccessStatusDate = preferences.getLong(PREF_LAST_UPDATE_SUCCESS_STATUS_DATE, 0L);

        userInteraction = preferences.getBoolean(PREF_USER_INTERACTION, false);

        // The fallback here is false, which replaces the true initializer on the field.
        energySaving = preferences.getBoolean(PREF_ENERGY_SAVING, false);

        powerOption = preferences.getInt(PREF_POWER_OPTION, 0);
        powerWakeUpHour = preferences.getInt(PREF_POWER_WAKE_UP_HOUR, 0);
        powerWakeUpMinute = preferences.getInt(PREF_POWER_WAKE_UP_MINUTE, 0);
        powerSleepHour = preferences.getInt(PREF_POWER_SLEEP_HOUR, 0);
        powerSleepMinute = preferences.getInt(PREF_POWER_SLEEP_MINUTE, 0);

        energySavingActive = preferences.getBoolean(PREF_ENERGY_SAVING_ACTIVE, false);

        powerMonWakeUpHour = preferences.getInt(PREF_POWER_MON_WAKE_UP_HOUR, 0);
        powerMonWakeUpMinute = preferences.getInt(PREF_POWER_MON_WAKE_UP_MINUTE, 0);
        powerMonSleepHour = preferences.getInt(PREF_POWER_MON_SLEEP_HOUR, 0);
        powerMonSleepMinute = preferences.getInt(PREF_POWER_MON_SLEEP_MINUTE, 0);

        powerTueWakeUpHour = preferences.getInt(PREF_POWER_TUE_WAKE_UP_HOUR, 0);
        powerTueWakeUpMinute = preferences.getInt(PREF_POWER_TUE_WAKE_UP_MINUTE, 0);
        powerTueSleepHour = preferences.getInt(PREF_POWER_TUE_SLEEP_HOUR, 0);
        powerTueSleepMinute = preferences.getInt(PREF_POWER_TUE_SLEEP_MINUTE, 0);

        powerWedWakeUpHour = preferences.getInt(PREF_POWER_WED_WAKE_UP_HOUR, 0);
        powerWedWakeUpMinute = preferences.getInt(PREF_POWER_WED_WAKE_UP_MINUTE, 0);
        powerWedSleepHour = preferences.getInt(PREF_POWER_WED_SLEEP_HOUR, 0);
        powerWedSleepMinute = preferences.getInt(PREF_POWER_WED_SLEEP_MINUTE, 0);

        powerThuWakeUpHour = preferences.getInt(PREF_POWER_THU_WAKE_UP_HOUR, 0);
        powerThuWakeUpMinute = preferences.getInt(PREF_POWER_THU_WAKE_UP_MINUTE, 0);
        powerThuSleepHour = preferences.getInt(PREF_POWER_THU_SLEEP_HOUR, 0);
        powerThuSleepMinute = preferences.getInt(PREF_POWER_THU_SLEEP_MINUTE, 0);

        powerFriWakeUpHour = preferences.getInt(PREF_POWER_FRI_WAKE_UP_HOUR, 0);
        powerFriWakeUpMinute = preferences.getInt(PREF_POWER_FRI_WAKE_UP_MINUTE, 0);
        powerFriSleepHour = preferences.getInt(PREF_POWER_FRI_SLEEP_HOUR, 0);
        powerFriSleepMinute = preferences.getInt(PREF_POWER_FRI_SLEEP_MINUTE, 0);

        powerSatWakeUpHour = preferences.getInt(PREF_POWER_SAT_WAKE_UP_HOUR, 0);
        powerSatWakeUpMinute = preferences.getInt(PREF_POWER_SAT_WAKE_UP_MINUTE, 0);
        powerSatSleepHour = preferences.getInt(PREF_POWER_SAT_SLEEP_HOUR, 0);
        powerSatSleepMinute = preferences.getInt(PREF_POWER_SAT_SLEEP_MINUTE, 0);

        powerSunWakeUpHour = preferences.getInt(PREF_POWER_SUN_WAKE_UP_HOUR, 0);
        powerSunWakeUpMinute = preferences.getInt(PREF_POWER_SUN_WAKE_UP_MINUTE, 0);
        powerSunSleepHour = preferences.getInt(PREF_POWER_SUN_SLEEP_HOUR, 0);
        powerSunSleepMinute = preferences.getInt(PREF_POWER_SUN_SLEEP_MINUTE, 0);

        sbpPath = preferences.getString(PREF_SBP_PATH, "");

        appOnExit = preferences.getString(PREF_APP_ON_EXIT, "");
        appOnExitTimeout = preferences.getInt(PREF_APP_ON_EXIT_TIMEOUT, 0);

        wifiMac = preferences.getString(PREF_WIFI_MAC, "");

        sbpmanager = preferences.getBoolean(PREF_SBPMANAGER, false);

        reboot = preferences.getBoolean(PREF_REBOOT, false);
        rebootHour = preferences.getInt(PREF_REBOOT_HOUR, 0);
        rebootMinute = preferences.getInt(PREF_REBOOT_MINUTE, 0);

        usbPlaylist = preferences.getBoolean(PREF_USB_PLAYLIST, false);
        playerDescription = preferences.getString(PREF_PLAYER_DESCRIPTION, "");
        proofOfPlayGen = preferences.getBoolean(PREF_PROOF_OF_PLAY_GEN, false);
        proofOfPlayStartHour = preferences.getInt(PREF_PROOF_OF_PLAY_START_HOUR, 0);
        proofOfPlayStartMinute = preferences.getInt(PREF_PROOF_OF_PLAY_START_MINUTE, 0);
        proofOfPlayEndHour = preferences.getInt(PREF_PROOF_OF_PLAY_END_HOUR, 0);
        proofOfPlayEndMinute = preferences.getInt(PREF_PROOF_OF_PLAY_END_MINUTE, 0);

        // The Globals constants serve as fallbacks, and restoreDefaultPreferences writes the same
        // constants back.
        userKeepAliveInterval = preferences.getInt(PREF_USER_KEEP_ALIVE_INTERVAL, Globals.KEEP_ALIVE_DEFAULT_INTERVAL);
        userCheckCommandsInterval = preferences.getInt(PREF_USER_CHECK_COMMANDS_INTERVAL, Globals.CHECK_COMMANDS_DEFAULT_INTERVAL_FOR_LIVE_SERVER);

        // 0 when absent. Combined with setMonitor_interval's change check, this means the first
        // non-zero value set always broadcasts.
        monitorInterval = preferences.getInt(PREF_MONITOR_INTERVAL, 0);
        keepAliveStatus = preferences.getBoolean(PREF_KEEP_ALIVE_STATUS, false);

        timeOfDailyPurge = preferences.getLong(PREF_TIME_OF_DAILY_PURGE, 0L);

        preferences.getBoolean(PREF_FLAG_FOR_SMDT, false);

        registrationId = preferences.getString(PREF_PROPERTY_REG_ID, "");
        oldRegistrationId = preferences.getString(PREF_PROPERTY_OLD_REG_ID, "");

        mouseInteraction = preferences.getBoolean(PREF_MOUSE_INTERACTION, false);

        contentTypeId = preferences.getLong(PLAYER_CONTENT_TYPE_ID,  0L);
        contentPlayType = preferences.getLong(PLAYER_CONTENT_PLAY_TYPE, 0L);

        idOfPlaylistToDownload = preferences.getLong(PREF_DOWNLOAD_PL_ID,0L);
        multizoneAppVersionNameForFirstTime = preferences.getBoolean(PREF_GET_THE_3X_APP_VERSION_FOR_FIRST_TIME, false);

        validContentId = preferences.getLong(VALID_CONTENT_ID,0L);
        validContentUpT = preferences.getLong(VALID_CONTENT_UP_T,0L);
        validContentType = preferences.getLong(VALID_CONTENT_TYPE,0L);
        validPlaylistType = preferences.getLong(VALID_PLAYLIST_TYPE,0L);

        invalidStatus = preferences.getBoolean(INVALID_STATUS,false);
        afterDeleteAndResync = preferences.getBoolean(AFTER_DELETE_AND_RESYNC,false);
        latencyCounter = preferences.getLong(LATENCY_COUNTER,0L);

        mediaFolderEmpty = preferences.getBoolean(IS_MEDIA_FOLDER_EMPTY,false);
        tX = preferences.getInt(translateX, 0);
        tY = preferences.getInt(translateY, 0);

        pushEnabled = preferences.getBoolean(pushyEnabled,false);
        counterForPopLogs = preferences.getInt(COUNTER_FOR_POP_LOGS,0);
        noConnectionErr = preferences.getBoolean(NO_CONNECTION_ERROR_OCCURED, false);
        avoidNoResponseServer = preferences.getBoolean(AVOID_NO_RESPONSE_SERVER, false);
        quitDsa = preferences.getBoolean(QUIT_DSA, false);
        lastManagerVersion = preferences.getString(LAST_MANAGER_VERSION, "");
        popDate = preferences.getString(POP_DATE, "");
        downloadInProgress = preferences.getBoolean(IS_DOWNLOAD_IN_PROGRESS,false);
        skipMediaRenaming = preferences.getBoolean(SKIP_MEDIA_RENAMING,false);
        isButtonShown = preferences.getBoolean(IS_BUTTON_SHOWN,false);
        // The fallback "00:00:00" is a string. The class does not parse it.
        startTime = preferences.getString(START_TIME,"00:00:00");
        commandReboot = preferences.getBoolean(PREF_IS_COMMAND_REBOOT,false);
        // The fallback is 1 rather than 0, unlike the other long settings here.
        playbackType = preferences.getLong(PREF_PLAYBACK_TYPE,1L);
        master = preferences.getBoolean(PREF_MASTER,false);
        masterIp = preferences.getString(PREF_MASTER_IP, "");
        syncPlaylist = preferences.getString(PREF_SYNC_PLAYLIST, "");
        verboseLog = preferences.getInt(PREF_VERBOSE_LOG, 0);
        keyboardTrigger = preferences.getBoolean(KEYBOARD_TRIGGER,false);
        keyboardProperty = preferences.getString(KEYBOARD_PROPERTY,"");
        serverAddress = preferences.getString(SERVER_ADDRESS,"");
        gpioProperty = preferences.getString(GPIO_PROPERTY,"");
        // The fallback is -1, which sets an unset GPIO type apart from a stored 0.
        gpioType = preferences.getInt(GPIO_TYPE,-1);
        // The two GPIO flags have different fallbacks: true for the first and false for the
        // second.
        gpio1High = preferences.getBoolean(GPIO1_HIGH,true);
        gpio2High = preferences.getBoolean(GPIO2_HIGH,false);
        userFolder = preferences.getString(USER_FOLDER,"");
        // The fallback here is true, while restoreDefaultPreferences writes false. So a reset
        // device reads false, and a device with nothing stored reads true.
        verboseMode = preferences.getBoolean(VERBOSE_MODE,true);
        registered = preferences.getBoolean(IS_REGISTERED, false);
        // Long.MAX_VALUE marks both run-once stamps as unset.
        runOnceDate = preferences.getLong(RUN_ONCE_DATE, Long.MAX_VALUE);
        lastRepeatedRunonce = preferences.getLong(LAST_REPEATED_RUNONCE, Long.MAX_VALUE);
    }

    public long getCurrentContentType() {
        return currentContentType;
    }

    public void setCurrentContentType(long currentContentType) {
        this.currentContentType = currentContentType;
    }

    public void setUserInteraction(boolean userInteraction) {
        this.userInteraction = userInteraction;
    }

    /**
     * Returns the boxed field. It is never null after construction unless setPushyEnabled was
     * given null, which would then break savePreferences.
     */
    public Boolean getPushyEnabled() {
        return pushEnabled;
    }

    public void setPushyEnabled(Boolean pushEnabled) {
        this.pushEnabled = pushEnabled;
    }

    /**
     * restoreDefaultPreferences writes this field's current value back, so a full reset keeps the
     * date held by this instance.
     */
    public String getPopDate() {
        return popDate;
    }

    public void setPopDate(String popDate) {
        this.popDate = popDate;
    }

    /**
     * restoreDefaultAppLockedPreferences writes its registrationId parameter here, and
     * restoreDefaultPreferences writes "". The old registration id is written by neither restore
     * method.
     */
    public String getRegistrationId() {
        return registrationId;
    }

    public void setRegistrationId(String registrationId) {
        this.registrationId = registrationId;
    }

    public String getOldRegistrationId() {
        return oldRegistrationId;
    }

    public void setOldRegistrationId(String oldRegistrationId) {
        this.oldRegistrationId = oldRegistrationId;
    }

    public String getGalleryPath() {
        return galleryPath;
    }

    public void setGalleryPath(String galleryPath) {
        this.galleryPath = galleryPath;
    }

    public void setNoConnectionErr(Boolean noConnectionErr) {
        this.noConnectionErr = noConnectionErr;
    }

    public void setAvoidNoResponseServer(Boolean avoidNoResponseServer) {
        this.avoidNoResponseServer = avoidNoResponseServer;
    }

    public void setQuitDSA(Boolean quitDsa) {
        this.quitDsa = quitDsa;
    }

    public void setLastManagerVersion(String lastManagerVersion) {
        this.lastManagerVersion = lastManagerVersion;
    }

    /**
     * Both restore methods write 0 for the current playlist, its update date, the current template
     * and that template's update date.
     */
    public void setCurrentPlaylist(long currentPlaylist) {
        this.currentPlaylist = currentPlaylist;
    }

    public void setCurrentPlaylistUpdateDate(long currentPlaylistUpdateDate) {
        this.currentPlaylistUpdateDate = currentPlaylistUpdateDate;
    }

    public void setCurrentTemplate(long currentTemplate) {
        this.currentTemplate = currentTemplate;
    }

    public void setCurrentTemplateUpdateDate(long currentTemplateUpdateDate) {
        this.currentTemplateUpdateDate = currentTemplateUpdateDate;
    }

    public void setValidContentUpT(long validContentUpT) {
        this.validContentUpT = validContentUpT;
    }

    public void setValidContentId(long validContentId) {
        this.validContentId = validContentId;
    }

    public void setValidContentType(long validContentType) {
        this.validContentType = validContentType;
    }

    public void setValidPlaylistType(long validPlaylistType) {
        this.validPlaylistType = validPlaylistType;
    }

    public void setLatencyCounter(long latencyCounter) {
        this.latencyCounter = latencyCounter;
    }

    public void setInvalidStatus(Boolean invalidStatus) {
        this.invalidStatus = invalidStatus;
    }

    public void setAfterDeleteAndResync(Boolean afterDeleteAndResync) {
        this.afterDeleteAndResync = afterDeleteAndResync;
    }

    /**
     * Saved under PREF_APP_VERSION by savePreferences. Both restore methods overwrite that key
     * with the value from DeviceMetrics.getAppVersion instead of this field.
     */
    public void setAppVersion(int appVersion){this.appVersion = appVersion;}

    public Boolean getInvalidStatus() {
        return invalidStatus;
    }

    public Boolean getAfterDeleteAndResync() {
        return afterDeleteAndResync;
    }

    public long getContentTypeId() {
        return contentTypeId;
    }

    public void setContentTypeId(long contentTypeId) {
        this.contentTypeId = contentTypeId;
    }

    public long getValidContentUpT() {
        return validContentUpT;
    }

    public long getValidContentId() {
        return validContentId;
    }

    public long getValidContentType() {
        return validContentType;
    }

    public long getValidPlaylistType() {
        return validPlaylistType;
    }

    public long getLatencyCounter() {
        return latencyCounter;
    }

    public Boolean getMediaFolderEmpty() {
        return mediaFolderEmpty;
    }

    /**
     * The offsets are plain ints with 0 as the fallback. They are saved by savePreferences and
     * reset by neither restore method.
     */
    public int gettX() {
        return tX;
    }
    public int gettY() {
        return tY;
    }

    public void settX(int tX){ this.tX = tX; }
    public void settY(int tY){ this.tY = tY; }

    public void setMediaFolderEmpty(Boolean mediaFolderEmpty) {
        this.mediaFolderEmpty = mediaFolderEmpty;
    }

    public Boolean getNoConnectionErr() {
        return noConnectionErr;
    }

    public Boolean getAvoidNoResponseServer() {
        return avoidNoResponseServer;
    }

    public long getLastUpdateSuccessStatusDate() {
        return lastUpdateSuccessStatusDate;
    }

    public void setLastUpdateSuccessStatusDate(long lastUpdateSuccessStatusDate) {
        this.lastUpdateSuccessStatusDate = lastUpdateSuccessStatusDate;
    }

    public Boolean getQuitDSA() {
        return quitDsa;
    }

    public String getLastManagerVersion() {
        return lastManagerVersion;
    }

    public long getCurrentPlaylist() {
        return currentPlaylist;
    }

    public long getCurrentPlaylistUpdateDate() {
        return currentPlaylistUpdateDate;
    }

    public long getCurrentTemplate() {
        return currentTemplate;
    }

    public long getCurrentTemplateUpdateDate() {
        return currentTemplateUpdateDate;
    }

    public void setAppProtection(boolean appProtection) {
        this.appProtection = appProtection;
    }

    public void setPlayerOn(boolean playerOn) {
        this.playerOn = playerOn;
    }

    /**
     * An int with a fallback of 0. The class only stores it; any counting is done by callers.
     */
    public int getCounterForPOPLogs() {
        return counterForPopLogs;
    }

    public void setCounterForPOPLogs(int counterForPopLogs) {
        this.counterForPopLogs = counterForPopLogs;
    }

    public boolean isAppProtection() {
        return appProtection;
    }

    public String getLicense() {
        return license;
    }

    /**
     * The fallback is the same constant that restoreDefaultPreferences writes.
     * restoreDefaultAppLockedPreferences writes the caller's keyCode.
     */
    public int getKeyCode() {
        return keyCode;
    }

    public void setKeyCode(int keyCode){
        this.keyCode = keyCode;
    }

    public void setLicense(String license){
        this.license = license;
    }

    public int getAppVersion(){return appVersion;}

    public String getRemoteDesktopId() {
        return remoteDesktopId;
    }

    public void setRemoteDesktopId(String remoteDesktopId) {
        this.remoteDesktopId = remoteDesktopId;
    }

    public boolean isPlayerOn() {
        return playerOn;
    }

    /**
     * Returns the boxed flag. Storing null through setDownloadInProgress would make
     * savePreferences throw when it unboxes the value.
     */
    public Boolean getDownloadInProgress() {
        return downloadInProgress;
    }

    public Boolean getMultizoneAppVersionNameForFirstTime() {
        return multizoneAppVersionNameForFirstTime;
    }

    public void setMultizoneAppVersionNameForFirstTime(Boolean multizoneAppVersionNameForFirstTime) {
        this.multizoneAppVersionNameForFirstTime = multizoneAppVersionNameForFirstTime;
    }

    /**
     * Kept across restoreDefaultPreferences, which writes this field's current value back.
     */
    public long getIdOfPlaylistToDownload() {
        return idOfPlaylistToDownload;
    }

    public void setDownloadInProgress(Boolean downloadInProgress) {
        this.downloadInProgress = downloadInProgress;
    }

    public Boolean getIsButtonShown() {
        return isButtonShown;
    }

    public void setIsButtonShown(Boolean isButtonShown) {
        this.isButtonShown = isButtonShown;
    }

    public void setIdOfPlaylistToDownload(long idOfPlaylistToDownload) {
        this.idOfPlaylistToDownload = idOfPlaylistToDownload;
    }

    public Boolean getCommandReboot() {
        return commandReboot;
    }

    public void setCommandReboot(Boolean commandReboot) {
        this.commandReboot = commandReboot;
    }

    /**
     * Returns 1 when nothing was stored.
     */
    public long getPlaybackType() {
        return playbackType;
    }

    public void setPlaybackType(long playbackType) {
        this.playbackType = playbackType;
    }

    public Boolean getMaster() {
        return master;
    }

    public void setMaster(Boolean master) {
        this.master = master;
    }

    public String getMasterIp() {
        return masterIp;
    }

    public void setMasterIp(String masterIp) {
        this.masterIp = masterIp;
    }

    public String getSyncPlaylist() {
        return syncPlaylist;
    }

    public void setSyncPlaylist(String syncPlaylist) {
        this.syncPlaylist = syncPlaylist;
    }

    /**
     * restoreDefaultPreferences writes back whatever this field holds at the time of the call.
     */
    public int getVerboseLog() {
        return verboseLog;
    }

    public void setVerboseLog(int verboseLog) {
        this.verboseLog = verboseLog;
    }

    public Boolean getKeyboardTrigger() {
        return keyboardTrigger;
    }

    public void setKeyboardTrigger(Boolean keyboardTrigger) {
        this.keyboardTrigger = keyboardTrigger;
    }

    public String getKeyboardProperty() {
        return keyboardProperty;
    }

    public void setKeyboardProperty(String keyboardProperty) {
        this.keyboardProperty = keyboardProperty;
    }

    public String getServerAddress() {
        return serverAddress;
    }

    public void setServerAddress(String serverAddress) {
        this.serverAddress = serverAddress;
    }

    public String getGpioProperty() {
        return gpioProperty;
    }

    public void setGpioProperty(String gpioProperty) {
        this.gpioProperty = gpioProperty;
    }

    /**
     * Returns -1 when nothing was stored.
     */
    public int getGpioType() {
        return gpioType;
    }

    public void setGpioType(int gpioType) {
        this.gpioType = gpioType;
    }

    public Boolean getGpio1High() {
        return gpio1High;
    }

    public void setGpio1High(Boolean gpio1High) {
        this.gpio1High = gpio1High;
    }

    public Boolean getGpio2High() {
        return gpio2High;
    }

    public void setGpio2High(Boolean gpio2High) {
        this.gpio2High = gpio2High;
    }

    public String getUserFolder() {
        return userFolder;
    }

    public void setUserFolder(String userFolder) {
        this.userFolder = userFolder;
    }

    /**
     * Boxes the primitive field on return. setVerboseMode unboxes its argument, so passing null
     * throws NullPointerException at the call rather than at save time.
     */
    public Boolean getVerboseMode() {
        return verboseMode;
    }

    public void setVerboseMode(Boolean verboseMode) {
        this.verboseMode = verboseMode;
    }

    /**
     * The value is boxed from a primitive and so is never null. Neither restore method writes
     * IS_REGISTERED, so registration state survives both resets.
     */
    public Boolean isRegistered() {
        return registered;
    }

    /**
     * Unboxes its argument, so null throws here.
     */
    public void setRegisterStatus(Boolean registered) {
        this.registered = registered;
    }

    /**
     * Returns Long.MAX_VALUE when no date was stored.
     */
    public Long getRunOnceDate() {
        return runOnceDate;
    }

    public void setRunOnceDate(Long runOnceDate) {
        this.runOnceDate = runOnceDate;
    }

    public Long getLastRepeatedRunonce() {
        return lastRepeatedRunonce;
    }

    public void setLastRepeatedRunonce(Long lastRepeatedRunonce) {
        this.lastRepeatedRunonce = lastRepeatedRunonce;
    }

    /**
     * Writes a partial reset straight to storage. Playback state is zeroed, the caller's values
     * are stored for licensing, protection, interaction, reboot, proof-of-play and the intervals,
     * and wifi protection is forced on. The power schedules, device identity and most other keys
     * are left alone. None of the fields change, so this instance still returns the old values,
     * and a later savePreferences on it overwrites these writes.
     */
    public void restoreDefaultAppLockedPreferences(String registrationId, int keyCode, String license, boolean playerOn,
                                                   boolean appProtection, boolean userInteraction, boolean reboot, int rebootHour,
                                                   int rebootMinute, boolean proofOfPlayGen, int userKeepAliveInterval,
                                                   int userCheckCommandsInterval, boolean keepAliveStatus) {
        // Nothing written to the editor is visible to readers until apply is called at the end.
        SharedPreferences.Editor editor = preferences.edit();

        editor.putInt(PREF_KEY_CODE, keyCode);
        editor.putString(PREF_LICENSE, license);
        editor.putBoolean(PREF_PLAYER_ON, playerOn);
        editor.putBoolean(PREF_APP_PROTECTION, appProtection);
        // True is written here whatever the arguments are, unlike restoreDefaultPreferences, which
        // writes false for the same key.
        editor.putBoolean(PREF_WIFI_PROTECTION, true);
        editor.putInt(PREF_APP_VERSION, DeviceMetrics.getAppVersion(context));
        // The caller supplies the registration id; the old registration id key is not touched.
        editor.putString(PREF_PROPERTY_REG_ID, registrationId);
        editor.putLong(PREF_CURRENT_PLAYLIST, 0L);
        editor.putLong(PREF_PLAYLIST_UPDATE_DATE, 0L);
        editor.putLong(PREF_CURRENT_TEMPLATE, 0L);
        editor.putLong(PREF_CURRENT_TEMPLATE_UPDATE_DATE, 0L);
        editor.putString(PREF_GALLERY_PATH, "");
        editor.putLong(PREF_LAST_UPDATE_SUCCESS_STATUS_DATE, 0L);
        editor.putBoolean(PREF_USER_INTERACTION, userInteraction);

        editor.putString(PREF_APP_ON_EXIT, "");
        editor.putInt(PREF_APP_ON_EXIT_TIMEOUT, 0);

        editor.putBoolean(PREF_REBOOT, reboot);
        editor.putInt(PREF_REBOOT_HOUR, rebootHour);
        editor.putInt(PREF_REBOOT_MINUTE, rebootMinute);
        editor.putBoolean(PREF_USB_PLAYLIST, false);
        editor.putBoolean(PREF_PROOF_OF_PLAY_GEN, proofOfPlayGen);
        editor.putInt(PREF_USER_KEEP_ALIVE_INTERVAL, userKeepAliveInterval);
        editor.putInt(PREF_USER_CHECK_COMMANDS_INTERVAL, userCheckCommandsInterval);
        editor.putBoolean(PREF_KEEP_ALIVE_STATUS, keepAliveStatus);
        // Uses the instance's timeOfDailyPurge field, because the parameter list has no purge
        // time.
        editor.putLong(PREF_TIME_OF_DAILY_PURGE, timeOfDailyPurge);

        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // this method returns before the data is on disk.
        editor.apply();
    }

    /**
     * Resets most settings to fixed fallbacks in storage, matching the constructor's fallbacks for
     * the same keys, except that VERBOSE_MODE gets false. The pending download id, the
     * proof-of-play date and the verbose log level are kept by copying this instance's fields. The
     * weekday schedules, device identity fields and many status flags are not written. The fields
     * themselves are left unchanged.
     */
    public void restoreDefaultPreferences() {

        SharedPreferences.Editor editor = preferences.edit();

        // This must stay equal to the constructor's fallback for PREF_KEY_CODE.
        editor.putInt(PREF_KEY_CODE, 3453452);
        editor.putString(PREF_LICENSE, "");
        editor.putBoolean(PREF_PLAYER_ON, false);
        editor.putBoolean(PREF_APP_PROTECTION, false);
        editor.putBoolean(PREF_WIFI_PROTECTION, false);
        editor.putInt(PREF_APP_VERSION, DeviceMetrics.getAppVersion(context));
        editor.putString(PREF_PROPERTY_REG_ID, "");
        editor.putLong(PREF_CURRENT_PLAYLIST, 0L);
        editor.putLong(PREF_PLAYLIST_UPDATE_DATE, 0L);
        editor.putLong(PREF_CURRENT_TEMPLATE, 0L);
        editor.putLong(PREF_CURRENT_TEMPLATE_UPDATE_DATE, 0L);
        editor.putString(PREF_GALLERY_PATH, "");
        editor.putLong(PREF_LAST_UPDATE_SUCCESS_STATUS_DATE, 0L);
        editor.putBoolean(PREF_USER_INTERACTION, false);

        editor.putInt(PREF_POWER_OPTION, 0);
        editor.putBoolean(PREF_ENERGY_SAVING, false);
        editor.putInt(PREF_POWER_WAKE_UP_HOUR, 0);
        editor.putInt(PREF_POWER_WAKE_UP_MINUTE, 0);
        editor.putInt(PREF_POWER_SLEEP_HOUR, 0);
        editor.putInt(PREF_POWER_SLEEP_MINUTE, 0);

        editor.putString(PREF_APP_ON_EXIT, "");
        editor.putInt(PREF_APP_ON_EXIT_TIMEOUT, 0);

        editor.putBoolean(PREF_SBPMANAGER, false);

        editor.putBoolean(PREF_REBOOT, false);
        editor.putInt(PREF_REBOOT_HOUR, 0);
        editor.putInt(PREF_REBOOT_MINUTE, 0);

        editor.putBoolean(PREF_USB_PLAYLIST, false);
        editor.putString(PREF_PLAYER_DESCRIPTION, "");

        editor.putBoolean(PREF_PROOF_OF_PLAY_GEN, false);


        // The same Globals fallbacks the constructor uses, so a reset and a fresh install read the
        // same intervals. No alarm broadcast is sent from here.
        editor.putInt(PREF_USER_KEEP_ALIVE_INTERVAL, Globals.KEEP_ALIVE_DEFAULT_INTERVAL);
        editor.putInt(PREF_USER_CHECK_COMMANDS_INTERVAL, Globals.CHECK_COMMANDS_DEFAULT_INTERVAL_FOR_LIVE_SERVER);

        editor.putBoolean(PREF_KEEP_ALIVE_STATUS,false);

        // Only the content type id is reset. PLAYER_CONTENT_PLAY_TYPE and CURRENT_CONTENT_TYPE
        // keep their stored values.
        editor.putLong(PLAYER_CONTENT_TYPE_ID, 0L);

        editor.putLong(PREF_TIME_OF_DAILY_PURGE, 0L);
        editor.putBoolean(PREF_MOUSE_INTERACTION, false);

        // The field values written here and in the next two writes are the ones this instance
        // holds now. They carry over through the reset.
        editor.putLong(PREF_DOWNLOAD_PL_ID,idOfPlaylistToDownload);

        editor.putString(POP_DATE, popDate);

        editor.putInt(PREF_VERBOSE_LOG, verboseLog);
        // false differs from the constructor's true fallback for this key.
        editor.putBoolean(VERBOSE_MODE, false);

        // commit writes synchronously before returning, unlike the apply used by the other two
        // writers. A read that starts after this method returns therefore sees the reset values on
        // disk.
        editor.commit();
    }

    /**
     * Writes the fields back under their keys in one editor transaction, so this instance's
     * in-memory state becomes the stored state. Keys not listed here, such as PREF_FLAG_FOR_SMDT,
     * keep whatever was stored. Because this writes the fields, any restore done since this
     * instance was built is overwritten for the keys listed.
     */
    public void savePreferences() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(PREF_KEY_CODE, keyCode);
        editor.putString(PREF_LICENSE, license);
        editor.putBoolean(PREF_PLAYER_ON, playerOn);
        editor.putBoolean(PREF_APP_PROTECTION, appProtection);
        editor.putBoolean(PREF_WIFI_PROTECTION, wifiProtection);
        // Saves the field, which setAppVersion may have changed, rather than asking DeviceMetrics
        // as the restore methods do.
        editor.putInt(PREF_APP_VERSION, appVersion);
        editor.putString(PREF_REMOTE_DESKTOP_ID, remoteDesktopId);
        editor.putString(PREF_PROPERTY_REG_ID, registrationId);
        editor.putString(PREF_PROPERTY_OLD_REG_ID, oldRegistrationId);

        editor.putLong(PREF_CURRENT_PLAYLIST, currentPlaylist);
        editor.putLong(PREF_PLAYLIST_UPDATE_DATE, currentPlaylistUpdateDate);

        editor.putLong(PREF_CURRENT_TEMPLATE, currentTemplate);
        editor.putLong(PREF_CURRENT_TEMPLATE_UPDATE_DATE, currentTemplateUpdateDate);

        editor.putLong(CURRENT_CONTENT_TYPE, currentContentType);

        editor.putString(PREF_GALLERY_PATH, galleryPath);

        editor.putLong(PREF_LAST_UPDATE_SUCCESS_STATUS_DATE, lastUpdateSuccessStatusDate);

        editor.putBoolean(PREF_USER_INTERACTION, userInteraction);

        // Writes the plain schedule group, then PREF_ENERGY_SAVING_ACTIVE, then each weekday's
        // four values.
        editor.putInt(PREF_POWER_OPTION, powerOption);
        editor.putBoolean(PREF_ENERGY_SAVING, energySaving);
        editor.putInt(PREF_POWER_WAKE_UP_HOUR, powerWakeUpHour);
        editor.putInt(PREF_POWER_WAKE_UP_MINUTE, powerWakeUpMinute);
        editor.putInt(PREF_POWER_SLEEP_HOUR, powerSleepHour);
        editor.putInt(PREF_POWER_SLEEP_MINUTE, powerSleepMinute);
        editor.putBoolean(PREF_ENERGY_SAVING_ACTIVE, energySavingActive);

        editor.putInt(PREF_POWER_MON_WAKE_UP_HOUR, powerMonWakeUpHour);
        editor.putInt(PREF_POWER_MON_WAKE_UP_MINUTE, powerMonWakeUpMinute);
        editor.putInt(PREF_POWER_MON_SLEEP_HOUR, powerMonSleepHour);
        editor.putInt(PREF_POWER_MON_SLEEP_MINUTE, powerMonSleepMinute);

        editor.putInt(PREF_POWER_TUE_WAKE_UP_HOUR, powerTueWakeUpHour);
        editor.putInt(PREF_POWER_TUE_WAKE_UP_MINUTE, powerTueWakeUpMinute);
        editor.putInt(PREF_POWER_TUE_SLEEP_HOUR, powerTueSleepHour);
        editor.putInt(PREF_POWER_TUE_SLEEP_MINUTE, powerTueSleepMinute);

        editor.putInt(PREF_POWER_WED_WAKE_UP_HOUR, powerWedWakeUpHour);
        editor.putInt(PREF_POWER_WED_WAKE_UP_MINUTE, powerWedWakeUpMinute);
        editor.putInt(PREF_POWER_WED_SLEEP_HOUR, powerWedSleepHour);
        editor.putInt(PREF_POWER_WED_SLEEP_MINUTE, powerWedSleepMinute);

        editor.putInt(PREF_POWER_THU_WAKE_UP_HOUR, powerThuWakeUpHour);
        editor.putInt(PREF_POWER_THU_WAKE_UP_MINUTE, powerThuWakeUpMinute);
        editor.putInt(PREF_POWER_THU_SLEEP_HOUR, powerThuSleepHour);
        editor.putInt(PREF_POWER_THU_SLEEP_MINUTE, powerThuSleepMinute);

        editor.putInt(PREF_POWER_FRI_WAKE_UP_HOUR, powerFriWakeUpHour);
        editor.putInt(PREF_POWER_FRI_WAKE_UP_MINUTE, powerFriWakeUpMinute);
        editor.putInt(PREF_POWER_FRI_SLEEP_HOUR, powerFriSleepHour);
        editor.putInt(PREF_POWER_FRI_SLEEP_MINUTE, powerFriSleepMinute);

        editor.putInt(PREF_POWER_SAT_WAKE_UP_HOUR, powerSatWakeUpHour);
        editor.putInt(PREF_POWER_SAT_WAKE_UP_MINUTE, powerSatWakeUpMinute);
        editor.putInt(PREF_POWER_SAT_SLEEP_HOUR, powerSatSleepHour);
        editor.putInt(PREF_POWER_SAT_SLEEP_MINUTE, powerSatSleepMinute);

        editor.putInt(PREF_POWER_SUN_WAKE_UP_HOUR, powerSunWakeUpHour);
        editor.putInt(PREF_POWER_SUN_WAKE_UP_MINUTE, powerSunWakeUpMinute);
        editor.putInt(PREF_POWER_SUN_SLEEP_HOUR, powerSunSleepHour);
        editor.putInt(PREF_POWER_SUN_SLEEP_MINUTE, powerSunSleepMinute);

        editor.putString(PREF_SBP_PATH, sbpPath);

        editor.putString(PREF_APP_ON_EXIT, appOnExit);
        editor.putInt(PREF_APP_ON_EXIT_TIMEOUT, appOnExitTimeout);

        editor.putString(PREF_WIFI_MAC, wifiMac);
        editor.putBoolean(PREF_SBPMANAGER, sbpmanager);

        editor.putBoolean(PREF_REBOOT, reboot);
        editor.putInt(PREF_REBOOT_HOUR, rebootHour);
        editor.putInt(PREF_REBOOT_MINUTE, rebootMinute);

        editor.putBoolean(PREF_USB_PLAYLIST, usbPlaylist);
        editor.putString(PREF_PLAYER_DESCRIPTION, playerDescription);

        editor.putBoolean(PREF_PROOF_OF_PLAY_GEN, proofOfPlayGen);
        editor.putInt(PREF_PROOF_OF_PLAY_START_HOUR, proofOfPlayStartHour);
        editor.putInt(PREF_PROOF_OF_PLAY_START_MINUTE, proofOfPlayStartMinute);
        editor.putInt(PREF_PROOF_OF_PLAY_END_HOUR, proofOfPlayEndHour);
        editor.putInt(PREF_PROOF_OF_PLAY_END_MINUTE, proofOfPlayEndMinute);


        editor.putInt(PREF_USER_KEEP_ALIVE_INTERVAL, userKeepAliveInterval);
        editor.putInt(PREF_USER_CHECK_COMMANDS_INTERVAL, userCheckCommandsInterval);
        editor.putInt(PREF_MONITOR_INTERVAL, monitorInterval);

        editor.putLong(PLAYER_CONTENT_TYPE_ID, contentTypeId);
        editor.putLong(PLAYER_CONTENT_PLAY_TYPE, contentPlayType);
        editor.putLong(PREF_DOWNLOAD_PL_ID, idOfPlaylistToDownload);

        editor.putBoolean(PREF_KEEP_ALIVE_STATUS,keepAliveStatus);
        editor.putLong(PREF_TIME_OF_DAILY_PURGE, timeOfDailyPurge);
        editor.putBoolean(PREF_MOUSE_INTERACTION, mouseInteraction);
        // From here on, several values are boxed Booleans that putBoolean unboxes. A null stored
        // through any of their setters throws NullPointerException partway through, before apply
        // is reached, so none of these writes are persisted.
        editor.putBoolean(PREF_GET_THE_3X_APP_VERSION_FOR_FIRST_TIME, multizoneAppVersionNameForFirstTime);

        editor.putLong(VALID_CONTENT_ID,validContentId);
        editor.putLong(VALID_CONTENT_UP_T, validContentUpT);
        editor.putLong(VALID_CONTENT_TYPE, validContentType);
        editor.putLong(VALID_PLAYLIST_TYPE, validPlaylistType);

        editor.putBoolean(INVALID_STATUS, invalidStatus);
        editor.putBoolean(AFTER_DELETE_AND_RESYNC,afterDeleteAndResync);
        editor.putLong(LATENCY_COUNTER,latencyCounter);
        editor.putBoolean(IS_MEDIA_FOLDER_EMPTY,mediaFolderEmpty);
        editor.putInt(translateX,tX);
        editor.putInt(translateY,tY);

        editor.putBoolean(pushyEnabled,pushEnabled);
        editor.putInt(COUNTER_FOR_POP_LOGS, counterForPopLogs);
        editor.putBoolean(NO_CONNECTION_ERROR_OCCURED, noConnectionErr);
        editor.putBoolean(AVOID_NO_RESPONSE_SERVER, avoidNoResponseServer);
        editor.putBoolean(QUIT_DSA, quitDsa);
        editor.putString(LAST_MANAGER_VERSION, lastManagerVersion);
        editor.putString(POP_DATE, popDate);

        editor.putBoolean(IS_DOWNLOAD_IN_PROGRESS, downloadInProgress);
        editor.putBoolean(SKIP_MEDIA_RENAMING, skipMediaRenaming);
        editor.putBoolean(IS_BUTTON_SHOWN, isButtonShown);
        editor.putString(START_TIME, startTime);
        editor.putBoolean(PREF_IS_COMMAND_REBOOT,commandReboot);
        editor.putLong(PREF_PLAYBACK_TYPE,playbackType);
        editor.putBoolean(PREF_MASTER,master);
        editor.putString(PREF_MASTER_IP, masterIp);

        editor.putString(PREF_SYNC_PLAYLIST, syncPlaylist);
        editor.putInt(PREF_VERBOSE_LOG, verboseLog);

        editor.putBoolean(KEYBOARD_TRIGGER, keyboardTrigger);
        editor.putString(KEYBOARD_PROPERTY, keyboardProperty);
        editor.putString(SERVER_ADDRESS, serverAddress);
        editor.putString(GPIO_PROPERTY, gpioProperty);
        editor.putInt(GPIO_TYPE, gpioType);
        editor.putBoolean(GPIO1_HIGH, gpio1High);
        editor.putBoolean(GPIO2_HIGH, gpio2High);
        editor.putString(USER_FOLDER, userFolder);
        editor.putBoolean(VERBOSE_MODE, verboseMode);
        editor.putBoolean(IS_REGISTERED, registered);
        // Writes Long.MAX_VALUE back if the run-once stamps were never set, which keeps them
        // reading as unset.
        editor.putLong(RUN_ONCE_DATE, runOnceDate);
        editor.putLong(LAST_REPEATED_RUNONCE, lastRepeatedRunonce);

        // An asynchronous disk write. Callers that need the data on disk before continuing do not
        // get that guarantee here, unlike with restoreDefaultPreferences.
        editor.apply();
    }

    /**
     * Sends "Reset_Monitor_Alarm" with the new interval in the "interval" extra.
     * LocalBroadcastManager delivers only to receivers registered with it in this app's process,
     * and only if their filter uses this exact action string.
     */
    private void sendSignalToResetMonitorAlarm(int interval) {
        Intent intent = new Intent("Reset_Monitor_Alarm");
        intent.putExtra("interval", interval);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Same delivery as the monitor signal, but with the action "Reset_Keep_Alive_Alarm". It is
     * sent only from setUser_keep_alive_interval after the value changes.
     */
    private void sendSignalToResetKeepAliveAlarm(int interval) {
        Intent intent = new Intent("Reset_Keep_Alive_Alarm");
        intent.putExtra("interval", interval);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Sends "Reset_Check_Commands_Alarm". Its "interval" extra comes either from the field path or
     * from the value parsed back from the interval text file, depending on which branch of
     * setUser_check_commands_interval ran.
     */
    private void sendSignalToResetCheckCommandsAlarm(int interval) {
        Intent intent = new Intent("Reset_Check_Commands_Alarm");
        intent.putExtra("interval", interval);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
