package esrg.digitalsignage.standbyplayer;

import static stubs.PlayerHost.push;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import esrg.digitalsignage.standbyplayer.bean.PlaylistItem;
import me.pushy.sdk.Pushy;
import stubs.ManagerStandIn;
import stubs.PlayerHost;
import stubs.ServerStandIn;

/** Job C18: each push command, delivered as the push service does, and its result at the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PushCommandTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Set by registeredPlayer and stopped after every test.
     */
    ServerStandIn server;
    /**
     * The push token, which also appears in the upload and template paths the player requests.
     */
    String regId;

    /** The server stand-in on a folder, the player pointed at it and started once (it chooses its folders). */
    static ServerStandIn serve(File folder) throws Exception {
        ServerStandIn server = PlayerHost.serve(folder);
        PlayerHost.launch();
        return server;
    }

    /**
     * Parent folders are made first, so nested answer paths such as dsa/api/players/gcm/<id> can
     * be written; an existing file is overwritten.
     */
    static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
    }

    /** The first request of this method whose path ends so and whose body holds the text, waited for up to 20 s. */
    static ServerStandIn.Received await(ServerStandIn server, String method, String pathEnd, String text) {
        // Each of the 100 rounds scans every recorded request, then runs the host for 200 ms, so
        // 100 × 200 ms gives the 20 s limit. An empty text matches any body, because every string
        // contains "". If nothing matches, the AssertionError names the method, path end and text.
        for (int i = 0; i < 100; i++) {
            for (ServerStandIn.Received r : server.getRequests()) {
                if (r.method.equals(method) && r.path.endsWith(pathEnd) && r.body.contains(text)) {
                    return r;
                }
            }
            PlayerHost.run(200);
        }
        throw new AssertionError(method + " " + pathEnd + " " + text + " not received");
    }

    /** The command's result, as the player reported it. */
    static boolean result(ServerStandIn server, int commandId) {
        // Only the first PUT for the id counts, and the check is a plain text match on
        // "result":true with no spaces. For id 11 the path must end in /playercommands/status/11,
        // which /status/111 does not.
        return await(server, "PUT", "/playercommands/status/" + commandId, "").body.contains("\"result\":true");
    }

    static PreferencesHelper prefs() {
        // A new helper on the app context each call.
        return new PreferencesHelper(PlayerHost.app());
    }

    /** What the device shows in front (ActivityManager's top task). */
    static void inFront(ComponentName top) {
        // The list holds just this one task and replaces any set before, so the given component is
        // the top activity.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = top;
        shadowOf((ActivityManager) PlayerHost.app().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
    }

    /** The activities started since the last call, by component or action. */
    static String started() {
        // Drains Robolectric's queue of started activities, so calling it before a push discards
        // what the launch started. An intent without a component adds its category set's text, for
        // example [android.intent.category.HOME].
        StringBuilder sb = new StringBuilder();
        Intent intent;
        while ((intent = shadowOf(PlayerHost.app()).getNextStartedActivity()) != null) {
            sb.append(intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getCategories()).append(' ');
        }
        return sb.toString();
    }

    /** A registered player (its push token as registration id, so none is renewed at start), not yet started again. */
    ManagerStandIn registeredPlayer(boolean manager) throws Exception {
        ManagerStandIn standIn = manager ? PlayerHost.installManager() : null;
        server = serve(tmp.getRoot());
        regId = Pushy.register(PlayerHost.app());
        // Registering with the token the device already holds means the start finds nothing to
        // renew.
        PlayerHost.register("LICENSE-1", 1234, regId);
        return standIn;
    }

    @After
    public void stopServer() {
        PlayerHost.stop(server);
    }

    @Test
    public void status() throws Exception {
        // registeredPlayer leaves the player not yet started again, so each test launches it
        // itself.
        registeredPlayer(false);
        PlayerHost.launch();
        push("status", 11);
        await(server, "POST", "/players/status", "\"message\":\"GcmIntentService.onHandleIntent Status!\"");
        assertTrue(result(server, 11));
    }

    @Test
    public void newPlaylistIsStoredAndNewTemplateRefused() throws Exception {
        registeredPlayer(false);
        // The answer the player fetches for a new playlist: playlist 7 with no media.
        write(new File(tmp.getRoot(), "playlist.json"), "{\"success\":true,\"result\":{\"id\":7,\"name\":\"P\",\"media_dir\":\"/media\","
                + "\"create_time\":\"2026-01-01 00:00:00\",\"update_time\":\"2026-01-01 00:00:00\",\"sync\":\"0\",\"media\":[],\"gallery\":[]}}");
        PlayerHost.launch();
        push("new_playlist", 12);
        assertTrue(result(server, 12));
        // The playlist from the answer is now stored locally by its id.
        assertTrue(new PlaylistItem().localItemById(PlayerHost.app(), 7));
        push("new_template", 13); // the server has no template for it
        // Waiting for the template fetch makes sure the false result below comes after the player
        // asked.
        await(server, "GET", "/template/contents/" + regId, "");
        assertFalse(result(server, 13));
    }

    @Test
    public void newCommandsRunsThePendingOnes() throws Exception {
        registeredPlayer(false);
        PlayerHost.launch();
        server.addCommand(14, "status");
        push("new_commands", 0);
        assertTrue(result(server, 14));
    }

    @Test
    public void licenseExpiredRemovesTheLicence() throws Exception {
        registeredPlayer(false);
        PlayerHost.launch();
        // Clears the activities the launch started, so only the push's starts are checked below.
        started();
        push("license_expired", 15);
        assertTrue(result(server, 15));
        assertEquals("", prefs().getLicense());
        assertTrue(started().contains("android.intent.category.HOME"));
        // With the licence gone, a new launch shows the code entry screen.
        assertTrue(StartTest.shown(PlayerHost.launch()) instanceof CodeFragment);
    }

    @Test
    public void screenShotOfPlayerInBackgroundUploadsAnImage() throws Exception {
        registeredPlayer(false);
        PlayerHost.launch();
        // Another app's activity on top puts the player in the background.
        inFront(new ComponentName("home", "home.Launcher"));
        push("screen_shot", 16);
        assertTrue(result(server, 16));
        assertEquals("[img.png]", await(server, "POST", "/players/uploadscreenshot/" + regId, "").files.toString());
        byte[] image = new byte[4096];
        // One read into a 4096-byte buffer; only the bytes read are compared with the uploaded
        // image.
        int length = PlayerHost.app().getResources().openRawResource(R.raw.screenshoot).read(image);
        assertArrayEquals(Arrays.copyOf(image, length), Files.readAllBytes(new File(tmp.getRoot(), "received/uploads/img.png").toPath()));
    }

    @Test
    public void sendConfigurationsAppliesAndHandsThemToTheManager() throws Exception {
        ManagerStandIn manager = registeredPlayer(true);
        String settings = "{\"pref_player_on\":1,\"pref_app_protection\":0,\"pref_user_interaction\":1,\"pref_reboot\":1,"
                + "\"pref_reboot_hour\":3,\"pref_reboot_minute\":30}";
        // The settings answer the player fetches at players/gcm/<regId>; the manager later gets it
        // with success and msg dropped.
        write(new File(tmp.getRoot(), "dsa/api/players/gcm/" + regId), "{\"success\":true,\"msg\":\"OK\",\"result\":" + settings + "}");
        PlayerHost.launch();
        push("send_configurations", 17);
        assertTrue(result(server, 17));
        // pref_reboot_hour 3 and pref_user_interaction 1 are stored in preferences.
        assertEquals(3, prefs().getRebootHour());
        assertTrue(prefs().isUserInteraction());
        // Gives the hand-off to the manager time to arrive.
        PlayerHost.run(500);
        assertTrue(manager.messages.toString(), manager.messages.contains("{\"result\":" + settings + "}"));
    }

    @Test
    public void recycleDeletesUnusedMedia() throws Exception {
        registeredPlayer(false);
        PlayerHost.launch();
        // A file in the player's Media folder that no playlist uses.
        File unused = new File(prefs().getSbpPath() + "/Media/unused.jpg");
        write(unused, "x");
        push("recycle", 18);
        assertTrue(result(server, 18));
        assertFalse(unused.exists());
    }

    @Test
    public void resetDeletesAllAndRestarts() throws Exception {
        registeredPlayer(false);
        PlayerHost.launch();
        File media = new File(prefs().getSbpPath() + "/Media/a.jpg");
        write(media, "x");
        started();
        push("reset", 19);
        assertTrue(result(server, 19));
        assertFalse(media.exists());
        // Reset also reports delete_and_resync as a status message.
        await(server, "POST", "/players/status", "\"message\":\"delete_and_resync\"");
        assertTrue(started().contains(MainActivity.class.getName()));
    }

    @Test
    public void quitLeavesThePlayerInTheBackgroundUntilLaunched() throws Exception {
        registeredPlayer(false);
        PlayerHost.launch();
        started();
        push("quit_sbp", 20);
        assertTrue(result(server, 20));
        // The quit flag is stored, and HOME is started to leave the player.
        assertTrue(prefs().getQuitDSA());
        assertTrue(started().contains("android.intent.category.HOME"));
        inFront(new ComponentName("home", "home.Launcher"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1)); // the WatchDog looks again
        // After a minute with the launcher on top, nothing is started: the player stays away while
        // the flag is set.
        assertEquals("", started());
        push("launch_player", 21);
        assertTrue(result(server, 21));
        // launch_player clears the flag and starts MainActivity again.
        assertFalse(prefs().getQuitDSA());
        assertTrue(started().contains(MainActivity.class.getName()));
    }

    @Test
    public void rebootAndInstallUpdateGoToTheManager() throws Exception {
        ManagerStandIn manager = registeredPlayer(true);
        PlayerHost.launch();
        push("reboot", 22);
        assertTrue(result(server, 22));
        push("install_update", 23);
        assertTrue(result(server, 23));
        // The failure message shows every message the manager got.
        assertTrue(manager.messages.toString(), manager.messages.contains("reboot") && manager.messages.contains("install_update"));
    }

    @Test
    public void requestReportUploadsTheLog() throws Exception {
        registeredPlayer(false);
        PlayerHost.launch();
        push("request_report", 24);
        assertTrue(result(server, 24));
        // The report upload carries exactly one file, log.txt.
        assertEquals("[log.txt]", await(server, "POST", "/players/uploadreport/" + regId, "").files.toString());
    }
}
