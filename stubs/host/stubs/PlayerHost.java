/*
 * The player's host for runs and tests. Robolectric plays Android; this class plays the parts of the
 * system that Robolectric leaves to its caller: it binds the app's own download service, starts (and stops) the
 * services that the app asks for, lets alarms fire as time passes and keeps the main looper going.
 * Run from the README (bash stubs/run): MainActivity through its launcher intent, then a PNG of the
 * window and the player's log. Properties: host.server (the server stand-in's address),
 * host.seconds, host.png, host.manager (true: the manager app stand-in is installed), and for a player
 * that is already registered host.license, host.keycode, host.regid.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import com.android.volley.RequestQueue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowMediaPlayer;

import esrg.digitalsignage.standbyplayer.MainActivity;
import esrg.digitalsignage.standbyplayer.PreferencesHelper;
import esrg.digitalsignage.standbyplayer.downloadModule.DownloadManager;
import esrg.digitalsignage.standbyplayer.network.AppController;
import esrg.digitalsignage.standbyplayer.player.schedule.MakeScheduleService;
import esrg.digitalsignage.standbyplayer.util.Globals;
import esrg.digitalsignage.standbyplayer.util.Utils;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayerHost {

    static final Map<Class<?>, Service> services = new HashMap<>();
    static final ComponentName MANAGER_SERVICE = new ComponentName(Globals.DSA_PLAYER_MANAGER_PACKAGE_NAME,
            Globals.DSA_PLAYER_MANAGER_PACKAGE_NAME + ".services.AIDLMessageService");
    static ManagerStandIn manager;
    static Application hostApp;

    /** The app's static state that a new process starts without: singletons that keep their Context (the app's and the local broadcasts'), flags, counts. */
    static final Object[][] PROCESS_STATE = {{"PlaylistManager", "playlistManager", null}, {"util.NotificationCenter", "notificationCenter", null},
            {"services.RemoteMessageServiceServiceConnection", "remoteMessageServiceServiceConnection", null},
            {"downloadModule.DownloadTask", "downloadRunning", false}, {"player.TemplatePlayer", "failedLoadCount", 0L},
            {"services.SettingsService", "lastSettings", null}, {"services.SettingsService", "lastReboot", null},
            {"android.support.v4.content.LocalBroadcastManager", "mInstance", null},
            {"player.schedule.ListOfSchedules", "listOfSchedulesInstance", null}, {"player.schedule.ListOfSchedules", "isFinished", false}};

    /** The app of this run; a new one (the next test) starts as a new process: no services, no manager, no static state. */
    public static Application app() {
        if (hostApp != RuntimeEnvironment.getApplication()) {
            hostApp = RuntimeEnvironment.getApplication();
            services.clear();
            manager = null;
            DownloadManager.PlaylistItems.clear();
            DownloadManager.listForBadMedia.clear();
            for (Object[] state : PROCESS_STATE) {
                try {
                    String name = (String) state[0];
                    Field field = Class.forName(name.startsWith("android.") ? name : "esrg.digitalsignage.standbyplayer." + name).getDeclaredField((String) state[1]);
                    field.setAccessible(true);
                    field.set(null, state[2]);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
            try { // a schedule that the last app was still making ends with its process
                Method cancel = Class.forName("esrg.digitalsignage.standbyplayer.player.schedule.CreateSchedule").getDeclaredMethod("cancelScheduleCreation");
                cancel.setAccessible(true);
                cancel.invoke(null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return hostApp;
    }

    /** Points the player at a server, as the server address dialog stores it. */
    public static void setServer(String address) {
        app().getSharedPreferences(Globals.SERVER_PREFERENCE, Context.MODE_PRIVATE).edit().putString("server_address", address).commit();
        PreferencesHelper prefs = new PreferencesHelper(app());
        prefs.setServerAddress(address);
        prefs.savePreferences();
    }

    /** Starts the server stand-in on a folder (reachable: it holds app/playerRev.txt) and points the player at it. */
    public static ServerStandIn serve(File folder) throws Exception {
        new File(folder, "app").mkdirs();
        Files.write(new File(folder, "app/playerRev.txt").toPath(), "1".getBytes());
        ServerStandIn server = new ServerStandIn(0, folder);
        server.start();
        setServer("http://127.0.0.1:" + server.getPort());
        return server;
    }

    /**
     * Stops the server stand-in at a test's end. The app's calls still under way are dropped first: the next test is
     * a new process, and an answer delivered into its start would run this app's code there.
     */
    public static void stop(ServerStandIn server) {
        RequestQueue queue = ((AppController) app()).getRequestQueue();
        queue.stop();
        queue.cancelAll(request -> true);
        server.stop();
    }

    /**
     * Installs the manager app stand-in: its package is seen as installed and its service binds.
     * Before the first launch: a launch without it makes the service unbindable for the whole run.
     */
    public static ManagerStandIn installManager() {
        PackageInfo info = new PackageInfo();
        info.packageName = Globals.DSA_PLAYER_MANAGER_PACKAGE_NAME;
        shadowOf(app().getPackageManager()).installPackage(info);
        manager = new ManagerStandIn();
        // for its own intent only: the download service is what any other bind gets
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("appsolut.intent.action.bindMessageService").setComponent(MANAGER_SERVICE), MANAGER_SERVICE, manager);
        return manager;
    }

    /**
     * Makes this device a registered player, as CodeFragment stores a registration that the server
     * accepted (the server stand-in never accepts one): licence, key code, registration id, and the
     * security-mode file that MainActivity makes on its first start.
     */
    public static void register(String license, int keyCode, String registrationId) {
        new PreferencesHelper(app()).restoreDefaultAppLockedPreferences(registrationId, keyCode, license, true, false, false,
                false, 0, 0, false, Globals.KEEP_ALIVE_DEFAULT_INTERVAL, Globals.CHECK_COMMANDS_DEFAULT_INTERVAL_FOR_LOCAL_SERVER, false);
        Utils.createSecurityModeFile(app());
        // then it asks the server for the player's content type (CodeFragment.loadContentType), when a server is set
        if (app().getSharedPreferences(Globals.SERVER_PREFERENCE, Context.MODE_PRIVATE).contains("server_address")) {
            try (InputStream in = new URL(Utils.getServerPath(app()) + "/players/contenttype/" + registrationId).openStream()) {
                PreferencesHelper prefs = new PreferencesHelper(app());
                prefs.setContentTypeId(new JSONObject(new String(in.readAllBytes(), "UTF-8")).getJSONObject("result").getLong("content_type_id"));
                prefs.savePreferences();
            } catch (Exception e) {
                System.out.println("Host: no content type from the server: " + e);
            }
        }
    }

    /** Starts the player as the launcher does, with the download and schedule services bound. */
    public static MainActivity launch() {
        ShadowAlarmManager.setAutoSchedule(true);
        // the app sets its alarms by System.currentTimeMillis(): the clock starts from it
        ShadowSystemClock.advanceBy(Duration.ofMillis(Math.max(0, System.currentTimeMillis() - SystemClock.elapsedRealtime())));
        if (manager == null) {
            shadowOf(app()).declareComponentUnbindable(MANAGER_SERVICE);
        }
        Intent schedule = new Intent(app(), MakeScheduleService.class); // bound in schedule mode
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(schedule, schedule.getComponent(),
                service(MakeScheduleService.class, schedule).onBind(schedule));
        Intent download = new Intent(app(), DownloadManager.class);
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), DownloadManager.class),
                service(DownloadManager.class, download).onBind(download));
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo(); // the device's tasks: the player in front
        task.topActivity = new ComponentName(app(), MainActivity.class);
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        run(0);
        return activity;
    }

    static Service service(Class<?> cls, Intent intent) {
        Service service = services.get(cls);
        if (service == null || shadowOf(service).isStoppedBySelf()) {
            service = Robolectric.buildService(cls.asSubclass(Service.class), intent).create().get();
            services.put(cls, service);
        }
        return service;
    }

    /** Keeps the app going for about this many real milliseconds, its clock following. */
    public static void run(long millis) {
        long end = System.nanoTime() + millis * 1000000L;
        do {
            Intent started;
            while ((started = shadowOf(app()).getNextStoppedService()) != null) {
                for (Class<?> cls : services.keySet()) {
                    if (started.getComponent() != null && cls.getName().equals(started.getComponent().getClassName())) {
                        services.remove(cls).onDestroy(); // a stopped service ends, as the system ends it
                        break;
                    }
                }
            }
            while ((started = shadowOf(app()).getNextStartedService()) != null) {
                if (started.getComponent() == null || !started.getComponent().getPackageName().equals(app().getPackageName())) {
                    continue; // another app's service (the manager's, bound by its stand-in)
                }
                try {
                    Class<?> cls = Class.forName(started.getComponent().getClassName());
                    Service service = service(cls, started);
                    if (service instanceof IntentService) {
                        service.onStart(started, 1);
                    } else {
                        service.onStartCommand(started, 0, 1);
                    }
                } catch (Exception e) {
                    System.out.println("Host: service " + started + " failed: " + e);
                }
            }
            // the clock follows System.currentTimeMillis(), at most 1 s a step (one that launch() has not set stays behind)
            long behind = System.currentTimeMillis() - SystemClock.elapsedRealtime();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(Math.max(50, behind), 1000)));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
        } while (System.nanoTime() < end);
    }

    /** Hands the app a push as the push service delivers it: a broadcast with the message and its command id. */
    public static void push(String message, int commandId) {
        app().sendBroadcast(new Intent("pushy.me").setPackage(app().getPackageName())
                .putExtra("message", message).putExtra("command_id", commandId));
    }

    /** Draws the activity's window into a PNG. */
    public static void screenshot(MainActivity activity, File png) throws Exception {
        View view = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void run() throws Exception {
        setServer(System.getProperty("host.server", "http://127.0.0.1:8090"));
        if (Boolean.getBoolean("host.manager")) {
            installManager();
        }
        // Robolectric decodes no video: every video file is taken as 10 s long
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        if (System.getProperty("host.license") != null) {
            launch(); // the first start chooses the player's folders
            register(System.getProperty("host.license"), Integer.getInteger("host.keycode", 1234), System.getProperty("host.regid", "player-1"));
        }
        MainActivity activity = launch();
        run(Long.getLong("host.seconds", 10) * 1000);
        File png = new File(System.getProperty("host.png", "target/host/screen.png"));
        png.getParentFile().mkdirs();
        screenshot(activity, png);
        System.out.println("Host: screen saved to " + png.getAbsolutePath());
        File log = new File(new PreferencesHelper(app()).getSbpPath() + Globals.LOG_PATH + "/log.txt");
        System.out.println("Host: " + log + "\n" + (log.exists() ? new String(Files.readAllBytes(log.toPath()), "UTF-8") : "(no log)"));
    }
}
