/*
 * Gathers the player's static helpers around shared state: a kept application context that lets
 * some callers pass a null context or none, and the pending command id list in
 * CommandsArrayListSingleton, which askServerCommands fills and any failed server call empties.
 * Server calls are Volley requests queued on AppController, and a command id above 0 has its
 * result reported through sendCommandResultToServer once the call has an outcome. Status building
 * and command execution run on new threads, while log lines pass through a single-thread executor
 * so they keep call order. Files sit under the sbp path from PreferencesHelper, with one-line
 * settings files in its Configuration folder. Power saving turns daily or per-weekday sleep and
 * wake times into a window test and alarms.
 */
package esrg.digitalsignage.standbyplayer.util;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.smdt.SmdtManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.PowerManager;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import esrg.digitalsignage.standbyplayer.MainActivity;
import esrg.digitalsignage.standbyplayer.PlaylistManager;
import esrg.digitalsignage.standbyplayer.PreferencesHelper;
import esrg.digitalsignage.standbyplayer.assynctasks.MediaCopyAsync;
import esrg.digitalsignage.standbyplayer.assynctasks.SendCommandResultAssynctask;
import esrg.digitalsignage.standbyplayer.assynctasks.SendProofOfPlayAssynctask;
import esrg.digitalsignage.standbyplayer.assynctasks.WriteToLogAssynctask;
import esrg.digitalsignage.standbyplayer.bean.GalleryItem;
import esrg.digitalsignage.standbyplayer.bean.MediaItem;
import esrg.digitalsignage.standbyplayer.bean.ProofOfPlayItem;
import esrg.digitalsignage.standbyplayer.bean.TemplateItem;
import esrg.digitalsignage.standbyplayer.bean.ZoneItem;
import esrg.digitalsignage.standbyplayer.db.DatabaseControl;
import esrg.digitalsignage.standbyplayer.network.AppController;
import esrg.digitalsignage.standbyplayer.network.GcmIntentService;
import esrg.digitalsignage.standbyplayer.services.AlarmPowerReceiver;
import esrg.digitalsignage.standbyplayer.services.EnergySavingService;
import esrg.digitalsignage.standbyplayer.services.ProofOfPlayAlarm;
import esrg.digitalsignage.standbyplayer.services.RemoteMessageServiceServiceConnection;
import esrg.digitalsignage.standbyplayer.services.powersaving.CheckDayOfWeek;
import esrg.digitalsignage.standbyplayer.services.powersaving.WakeUpAt;
import esrg.digitalsignage.standbyplayer.singleton.CommandsArrayListSingleton;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.apache.commons.io.FileUtils;
import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers shared by the whole player: log, files, server calls, power saving and the
 * companion manager app.
 */
public class Utils {

    /** Set by CodeFragment after a registration answer. */
    public static boolean downloadFinished;

    /**
     * Folder under the sbp path that holds the one-line settings files read and written through
     * configFile.
     */
    private static final String CONFIGURATION_PATH = "/Configuration";
    /**
     * 5 * 1024 * 1024 = 5,242,880 bytes; purgeLogFile empties the log only when it is strictly
     * larger than this.
     */
    private static final long MAX_LOG_SIZE = 5 * 1024 * 1024;
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
     */
    private static final long DAY_MS = 24 * 60 * 60 * 1000L;

    /** Log lines are written one at a time, in call order, apart from the shared AsyncTask executors. */
    private static final Executor LOG_EXECUTOR = Executors.newSingleThreadExecutor();

    /**
     * Static, so it outlives whatever set it; setMainContext stores the application context, so no
     * activity is held here.
     */
    private static Context mainContext;
    /**
     * The last alarm set in this process; in a fresh process it is null, and
     * cancelProofOfPlayAlarm then cancels through AlarmManager instead.
     */
    private static ProofOfPlayAlarm proofOfPlayAlarm;

    public static void setMainContext(Context context) {
        mainContext = context.getApplicationContext();
    }

    /** The context kept by setMainContext, else the application: for members called without one. */
    private static Context appContext() {
        // Either source may still be null early in start-up; writeToLog and createPOPFileInDir
        // handle a null result.
        return mainContext != null ? mainContext : AppController.getInstance();
    }

    //region Log and files

    public static void writeToLog(Context context, String tag, String msg) {
        // A null context falls back to the kept one; with neither, the line goes to logcat only
        // and never reaches the log file.
        Context c = context != null ? context : appContext();
        if (c == null) {
            Log.i(tag, msg);
            return;
        }
        // Each line is a WriteToLogAssynctask on the single-thread LOG_EXECUTOR, so lines are
        // written one at a time in the order the calls were made.
        new WriteToLogAssynctask(c).executeOnExecutor(LOG_EXECUTOR, tag, msg);
    }

    /**
     * The message goes to logcat and, through the kept context, to the log file.
     */
    public static void contextErr(String where) {
        Log.e(where, "Context is null");
        writeToLog(null, where, "Context is null.");
    }

    /** Empties Log/log.txt once it is larger than MAX_LOG_SIZE and records the time of the check. */
    public static void purgeLogFile(Context context) {
        PreferencesHelper prefs = new PreferencesHelper(context);
        File log = new File(prefs.getSbpPath() + Globals.LOG_PATH, "log.txt");
        // length() is 0 for a missing file, so a log that does not exist is never purged.
        if (log.length() > MAX_LOG_SIZE) {
            // Writing an empty string without append truncates the file; the purge message below
            // is queued afterwards and becomes the first line of the fresh log.
            writeText(log, "", false);
            writeToLog(context, Utils.class.getName(), "Log file was larger than " + MAX_LOG_SIZE + " bytes and has been purged.");
        }
        // The time is stored even when nothing was purged, so the next purge check counts 24 hours
        // from this check.
        prefs.setTimeOfDailyPurge(System.currentTimeMillis());
        prefs.savePreferences();
    }

