/*
 * Robolectric tests cover the player's upkeep: the watchdog alarm, boot and package-update
 * broadcasts, log writing and purging, app protection switched on from Settings, the settings
 * service and the restart receiver. The alarm and started-activity helpers come from
 * PowerSavingTest, and registeredPlayer from CodeScreenTest. Most checks read the player's log
 * file under its SBP path with waitForLog, and alarms are fired directly instead of being waited
 * for.
 */
package esrg.digitalsignage.standbyplayer;

import static esrg.digitalsignage.standbyplayer.CodeScreenTest.registeredPlayer;
import static esrg.digitalsignage.standbyplayer.PowerSavingTest.alarm;
import static esrg.digitalsignage.standbyplayer.PowerSavingTest.clearStartedActivities;
import static esrg.digitalsignage.standbyplayer.PowerSavingTest.fireAlarm;
import static esrg.digitalsignage.standbyplayer.PowerSavingTest.nextStartedActivity;
import static esrg.digitalsignage.standbyplayer.PowerSavingTest.onTop;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.admin.DevicePolicyManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.Process;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.Rule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsageStatsManager;

import esrg.digitalsignage.standbyplayer.services.AlarmReceiverForDailyCheckOfLogFileSize;
import esrg.digitalsignage.standbyplayer.services.ProofOfPlayAlarm;
import esrg.digitalsignage.standbyplayer.services.RestartReceiver;
import esrg.digitalsignage.standbyplayer.services.RestartService;
import esrg.digitalsignage.standbyplayer.services.SettingsService;
import esrg.digitalsignage.standbyplayer.services.WatchDog;
import stubs.PlayerHost;
import stubs.ServerStandIn;

/** Jobs D23-D27: watchdog, boot, log, app protection, settings and restart services. */
@RunWith(RobolectricTestRunner.class)
public class UpkeepTest {

    /**
     * Puts the launcher in front, so the watchdog sees the player is not on top.
     */
    static final ComponentName LAUNCHER = new ComponentName("com.android.launcher", "com.android.launcher.Launcher");

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The log file lives in the Log folder under the player's SBP path.
     */
    static File log() {
        return new File(new PreferencesHelper(PlayerHost.app()).getSbpPath() + "/Log/log.txt");
    }

    /**
     * Polls up to 50 times, running PlayerHost.run(100) and then re-reading the whole file. It
     * returns the last text read even if the line never appeared, so callers assert on the result;
     * a missing file makes readFileToString throw.
     */
    static String waitForLog(String line) throws Exception {
        String text = "";
        for (int i = 0; i < 50 && !text.contains(line); i++) {
            PlayerHost.run(100);
            text = FileUtils.readFileToString(log(), StandardCharsets.UTF_8);
        }
        return text;
    }

    /**
     * Advances the main looper's clock by the duration, running tasks that fall due within it.
     */
    static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    @Test
    public void watchDogBringsPlayerBackUnlessUserLeftIt() {
        MainActivity activity = registeredPlayer();
        onTop(LAUNCHER);
        clearStartedActivities();
        fireAlarm(WatchDog.class);
        PlayerHost.run(50);
        // With the launcher on top, the watchdog alarm must start MainActivity.
        assertEquals(MainActivity.class.getName(), nextStartedActivity());

        // BACK (or a mouse key) sends the player home and keeps it there
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        clearStartedActivities();
        fireAlarm(WatchDog.class);
        PlayerHost.run(50);
        // Null means the watchdog started no activity this time.
        assertNull(nextStartedActivity());
    }

    @Test
    public void bootRelaunchesPlayerAndReportsUpdate() throws Exception {
        // This test starts its own server and sets it before registering, so the player's status
        // report is recorded there.
        ServerStandIn server = new ServerStandIn(0, folder.getRoot());
        server.start();
        try {
            PlayerHost.setServer("http://127.0.0.1:" + server.getPort());
            registeredPlayer();
            PreferencesHelper prefs = new PreferencesHelper(PlayerHost.app());
            prefs.setProofOfPlayGen(true);
            prefs.savePreferences();
            // after a boot the player is not running
            ActivityManager am = (ActivityManager) PlayerHost.app().getSystemService(Context.ACTIVITY_SERVICE);
            shadowOf(am).setProcesses(Collections.<ActivityManager.RunningAppProcessInfo>emptyList());
            clearStartedActivities();

            PlayerHost.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
            PlayerHost.run(0);
            alarm(ProofOfPlayAlarm.class);
            // Advances the main looper 30 seconds, so delayed work from the boot broadcast runs
            // before MainActivity is checked.
            idle(Duration.ofSeconds(30));
            assertEquals(MainActivity.class.getName(), nextStartedActivity());

            PlayerHost.app().sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
            boolean reported = false;
            // Polls up to 50 rounds for a /players/status request whose body says "App has
            // updated".
            for (int i = 0; i < 50 && !reported; i++) {
                PlayerHost.run(100);
                for (ServerStandIn.Received request : server.getRequests()) {
                    reported |= request.path.endsWith("/players/status") && request.body.contains("App has updated");
                }
            }
            assertTrue(reported);
        } finally {
            PlayerHost.stop(server);
        }
    }

