/*
 * Turns push messages into player actions: onHandleIntent pulls the "message" and "command_id"
 * extras and hands them to execute_Command, whose switch matches the command string exactly and
 * routes it to Utils, PlaylistManager, the preferences helper and on-screen notices. Many branches
 * confirm back to the server with sendCommandResultToServer, but only for a positive command ID.
 * The screenshot and report commands upload a file as a MultipartRequest on the shared
 * AppController queue with a CustomRetryPolicy. Their error paths clear the shared command list
 * and may set PlaylistManager to ERROR. Any exception thrown while dispatching is caught, logged
 * and also sets that ERROR status.
 */
package esrg.digitalsignage.standbyplayer.network;

import android.app.ActivityManager;
import android.app.IntentService;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import esrg.digitalsignage.standbyplayer.PlaylistManager;
import esrg.digitalsignage.standbyplayer.PreferencesHelper;
import esrg.digitalsignage.standbyplayer.R;
import esrg.digitalsignage.standbyplayer.bean.ContentType;
import esrg.digitalsignage.standbyplayer.player.schedule.ListOfSchedules;
import esrg.digitalsignage.standbyplayer.services.CustomRetryPolicy;
import esrg.digitalsignage.standbyplayer.services.DeviceAdmin;
import esrg.digitalsignage.standbyplayer.singleton.CommandsArrayListSingleton;
import esrg.digitalsignage.standbyplayer.util.Globals;
import esrg.digitalsignage.standbyplayer.util.NotificationCenter;
import esrg.digitalsignage.standbyplayer.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class handles the received Pushy messages and executes the commands they carry.
 */
public class GcmIntentService extends IntentService {
    /**
     * Action of the broadcast sent by the screen_shot command when MainActivity is in front and
     * the screen is on.
     */
    public static final String BROADCAST_SCREEN_SHOT = "screen_shoot";
    public static final String PLAYER_CONTENT_TYPE = "player_content_type";
    /**
     * Passed to the manager app through sendSettingsToSBPManager when a screenshot is needed while
     * MainActivity is not in front or the screen is off.
     */
    private static final String BROADCAST_SCREEN_SHOT_OFF_SCOPE = "screen_shoot_off_scope";
    /**
     * Set back to 0 after each screenshot upload whose reply parses as JSON.
     */
    private static int counter = 0;
    private static SharedPreferences sharedServerPreference;
    /**
     * Hold the most recent upload thread and its task; each sceenShotOffScope call overwrites
     * both.
     */
    private static Thread thread;
    private static Runnable runnable;

    /**
     * IntentService requires a no-argument constructor here; the name given to super labels its
     * worker thread.
     */
    public GcmIntentService() {
        super("GcmIntentService");
    }