    public static void checkIf24HoursHavePassedSinceLastLogPurge(Context context) {
        // Example: a purge stored at 08:00 yesterday and now 08:00 today gives exactly DAY_MS, and
        // >= lets it purge; at 07:59 it still waits.
        if (System.currentTimeMillis() - new PreferencesHelper(context).getTimeOfDailyPurge() >= DAY_MS)
            purgeLogFile(context);
    }

    public static boolean checkIfFileExits(String path) {
        return new File(path).exists();
    }

    /** A bare file name (as a gallery item's) means that file in the Media folder. */
    public static void deleteFile(String path) {
        // A relative path is resolved against the Media folder: "clip.mp4" becomes
        // <sbpPath><MEDIA_ITEMS_PATH>/clip.mp4. With no context at all, the relative path is tried
        // as it stands, against the working directory.
        File file = new File(path);
        if (!file.isAbsolute() && appContext() != null)
            file = new File(new PreferencesHelper(appContext()).getSbpPath() + Globals.MEDIA_ITEMS_PATH, path);
        // A missing file is not an error; only a failed delete of an existing file is logged, and
        // only to logcat.
        if (file.exists() && !file.delete())
            Log.e("Utils", "Could not delete " + file.getPath());
    }

    /** Deletes the folder with everything in it. */
    public static void deleteDir(File dir) {
        // commons-io deleteQuietly removes files and folders recursively and returns false instead
        // of throwing, so a failed delete goes unreported.
        FileUtils.deleteQuietly(dir);
    }

    public static String readFile(String path) throws IOException {
        // Reads the whole file as UTF-8; a missing file throws IOException, which readNumber turns
        // into its default.
        return FileUtils.readFileToString(new File(path), "UTF-8");
    }

    private static void writeText(File file, String text, boolean append) {
        try {
            // commons-io creates missing parent folders before writing, so the Configuration, POP
            // and dsa_remote folders need no mkdirs before writeText.
            FileUtils.writeStringToFile(file, text, "UTF-8", append);
        } catch (IOException e) {
            // Failures are only logged, never thrown, so callers cannot tell whether the file was
            // written.
            writeToLog(null, Utils.class.getName(), "Could not write " + file.getPath() + ": " + e.toString());
        }
    }

    /** Whole number held in a text file, or dflt when the file is missing or holds no number. */
    private static String readNumber(File file, String dflt) {
        try {
            // Parsing and printing again normalises the text: " 15\n" and "015" both give "15",
            // while "1.5" or an empty file throws NumberFormatException and yields dflt.
            return String.valueOf(Integer.parseInt(readFile(file.getPath()).trim()));
        } catch (IOException | NumberFormatException e) {
            return dflt;
        }
    }

    /**
     * Both overloads resolve to <sbpPath>/Configuration/<name>; this one takes the path directly
     * when a PreferencesHelper is already at hand.
     */
    private static File configFile(String sbpPath, String name) {
        return new File(sbpPath + CONFIGURATION_PATH, name);
    }

    private static File configFile(Context context, String name) {
        return configFile(new PreferencesHelper(context).getSbpPath(), name);
    }

    /**
     * Only the file's presence is tested; its contents are not read.
     */
    public static boolean registerFileExists(PreferencesHelper helper) {
        return configFile(helper.getSbpPath(), "register_info.txt").exists();
    }

    public static boolean cameraTypeFileExists(PreferencesHelper helper) {
        return configFile(helper.getSbpPath(), "camera_type.txt").exists();
    }

    public static boolean checkSecurityModeFile(Context context) {
        return configFile(context, "security_mode.txt").exists();
    }

    /**
     * The security mode is a flag file: creating it empty is enough for checkSecurityModeFile to
     * report true.
     */
    public static void createSecurityModeFile(Context context) {
        writeText(configFile(context, "security_mode.txt"), "", false);
    }

    /** The daily reboot setting, in the one-line form of config-sync.txt. */
    public static void createRebootTimesTextFile(Context context) {
        PreferencesHelper prefs = new PreferencesHelper(context);
        // Example: reboot enabled at 3:05 writes "ENABLED REBOOT: TRUE | TIME: 03:05"; Locale.UK
        // keeps the digits ASCII whatever the device locale is.
        writeText(configFile(prefs.getSbpPath(), "reboot_times.txt"), String.format(Locale.UK, "ENABLED REBOOT: %s | TIME: %02d:%02d",
                prefs.isReboot() ? "TRUE" : "FALSE", prefs.getRebootHour(), prefs.getRebootMinute()), false);
    }

    /** Minutes between command checks; "0" when the file gives none. */
    public static String getIntervalFromTextFile(Context context) {
        // A missing or unreadable file yields "0"; the interval comes back as text, and the caller
        // parses it.
        return readNumber(configFile(context, "cmd_queue_check.txt"), "0");
    }

    public static void createCmdQueueCheckTextFile(Context context, int interval) {
        // Overwrites the file, so only the latest interval is kept.
        writeText(configFile(context, "cmd_queue_check.txt"), String.valueOf(interval), false);
    }

    /** Minutes between run-once repeats; "-1" (no repeat) when the file gives none. */
    public static String getIntervalForRunOnce(Context context) {
        // Example: a file holding "30" returns "30", and a missing file returns "-1".
        return readNumber(configFile(context, "runonce_interval.txt"), "-1");
    }

    /** Writes dsa_remote/dsa_config.json on external storage, or in the app's files when that fails. */
    public static void createRemoteFile(Context context, String json) {
        File dir = new File(Environment.getExternalStorageDirectory(), "dsa_remote");
        // When the external folder is absent and cannot be created, the app's private files folder
        // is used instead.
        if (!dir.exists() && !dir.mkdirs())
            dir = new File(context.getFilesDir(), "dsa_remote");
        writeText(new File(dir, "dsa_config.json"), json, false);
    }

