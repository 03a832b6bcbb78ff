/*
 * Robolectric tests with native graphics serve a playlist of solid-colour PNG images from a
 * temporary folder, start a registered player, and tell which item plays from the centre pixel of
 * its window. Triggers are fired by typed keys, a pushed remote message, GPIO pin values set on
 * SmdtManager, and the run-once alarm taken from the shadow AlarmManager. Two further tests drive
 * GpioTriggerService on its own: levels present when it starts raise no trigger, and its checking
 * thread ends when the service stops. Each test closes the local command port afterwards.
 */
package esrg.digitalsignage.standbyplayer;

import static stubs.PlayerHost.push;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.smdt.SmdtManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBuild;

import esrg.digitalsignage.standbyplayer.services.AlarmReceiverRunOnce;
import esrg.digitalsignage.standbyplayer.services.trigger.GpioTriggerService;
import stubs.PlayerHost;
import stubs.ServerStandIn;

/** Job B13: keyboard, GPIO, remote and run-once triggers play their media on a registered player. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TriggerTest {

    /**
     * Fixed timestamp used for every created and updated time, and for the run-once time of item
     * 4.
     */
    static final String T = "2024-01-01 10:00:00";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    ServerStandIn server;
    File folder;

    @Before
    public void setUp() throws Exception {
        folder = tmp.newFolder("server");
        server = PlayerHost.serve(folder);
    }

    @After
    public void tearDown() {
        // the next tests may run in another sandbox of this process: free the local command port
        PortListener.startServerSocket(PlayerHost.app(), false);
        PlayerHost.stop(server);
    }

    /**
     * Parent folders are created first, so nested names such as "media/1.png" or
     * "Configuration/runonce_interval.txt" can be written.
     */
    static void write(File folder, String name, byte[] bytes) throws Exception {
        File f = new File(folder, name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), bytes);
    }

    /** Serves playlist 5: media item i+1 plays the image media/(i+1).png in colours[i], with its extra JSON keys. */
    static void playlist(File folder, String sync, String updated, String playtime, int[] colors, String... extras) throws Exception {
        // For colour i this writes a 4x4 PNG as media/(i+1).png, plus a media entry and a gallery
        // entry both with id i+1, and the PNG's byte count as filesize. The extras are pasted raw
        // inside the media object, so each must be empty or start with a comma; items past
        // extras.length get none.
        StringBuilder media = new StringBuilder(), gallery = new StringBuilder();
        for (int i = 0; i < colors.length; i++) {
            Bitmap b = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
            b.eraseColor(colors[i]);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            b.compress(Bitmap.CompressFormat.PNG, 100, png);
            write(folder, "media/" + (i + 1) + ".png", png.toByteArray());
            media.append(i == 0 ? "" : ",").append("{\"id\":").append(i + 1).append(",\"playlist_id\":5,\"gallery_id\":").append(i + 1)
                    .append(",\"create_time\":\"" + T + "\",\"update_time\":\"" + T + "\",\"transition\":1,\"playtime\":\"" + playtime + "\",\"item\":")
                    .append(i + 1).append(",\"start_date_time\":\"0000-00-00 00:00:00\",\"end_date_time\":\"0000-00-00 00:00:00\"")
                    .append(",\"start_date_time_enabled\":0,\"end_date_time_enabled\":0").append(extras.length > i ? extras[i] : "").append('}');
            gallery.append(i == 0 ? "" : ",").append("{\"id\":").append(i + 1).append(",\"filename\":\"").append(i + 1)
                    .append(".png\",\"filesize\":").append(png.size()).append(",\"create_time\":\"" + T + "\",\"update_time\":\"" + T + "\",\"user_id\":1,\"type\":1}");
        }
        // Playlist id 5 matches the playlist_id of every media entry; the update_time and sync
        // values are supplied by the caller.
        write(folder, "playlist.json", ("{\"success\":true,\"result\":{\"id\":5,\"name\":\"P\",\"media_dir\":\"/media\",\"create_time\":\"" + T
                + "\",\"update_time\":\"" + updated + "\",\"sync\":\"" + sync + "\",\"media\":[" + media + "],\"gallery\":[" + gallery + "]}}").getBytes("UTF-8"));
    }

    /** A registered player started from its launcher, with the settings that registration or Settings store. */
    static MainActivity registeredPlayer(boolean proofOfPlay, boolean master) {
        PlayerHost.launch(); // the first start chooses the player's folders
        PlayerHost.register("LICENSE-1", 1234, "reg-1");
        // These settings are saved after registration and before the second launch, so the player
        // that is returned starts with them.
        PreferencesHelper prefs = new PreferencesHelper(PlayerHost.app());
        prefs.setProofOfPlayGen(proofOfPlay);
        prefs.setMaster(master);
        prefs.setMasterIp("127.0.0.1");
        prefs.savePreferences();
        return PlayerHost.launch();
    }

    /** The colour in the middle of the player's window. */
    static int shown(MainActivity activity) {
        // The bitmap is at least 1x1 because createBitmap rejects a zero size, as a view not yet
        // laid out would give; NATIVE graphics mode is what makes draw produce real pixels.
        View view = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    /** Keeps the player going until it shows the colour, for at most the seconds given. */
    static boolean waitFor(MainActivity activity, int color, int seconds) {
        // Checks seconds * 5 times with run(200) between checks, so 2 seconds gives 10 checks; it
        // returns true at the first match and false after the last miss.
        for (int i = 0; i < seconds * 5; i++) {
            if (shown(activity) == color)
                return true;
            PlayerHost.run(200);
        }
        return false;
    }

    /** Fires the app's alarm for the receiver as the system does; its time, or -1 when none is set. */
    static long fireAlarm(Class<?> receiver) {
        // Fires only the first scheduled alarm whose PendingIntent targets the receiver class and
        // returns its trigger time; alarms without an operation are skipped.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) PlayerHost.app().getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms())
            if (alarm.operation != null && receiver.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                alarms.fireAlarm(alarm);
                return alarm.triggerAtTime;
            }
        return -1;
    }

    /** Types the text on the player's keyboard. */
    static void type(MainActivity activity, String text) {
        // The virtual keyboard map turns each character into key events, so "42\n" sends the keys
        // 4, 2 and ENTER.
        for (KeyEvent key : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(text.toCharArray()))
            activity.dispatchKeyEvent(key);
    }

    @Test
    public void keyboardRemoteAndRunOnceTriggersPlayTheirMedia() throws Exception {
        int[] colors = {Color.RED, Color.BLUE, Color.YELLOW, Color.MAGENTA};
        // Item 1 plays normally; item 2 is trigger type 2 with property "42" and a 60 blackout;
        // item 3 is type 4 with property "R"; item 4 runs once at T.
        String[] extras = {"", ",\"dsatrigger\":1,\"trigger_type_id\":2,\"trigger_property\":\"42\",\"trigger_blackout\":60",
                ",\"dsatrigger\":1,\"trigger_type_id\":4,\"trigger_property\":\"R\"", ",\"run_once\":1,\"run_once_datetime\":\"" + T + "\""};
        playlist(folder, "0", T, "00:00:02", colors, extras);
        MainActivity player = registeredPlayer(false, false);
        // with no run-once interval on the device the item is not repeated
        assertTrue(waitFor(player, Color.RED, 60));
        // -1 means no run-once alarm has been scheduled.
        assertEquals(-1, fireAlarm(AlarmReceiverRunOnce.class));

        type(player, "42\n");
        // The triggered item plays (blue), then the loop returns to item 1 (red).
        assertTrue(waitFor(player, Color.BLUE, 2));
        assertTrue(waitFor(player, Color.RED, 10));
        // again within its blackout: ignored
        type(player, "42\n");
        // Typed again within its blackout, item 2 must not appear for 3 seconds.
        assertFalse(waitFor(player, Color.BLUE, 3));
        assertTrue(waitFor(player, Color.RED, 10));

        // Property "R" selects item 3; 77 is the trigger id the acknowledgement must carry.
        push("trigger|R|77", 0);
        assertTrue(waitFor(player, Color.YELLOW, 3));
        // Gives the acknowledgement time to reach the server.
        PlayerHost.run(6000);
        String acknowledged = "PUT /dsa/api/players/acknowledgetrigger/" + new PreferencesHelper(PlayerHost.app()).getRegistrationId();
        boolean found = false;
        for (ServerStandIn.Received r : server.getRequests())
            found |= (r.method + " " + r.path).equals(acknowledged) && r.body.contains("\"trigger_id\":\"77\"") && r.body.contains("\"response\":\"Executed\"");
        assertTrue(found);

        // every minute from its time, once the interval is set and the playlist is updated
        write(new File(new PreferencesHelper(PlayerHost.app()).getSbpPath()), "Configuration/runonce_interval.txt", "1".getBytes());
        playlist(folder, "0", "2024-01-02 10:00:00", "00:00:02", colors, extras);
        push("new_playlist", 0);
        // Polls up to 100 times for the run-once alarm, -1 meaning it is not scheduled yet.
        long at = -1;
        for (int i = 0; i < 100 && at < 0; i++) {
            PlayerHost.run(200);
            at = fireAlarm(AlarmReceiverRunOnce.class);
        }
        // The alarm must fall between 5 seconds ago and one minute from now.
        assertTrue(at > System.currentTimeMillis() - 5000 && at <= System.currentTimeMillis() + 60000);
        assertTrue(waitFor(player, Color.MAGENTA, 3));
    }

    @Test
    public void gpioEdgePlaysItsMediaOnTheBoard() throws Exception {
        // The build manufacturer and model are set before the player starts, and both pins start
        // high.
        ShadowBuild.setManufacturer("Allwinner");
        ShadowBuild.setModel("Octopus A83 F1");
        SmdtManager.setExternalGpioValue(1, 1);
        SmdtManager.setExternalGpioValue(2, 1);
        // Item 2's trigger property "1HL" names pin 1 and the high-to-low edge, the same type the
        // service reports in the start-levels test.
        playlist(folder, "0", T, "00:00:02", new int[]{Color.RED, Color.GREEN}, "", ",\"dsatrigger\":1,\"trigger_type_id\":1,\"trigger_property\":\"1HL\"");
        MainActivity player = registeredPlayer(false, false);
        assertTrue(waitFor(player, Color.RED, 60));
        PlayerHost.run(500); // the pin stays high while the service checks it: the level at its start is no edge
        // Pin 1 falling to 0 is the high-to-low edge that must bring up item 2 (green).
        SmdtManager.setExternalGpioValue(1, 0);
        assertTrue(waitFor(player, Color.GREEN, 2));
    }

    /** The GPIO types of the trigger broadcasts sent from now on. */
    static List<String> gpioTriggers() {
        // Collects the GPIOType extra of each BROADCAST_TRIGGER broadcast received after this
        // call, in order of arrival.
        List<String> types = new ArrayList<>();
        PlayerHost.app().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                types.add(intent.getStringExtra("GPIOType"));
            }
        }, new IntentFilter(GpioTriggerService.BROADCAST_TRIGGER));
        return types;
    }

    static int gpioThreads() {
        // Counts the live threads named check_trigger-status.
        int n = 0;
        for (Thread t : Thread.getAllStackTraces().keySet())
            n += t.getName().equals("check_trigger-status") ? 1 : 0;
        return n;
    }

    @Test
    public void gpioLevelsAtStartAreNoEdges() {
        // At start pin 1 is high and pin 2 low; these starting levels must raise nothing, and only
        // pin 1 falling afterwards must give exactly "[1HL]".
        SmdtManager.setExternalGpioValue(1, 1);
        SmdtManager.setExternalGpioValue(2, 0);
        List<String> types = gpioTriggers();
        PlayerHost.app().startService(new Intent(PlayerHost.app(), GpioTriggerService.class));
        PlayerHost.run(500);
        assertTrue(types.toString(), types.isEmpty());
        SmdtManager.setExternalGpioValue(1, 0);
        PlayerHost.run(500);
        assertEquals("[1HL]", types.toString());
    }

    @Test
    public void gpioChecksEndWithTheService() throws Exception {
        // The thread count taken before the start must be reached again once the service has
        // stopped.
        int before = gpioThreads();
        PlayerHost.app().startService(new Intent(PlayerHost.app(), GpioTriggerService.class));
        PlayerHost.run(300);
        PlayerHost.app().stopService(new Intent(PlayerHost.app(), GpioTriggerService.class));
        PlayerHost.run(300);
        assertEquals(before, gpioThreads());
    }
}
