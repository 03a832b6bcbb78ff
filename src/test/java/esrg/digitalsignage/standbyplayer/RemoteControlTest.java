package esrg.digitalsignage.standbyplayer;

import static esrg.digitalsignage.standbyplayer.PushCommandTest.await;
import static esrg.digitalsignage.standbyplayer.PushCommandTest.prefs;
import static esrg.digitalsignage.standbyplayer.PushCommandTest.result;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.android.volley.NetworkDispatcher;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import esrg.digitalsignage.standbyplayer.network.HttpRestListener;
import esrg.digitalsignage.standbyplayer.network.HttpRestVolley;
import esrg.digitalsignage.standbyplayer.services.KeepAlive;
import esrg.digitalsignage.standbyplayer.services.SendPlayerStatusToManager;
import esrg.digitalsignage.standbyplayer.services.SendPlayerStatusToManagerService2;
import me.pushy.sdk.Pushy;
import stubs.ManagerStandIn;
import stubs.PlayerHost;
import stubs.ServerStandIn;

/** Jobs C19-C21: command polling, local notifications, status to the server and the manager app, push token upkeep. */
@RunWith(RobolectricTestRunner.class)
public class RemoteControlTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    ServerStandIn server;

    /** A registered player whose stored registration id is not (or no longer) a push token of this device. */
    void registeredPlayer() throws Exception {
        // serve also launches the player once, before registration.
        server = PushCommandTest.serve(tmp.getRoot());
        PlayerHost.register("LICENSE-1", 1234, "reg-old");
    }

    @After
    public void stopServer() {
        PlayerHost.stop(server);
    }

    @Test
    public void pollingRunsPendingCommandsAndRepeats() throws Exception {
        registeredPlayer();
        // Queued before launch, so the poll at start runs it; the second command is only found by
        // the next poll.
        server.addCommand(31, "status");
        PlayerHost.launch();
        assertTrue(result(server, 31));
        server.addCommand(32, "status");
        // Idles main-looper time equal to the stored polling interval, in minutes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(prefs().getUser_check_commands_interval()));
        assertTrue(result(server, 32));
    }

    @Test
    public void localServerCommandsReachThePortListener() throws Exception {
        registeredPlayer(); // Pushy is off unless the Settings toggle turns it on
        PlayerHost.launch();
        // Sends the command straight to the player's local listener port instead of through the
        // push service.
        ServerStandIn.push(PortListener.PORT, "status", 33);
        assertTrue(result(server, 33));
    }

    @Test
    public void keepAliveSendsTheStatus() throws Exception {
        registeredPlayer();
        PlayerHost.launch();
        await(server, "POST", "/players/status", "\"message\":\"Keep alive!\"");
    }

    @Test
    public void resetSignalsRescheduleKeepAliveAndManagerStatus() throws Exception {
        // Serves without launching, so the only start is the one below.
        server = PlayerHost.serve(tmp.getRoot());
        PlayerHost.register("LICENSE-1", 1234, "reg-old");
        PreferencesHelper prefs = prefs();
        prefs.setSbpPath(tmp.newFolder("player").getPath()); // its only start, after a reboot command: no keep-alive loop
        prefs.savePreferences();
        // A reboot.txt in the player folder marks this start as following a reboot command.
        new File(prefs.getSbpPath(), "reboot.txt").createNewFile();
        PlayerHost.launch();
        prefs.setUser_keep_alive_interval(5);
        // Runs pending work so the changed interval reschedules the KeepAlive alarm: 5 minutes
        // gives 5 × 60000 = 300000 ms.
        PlayerHost.run(0);
        assertEquals(5 * 60000, PowerSavingTest.alarm(KeepAlive.class).interval);
        prefs.setMonitor_interval(7); // the monitor's interval is not the keep-alive's
        PlayerHost.run(0);
        assertEquals(5 * 60000, PowerSavingTest.alarm(KeepAlive.class).interval);
        // This broadcast's interval, 30000 ms, is checked on the SendPlayerStatusToManager alarm.
        LocalBroadcastManager.getInstance(PlayerHost.app()).sendBroadcast(new Intent("Reset_Keep_Alive_Alarm_Send_To_Player").putExtra("interval", 30000));
        PlayerHost.run(0);
        assertEquals(30000, PowerSavingTest.alarm(SendPlayerStatusToManager.class).interval);
    }

    /** How often the manager stand-in has been sent the message, once it has been sent more than before. */
    static int sent(ManagerStandIn manager, String message, int before) {
        for (int i = 0; i < 50; i++) {
            synchronized (manager) {
                if (Collections.frequency(manager.messages, message) > before) {
                    return Collections.frequency(manager.messages, message);
                }
            }
            PlayerHost.run(200);
        }
        return before;
    }

    @Test
    public void playerStatusGoesToTheManagerEvery30s() throws Exception {
        ManagerStandIn manager = PlayerHost.installManager();
        registeredPlayer();
        PlayerHost.launch();
        int sent = sent(manager, "false", 0); // the keep-alive status flag is off
        assertTrue(sent > 0);
        // Thirty seconds of main-looper time should bring exactly one more status message.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(sent + 1, sent(manager, "false", sent));
    }

    @Test
    public void playerStatusToTheManagerStopsWithItsService() throws Exception {
        ManagerStandIn manager = PlayerHost.installManager();
        registeredPlayer();
        PlayerHost.launch();
        int sent = sent(manager, "false", 0);
        // Stops the sending service, then runs briefly so the stop takes effect before time is
        // advanced.
        PlayerHost.app().stopService(new Intent(PlayerHost.app(), SendPlayerStatusToManagerService2.class));
        PlayerHost.run(100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(sent, sent(manager, "false", sent));
    }

    static int volleyDispatchers() {
        // Counts live Volley NetworkDispatcher threads in the whole JVM.
        int n = 0;
        for (Thread t : Thread.getAllStackTraces().keySet())
            n += t instanceof NetworkDispatcher && t.isAlive() ? 1 : 0;
        return n;
    }

    @Test
    public void restCallsShareTheAppsRequestQueue() throws Exception {
        registeredPlayer();
        int before = volleyDispatchers();
        // Two REST objects in a row; separate queues would each start their own dispatchers.
        new HttpRestVolley(PlayerHost.app(), HttpRestListener.RestMode.FETCH_ALL, "http://127.0.0.1", "/players");
        new HttpRestVolley(PlayerHost.app(), HttpRestListener.RestMode.FETCH_ALL, "http://127.0.0.1", "/players");
        assertTrue(volleyDispatchers() - before <= 4); // one queue's dispatchers at most
    }

    @Test
    public void anUnregisteredPushIdIsRenewedAtStart() throws Exception {
        registeredPlayer();
        PlayerHost.launch();
        String token = Pushy.getDeviceCredentials(PlayerHost.app()).token;
        // The renewal PUT goes to the old id's path, and its body is exactly the device's new
        // token.
        assertEquals("{\"newpushyregId\":\"" + token + "\"}", await(server, "PUT", "/players/updatetopushyregid/reg-old", "").body);
        // After the update, the player fetches its record under the new token.
        await(server, "GET", "/players/gcm/" + token, "");
        // Waits up to 50 × 100 ms for the stored id to change.
        for (int i = 0; i < 50 && !prefs().getRegistrationId().equals(token); i++) {
            PlayerHost.run(100);
        }
        assertEquals(token, prefs().getRegistrationId());
        // The replaced id is kept as the old registration id.
        assertEquals("reg-old", prefs().getOldRegistrationId());
    }

    @Test
    public void aRefusedPushIdUpdateIsTriedFourTimes() throws Exception {
        registeredPlayer();
        File refusal = new File(tmp.getRoot(), "dsa/api/players/gcm/token-2");
        refusal.getParentFile().mkdirs();
        Files.write(refusal.toPath(), "{\"success\":false,\"msg\":\"Unknown player\"}".getBytes());
        // the start's own update (a token of its own) is answered yes; this one, to token-2, no
        PlayerHost.launch().updatePushyIdOnServer("reg-old", "token-2");
        await(server, "GET", "/players/gcm/token-2", "");
        // Three seconds for the retries to run out before the fetches are counted.
        PlayerHost.run(3000);
        int asked = 0;
        for (ServerStandIn.Received r : server.getRequests()) {
            // Counts every recorded fetch under token-2, the first try included.
            asked += r.path.endsWith("/players/gcm/token-2") ? 1 : 0;
        }
        assertEquals(4, asked);
        // A refused token is never stored as the registration id.
        assertFalse("token-2".equals(prefs().getRegistrationId()));
    }
}