    public static String createRemoteDesktopId() {
        // A random version 4 UUID, different on every call, so callers must store it if it has to
        // stay the same.
        return UUID.randomUUID().toString();
    }

    /** Records one play: a proof_of_play row and a line in POP/pop.txt (date,media,playlist,gallery,seconds). */
    public static void createPOPFileInDir(Context context, MediaItem item) {
        Context c = context != null ? context : appContext();
        // Without a context or an item, the play is dropped silently: neither the row nor the line
        // is written.
        if (c == null || item == null)
            return;
        ProofOfPlayItem pop = new ProofOfPlayItem();
        pop.setMediaId(item.getId());
        pop.setPlaylistId(item.getPlaylistId());
        pop.setGalleryId(item.getGalleryId());
        // Milliseconds become whole seconds by truncating integer division: 7,999 ms gives 7.
        pop.setDuration((int) (item.getPlaytimeinMS() / 1000));
        pop.setRegDate(DateTime.now());
        // The database row is added before the text line, so a failed file write still leaves the
        // row.
        pop.addItem(c);
        // The pattern carries no zone, so the device's local time is written; Locale.UK fixes the
        // digits.
        String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK).format(new Date());
        writeText(new File(new PreferencesHelper(c).getSbpPath() + "/POP", "pop.txt"), date + "," + item.getId() + ","
                + item.getPlaylistId() + "," + item.getGalleryId() + "," + pop.getDuration() + "\n", true);
    }

    /** Unpacks a downloaded HTML package next to it in "Media in Download", into a folder of its name. */
    public static void unpackZip(Context context, String filename) {
        // Passes the download folder with a trailing slash plus the bare file name;
        // PlaylistManager does the unpacking itself.
        PlaylistManager.getInstance(context).unpackZip(new PreferencesHelper(context).getSbpPath() + Globals.TEMP_DOWNLOAD + "/", filename);
    }

    public static void copyToMediaFolder(Context context) {
        String sbpPath = new PreferencesHelper(context).getSbpPath();
        // The copy from the download folder to the Media folder runs as MediaCopyAsync on the
        // shared thread pool, so this method returns before any file is copied.
        new MediaCopyAsync(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                new File(sbpPath + Globals.TEMP_DOWNLOAD), new File(sbpPath + Globals.MEDIA_ITEMS_PATH));
    }

    //endregion

    //region Content

    /** Removes the playlist's media rows, before the newer playlist stores its own. */
    public static void cleanPlayListContents(Context context, long playlistId) {
        MediaItem media = new MediaItem();
        // Every media row is loaded and filtered here in memory; each matching row is deleted by
        // its own id.
        media.loadAllLocalitems(context, null);
        for (MediaItem m : media.all)
            if (m.getPlaylistId() == playlistId)
                m.deleteItem(context, m.getId());
    }

    /** Removes the template's zones and their playlists' media rows. */
    public static void cleanTemplateContents(Context context, long templateId) {
        ZoneItem zones = new ZoneItem();
        zones.loadAllLocalitems(context, null);
        for (ZoneItem z : zones.all) {
            // A matching zone first loses its playlist's media rows, then its own row; the
            // playlist and gallery rows stay.
            if (z.getTemplate_id() == templateId) {
                cleanPlayListContents(context, z.getPlaylist_id());
                z.deleteItem(context, z.getId());
            }
        }
    }

    /**
     * Clears database rows only; the files on disk are left to removeAllFiles.
     */
    public static void cleanAllContents(Context context) {
        // The four tables are cleared over one open connection, which is closed before the zones
        // are deleted one by one through ZoneItem.
        DatabaseControl db = new DatabaseControl(context);
        db.open();
        db.deleteGallery();
        db.deleteMedia();
        db.deletePlaylist();
        db.deleteTemplate();
        db.close();
        ZoneItem zones = new ZoneItem();
        zones.loadAllLocalitems(context, null);
        for (ZoneItem z : zones.all)
            z.deleteItem(context, z.getId());
        writeToLog(context, Utils.class.getName(), "All contents have been deleted.");
    }

    /**
     * Files only; the database rows are left to cleanAllContents.
     */
    public static void removeAllFiles(Context context) {
        String sbpPath = new PreferencesHelper(context).getSbpPath();
        // Deletes the Media and download folders themselves, not just their files, so they stay
        // absent until something creates them again.
        deleteDir(new File(sbpPath + Globals.MEDIA_ITEMS_PATH));
        deleteDir(new File(sbpPath + Globals.TEMP_DOWNLOAD));
        writeToLog(context, Utils.class.getName(), "All media files have been deleted.");
    }

    /** Deletes the media files and gallery rows that the current playlist or template does not use. */
    public static void cleanUnusedContents(Context context, Integer commandId) {
        PreferencesHelper prefs = new PreferencesHelper(context);
        List<Long> playlists = new ArrayList<>();
        Set<Long> usedGallery = new HashSet<>();
        TemplateItem template = new TemplateItem();
        // A current template found locally decides the kept playlists, those of its zones, and
        // adds its own gallery item; otherwise only the current playlist is kept.
        if (template.localItemById(context, prefs.getCurrentTemplate())) {
            usedGallery.add(template.getGallery_id());
            ZoneItem zones = new ZoneItem();
            zones.loadAllLocalitems(context, null);
            for (ZoneItem z : zones.all)
                if (z.getTemplate_id() == template.getId())
                    playlists.add(z.getPlaylist_id());
        } else {
            playlists.add(prefs.getCurrentPlaylist());
        }
        MediaItem media = new MediaItem();
        media.loadAllLocalitems(context, null);
        // The gallery ids of all media in the kept playlists mark which gallery rows and files
        // survive.
        for (MediaItem m : media.all)
            if (playlists.contains(m.getPlaylistId()))
                usedGallery.add(m.getGalleryId());
        // an HTML package is kept with the folder it was unpacked into
        Set<String> keep = new HashSet<>();
        GalleryItem gallery = new GalleryItem();
        gallery.loadAllLocalitems(context, null);
        for (GalleryItem g : gallery.all) {
            if (usedGallery.contains(g.getId())) {
                // Both names are kept: for "promo.zip" these are promo.zip and the unpacked folder
                // promo.
                keep.add(g.getFilename());
                keep.add(g.getFilename().replace(".zip", ""));
            } else {
                // The unused gallery row is removed from the database here, and its file goes in
                // the folder sweep below.
                g.deleteItem(context, g.getId());
            }
        }
        // Anything in the Media folder whose name is not kept is removed, folders included; a
        // missing folder gives null and the loop does nothing.
        File[] files = new File(prefs.getSbpPath() + Globals.MEDIA_ITEMS_PATH).listFiles();
        for (int i = 0; files != null && i < files.length; i++)
            if (!keep.contains(files[i].getName()))
                deleteDir(files[i]);
        writeToLog(context, Utils.class.getName(), "Unused contents have been deleted.");
        // commandId is unboxed here, so it must not be null; a value of 0 or below means no result
        // is reported.
        if (commandId > 0)
            sendCommandResultToServer(context, commandId, true);
    }

    /** After a reset: the player waits for content while it is fetched again. */
    public static void doAfterDeleteAndResync(Context context) {
        PreferencesHelper prefs = new PreferencesHelper(context);
        // The flag is saved before the content fetch is requested.
        prefs.setAfterDeleteAndResync(true);
        prefs.savePreferences();
        PlaylistManager.getInstance(context).getContentFromWeb(Globals.DO_NOT_NOTIFY_SERVER, prefs.getContentTypeId());
        sendStatus(context, Globals.STATUS_MSG_DELETE_AND_RESYNC, Globals.DO_NOT_NOTIFY_SERVER);
    }

    /** Round-trips beans with Joda DateTime fields, as epoch milliseconds. */
    public static Gson gsonDateTime() {
        // nullSafe wraps the adapter, so a null DateTime is written as JSON null and read back as
        // null, and the two methods below never receive null.
        return new GsonBuilder().registerTypeAdapter(DateTime.class, new TypeAdapter<DateTime>() {
            @Override
            public void write(JsonWriter out, DateTime value) throws IOException {
                // Only the instant is written as a number, so the DateTime's zone is lost; read
                // rebuilds it in the default zone.
                out.value(value.getMillis());
            }

            @Override
            public DateTime read(JsonReader in) throws IOException {
                return new DateTime(in.nextLong());
            }
        }.nullSafe()).create();
    }

    //endregion

    //region Server

    /** API base: the saved server address (default as the code screen shows it) followed by the API path. */
    public static String getServerPath(Context context) {
        // The address is read on every call, so a changed setting applies to the next request;
        // URL_PATH_2 is appended to the saved address and to the default alike.
        return context.getSharedPreferences(Globals.SERVER_PREFERENCE, Context.MODE_PRIVATE)
                .getString("server_address", "https://player-cloud.example") + Globals.URL_PATH_2;
    }

    public static String checkErrorTypeForVolley(Context context, VolleyError error) {
        // Subclasses are tested before NetworkError because Volley's NoConnectionError extends
        // NetworkError; testing NetworkError first would turn a missing connection into "Network
        // error.".
        if (error instanceof TimeoutError)
            return "The server did not answer in time.";
        if (error instanceof NoConnectionError)
            return "No connection to the server.";
        if (error instanceof AuthFailureError)
            return "The server refused the authentication.";
        // Adds the HTTP status when a response came back, e.g. "Server error 500.".
        if (error instanceof ServerError)
            return "Server error" + (error.networkResponse != null ? " " + error.networkResponse.statusCode : "") + ".";
        if (error instanceof NetworkError)
            return "Network error.";
        if (error instanceof ParseError)
            return "The server's answer could not be read.";
        // String.valueOf turns a null message into the text "null" instead of throwing.
        return String.valueOf(error.getMessage());
    }

    /** Logs a failed call; like the other callers, it drops the pending command ids. A command's result is reported as failed. */
    private static Response.ErrorListener logError(final Context context, final String call, final Integer commandId) {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Any failed call empties the whole pending list, not just this call's id, so
                // askServerCommands starts those commands again if the server still lists them.
                CommandsArrayListSingleton.getInstance().getArrayList().clear();
                writeToLog(context, Utils.class.getName(), call + " failed: " + checkErrorTypeForVolley(context, error));
                // commandId is unboxed here and must not be null.
                if (commandId > 0)
                    sendCommandResultToServer(context, commandId, false);
            }
        };
    }

    public static void sendCommandResultToServer(Context context, Integer commandId, boolean result) {
        // The result is sent by SendCommandResultAssynctask on the shared pool, so this returns
        // before it is sent.
        new SendCommandResultAssynctask(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, commandId, result);
    }

    /** Posts the player's status with the message; a command id above 0 gets its result reported. */
    public static void sendStatus(final Context context, final String message, final Integer commandId) {
        // the device figures take time to read (CPU usage), so not on the caller's thread
        new Thread(new Runnable() {
            @Override
            public void run() {
                PreferencesHelper prefs = new PreferencesHelper(context);
                // An unregistered player, with an empty registration id, sends nothing, and a
                // pending command result is then not reported either.
                if (prefs.getRegistrationId().length() < 1)
                    return;
                JSONObject status = new JSONObject();
                try {
                    status.put(Globals.WR_PUSHY_REG_ID, prefs.getRegistrationId());
                    status.put(Globals.WR_LICENSE_KEY, prefs.getLicense());
                    status.put(Globals.WR_KEY_CODE, prefs.getKeyCode());
                    status.put(Globals.WR_MESSAGE, message);
                    status.put(Globals.WR_PLAYLIST_STATUS, prefs.getCurrentPlaylist());
                    status.put(Globals.WR_TEMPLATE_STATUS, prefs.getCurrentTemplate());
                    // The notification type comes from the server preferences and falls back to
                    // NOTIFICATION_TYPE_PUSHY when none is saved.
                    status.put(Globals.WR_NOTIFICATION_TYPE, context.getSharedPreferences(Globals.SERVER_PREFERENCE, Context.MODE_PRIVATE)
                            .getString(Globals.SERVER_PREFERENCE_NOTIFICATIONS, Globals.NOTIFICATION_TYPE_PUSHY));
                    status.put(Globals.WR_IP_ADDRESS, DeviceMetrics.getIpAddr(context));
                    status.put(Globals.WR_MAC_ADDRESS, DeviceMetrics.getMacAddress(context));
                    status.put(Globals.WR_PRODUCT_NUMBER, DeviceMetrics.getProductNumber(context));
                    status.put(Globals.WR_TYPE, DeviceMetrics.getDeviceType(context));
                    status.put(Globals.WR_MANUFACTURER, DeviceMetrics.getDeviceManufacturer());
                    status.put(Globals.WR_MODEL, DeviceMetrics.getModel());
                    status.put(Globals.WR_OS_VERSOIN, DeviceMetrics.getAndroidVersion());
                    status.put(Globals.WR_APP_VERSION, DeviceMetrics.getAppVersionName(context));
                    status.put(Globals.WR_IMEI, DeviceMetrics.getIMEI(context));
                    status.put(Globals.WR_SCREEN_RESOLUTION, DeviceMetrics.getScreenResolution(context));
                    status.put(Globals.WR_WIFI_STRENGHT, DeviceMetrics.getWifiStrength(context));
                    status.put(Globals.WR_BATTERY_STATUS, DeviceMetrics.getBatteryLevel(context));
                    status.put(Globals.WR_MEMORY_SIZE_STATUS, DeviceMetrics.getMemorySize(context));
                    status.put(Globals.WR_MEMORY_FREE_STATUS, DeviceMetrics.getFreeMemory(context));
                    status.put(Globals.WR_DISK_FREE_STATUS, DeviceMetrics.getFreeDiskSpace(context));
                    status.put(Globals.WR_CPU_STATUS, DeviceMetrics.getCPUUsage());
                } catch (JSONException e) {
                    // A JSON error drops the status altogether: no request is made and no command
                    // result is sent.
                    writeToLog(context, Utils.class.getName(), "Status JSON error: " + e.toString());
                    return;
                }
                // The ts parameter makes every URL different, so a cached answer for an earlier
                // URL cannot be reused.
                AppController.getInstance().addToRequestQueue(new JsonObjectRequest(Request.Method.POST,
                        getServerPath(context) + Globals.REST_PATH_STATUS + "?ts=" + System.currentTimeMillis(), status,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                // The command counts as successful only when the answer holds
                                // "success": true; optBoolean gives false when the key is missing.
                                if (commandId > 0)
                                    sendCommandResultToServer(context, commandId, response.optBoolean("success"));
                            }
                        }, logError(context, "Sending status", commandId)));
            }
        }).start();
    }

    /** Fetches the pending commands ({"result":[{"id","command"}]}) and runs each one not already running. */
    public static void askServerCommands(final Context context) {
        // The registration id is a path segment; with an empty id the path simply ends in "/"
        // before the query.
        String url = getServerPath(context) + Globals.REST_PATH_CHECK_COMMANDS + "/" + new PreferencesHelper(context).getRegistrationId()
                + "?ts=" + System.currentTimeMillis();
        AppController.getInstance().addToRequestQueue(new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(final String response) {
                // commands do file and network work: off the main thread, in order
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // optJSONArray gives null when "result" is missing or is not an array,
                            // and the loop condition treats that as no commands.
                            JSONArray commands = new JSONObject(response).optJSONArray("result");
                            for (int i = 0; commands != null && i < commands.length(); i++) {
                                JSONObject command = commands.getJSONObject(i);
                                // getInt throws on a missing or non-numeric id, which ends the
                                // loop, so commands listed after it in this answer are not
                                // started.
                                Integer id = command.getInt("id");
                                // an id stays listed until its result reaches the server
                                ArrayList<Object> pending = CommandsArrayListSingleton.getInstance().getArrayList();
                                // An id already listed is skipped, so a command still pending is
                                // not started twice: an answer with ids 7, 7, 8 starts 7 once and
                                // then 8.
                                if (pending.contains(id))
                                    continue;
                                pending.add(id);
                                // Commands are handed over one after another, in the order the
                                // server listed them.
                                GcmIntentService.execute_Command(context, id, command.getString("command"));
                            }
                        } catch (JSONException e) {
                            writeToLog(context, Utils.class.getName(), "Server commands: " + e.toString());
                        }
                    }
                }).start();
            }
        }, logError(context, "Asking server commands", Globals.DO_NOT_NOTIFY_SERVER)));
    }

    /** Fetches the player's settings from the server and applies them as registration does. */
    public static void getConfigurations(final Context context, final int commandId) {
        String url = getServerPath(context) + Globals.REST_PATH_SETTINGS + "/" + new PreferencesHelper(context).getRegistrationId()
                + "?ts=" + System.currentTimeMillis();
        AppController.getInstance().addToRequestQueue(new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Stays false unless every step up to the log line succeeds, and it is the value
                // the command result reports.
                boolean applied = false;
                try {
                    // Required keys are read with getInt, so one missing or non-numeric key aborts
                    // the rest: savePreferences, the reboot file and the manager update are then
                    // skipped.
                    JSONObject result = new JSONObject(response).getJSONObject("result");
                    PreferencesHelper prefs = new PreferencesHelper(context);
                    // Flags arrive as numbers: any value above 0 turns the setting on, and 0 or
                    // below turns it off.
                    prefs.setPlayerOn(result.getInt("pref_player_on") > 0);
                    prefs.setAppProtection(result.getInt("pref_app_protection") > 0);
                    prefs.setUserInteraction(result.getInt("pref_user_interaction") > 0);
                    prefs.setReboot(result.getInt("pref_reboot") > 0);
                    prefs.setRebootHour(result.getInt("pref_reboot_hour"));
                    prefs.setRebootMinute(result.getInt("pref_reboot_minute"));
                    // These two keys are optional, and when one is absent its saved value is left
                    // as it was.
                    if (result.has("proof_of_play_gen"))
                        prefs.setProofOfPlayGen(result.getInt("proof_of_play_gen") > 0);
                    if (result.has("keep_alive_status"))
                        prefs.setKeepAliveStatus(result.getInt("keep_alive_status") > 0);
                    prefs.savePreferences();
                    // createRebootTimesTextFile builds its own PreferencesHelper, so the reboot
                    // values are saved first for it to see them.
                    createRebootTimesTextFile(context);
                    if (prefs.isSbpmanager())
                        sendSettingsToSBPManager(new JSONObject().put("result", result).toString());
                    applied = true;
                    writeToLog(context, Utils.class.getName(), "Configurations received: " + result);
                } catch (JSONException e) {
                    writeToLog(context, Utils.class.getName(), "Configurations: " + e.toString());
                }
                if (commandId > 0)
                    sendCommandResultToServer(context, commandId, applied);
            }
        }, logError(context, "Getting configurations", commandId)));
    }

    /** Removes the licence and registration from this player (the server has dropped it). */
    public static void unregisterLicense(Context context, Integer commandId) {
        // reported first: the result carries the registration id that is cleared below
        if (commandId > 0)
            sendCommandResultToServer(context, commandId, true);
        // Only the preferences are reset here; content rows and media files stay where they are.
        new PreferencesHelper(context).restoreDefaultPreferences();
        writeToLog(context, Utils.class.getName(), "The licence has been removed from this player.");
    }

    /**
     * Asks the server time ({"result":{"server_time":unix seconds}}). A reply slower than
     * API_LATENCY_MAX_TIME is counted and asked again, up to LATENCY_EXCEEDED_COUNTER times; a
     * quick one is compared with the player's clock.
     */
    public static void checkLatencyOfApiForGetServerTime(final Context context) {
        // Taken before queueing, so the measured latency also covers the time the request waited
        // in the Volley queue.
        final long sent = System.currentTimeMillis();
        AppController.getInstance().addToRequestQueue(new StringRequest(Request.Method.GET,
                getServerPath(context) + Globals.REST_PATH_FOR_SERVER_TIME + "?ts=" + sent, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                long received = System.currentTimeMillis();
                long latency = received - sent;
                PreferencesHelper prefs = new PreferencesHelper(context);
                if (latency > Globals.API_LATENCY_MAX_TIME) {
                    // Example with LATENCY_EXCEEDED_COUNTER 3: slow replies count 1 and 2 and each
                    // asks again; the third stores 0, stops retrying and sends a status, so the
                    // next check counts from scratch.
                    long count = prefs.getLatencyCounter() + 1;
                    writeToLog(context, Utils.class.getName(), "Server time API latency " + latency + " ms (" + count + " times over " + Globals.API_LATENCY_MAX_TIME + " ms).");
                    prefs.setLatencyCounter(count < Globals.LATENCY_EXCEEDED_COUNTER ? count : 0);
                    prefs.savePreferences();
                    if (count < Globals.LATENCY_EXCEEDED_COUNTER)
                        checkLatencyOfApiForGetServerTime(context);
                    else
                        sendStatus(context, "Server time could not be checked: the API answers too slowly.", Globals.DO_NOT_NOTIFY_SERVER);
                    return;
                }
                // A quick reply clears the count, so only slow replies in a row reach the limit.
                prefs.setLatencyCounter(0);
                prefs.savePreferences();
                try {
                    long serverTime = new JSONObject(response).getJSONObject("result").getLong("server_time") * 1000;
                    // The server time is taken as stamped halfway through the round trip. Example:
                    // received 1,000,000 ms, latency 400 ms, server_time 995 s gives |1,000,000 −
                    // 200 − 995,000| = 4,800 ms, which integer division makes 4 s.
                    long difference = Math.abs(received - latency / 2 - serverTime) / 1000;
                    // Only a difference strictly above the allowed seconds is reported to the
                    // server; the log line below is written either way.
                    if (difference > Globals.DIFFERENCE_BETWEEN_PLAYER_AND_SERVER_TIME_IN_SECONDS)
                        sendStatus(context, "Player time differs from server time by " + difference + " seconds.", Globals.DO_NOT_NOTIFY_SERVER);
                    writeToLog(context, Utils.class.getName(), "Player and server time differ by " + difference + " s (latency " + latency + " ms).");
                } catch (JSONException e) {
                    writeToLog(context, Utils.class.getName(), "Server time: " + e.toString());
                }
            }
        }, logError(context, "Checking server time", Globals.DO_NOT_NOTIFY_SERVER)));
    }

    public static void sendProofOfPlay(Context context, int commandId) {
        // Runs on the shared pool and passes the command id on to the task.
        new SendProofOfPlayAssynctask(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, commandId);
    }

    public static void setRecurringAlarmSendProofOfPlay(Context context, long time) {
        // Kept so cancelProofOfPlayAlarm can cancel through the same object later in this process.
        proofOfPlayAlarm = new ProofOfPlayAlarm();
        proofOfPlayAlarm.setAlarm(context, time);
    }

    public static void cancelProofOfPlayAlarm(Context context, String cl) {
        // With an alarm set in this process, the cancel goes to ProofOfPlayAlarm.cancelAlarm and
        // this method logs nothing itself.
        if (proofOfPlayAlarm != null) {
            proofOfPlayAlarm.cancelAlarm(context, cl);
            return;
        }
        // set before this process started: the same PendingIntent as ProofOfPlayAlarm.setAlarm
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE))
                .cancel(PendingIntent.getBroadcast(context, 0, new Intent(context, ProofOfPlayAlarm.class), 0));
        // "cancel" is logged as disabled and any other value as a reset; cl must not be null.
        writeToLog(context, ProofOfPlayAlarm.class.getName(), cl.equals("cancel") ? "Proof of Play is disabled." : "Proof of Play is reset.");
    }

    /** A remote trigger, as a keyboard or GPIO trigger is sent, with the server's trigger id. */
    public static void sendPushyTrigger(String triggerProperty, String triggerId) {
        // Needs the kept or the application context to be available, since no context is passed
        // in.
        Context context = appContext();
        Intent intent = new Intent(MainActivity.BROADCAST_TRIGGER);
        intent.putExtra("GPIOType", triggerProperty);
        // The value is the one saved under triggerProperty in the app's own preferences, "1" when
        // none is saved.
        intent.putExtra(triggerProperty, context.getSharedPreferences("esrg.digitalsignage.standbyplayer", Context.MODE_PRIVATE).getString(triggerProperty, "1"));
        intent.putExtra("PushyTriggerId", triggerId);
        context.sendBroadcast(intent);
        writeToLog(context, Utils.class.getName(), "Remote trigger " + triggerProperty + " (id " + triggerId + ") sent.");
    }

    /** "dsatk=" and the SHA-256 of the player's registration id and licence, for live-data pages. */
    public static String generateShaToken(Context context) {
        PreferencesHelper prefs = new PreferencesHelper(context);
        StringBuilder token = new StringBuilder("dsatk=");
        try {
            // Registration id and licence are joined with no separator before hashing, and each
            // byte becomes two lowercase hex digits, so the 32-byte digest gives 64 characters
            // after "dsatk=".
            for (byte b : MessageDigest.getInstance("SHA-256").digest((prefs.getRegistrationId() + prefs.getLicense()).getBytes("UTF-8")))
                token.append(String.format("%02x", b));
        } catch (Exception e) {
            // On failure the token is returned as far as it got, which may be just "dsatk=".
            writeToLog(context, Utils.class.getName(), "Token: " + e.toString());
        }
        return token.toString();
    }

    //endregion

    //region Manager app

    public static boolean spbManagerExists(Context context) {
        try {
            // Only tests whether the manager package is installed; NameNotFoundException means it
            // is not.
            context.getPackageManager().getPackageInfo(Globals.DSA_PLAYER_MANAGER_PACKAGE_NAME, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private static void sendToManager(String message) {
        // All four senders below share this one service connection, built from the kept context;
        // only the message text tells them apart.
        RemoteMessageServiceServiceConnection.getInstance(appContext()).safelyQueryMessage(message);
    }

    public static void sendSettingsToSBPManager(String settings) {
        sendToManager(settings);
    }

    public static void sendPlayerStatusToSBPManager(String status) {
        sendToManager(status);
    }

    public static void sendApkPathToSBPManager(String apkPath) {
        sendToManager(apkPath);
    }

    public static void tellTheManagerToStopWatchdog(String message) {
        sendToManager(message);
    }

    //endregion

    //region Device and app

    /** Brings the player to the front (its task, if it is running). */
    public static void startApplication(Context context) {
        // NEW_TASK lets callers that are not activities, such as services, start it.
        context.startActivity(new Intent(context, MainActivity.class).setAction(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public static void goToHomeScreen(Context context) {
        // Starting the launcher puts the player behind it; NEW_TASK allows a context that is not
        // an activity.
        context.startActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public static void goToHomeScreenBack(Context context) {
        goToHomeScreen(context);
    }

    /** Sends the player to the background; in the energy saving period under the black overlay with the backlight off. */
    public static void pauseApplication(Activity activity) {
        if (activity == null)
            return;
        if (new PreferencesHelper(activity).isEnergySavingActive()) {
            activity.startService(new Intent(activity, EnergySavingService.class));
            try {
                // Backlight 0 switches the screen light off on devices that have the SMDT system
                // API.
                new SmdtManager(activity).smdtSetLcdBackLight(0);
            } catch (Error | Exception e) {
                writeToLog(activity, Utils.class.getName(), "Power Saving Info: Device doesn't support SMDT Manager.");
            }
        }
        // true moves the task back even when this activity is not the root of its task.
        activity.moveTaskToBack(true);
    }

    public static void restartApplication(Activity activity) {
        if (activity == null)
            return;
        // CLEAR_TASK with NEW_TASK drops the current task and starts MainActivity fresh, and
        // finish then ends the calling activity.
        activity.startActivity(new Intent(activity, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        activity.finish();
    }

    public static boolean isAppInBackground(Context context) {
        return !DeviceMetrics.isAppOnForeground(context, context.getPackageName());
    }

    /** type -1: any network. */
    private static boolean connected(Context context, int type) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // type -1 skips the type test, so any connected network counts; getActiveNetworkInfo gives
        // null with no network, which counts as not connected.
        return info != null && info.isConnected() && (type < 0 || info.getType() == type);
    }

    public static boolean isConnected(Context context) {
        return connected(context, -1);
    }

    public static boolean isConnectedWifi(Context context) {
        // Only the active network is checked, so Wi-Fi that is connected but not the active
        // network reports false.
        return connected(context, ConnectivityManager.TYPE_WIFI);
    }

    public static boolean isConnectedEthernet(Context context) {
        return connected(context, ConnectivityManager.TYPE_ETHERNET);
    }

    public static boolean isConnectedMobile(Context context) {
        return connected(context, ConnectivityManager.TYPE_MOBILE);
    }

    public static boolean isScreenOn(Context context) {
        return ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).isInteractive();
    }

    /** {sleep hour, sleep minute, wake-up hour, wake-up minute}: option 1 daily, option 2 for the weekday. */
    private static int[] powerTimes(PreferencesHelper p, int weekDay) {
        // Option 1 ignores weekDay and uses the daily times; any other option picks the times of
        // the given weekday.
        if (p.getPowerOption() == 1)
            return new int[]{p.getPowerSleepHour(), p.getPowerSleepMinute(), p.getPowerWakeUpHour(), p.getPowerWakeUpMinute()};
        switch (weekDay) {
            case Calendar.SUNDAY:
                return new int[]{p.getPowerSunSleepHour(), p.getPowerSunSleepMinute(), p.getPowerSunWakeUpHour(), p.getPowerSunWakeUpMinute()};
            case Calendar.MONDAY:
                return new int[]{p.getPowerMonSleepHour(), p.getPowerMonSleepMinute(), p.getPowerMonWakeUpHour(), p.getPowerMonWakeUpMinute()};
            case Calendar.TUESDAY:
                return new int[]{p.getPowerTueSleepHour(), p.getPowerTueSleepMinute(), p.getPowerTueWakeUpHour(), p.getPowerTueWakeUpMinute()};
            case Calendar.WEDNESDAY:
                return new int[]{p.getPowerWedSleepHour(), p.getPowerWedSleepMinute(), p.getPowerWedWakeUpHour(), p.getPowerWedWakeUpMinute()};
            case Calendar.THURSDAY:
                return new int[]{p.getPowerThuSleepHour(), p.getPowerThuSleepMinute(), p.getPowerThuWakeUpHour(), p.getPowerThuWakeUpMinute()};
            case Calendar.FRIDAY:
                return new int[]{p.getPowerFriSleepHour(), p.getPowerFriSleepMinute(), p.getPowerFriWakeUpHour(), p.getPowerFriWakeUpMinute()};
            // Saturday is the default branch, so any value outside the Calendar weekdays also gets
            // Saturday's times.
            default:
                return new int[]{p.getPowerSatSleepHour(), p.getPowerSatSleepMinute(), p.getPowerSatWakeUpHour(), p.getPowerSatWakeUpMinute()};
        }
    }

    /** Inside the power-saving window: from the sleep time to the wake-up time, over midnight when the wake-up comes first. */
    public static boolean isSleeping(Context context) {
        PreferencesHelper prefs = new PreferencesHelper(context);
        // Options other than 1 and 2 mean power saving is off.
        if (prefs.getPowerOption() != 1 && prefs.getPowerOption() != 2)
            return false;
        Calendar now = Calendar.getInstance();
        int[] t = powerTimes(prefs, now.get(Calendar.DAY_OF_WEEK));
        // Times are compared as minutes since midnight: 22:30 is 22 * 60 + 30 = 1350.
        int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        int sleep = t[0] * 60 + t[1];
        int wakeUp = t[2] * 60 + t[3];
        // Equal sleep and wake-up times mean no window at all rather than a whole day.
        if (sleep == wakeUp)
            return false;
        // Example: sleep 22:00 (1320) and wake 06:00 (360) cross midnight, so 23:00 (1380) and
        // 05:00 (300) are asleep and 12:00 (720) is not; the wake-up minute itself is already
        // awake.
        return sleep < wakeUp ? minute >= sleep && minute < wakeUp : minute >= sleep || minute < wakeUp;
    }

    public static void createPowerAlarms(Context context) {
        // Plans today's wake-up, not tomorrow's.
        setWakeAlarmForDay(context, false);
    }

    /**
     * Sets the wake-up alarm of today, or of tomorrow when called the evening before (CheckDayOfWeek),
     * and the 23:55 alarm that plans the next day.
     */
    public static void setWakeAlarmForDay(Context context, boolean nextDay) {
        PreferencesHelper prefs = new PreferencesHelper(context);
        Calendar day = Calendar.getInstance();
        if (nextDay)
            day.add(Calendar.DAY_OF_YEAR, 1);
        int[] t = powerTimes(prefs, day.get(Calendar.DAY_OF_WEEK));
        // Only the wake-up time (t[2], t[3]) sets an alarm here; the sleep time appears only in
        // the log line.
        if (prefs.getPowerOption() == 1)
            new WakeUpAt().setAlarm(context, t[2], t[3]);
        else if (prefs.getPowerOption() == 2)
            new AlarmPowerReceiver().resetAlarm(context, t[2], t[3]);   // moves a passed time to the next day
        else
            return;
        // Reached only with option 1 or 2, since every other option returns above, so the planning
        // alarm exists only while power saving is on.
        new CheckDayOfWeek().setAlarm(context);
        writeToLog(context, Utils.class.getName(), String.format(Locale.UK, "Energy Saving: wake up at %02d:%02d, sleep at %02d:%02d.", t[2], t[3], t[0], t[1]));
    }

    /** 1 when the first version is higher, 2 when it is lower, 0 when they are equal. */
    public static int VersionCompare(String first, String second) {
        // split takes a regex, hence the escaped dot: "1.2" gives ["1", "2"].
        String[] a = first.split("\\.");
        String[] b = second.split("\\.");
        // The shorter version counts as padded with zeros, so "1.2" equals "1.2.0", and parts
        // compare as numbers, so "1.10" beats "1.9".
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? versionPart(a[i]) : 0;
            int y = i < b.length ? versionPart(b[i]) : 0;
            // A lower first version gives 2, not -1, so callers must test for 2.
            if (x != y)
                return x > y ? 1 : 2;
        }
        return 0;
    }

    /** The leading number of a version part ("2-beta" gives 2). */
    private static int versionPart(String part) {
        // Everything from the first non-digit on is dropped: "2-beta" gives "2", and "beta" gives
        // "" and so 0. A part with more digits than an int can hold makes parseInt throw.
        String digits = part.trim().replaceAll("\\D.*", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    //endregion
}
