/*
 * Runs the signage player's full-screen activity. onCreate prepares the remote-desktop ID file,
 * reconciles the stored Pushy token, takes a wake lock, records connectivity, registers local
 * receivers, and starts and binds the background services. onPostCreate then picks the fragment to
 * show and schedules the recurring alarms. Pushy re-registration runs from
 * RegisterForPushNotificationsAsync into updatePushyIdOnServer, and both draw on
 * registerRetryCount as one shared retry budget. Four local broadcast receivers let other
 * components reschedule the alarms held in this activity's fields. Key handling turns a
 * three-second menu or volume-down hold into the code-entry screen, and turns typed key sequences
 * ending in a line break into trigger broadcasts.
 */
package esrg.digitalsignage.standbyplayer;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.smdt.SmdtManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.ParseException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.RemoteException;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;

import esrg.digitalsignage.standbyplayer.downloadModule.ActivityHandler;
import esrg.digitalsignage.standbyplayer.downloadModule.DownloadManager;
import esrg.digitalsignage.standbyplayer.downloadModule.MessengerMessageTypes;
import esrg.digitalsignage.standbyplayer.network.AppController;
import esrg.digitalsignage.standbyplayer.player.PlayerFragment;
import esrg.digitalsignage.standbyplayer.services.AlarmPowerReceiver;
import esrg.digitalsignage.standbyplayer.services.AlarmReceiverForDailyCheckOfLogFileSize;
import esrg.digitalsignage.standbyplayer.services.CheckCommandsServer;
import esrg.digitalsignage.standbyplayer.services.EnergySavingService;
import esrg.digitalsignage.standbyplayer.services.KeepAlive;
import esrg.digitalsignage.standbyplayer.services.NotificationHeartbeat;
import esrg.digitalsignage.standbyplayer.services.RestartService;
import esrg.digitalsignage.standbyplayer.services.ScreenService;
import esrg.digitalsignage.standbyplayer.services.SendPlayerStatusToManager;
import esrg.digitalsignage.standbyplayer.services.SendPlayerStatusToManagerService2;
import esrg.digitalsignage.standbyplayer.services.SettingsService;
import esrg.digitalsignage.standbyplayer.services.WatchDog;
import esrg.digitalsignage.standbyplayer.util.DeviceMetrics;
import esrg.digitalsignage.standbyplayer.util.Globals;
import esrg.digitalsignage.standbyplayer.util.IntentIntegrator;
import esrg.digitalsignage.standbyplayer.util.IntentResult;
import esrg.digitalsignage.standbyplayer.util.TopActivityUtils;
import esrg.digitalsignage.standbyplayer.util.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import me.pushy.sdk.Pushy;
import me.pushy.sdk.model.PushyDeviceCredentials;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends FragmentActivity {
    /**
     * Extra key under which broadcastQRCode stores the scanned text.
     */
    public final static String QR_CODE_CONTENTS = "qr_code_contnens";
    /**
     * Action of the broadcast that carries a scanned QR code's contents.
     */
    public final static String BROADCAST_QR_CODE_RECEIVED = "qr_code_received";
    /**
     * Action sent from onKeyUp when a configured keyboard sequence completes; the extras carry the
     * matched key under GPIOType and its stored trigger value under the key itself.
     */
    public final static String BROADCAST_TRIGGER = "broadcast_trigger";
    /**
     * Request code that onActivityResult compares against to decide whether to report the
     * usage-stats permission outcome with a toast.
     */
    public final static int PERMISSION_REQUEST_SETTING = 1;
    /**
     * Set on the first menu or volume-down key-down and cleared on its key-up, so auto-repeated
     * key-down events during one hold do not post the code-screen runnable again.
     */
    boolean menuKeyHeld = false;
    /**
     * Created in onCreate on the UI thread, so codeFragmentRunnable, posted from onKeyDown, runs
     * on that thread and may replace fragments.
     */
    Handler keyHandler;
    Runnable codeFragmentRunnable;
    /**
     * Set only when onPostCreate shows the player; it stays null on the code-screen and
     * energy-saving paths, which is why the runnable checks it before pausing.
     */
    PlayerFragment playerFragment;

    /**
     * Last trigger value read in onKeyUp; "1" is also the fallback when no value is stored for the
     * matched key.
     */
    String triggerValue = "1";
    /**
     * Accumulates the character of every released key until a configured sequence followed by a
     * line break is found; it is emptied only on such a match.
     */
    String keyBuffer = "";


    /**
     * Messenger to the bound DownloadManager service, set in onServiceConnected; being static, it
     * can be reached without a reference to this activity.
     */
    public static Messenger DownloadManagerMessenger;
    private CheckCommandsServer checkForCommands;
    private AlarmReceiverForDailyCheckOfLogFileSize alarmReceiverForDailyCheckOfLogFileSize;
    /**
     * The local receivers call resetAlarm on these instances; keepAlive is replaced by a fresh
     * instance in onPostCreate when no reboot marker file exists.
     */
    private SendPlayerStatusToManager sendPlayerStatusToManager = new SendPlayerStatusToManager();
    private KeepAlive keepAlive = new KeepAlive();
    private AlarmPowerReceiver alarmPowerReceiver = new AlarmPowerReceiver();
    /**
     * Written only on the success path of updatePushyIdOnServer, where it edits server_preference;
     * onCreate and onPostCreate use their own local editors of STD_Preferences.
     */
    private SharedPreferences.Editor editor;

    /**
     * Non-reference-counted full wake lock created in onCreate, acquired there, in onResume and on
     * each received message, and released in onPause.
     */
    private PowerManager.WakeLock wakeLock;

    /**
     * Shows the "message" extra as a long toast and logs it, acquiring the wake lock first so the
     * screen is woken for it.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String string = intent.getExtras().getString("message");
            wakeLock.acquire();
            Toast.makeText(getApplicationContext(), string, Toast.LENGTH_LONG).show();
            Utils.writeToLog(getApplicationContext(), this.getClass().getName(), "BroadCast Received:" + string);
        }
    };

    /**
     * Loaded in onCreate; the wake-alarm receiver and the Pushy registration task read it, so both
     * rely on onCreate having run first.
     */
    private PreferencesHelper prefs;

    private SharedPreferences sharedServerPreference;

    private SharedPreferences server_shared_prefs;

    private SharedPreferences sharedPref;

    /**
     * Reschedules the keep-alive alarm on the current keepAlive instance, using the "interval"
     * extra or the Globals keep-alive default when it is absent.
     */
    private BroadcastReceiver receiver_Reset_Keep_Alive_Alarm = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int newInterval = intent.getIntExtra("interval", Globals.KEEP_ALIVE_DEFAULT_INTERVAL);
            Log.e("MAIN", "Signal Received to reset alarm KA - " + newInterval);
            keepAlive.resetAlarm(context, newInterval);
        }
    };

    /**
     * Reschedules the command check; checkForCommands is assigned in onPostCreate, so this
     * receiver depends on that having run.
     */
    private BroadcastReceiver receiver_Reset_Check_Commands_Alarm = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int newInterval = intent.getIntExtra("interval", Globals.CHECK_COMMANDS_DEFAULT_INTERVAL_FOR_LIVE_SERVER);
            Log.e("MAIN", "Signal Received to reset alarm C_CMD - " + newInterval);
            checkForCommands.resetAlarm(context, newInterval);
        }
    };

    /**
     * Each extra falls back separately to the stored wake-up hour or minute, so a sender that
     * passes only startingHour keeps the stored minute.
     */
    private BroadcastReceiver receiver_Reset_Wake_Alarm = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int startingHour = intent.getIntExtra("startingHour", prefs.getPowerWakeUpHour());
            int startingMinute = intent.getIntExtra("startingMinute", prefs.getPowerWakeUpMinute());
            Log.e("MAIN", "Signal Received to reset Wake Power alarm at - " + startingHour + ":" + startingMinute);
            alarmPowerReceiver.resetAlarm(context, startingHour, startingMinute);
        }
    };

    /**
     * Without an "interval" extra the fallback is 3 * 1000 = 3000.
     */
    private BroadcastReceiver receiver_Reset_Keep_Alive_Alarm_Send_To_Player = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int newInterval = intent.getIntExtra("interval", 3 * 1000);
            Log.e("MAIN", "Signal Received to reset Keep Alive Status Send to Player - " + newInterval);
            sendPlayerStatusToManager.resetAlarm(context, newInterval);
        }
    };
    /**
     * Filled in by RegisterForPushNotificationsAsync.doInBackground and read in its onPostExecute;
     * it holds null until a registration succeeds.
     */
    String newPushyId;

    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Sent as an ordinary context broadcast, not through LocalBroadcastManager, so a receiver must
     * be registered on a context to get it; failures are only logged.
     */
    private void broadcastQRCode(Context context, String contents) {
        Intent intent = new Intent(BROADCAST_QR_CODE_RECEIVED);
        intent.putExtra(QR_CODE_CONTENTS, contents);
        try {
            context.sendBroadcast(intent);
        } catch (Exception e) {
            Log.e(BROADCAST_QR_CODE_RECEIVED, e.getMessage());
        }
    }

    /**
     * A negative stored screen-off timeout is replaced with the Globals default; if the setting is
     * missing, the stack trace is printed and the setting is left unchanged.
     */
    private void checkIfScreenTimeOutIsSet() {
        try {
            Log.e("SCREEN OFF", "TIME OUT -" + Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT));
            Log.e("SCREEN OFF", "TIME OUT S - " + Settings.System.getString(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT));

            if (Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT) < 0) {
                Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT,
                        Globals.SCREEN_TIME_OUT_DEFAULT_INTERVAL);
                Log.e("Time Out was inactive", "New Time out set to default - " + Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT));
            }
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each action string must match the one its sender uses, and onDestroy unregisters the same
     * four receivers; the wake receiver reads prefs, which onCreate assigns before calling this.
     */
    private void createLocalBroadcastManagers() {
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver_Reset_Keep_Alive_Alarm, new IntentFilter("Reset_Keep_Alive_Alarm"));
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(receiver_Reset_Keep_Alive_Alarm_Send_To_Player, new IntentFilter("Reset_Keep_Alive_Alarm_Send_To_Player"));
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver_Reset_Check_Commands_Alarm, new IntentFilter("Reset_Check_Commands_Alarm"));
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver_Reset_Wake_Alarm, new IntentFilter("Reset_Wake_Alarm"));
    }

    /**
     * Get fragment on top of stack
     *
     * @ return the name of fragment which is on top of Stack. If no fragment, return ""
     */
    private String getFragementOnTop() {
        String fragmentName = "";
        FragmentManager manager = this.getSupportFragmentManager();
        int entryCount = manager.getBackStackEntryCount();
        // Only back-stack entries are inspected, so fragments committed with replace and no
        // addToBackStack, as done in this activity, yield "".
        if (entryCount == 0) return fragmentName;
        FragmentManager.BackStackEntry entry = manager.getBackStackEntryAt(manager.getBackStackEntryCount() - 1);
        if (entry != null) {
            // getName returns null for an entry added without a name, so the result can be null as
            // well as "".
            fragmentName = entry.getName();
        }
        return fragmentName;
    }

    private void tryToGetDate() {
        try {
            Date now = Calendar.getInstance().getTime();
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss", Locale.UK);
            String newstr = df.format(now);
        } catch (ParseException e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), "DATE PARSE ERROR", Toast.LENGTH_LONG).show();
            throw new RuntimeException(e);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only the permission request shows a toast here; the result is still passed on to the
        // scan parsing below.
        if (requestCode == PERMISSION_REQUEST_SETTING) {
            Log.e("OnACTRES", "REQUEST");
            if (TopActivityUtils.isStatAccessPermissionSet(this)) {
                Toast.makeText(this, R.string.permission_ok, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, R.string.permission_error, Toast.LENGTH_LONG).show();
            }
        }
        // Every result, the permission one included, is handed to
        // IntentIntegrator.parseActivityResult, and any non-null result is forwarded as a QR code
        // broadcast.
        IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (scanningResult != null) {
            String scanContent = scanningResult.getContents();
            broadcastQRCode(this, scanContent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tryToGetDate();
        Utils.setMainContext(getApplicationContext()); // so that Utils will have the context all the time

        prefs = new PreferencesHelper(getApplicationContext());
        sharedPref = this.getSharedPreferences("STD_Preferences", Context.MODE_PRIVATE);
        // This local editor shadows the field of the same name; it writes to STD_Preferences and
        // is used below for isUsingWifi.
        SharedPreferences.Editor editor = sharedPref.edit();
        server_shared_prefs = this.getSharedPreferences("server_preference", Context.MODE_PRIVATE);

        Utils.writeToLog(this, MainActivity.class.getName(), "Before Pushy check - IP address is: " + DeviceMetrics.getLocalIpAddress());
        // Tries dsa_remote under external storage first and falls back to the app's internal files
        // directory; mkdirs reports failure by returning false, so the second exists check is what
        // detects it.
        File sdCardRemote = Environment.getExternalStorageDirectory();
        File dir = new File(sdCardRemote, "/dsa_remote");
        if (!dir.exists()) {
            try {
                dir.mkdirs();
            } catch (Exception e) {
            }
        }
        if (!dir.exists()) { // we checked again but it was a failure
            sdCardRemote = getApplicationContext().getFilesDir();
            dir = new File(sdCardRemote, "/dsa_remote");
            if (!dir.exists()) {
                try {
                    dir.mkdirs();
                } catch (Exception e) {
                    Log.e("Err", "Did not create remote directory files correctly");
                }
            }
        }

        // An IOException while reading or writing the ID file is only printed, and
        // remote_desktop_id then stays "".
        String remote_desktop_id = "";
        try {
            remote_desktop_id = ensureRemoteDesktopId();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Pushy handling runs only when a stored registration ID longer than one character exists,
        // so an empty ID skips both branches. If Pushy reports the device as unregistered, a new
        // token is requested asynchronously; otherwise listening starts and the stored ID is
        // reconciled with Pushy's current token.
        if (prefs.getRegistrationId().length() > 1) { // currently Pushy is set
            if (!Pushy.isRegistered(getApplicationContext())) { // Pushy ID does not exists or is not valid
                Date today = new Date(System.currentTimeMillis());

                Utils.writeToLog(MainActivity.this, MainActivity.class.getName(), "Current PUSHY is not valid");
                PlaylistManager.getInstance(getApplicationContext()).setStatus(PlaylistManager.PlaylistManagerStatus.PLAYING, " Preparing to update Pushy OLD ID : " + newPushyId);
                Utils.writeToLog(MainActivity.this, MainActivity.class.getName(), "Preparing to update Pushy, OLD ID: " + newPushyId);

                Utils.writeToLog(MainActivity.this, MainActivity.class.getName(), "Getting new Pushy token...");
                if (prefs.getVerboseMode()) {
                    Utils.writeToLog(MainActivity.this, MainActivity.class.getName(), "VerboseMode(Generating new Pushy) - Current time is(ms): " + System.currentTimeMillis());
                }
                // The stored registration ID is left untouched here; it changes only after both
                // server calls in updatePushyIdOnServer report success.
                new RegisterForPushNotificationsAsync().execute();
            } else {
                Pushy.listen(this);
                Utils.writeToLog(MainActivity.this, MainActivity.class.getName(), "Current Pushy is valid");
                Date today = new Date(System.currentTimeMillis());
                if (prefs.getVerboseMode()) {
                    Utils.writeToLog(MainActivity.this, MainActivity.class.getName(), "VerboseMode(Using valid Pushy ID) - Current time is (ms): " + System.currentTimeMillis());
                }

                // Compensate in case player has got new Pushy ID from pushy.me but has not updated the local preferences
                PushyDeviceCredentials credentials = Pushy.getDeviceCredentials(this);
                // For example, a stored "abc" against a Pushy token "xyz" becomes "xyz" locally,
                // with no call to the server.
                if (!credentials.token.equals(prefs.getRegistrationId())) {
                    Utils.writeToLog(MainActivity.this, MainActivity.class.getName(), "Player has a new Pushy ID but local preferences are not updated. Updating now...");
                    Utils.writeToLog(getApplicationContext(), MainActivity.class.getName(), "After update - Local ID " + prefs.getRegistrationId() + " | Updated Pushy ID " + credentials.token);
                    prefs.setRegistrationId(credentials.token);
                    prefs.savePreferences();
                    Utils.writeToLog(MainActivity.this, MainActivity.class.getName(), "After update - Local Player Preferences: Pushy ID: " + prefs.getRegistrationId());
                }
            }
        }
        // requestWindowFeature must be called before setContentView, or Android throws; the flags
        // make the window full screen, keep it on while visible and dismiss a non-secure keyguard.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_main);
        View frame = findViewById(R.id.content_frame_player);


        // Keep the screen awake
        PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
        // Because reference counting is off, the repeated acquire calls need no matching releases,
        // and the single release in onPause undoes all of them.
        wakeLock = pm.newWakeLock((PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP), getResources().getString(R.string.app_name));
        wakeLock.setReferenceCounted(false);
        wakeLock.acquire();

        // Check if wifi is triggered
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // Any connected active network counts, not only Wi-Fi, and is stored under isUsingWifi;
        // commit writes synchronously.
        boolean isConnected = activeNetwork != null &&
                activeNetwork.isConnected();
        if (isConnected) {
            Log.v("WIFI STATUS", "CONNECTED? ->" + activeNetwork.isConnected());
            editor.putBoolean("isUsingWifi", true);
            editor.commit();
        } else {
            Log.v("WIFI STATUS", "CONNECTED? -> FALSE");
            editor.putBoolean("isUsingWifi", false);
            editor.commit();
        }
        createLocalBroadcastManagers();

        // These three services are only started; DownloadManager is both bound and started in
        // startBackgroundProcess.
        startService(new Intent(this, RestartService.class));
        startService(new Intent(this, ScreenService.class));
        startService(new Intent(this, SendPlayerStatusToManagerService2.class));

        startBackgroundProcess();

        keyHandler = new Handler();
        codeFragmentRunnable = new Runnable() {
            @Override
            public void run() {

                // Runs only if the key is still held after three seconds: it pauses playback when
                // a player exists, swaps in CodeFragment and marks the playlist manager idle.
                if (playerFragment != null) {
                    playerFragment.playerPause();
                }
                CodeFragment codef = new CodeFragment();
                // replace the fragment
                getSupportFragmentManager().beginTransaction().replace(R.id.content_frame_player, codef).setTransitionStyle(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                        .commit();
                PlaylistManager.getInstance(getApplicationContext()).setStatus(PlaylistManager.PlaylistManagerStatus.IDLE, "MainActivity Entered on Code Fragment");
            }
        };

        // Logging only; both checks treat a length greater than one as "set".
        String registeredGCM = prefs.getRegistrationId();

        if (prefs.getLicense().length() > 1) {
            Log.v("INFO", "Player is already registered.");
            Utils.writeToLog(MainActivity.this, MainActivity.class.getName(), "Player is already registered with a Pushy ID.");
            if (registeredGCM.length() > 1) {
                Log.v("INFO", "Registration ID exists in player");
                Utils.writeToLog(MainActivity.this, MainActivity.class.getName(), "Pushy registration ID exists in player.");
            }
        }

        // Clears the mouse-interaction flag that onKeyDown sets, so each launch starts with it
        // false.
        if (prefs.isMouseInteraction()) {
            prefs.setMouseInteraction(false);
        }

        // Saves the sbp-manager presence together with the cleared mouse flag in one
        // savePreferences call.
        prefs.setSbpmanager(Utils.spbManagerExists(this));
        prefs.savePreferences();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with bindService in startBackgroundProcess; the service was also started, so
        // unbinding alone does not stop it.
        unbindService(mServiceConnection);
        // Pairs with createLocalBroadcastManagers.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver_Reset_Keep_Alive_Alarm);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver_Reset_Keep_Alive_Alarm_Send_To_Player);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver_Reset_Check_Commands_Alarm);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver_Reset_Wake_Alarm);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Collect here source, we expect Mouse type event
        if (keyCode == KeyEvent.KEYCODE_BACK || event.getSource() == InputDevice.SOURCE_MOUSE) {
            // A back key or any key event whose source is a mouse marks mouse interaction, saves
            // it and goes to the home screen, so a long press is never scheduled for these events.
            PreferencesHelper prefs = new PreferencesHelper(MainActivity.this);
            prefs.setMouseInteraction(true);
            prefs.savePreferences();
            // We dont need the CodeFragment to show in this case
            Utils.goToHomeScreenBack(this);
        } else { // Used for other interactions
            // The empty branch ignores repeats during a hold and every other key. For example,
            // holding volume down: the first key-down posts the runnable with a 3000 ms delay,
            // repeats are skipped, and a release before three seconds removes it in onKeyUp.
            if (menuKeyHeld || (keyCode != KeyEvent.KEYCODE_MENU && keyCode != KeyEvent.KEYCODE_VOLUME_DOWN)) {

            } else {
                long startTime = System.currentTimeMillis();
                menuKeyHeld = true;
                // Handle the long press
                keyHandler.postDelayed(codeFragmentRunnable, 3000);

            }
        }

        return super.onKeyDown(keyCode, event);

    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Trigger values live in a separate preferences file named after the package, keyed by the
        // configured key text.
        SharedPreferences sharedPref = getSharedPreferences("esrg.digitalsignage.standbyplayer", Context.MODE_PRIVATE);
        PreferencesHelper prefs = new PreferencesHelper(getApplicationContext());

        int num = event.getUnicodeChar();

        char c = (char) num;
        String triggerKeyboard = prefs.getKeyboardProperty();
        // The keyboard property is a comma-separated list; "A,B" gives the keys A and B, while an
        // empty property splits into one empty key, which the empty check inside the loop stops
        // from firing.
        String[] keys = triggerKeyboard.split(",");

        // Cache keyboard input and pass a trigger broadcast when a configured key sequence ends with a line break
        keyBuffer = keyBuffer + Character.toString(c);
        for (int i = 0; i < keys.length; i++) {
            // The "\r\n" test is already covered by the "\r" test; after a match empties
            // keyBuffer, the later keys in the same loop compare against "" and cannot match.
            if (keyBuffer.contains(keys[i] + "\n") || keyBuffer.contains(keys[i] + "\r") || keyBuffer.contains(keys[i] + "\r\n")) {
                if (!triggerKeyboard.equals("")) {
                    PlaylistManager.getInstance(getApplicationContext()).setStatus(PlaylistManager.PlaylistManagerStatus.PLAYING, "" + keyBuffer);
                    triggerValue = sharedPref.getString(keys[i], "1");

                    Intent intent = new Intent(BROADCAST_TRIGGER);
                    intent.putExtra("GPIOType", keys[i]);
                    intent.putExtra(keys[i], triggerValue);
                    getApplicationContext().sendBroadcast(intent);
                    // Records that the last trigger came from the keyboard and saves it straight
                    // away.
                    prefs.setKeyboardTrigger(true);
                    prefs.savePreferences();
                    keyBuffer = "";

                }

            }
        }

        if (keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {

            // Releasing menu or volume down cancels any pending three-second runnable and re-arms
            // onKeyDown for the next press.
            menuKeyHeld = false;
            if (keyHandler != null) {
                keyHandler.removeCallbacks(codeFragmentRunnable);
            }
        }

        // A back key-up also goes to the home screen, as a back key-down does in onKeyDown.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Utils.goToHomeScreenBack(getApplicationContext());

        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        // Removing the runnable stops a held key from opening the code screen while the activity
        // is paused.
        if (keyHandler != null) {
            keyHandler.removeCallbacks(codeFragmentRunnable);
        }
        try {
            // With reference counting off, one release clears the lock and the loop then ends; any
            // failure is only logged.
            while (wakeLock.isHeld()) {
                wakeLock.release();
            }
        } catch (Exception e) {
            Utils.writeToLog(this, MainActivity.class.getName(), "Wakelock Failed: " + e.toString());
        }


        super.onPause();
    }

    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        PreferencesHelper prefs = new PreferencesHelper(this);
        SharedPreferences sharedPreferences = this.getSharedPreferences("STD_Preferences",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        SharedPreferences sharedTokenPreference = this.getSharedPreferences(
                "server_preference", Context.MODE_PRIVATE);
        // Runs only while SbpPath is empty. It creates StandbyPlayer under external storage,
        // falling back to internal files, then dsa_remote beside it, and stores the StandbyPlayer
        // path so later launches skip this block.
        if (prefs.getSbpPath().length() < 1) { // if value is not set
            File sdCard = Environment.getExternalStorageDirectory();
            File dir = new File(sdCard, "/StandbyPlayer");
            if (!dir.exists()) {
                try {
                    dir.mkdirs();
                } catch (Exception e) {
                }
            }
            if (!dir.exists()) { // we checked again but it was a failure
                sdCard = getApplicationContext().getFilesDir();
                dir = new File(sdCard, "/StandbyPlayer");
                if (!dir.exists()) {
                    try {
                        dir.mkdirs();
                    } catch (Exception e) {
                        Log.e("Err", "Did not create remote directory correctly");
                    }
                }
            }

            // sdCard may already point to the internal files directory if that fallback was taken,
            // so dsa_remote follows the same root.
            File RemoteFileDirectory = new File(sdCard, "/dsa_remote");
            if (!RemoteFileDirectory.exists()) {
                try {
                    RemoteFileDirectory.mkdirs();
                } catch (Exception e) {
                }
            }

            if (!RemoteFileDirectory.exists()) { // we checked again but it was a failure
                RemoteFileDirectory = getApplicationContext().getFilesDir();
                RemoteFileDirectory = new File(RemoteFileDirectory, "/dsa_remote");
                if (!RemoteFileDirectory.exists()) {
                    try {
                        RemoteFileDirectory.mkdirs();
                    } catch (Exception e) {
                        Log.e("Err", "Did not create remote directory files correctly");
                    }
                }
            }
            // The saved path is where the reboot.txt check below looks.
            Utils.writeToLog(this, MainActivity.class.getName(), "SbpPath:" + dir.getPath());
            prefs.setSbpPath(dir.getPath());
            prefs.savePreferences();
        }

        // The player is shown only with a license longer than one character and the security mode
        // file present. Otherwise the code screen is shown and the file is created, so a licensed
        // device launched without that file shows the code screen once.
        if (prefs.getLicense().length() > 1 && Utils.checkSecurityModeFile(this)) { // licensed and security file exists
            // The energy-saving flag is recomputed from Utils.isSleeping on every launch and saved
            // immediately.
            if(Utils.isSleeping(getApplicationContext())){
                prefs.setEnergySavingActive(true);
                prefs.savePreferences();
            }else{
                Utils.writeToLog(getApplicationContext(), getApplicationContext().getClass().getName(), "Energy Saving OFF.");
                prefs.setEnergySavingActive(false);
                prefs.savePreferences();
            }

            // While energy saving is active, the saving service starts, the activity finishes and
            // the backlight is set to 0; catching Error as well as Exception means a device
            // without that backlight API only logs the failure.
            if(prefs.isEnergySavingActive()){
                Utils.writeToLog(getApplicationContext(), getApplicationContext().getClass().getName(), "Energy Saving period is still active.");
                startService(new Intent(this, EnergySavingService.class));
                SmdtManager smdtManager = new SmdtManager(this);
                try {
                    finish();
                    smdtManager.smdtSetLcdBackLight(0);

                } catch (Error | Exception e){
                    Utils.writeToLog(this, Utils.class.getName(), "Power Saving Info: Device doesn't support SMDT Manager.");
                }

            }else{
                // Kept in the field so codeFragmentRunnable can pause it later.
                playerFragment = new PlayerFragment();
                getSupportFragmentManager().beginTransaction().replace(R.id.content_frame_player, playerFragment).setTransitionStyle(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commit();
            }
        } else {
            CodeFragment codef = new CodeFragment();
            // replace the fragment
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.content_frame_player, codef)
                    .setTransitionStyle(
                            FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commit();
            Utils.createSecurityModeFile(this); // create an empty file
        }



        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        Intent settingsServiceIntent = new Intent(this, SettingsService.class);

        PendingIntent pintent = PendingIntent.getService(this, 0,
                settingsServiceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // An equal intent with the same request code yields the same PendingIntent, so this cancel
        // removes an alarm left by an earlier launch before the one-second repeat is set again
        // with RTC_WAKEUP.
        am.cancel(pintent);

        am.setRepeating(AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis(), 1000, pintent);
        // This is a service that checks every second for settings

        // Set repeating to check for updates
        NotificationHeartbeat alarms = new NotificationHeartbeat();

        // set repeat to perform this action
        alarms.setAlarm(MainActivity.this);
        Utils.createRebootTimesTextFile(this);

        // reboot file exists. We should skip the creation of KeepAliveLoop
        File rebootFile = new File(prefs.getSbpPath(), "reboot.txt");
        if (!rebootFile.exists()) {
            Log.e("MSG", "start normal keep alive");
            Utils.writeToLog(
                    this,
                    MainActivity.class.getName(),
                    " Main Activity: Start KeepAlive loop at interval of " + Globals.KEEP_ALIVE_DEFAULT_INTERVAL
                            + " minutes."
            );
            // Replacing the field means receiver_Reset_Keep_Alive_Alarm now resets this new
            // instance; cancelling first clears an alarm from an earlier launch, and the reboot
            // command flag is cleared only in this branch.
            keepAlive = new KeepAlive();
            keepAlive.cancelAlarm(MainActivity.this);
            keepAlive.setAlarm(MainActivity.this, Globals.KEEP_ALIVE_DEFAULT_INTERVAL);

            prefs.setCommandReboot(false);
            prefs.savePreferences();
        }

        /*
       The following is a alarm receiver which is responsible for purging the log file
         */
        alarmReceiverForDailyCheckOfLogFileSize = new AlarmReceiverForDailyCheckOfLogFileSize();
        alarmReceiverForDailyCheckOfLogFileSize.setAlarm(getApplicationContext());


        // register alarmreceiver
        Log.i("server_address", sharedTokenPreference.getString("server_address", "https://signage-server.example"));
        Log.i("global", "https://signage-server.example");
        // Assigned here, which is what receiver_Reset_Check_Commands_Alarm depends on.
        checkForCommands = new CheckCommandsServer();
        // The interval text must parse as an integer. If it does not, parseInt throws
        // NumberFormatException and the rest of onPostCreate does not run. 0 (none in the file)
        // means the stored user interval.
        int commandsInterval = Integer.parseInt(Utils.getIntervalFromTextFile(this));
        // Any non-positive value falls back, not only 0: "15" gives 15, while "0" or "-2" give the
        // stored user interval.
        checkForCommands.setAlarm(this, commandsInterval > 0 ? commandsInterval : prefs.getUser_check_commands_interval());


        // Check if the application is working for local server and we have no Pushy up and running
        if (!sharedTokenPreference.getString("server_address", "https://signage-server.example").equals("https://signage-server.example")) {
            if (sharedTokenPreference.getString("server_address", "https://signage-server.example").equals("http://10.67.51.25")) { // powered by local
                Utils.writeToLog(getApplicationContext(), MainActivity.class.getName(), "Local server is listening.");
                PortListener.startServerSocket(getApplicationContext(), true);
                editor.putString("isRegIDLocal", "local");
                editor.putBoolean("isLocalUUID", true);
                editor.apply();
                Utils.writeToLog(getApplicationContext(), MainActivity.class.getName(), "Notification Type: " + sharedTokenPreference.getString("isRegIDLocal", "pushy"));
            } else if (!prefs.getPushyEnabled()) {
                Utils.writeToLog(getApplicationContext(), MainActivity.class.getName(), "Local server is listening.");
                PortListener.startServerSocket(getApplicationContext(), true);
            } else {
                PortListener.startServerSocket(getApplicationContext(), false);
            }
        }

        // Power alarms are created only when the power option equals 1.
        if(prefs.getPowerOption() == 1){
            Utils.createPowerAlarms(getApplicationContext());
        }

        // The watchdog alarm and the 24-hour log-purge check run on every onPostCreate, whichever
        // screen was chosen.
        new WatchDog().setAlarm(this);

        Utils.checkIf24HoursHavePassedSinceLastLogPurge(getApplicationContext());
    }

    @Override
    protected void onResume() {
        // Acquired on each resume to balance the release in onPause.
        wakeLock.acquire();
        super.onResume();
    }

    /***********************
     * *
     * BOUND SERVICE PART *
     * *
     *********************/
    Messenger uiMessenger;
    /**
     * Tracks the DownloadManager connection; setUiMssenger does nothing until this is true.
     */
    Boolean serviceBound = false;

    /**
     * On connect, the binder is wrapped in a Messenger and uiMessenger is registered at once; on
     * disconnect only the flag is cleared, and DownloadManagerMessenger keeps its last value.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder iBinder) {
            serviceBound = true;
            DownloadManagerMessenger = new Messenger(iBinder);
            if (DownloadManagerMessenger != null) {
                setUiMssenger();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Sends MSG_REGISTER with replyTo set to uiMessenger, so DownloadManager can send messages
     * back through ActivityHandler; a RemoteException is only printed.
     */
    public void setUiMssenger() {
        if (!serviceBound)
            return;

        Message msg = Message.obtain(null, MessengerMessageTypes.MSG_REGISTER, 0, 0);
        msg.replyTo = uiMessenger;
        try {
            DownloadManagerMessenger.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void startBackgroundProcess() {

        // uiMessenger is built before bindService so it exists when onServiceConnected calls
        // setUiMssenger; binding plus starting lets the service outlive the binding.
        uiMessenger = new Messenger(new ActivityHandler(getApplication().getApplicationContext()));
        Intent serviceIntent = new Intent(this, DownloadManager.class);

        bindService(serviceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
        startService(serviceIntent);
    }

    /**
     * Takes characters 14 to 49 of the file's first line, a fixed 36-character slice. A first line
     * shorter than 50 characters throws IndexOutOfBoundsException, and an empty file gives a null
     * line and a NullPointerException.
     */
    String readRemoteIdFromFile(String filename) throws IOException {
        String json_id_value = "";
        // region Get json id from file
        BufferedReader br = new BufferedReader(new FileReader(filename));
        json_id_value = "";

        String line = br.readLine();
        Log.e("RDP", "readJsonId: current line: " + line);
        json_id_value = (String) line.subSequence(14, 50);

        br.close();
        // endregion Get json id from file

        return json_id_value;
    }

    /**
     * A stored ID takes priority and the JSON file is rewritten with it. Otherwise the ID is read
     * from dsa_config.json under external storage when that file exists, or newly created, then
     * saved to prefs and written out; an IOException from reading reaches onCreate.
     */
    String ensureRemoteDesktopId() throws IOException {
        String remoteDesktopId = "";

        if (!prefs.getRemoteDesktopId().equals("") && prefs.getRemoteDesktopId() != null) {
            remoteDesktopId = prefs.getRemoteDesktopId();

            String content = buildPlayerIdJson(remoteDesktopId);

            Utils.createRemoteFile(
                    MainActivity.this,
                    content
            );
        }
        // Not initialised yet
        else
        {
            // There is a remote desktop id
            String filePath = Environment.getExternalStorageDirectory() + "/dsa_remote/dsa_config.json";
            File f = new File(filePath);
            if (f.exists()) {
                remoteDesktopId = readRemoteIdFromFile(filePath);
            } else {
                remoteDesktopId = Utils.createRemoteDesktopId();
            }

            // Save id in preferences
            prefs.setRemoteDesktopId(remoteDesktopId);
            prefs.savePreferences();

            String content = buildPlayerIdJson(remoteDesktopId);

            // Update json remote file
            Utils.createRemoteFile(
                    MainActivity.this,
                    content
            );
        }

        return remoteDesktopId;
    }

    /**
     * Produces {"player_id": id}; if put throws, the error is logged and "{}" is returned.
     */
    String buildPlayerIdJson(String id) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("player_id", id);
            Utils.writeToLog(getApplicationContext(), this.getClass().getName(), "Remote desktop ID created in json file. ID is: " + id);
        } catch (Exception jsonEx) {
            Utils.writeToLog(getApplicationContext(), MainActivity.class.getName(), "Remote desktop id creation catch error. Remote ID: " + id);

            Log.e("ERROR", "Did not put id in Json");
        }
        return obj.toString();
    }

    /**
     * In this function, we pass to our server URL the
     * old registered Pushy ID and the new one.
     * We expect a JSON object as a new response either
     * stating success or failing.
     *
     * @param oldPushyId me.pushy ID sent from Pushy before the Player ran out of internet or started the Pushy update
     * @param newPushyId me.pushy ID that Player is currently registered to
     */
    void updatePushyIdOnServer(final String oldPushyId, final String newPushyId) {
        // PUT to the old ID's path with the new ID in the JSON body; the ts query value makes
        // every request URL distinct.
        try {
            JSONObject obj = new JSONObject();
            obj.put("newpushyregId", newPushyId);

            String url = Utils.getServerPath(getApplicationContext()) + "/players/updatetopushyregid/" + oldPushyId + "?ts=" + System.currentTimeMillis();
            JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.PUT, url, obj
                    , new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject obj) {

                    try {
                        boolean success = obj.getBoolean("success");
                        String msg = obj.getString("msg");
                        // A PUT success only leads to a GET on the gcm path for the new ID, and
                        // that GET must also succeed before anything is saved; a PUT answering
                        // false is logged and not retried.
                        if (success) {
                            // Update Pushy Server with new Pushy ID
                            String updatePushyUrl = Utils.getServerPath(getApplicationContext()) + "/players/gcm/" + newPushyId + "?ts=" + System.currentTimeMillis();
                            StringRequest oldSchoolRequest = new StringRequest(Request.Method.GET, updatePushyUrl,
                                    new Response.Listener<String>() {
                                        @Override
                                        public void onResponse(String response) {
                                            try {
                                                JSONObject obj = new JSONObject(response);
                                                boolean success = obj.getBoolean("success");
                                                String msg = obj.getString("msg");
                                                if (success) {
                                                    Utils.writeToLog(MainActivity.this.getApplicationContext(), this.getClass().getName(), "Pushy ID update successful: NEW ID :" + newPushyId);
                                                    Utils.writeToLog(MainActivity.this.getApplicationContext(), this.getClass().getName(), "Player has up-to-date Pushy token it will start listening for commands.");

                                                    // Save now as old Pushy the new one and then update preferences
                                                    PreferencesHelper prefs = new PreferencesHelper(getApplicationContext());
                                                    prefs.setOldRegistrationId(oldPushyId);
                                                    prefs.savePreferences();
                                                    prefs.setRegistrationId(newPushyId);
                                                    prefs.savePreferences();

                                                    sharedServerPreference = MainActivity.this.getApplicationContext().getSharedPreferences(
                                                            "server_preference", Context.MODE_PRIVATE);
                                                    editor = sharedServerPreference.edit();
                                                    editor.putString("isRegIDLocal", "pushy");
                                                    editor.putBoolean("isLocalUUID", false);
                                                    editor.commit();

                                                    PlaylistManager.getInstance(getApplicationContext()).setStatus(PlaylistManager.PlaylistManagerStatus.PLAYING, "Pushy ID update successful: NEW ID :" + newPushyId);
                                                } else {
                                                    Utils.writeToLog(getApplicationContext(), this.getClass().getName(), msg);
                                                    Utils.writeToLog(getApplicationContext(), this.getClass().getName(), "Pushy ID update not successful, retrying ");
                                                    // If the second request answers with success false,
                                                    // the whole exchange starts again from the PUT, at
                                                    // most as often as registerRetryCount allows.
                                                    // Transport errors on either request are only logged
                                                    // and are never retried.
                                                    if (++registerRetryCount < 4) {
                                                        // For example, after two failed registrations the
                                                        // count is 2, so ++ gives 3 and this retry runs; the
                                                        // next false answer gives 4 and stops.
                                                        updatePushyIdOnServer(oldPushyId, newPushyId);
                                                    }
                                                }
                                            } catch (JSONException eJSONEx) {
                                                Utils.writeToLog(getApplicationContext(), this.getClass().getName(), "Failed from JSONException!" + eJSONEx.toString());
                                            }
                                        }

                                    }, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    String errorMsg = Utils.checkErrorTypeForVolley(getApplicationContext(), error);
                                    Log.e("Error!", "" + errorMsg);
                                    Utils.writeToLog(getApplicationContext(), this.getClass().getName(), "1 get volley error" + error.getMessage());
                                }
                            });
                            // Volley sends the request asynchronously, and these callbacks are
                            // delivered on the main thread.
                            AppController.getInstance().addToRequestQueue(oldSchoolRequest);
                        } else {
                            Utils.writeToLog(getApplicationContext(), this.getClass().getName(), "Update Server with dedicated API failed");
                        }
                    } catch (JSONException eJSONEx) {
                        Utils.writeToLog(getApplicationContext(), this.getClass().getName(), eJSONEx.toString());
                    }
                }
            }, new Response.ErrorListener() { // Did not receive response
                @Override
                public void onErrorResponse(VolleyError error) {
                    String errorMsg = Utils.checkErrorTypeForVolley(getApplicationContext(), error);
                    Log.e("Error!", "" + errorMsg);
                    Utils.writeToLog(getApplicationContext(), this.getClass().getName(), "volley error" + error.getMessage());
                }
            }
            );
            AppController.getInstance().addToRequestQueue(jsonRequest);
        } catch (JSONException e) {
            // Reached only if building the request body fails; no request is queued then.
            Utils.writeToLog(getApplicationContext(), MainActivity.class.getName(), "Update server with Pushy error: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Used to retry a registration (the Pushy token, then its update on the server) if request failed.
     * We try only four times then we don't try.
     */
    int registerRetryCount = 0;

    /**
     * Registers the current device with Pushy and
     * then updates the server with the new token.
     */
    @SuppressLint("StaticFieldLeak")
    private class RegisterForPushNotificationsAsync extends AsyncTask<Void, Void, Exception> {
        /**
         * Pushy.register does network work, so it runs off the main thread; the token goes into
         * newPushyId, and the exception or null returned here is handed to onPostExecute.
         */
        @Override
        protected Exception doInBackground(Void... params) {
            try {
                // Assign a unique token to this device
                newPushyId = Pushy.register(getApplicationContext());
                Utils.writeToLog(getApplicationContext(), getApplicationContext().getClass().getName(), "OLD Pushy ID: " + prefs.getRegistrationId() + " NEW Pushy ID: " + newPushyId);
            } catch (Exception exc) {
                // Return exc to onPostExecute
                if (prefs.getVerboseMode()) {
                    Utils.writeToLog(getApplicationContext(), getApplicationContext().getClass().getName(), "VerboseMode(RegisterForPushNotificationsAsync) error: " + exc.getCause());
                }
                return exc;
            }
            // Success
            return null;
        }

        @Override
        protected void onPostExecute(Exception exc) {
            // Failed?
            if (exc != null) {
                // The counter is shared with updatePushyIdOnServer. The first failure makes it 1
                // and retries run at 1, 2 and 3, so there are at most four registration attempts,
                // and each failure leaves fewer retries for the server update.
                registerRetryCount += 1;
                Utils.writeToLog(getApplicationContext(), getApplicationContext().getClass().getName(), "Player will retry to register PUSHY ID. Exception: " + exc.toString());
                if (registerRetryCount < 4) {
                    // try again
                    new RegisterForPushNotificationsAsync().execute();
                }
                return;
            } else {
                // We got a new Pushy id not stored on the server before
                String next_regId = newPushyId;
                String current_regId = prefs.getRegistrationId();
                updatePushyIdOnServer(current_regId, next_regId);

            }
        }
    }


}