    /**
     * Runs one command by exact string match. In the branches that report back, a commandID of 0
     * or below means no result is sent to the server. A null command makes the switch throw, and
     * the outer catch turns that into the ERROR status.
     */
    public static void execute_Command(final Context context, int commandID, String command) {
        Utils.writeToLog(context, context.getClass().getName(), "Player service deciding what to do with command: " + command);
        NotificationCenter nc = NotificationCenter.getInstance(context);


        PreferencesHelper pref = new PreferencesHelper(context);

        try {
            switch (command) {
                // Both content commands pass the command ID and the content type's value to
                // PlaylistManager; the notice is posted as soon as that call returns.
                case "new_playlist":
                    Utils.writeToLog(context, context.getClass().getName(), "PUSHY Received: Command ID - " + commandID + " - Message - " + "new_playlist");
                    ContentType contentType = ContentType.PLAYLIST;
                    PlaylistManager.getInstance(context).getContentFromWeb(commandID, contentType.getValue());
                    nc.postMessage(context.getString(R.string.new_playlist_received));
                    break;

                case "new_template":
                    Utils.writeToLog(context, context.getClass().getName(), "PUSHY Received: Command ID - " + commandID + " - Message - " + "new_template");
                    ContentType contentTypeTemplate = ContentType.TEMPLATE;
                    PlaylistManager.getInstance(context).getContentFromWeb(commandID, contentTypeTemplate.getValue());
                    nc.postMessage(context.getString(R.string.new_template_received));
                    break;

                // Only asks the server for its queued commands; nothing is logged, notified or
                // reported in this branch.
                case "new_commands":
                    Utils.askServerCommands(context);
                    break;

                case "license_expired":
                    Utils.writeToLog(context, context.getClass().getName(), "PUSHY Received: Command ID - " + commandID + " - Message - " + "license_expired");
                    // The license is unregistered, with the command ID passed along, before the
                    // player is sent to the home screen.
                    Utils.unregisterLicense(context, commandID);
                    Utils.goToHomeScreen(context);
                    nc.postMessage(context.getString(R.string.license_expired));
                    break;
                case "screen_shot":
                    Utils.writeToLog(context, context.getClass().getName(), "PUSHY Received: Command ID - " + commandID + " - Message - " + "screen_shot");
                    Utils.sendStatus(context, "Taking a screenshot!", Globals.DO_NOT_NOTIFY_SERVER);
                    // getRunningTasks(1) returns at most the top task; the class name of its top
                    // activity decides between the in-app broadcast and sceenShotOffScope.
                    ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                    String act = am.getRunningTasks(1).get(0).topActivity.getClassName();

                    // Both conditions are needed for the broadcast; for example MainActivity on
                    // top with the screen off still takes the off-scope path.
                    if (act.equals("esrg.digitalsignage.standbyplayer.MainActivity") && Utils.isScreenOn(context)) {
                        Intent intent = new Intent(BROADCAST_SCREEN_SHOT);
                        try {
                            context.sendBroadcast(intent);
                        } catch (Exception e) {
                            Utils.writeToLog(context, context.getClass().getName(), "Broadcast Message:" + e.toString());
                        }
                    } else {
                        sceenShotOffScope(context);
                    }
                    // Success is reported as soon as the capture has been started, before any
                    // upload in sceenShotOffScope has finished.
                    if (commandID > 0)
                        Utils.sendCommandResultToServer(context, commandID, true);
                    nc.postMessage(context.getString(R.string.screen_shot_taken));

                    break;

                case "status":

                    Utils.writeToLog(context, context.getClass().getName(), "PUSHY Received: Command ID - " + commandID + " - Message - " + "status");

                    // Sends status with the real command ID, unlike the DO_NOT_NOTIFY_SERVER value
                    // used for the screenshot notice above.
                    Utils.sendStatus(context, "GcmIntentService.onHandleIntent Status!", commandID);
                    break;

                case "send_configurations":

                    Utils.writeToLog(context, context.getClass().getName(), "PUSHY Received: Command ID - " + commandID + " - Message - " + "send_configurations");

                    Utils.getConfigurations(context, commandID);
                    break;

                case "recycle":

                    Utils.writeToLog(context, context.getClass().getName(), "PUSHY Received: Command ID - " + commandID + " - Message - " + "recycle");

                    Utils.cleanUnusedContents(context, commandID);
                    nc.postMessage(context.getString(R.string.clean_unused_contents_received));

                    break;

                // Steps run in this order: notice, back to home, contents and files wiped, resync,
                // a one-second pause, keyguard off, result to server, then the app is started
                // again.
                case "reset":

                    Utils.writeToLog(context, context.getClass().getName(), "PUSHY Received: Command ID - " + commandID + " - Message - " + "reset");


                    nc.postMessage(context.getString(R.string.reset_received));

                    Utils.goToHomeScreenBack(context);
                    Utils.cleanAllContents(context);

                    Utils.removeAllFiles(context);
                    Utils.doAfterDeleteAndResync(context);

                    // run() is called directly, so this sleep pauses the current thread for about
                    // one second before the keyguard is turned off.
                    new Thread(new Runnable() {
                        public void run() {
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }).run();

                    // Disabling the keyguard before startApplication lets the restarted app appear
                    // without the lock screen in front of it.
                    KeyguardManager.KeyguardLock keyguardLock;
                    KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
                    keyguardLock = keyguardManager.newKeyguardLock("StandbyPlayer");
                    keyguardLock.disableKeyguard();

                    if (commandID > 0)
                        Utils.sendCommandResultToServer(context, commandID, true);

                    Utils.writeToLog(context, context.getClass().getName(), "start activity");
                    Utils.startApplication(context);


                    break;
                case "launch_player":

                    Utils.writeToLog(context, context.getClass().getName(), "PUSHY Received: Command ID - " + commandID + " - Message - " + "launch_player");

                    // Same keyguard step as reset, then the app starts and quitDSA is cleared and
                    // saved, undoing the state set by quit_sbp.
                    KeyguardManager.KeyguardLock launchKeyguardLock;
                    KeyguardManager launchKeyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
                    launchKeyguardLock = launchKeyguardManager.newKeyguardLock("StandbyPlayer");
                    launchKeyguardLock.disableKeyguard();

                    Utils.writeToLog(context, context.getClass().getName(), "Player has started remotely.");
                    Utils.startApplication(context);
                    if (commandID > 0)
                        Utils.sendCommandResultToServer(context, commandID, true);

                    nc.postMessage(context.getString(R.string.player_was_started_remotely));
                    pref.setQuitDSA(false);
                    pref.savePreferences();
                    break;

                // The reboot flag is set on the helper before the manager check, so it is set even
                // when no manager app exists; in that case nothing is forwarded and no result is
                // sent.
                case "reboot":
                    pref.setCommandReboot(true);
                    pref.isAppProtection();


                    Utils.writeToLog(context, context.getClass().getName(), "PUSHY Received: Command ID - " + commandID + " - Message - " + "reboot");
                    if (Utils.spbManagerExists(context)) {

                        Utils.sendSettingsToSBPManager("reboot");

                        if (commandID > 0) {
                            Utils.sendCommandResultToServer(context, commandID, true);
                        }
                    }
                    break;

                case "install_update":

                    Utils.writeToLog(context, context.getClass().getName(), "PUSHY Received: Command ID - " + commandID + " - Message - " + "install_update");
                    // Device-admin rights for DeviceAdmin are removed before the manager app is
                    // told to install; without a manager app the command does nothing beyond the
                    // log line.
                    if (Utils.spbManagerExists(context)) {
                        ComponentName devAdminReceiver = new ComponentName(context, DeviceAdmin.class);
                        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
                        dpm.removeActiveAdmin(devAdminReceiver);

                        Utils.sendSettingsToSBPManager("install_update");
                        if (commandID > 0)
                            Utils.sendCommandResultToServer(context, commandID, true);
                    }
                    break;

                case "request_report":

                    Utils.writeToLog(context, context.getClass().getName(), "PUSHY Received: Command ID - " + commandID + " - Message - " + "request_report");

                    // The upload runs asynchronously, so the notice below is posted before the
                    // server has replied.
                    sendReport(context, commandID);

                    nc.postMessage(context.getString(R.string.log_file_requested));

                    break;

                // The player is sent home, a positive ID gets a success result, and quitDSA=true
                // is saved; launch_player sets it back to false.
                case "quit_sbp":
                    ListOfSchedules listOfSchedules = ListOfSchedules.getInstance(context);
                    listOfSchedules.getList();

                    Utils.writeToLog(context, context.getClass().getName(), "PUSHY Received: Command ID - " + commandID + " - Message - " + "quit_sbp");

                    Utils.goToHomeScreenBack(context);

                    nc.postMessage(context.getString(R.string.player_was_stopped_remotely));
                    if (commandID > 0) {
                        Utils.sendCommandResultToServer(context, commandID, true);
                    }

                    pref.setQuitDSA(true);
                    pref.savePreferences();

                    break;

                case "request_proof_of_play":
                    // When proof-of-play generation is off the request is only logged and no
                    // result goes back to the server.
                    if (pref.isProofOfPlayGen()) {
                        Utils.writeToLog(context, context.getClass().getName(), "PUSHY Received: Command ID - " + commandID + " - Message - " + "request_proof_of_play");
                        Utils.sendProofOfPlay(context, commandID);
                    } else {
                        Utils.writeToLog(context, context.getClass().getName(), "Proof of Play is disabled. Enable it for retrieving POP logs.");
                    }
                    break;
                default:
                    break;
            }

            // Checked after the switch for every command, since trigger commands match no case.
            // The text is split on '|', e.g. "trigger|A|B" sends A and B; fewer than three parts
            // throws, which the catch below turns into the ERROR status.
            if (command.contains("trigger")) {
                // send the trigger to server
                String[] triggerArray = command.split("\\|");
                Utils.sendPushyTrigger(triggerArray[1], triggerArray[2]);
            }

        } catch (Exception e) {
            // Any failure stops the rest of its branch; the ERROR status is set on PlaylistManager
            // and no command result is sent from here.
            Utils.writeToLog(context, Utils.class.getName(), "Execution of commands has failed");
            PlaylistManager.getInstance(context).setStatus(PlaylistManager.PlaylistManagerStatus.ERROR, "Execution of commands has failed");
        }

    }

    /**
     * Produces <sbpPath>/img.png and uploads it. With a manager app and the screen on, the manager
     * is asked to capture; otherwise the bundled placeholder image is copied there. The upload
     * always runs on a new thread, so the caller returns right away.
     */
    private static void sceenShotOffScope(Context context) {
        final String img = new PreferencesHelper(context).getSbpPath() + "/img.png";
        if (Utils.spbManagerExists(context) && Utils.isScreenOn(context)) {
            Utils.sendSettingsToSBPManager(BROADCAST_SCREEN_SHOT_OFF_SCOPE);
        } else {
            try (InputStream in = context.getResources().openRawResource(R.raw.screenshoot);
                 FileOutputStream out = new FileOutputStream(img)) {
                // Copies in 1024-byte chunks and writes only the bytes read, e.g. a 2500-byte
                // resource goes out as 1024, 1024 and 452.
                byte[] buff = new byte[1024];
                int read = 0;
                while ((read = in.read(buff)) != -1) {
                    out.write(buff, 0, read);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        /* Upload the screenshot to the server */
        runnable = new Runnable() {
            @Override
            public void run() {

                try {
                    // The wait comes before the existence check, so a file that appears at img
                    // within this second is uploaded instead of the placeholder.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                final PreferencesHelper pref = new PreferencesHelper(context);
                // The placeholder is written only if no file exists yet, so an existing image at
                // img is kept.
                if (!Utils.checkIfFileExits(img)) {
                    try (InputStream in = context.getResources().openRawResource(R.raw.screenshoot);
                         FileOutputStream out = new FileOutputStream(img)) {
                        byte[] buff = new byte[1024];
                        int read = 0;
                        while ((read = in.read(buff)) != -1) {
                            out.write(buff, 0, read);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                final String playerId = pref.getRegistrationId();
                File file = new File(img);
                // The ts query value is the current time in milliseconds, which makes each upload
                // URL distinct.
                final String url = Utils.getServerPath(context) + "/players/uploadscreenshot/" + playerId + "?ts=" + System.currentTimeMillis();

                MultipartRequest uploadRequest = new MultipartRequest(url, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        // On failure the shared command list is emptied; the error status and log
                        // are skipped when the avoid-no-response preference is on.
                        if (CommandsArrayListSingleton.getInstance().getArrayList().size() != 0) {
                            Log.d("Commands ", "Arraylist is not empty");
                            CommandsArrayListSingleton.getInstance().getArrayList().clear();
                        }
                        if (!pref.getAvoidNoResponseServer()) {

                            PlaylistManager.getInstance(context).setStatus(PlaylistManager.PlaylistManagerStatus.ERROR, " Obtaining a screenshot: " + Utils.checkErrorTypeForVolley(context, error));
                            Utils.writeToLog(context, context.getClass().getName(), "An error has occurred while obtaining a screenshot. | " + Utils.checkErrorTypeForVolley(context, error));
                            Log.e("Error8", "" + Utils.checkErrorTypeForVolley(context, error));

                        }
                    }
                }, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject res = new JSONObject(response);
                            Boolean success = res.getBoolean("success");
                            // Any parsable reply deletes the local image and resets counter,
                            // whatever the success field says.
                            Utils.deleteFile(img);
                            counter = 0;

                        } catch (JSONException e) {
                            Utils.writeToLog(context, Utils.class.getName(), e.toString());
                        }
                    }
                }, file, img);
                // The retry policy gets the endpoint path along with the default timeout, retry
                // count and backoff.
                CustomRetryPolicy retryPolicy = new CustomRetryPolicy(CustomRetryPolicy.DEFAULT_TIMEOUT_MS, CustomRetryPolicy.DEFAULT_MAX_RETRIES, CustomRetryPolicy.DEFAULT_BACKOFF_MULT, context, "/players/uploadscreenshot");
                uploadRequest.setRetryPolicy(retryPolicy);

                // Queued on the app's single request queue; the listeners above run when Volley
                // delivers the reply.
                AppController.getInstance().addToRequestQueue(uploadRequest);


            }
        };
        thread = new Thread(runnable);
        thread.start();

    }


    /**
     * Uploads <sbpPath>/Log/log.txt to the report endpoint and reports the outcome for a positive
     * commandId: false on a network error or an unparsable reply, true on any parsable reply, even
     * when success is false (that body is logged).
     */
    private static void sendReport(final Context context, final int commandId) {
        final PreferencesHelper pref = new PreferencesHelper(context);
        final String playerId = pref.getRegistrationId();
        final String path = pref.getSbpPath() + "/Log/log.txt";
        File file = new File(path);
        final String url = Utils.getServerPath(context) + "/players/uploadreport/" + playerId + "?ts=" + System.currentTimeMillis();

        // A network failure marks the command as failed before the shared command list is cleared
        // and the error status is considered.
        MultipartRequest uploadRequest = new MultipartRequest(url, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (commandId > 0) {
                    Utils.sendCommandResultToServer(context, commandId, false);
                }
                if (CommandsArrayListSingleton.getInstance().getArrayList().size() != 0) {
                    Log.d("Commands ", "Arraylist is not empty");
                    CommandsArrayListSingleton.getInstance().getArrayList().clear();
                }
                if (!pref.getAvoidNoResponseServer()) {

                    PlaylistManager.getInstance(context).setStatus(PlaylistManager.PlaylistManagerStatus.ERROR, " Send Report " + Utils.checkErrorTypeForVolley(context, error));
                    Utils.writeToLog(context, context.getClass().getName(), "An error has occurred while sending report. | " + Utils.checkErrorTypeForVolley(context, error));
                    Log.e("Error7", "" + Utils.checkErrorTypeForVolley(context, error));
                }

            }

        }, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    Boolean success = jsonObject.getBoolean("success");
                    if (!success) {
                        Utils.writeToLog(context, getClass().getName(), jsonObject.toString());
                    }

                    if (commandId > 0) {
                        Utils.sendCommandResultToServer(context, commandId, true);
                    }


                } catch (JSONException e) {
                    Utils.writeToLog(context, getClass().getName(), e.toString());
                    if (commandId > 0) {
                        Utils.sendCommandResultToServer(context, commandId, false);
                    }
                }
            }
        }, file, path);
        CustomRetryPolicy retryPolicy = new CustomRetryPolicy(CustomRetryPolicy.DEFAULT_TIMEOUT_MS, CustomRetryPolicy.DEFAULT_MAX_RETRIES, CustomRetryPolicy.DEFAULT_BACKOFF_MULT, context, "/players/uploadreport");
        uploadRequest.setRetryPolicy(retryPolicy);
        AppController.getInstance().addToRequestQueue(uploadRequest);

    }


    /**
     * Runs on the IntentService worker thread, handling one intent at a time.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        String command = intent.getExtras().getString("message");
        Utils.writeToLog(getApplicationContext(), getApplicationContext().getClass().getName(), "Player service has received a Pushy  message: " + command);

        // Bundle.getInt returns 0 for a missing key, so a message without command_id gets ID 0 and
        // no result is reported; only a negative value leaves -1.
        int commandID = -1;
        if (intent.getExtras().getInt("command_id") >= 0) {
            commandID = intent.getExtras().getInt("command_id");
        }
        Log.v("Command_ID", "" + commandID);
        // Commands run only when the intent carries extras.
        if (!extras.isEmpty()) {

            execute_Command(getApplicationContext(), commandID, command);
        }

        // Called last, after the command, to release the wake lock taken by the
        // WakefulBroadcastReceiver that started this service.
        WakefulBroadcastReceiver.completeWakefulIntent(intent);
    }


}