    @Test
    public void logGetsEveryLineAndIsPurgedDailyAndAtStart() throws Exception {
        registeredPlayer();
        assertTrue(waitForLog("Player is already registered").contains("Player is already registered"));

        // 6 MiB of NUL characters are one byte each in UTF-8, so the log grows by 6,291,456 bytes;
        // after the purge it must be under 1,048,576.
        char[] big = new char[6 * 1024 * 1024];
        FileUtils.writeStringToFile(log(), new String(big), StandardCharsets.UTF_8, true);
        fireAlarm(AlarmReceiverForDailyCheckOfLogFileSize.class);
        waitForLog("has been purged");
        assertTrue(log().length() < 1024 * 1024);

        FileUtils.writeStringToFile(log(), new String(big), StandardCharsets.UTF_8, true);
        PreferencesHelper prefs = new PreferencesHelper(PlayerHost.app());
        // A last purge 25 hours ago is more than a day old, so the next launch must purge the
        // refilled log at start-up.
        prefs.setTimeOfDailyPurge(System.currentTimeMillis() - 25 * 3600 * 1000L);
        prefs.savePreferences();
        PlayerHost.launch();
        assertTrue(log().length() < 1024 * 1024);
    }

    @Test
    public void appProtectionOnSave() throws Exception {
        Context app = PlayerHost.app();
        MainActivity activity = registeredPlayer();
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Settings: hold MENU for 3 s, then the key code
        activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        // The MENU key is held for 3 seconds of looper time before the key-code field is used.
        idle(Duration.ofSeconds(3));
        EditText keyCode = (EditText) activity.findViewById(R.id.editTextKeyCode);
        keyCode.setText("1234");
        // IME_ACTION_GO submits the key code without a button click.
        keyCode.onEditorAction(EditorInfo.IME_ACTION_GO);
        PlayerHost.run(0);
        activity.findViewById(R.id.imageViewAppProtectionCheck).performClick();
        activity.findViewById(R.id.buttonSave).performClick();
        PlayerHost.run(0);
        assertTrue(new PreferencesHelper(app).isAppProtection());
        boolean adminAsked = false;
        Intent started;
        // Drains every activity started so far, since one of them must be the device-admin
        // request.
        while ((started = shadowOf(activity).getNextStartedActivity()) != null) {
            adminAsked |= DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN.equals(started.getAction());
        }
        assertTrue(adminAsked);

        // the Settings app comes to the front: BlockAppService sends it home
        clearStartedActivities();
        shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE)).addEvent(ShadowUsageStatsManager.EventBuilder.buildEvent()
                .setPackage("com.android.settings").setClass("com.android.settings.Settings")
                .setTimeStamp(System.currentTimeMillis()).setEventType(UsageEvents.Event.MOVE_TO_FOREGROUND).build());
        // Gives the blocking check time to see the foreground event and start the home screen.
        PlayerHost.run(1200);
        Intent home = shadowOf(PlayerHost.app()).getNextStartedActivity();
        assertTrue(home != null && home.hasCategory(Intent.CATEGORY_HOME));

        // Wi-Fi turned off comes back on
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(false);
        // The test both disables Wi-Fi and sends the state broadcast; the app must switch Wi-Fi
        // back on.
        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED));
        PlayerHost.run(0);
        assertTrue(wifi.isWifiEnabled());

        // power lost
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        // Sticky discharging status plus the disconnect broadcast must lead to the power-loss log
        // line.
        idle(Duration.ofSeconds(1));
        assertTrue(waitForLog("Power Cable is disconnected!").contains("Power Cable is disconnected!"));
    }

    @Test
    public void settingsServiceAndRestartService() throws Exception {
        registeredPlayer();
        // The first firing runs with the stored reboot hour; once it is raised by one and saved,
        // the second firing must log the change.
        fireAlarm(SettingsService.class);
        PlayerHost.run(0);
        PreferencesHelper prefs = new PreferencesHelper(PlayerHost.app());
        prefs.setRebootHour(prefs.getRebootHour() + 1);
        prefs.savePreferences();
        fireAlarm(SettingsService.class);
        assertTrue(waitForLog("Reboot time has been changed").contains("Reboot time has been changed"));

        // the player's task is removed: it is started again
        Robolectric.buildService(RestartService.class).create().get().onTaskRemoved(new Intent());
        // Earlier activity starts are cleared, so the one checked next comes from the restart
        // alarm.
        clearStartedActivities();
        fireAlarm(RestartReceiver.class);
        PlayerHost.run(0);
        assertEquals(MainActivity.class.getName(), nextStartedActivity());
    }
}
