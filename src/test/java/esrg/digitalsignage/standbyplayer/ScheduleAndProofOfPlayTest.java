/*
 * Tests schedule mode and proof of play. A master player builds a schedule, plays it and sends
 * each step as text datagrams to UDP port 6668; a slave plays the steps it receives there. Played
 * media are uploaded zipped when the proof-of-play alarm fires and as JSON on a push request. Each
 * test serves a fresh "server" folder, builds playlists of coloured media with
 * TriggerTest.playlist, and reads the colour on screen through TriggerTest.shown and waitFor.
 * tearDown stops the slave's UDP client and the local command listener, since later tests run in
 * the same process.
 */
package esrg.digitalsignage.standbyplayer;

import static esrg.digitalsignage.standbyplayer.TriggerTest.T;
import static esrg.digitalsignage.standbyplayer.TriggerTest.fireAlarm;
import static esrg.digitalsignage.standbyplayer.TriggerTest.playlist;
import static stubs.PlayerHost.push;
import static esrg.digitalsignage.standbyplayer.TriggerTest.registeredPlayer;
import static esrg.digitalsignage.standbyplayer.TriggerTest.shown;
import static esrg.digitalsignage.standbyplayer.TriggerTest.waitFor;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Color;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipFile;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import esrg.digitalsignage.standbyplayer.player.schedule.ListOfSchedules;
import esrg.digitalsignage.standbyplayer.player.schedule.Schedule;
import esrg.digitalsignage.standbyplayer.player.schedule.UDPClient;
import esrg.digitalsignage.standbyplayer.services.BootReceiver;
import esrg.digitalsignage.standbyplayer.services.ProofOfPlayAlarm;
import stubs.PlayerHost;
import stubs.ServerStandIn;

/** Jobs B14 (schedule mode, master and slave over UDP port 6668) and B15 (proof of play uploads). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the slave last: its UDP client holds AsyncTask's serial queue, as on a slave
public class ScheduleAndProofOfPlayTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    ServerStandIn server;
    File folder;

    @Before
    public void setUp() throws Exception {
        // The served folder is a subfolder of the temporary root.
        folder = tmp.newFolder("server");
        server = PlayerHost.serve(folder);
    }

    @After
    public void tearDown() throws Exception {
        // a slave listens until it is stopped: end it, as the next tests share this process
        UDPClient.running = false;
        udp("stop");
        // false stops the listener.
        PortListener.startServerSocket(PlayerHost.app(), false); // and so does the local command listener
        PlayerHost.stop(server);
    }

    static void udp(String message) throws Exception {
        // A socket on a free port, closed by try-with-resources after sending one datagram to
        // loopback port 6668.
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.send(new DatagramPacket(message.getBytes(), message.length(), InetAddress.getLoopbackAddress(), 6668));
        }
    }

    ServerStandIn.Received request(String method, String path, int seconds) {
        // Polls seconds × 5 rounds of 200 ms, so 10 seconds means 50 rounds. The path must equal
        // /dsa/api plus the given path exactly, unlike await's suffix match. On timeout it returns
        // null.
        for (int i = 0; i < seconds * 5; i++) {
            for (ServerStandIn.Received r : server.getRequests())
                if (r.method.equals(method) && r.path.equals("/dsa/api" + path))
                    return r;
            PlayerHost.run(200);
        }
        return null;
    }

    @Test
    public void masterPlaysTheScheduleAndSendsItsSteps() throws Exception {
        // Two media, red and blue, in ten-second slots.
        playlist(folder, "1", T, "00:00:10", new int[]{Color.RED, Color.BLUE});
        List<String> steps = new ArrayList<>();
        // Binding port 6668 makes the test the slave that receives the master's steps; the 50 ms
        // timeout keeps receive from blocking the loop.
        try (DatagramSocket slaves = new DatagramSocket(6668)) {
            slaves.setSoTimeout(50);
            MainActivity player = registeredPlayer(false, true);
            int first = 0;
            // Up to 400 rounds of 200 ms, about 80 s, draining received steps each round until red
            // or blue is on screen.
            for (int i = 0; i < 400 && first == 0; i++) {
                PlayerHost.run(200);
                receive(slaves, steps);
                first = shown(player) == Color.RED || shown(player) == Color.BLUE ? shown(player) : 0;
            }
            // the next step of the schedule, at most ten seconds on
            assertTrue(waitFor(player, first == Color.RED ? Color.BLUE : Color.RED, 12));
            receive(slaves, steps);
        }
        assertTrue(steps.get(0).startsWith("PRELOAD_AND_PLAY_FIRST_MEDIA-"));
        // Index 29 is just past "PRELOAD_AND_PLAY_FIRST_MEDIA-". For example, a first step ending
        // in -0 requires PLAY_NEXT_MEDIA-1 among the steps.
        assertTrue(steps.contains("PLAY_NEXT_MEDIA-" + (Integer.parseInt(steps.get(0).substring(29)) + 1)));

        // a new playlist ends this schedule, which is kept in Schedule/schedule.txt
        push("new_playlist", 0);
        File schedule = new File(new PreferencesHelper(PlayerHost.app()).getSbpPath(), "Schedule/schedule.txt");
        // Waits up to 10 s for the file to get content, then one more second so it is complete
        // before reading.
        for (int i = 0; i < 50 && schedule.length() == 0; i++)
            PlayerHost.run(200);
        PlayerHost.run(1000);
        List<String> lines = Files.readAllLines(schedule.toPath());
        // A day holds 86400 / 10 = 8640 ten-second slots, which is over 8000 lines; the second
        // line holds the slot from 00:00:10 to 00:00:20.
        assertTrue(lines.size() > 8000 && lines.get(1).contains("Start Time: 00:00:10.000\tEnd Time: 00:00:20.000"));
    }

    @Test
    public void masterScheduleKeepsEachItemToItsDaysAndHours() throws Exception {
        Calendar now = Calendar.getInstance();
        // Seven days of milliseconds before now, formatted as the playlist's date-time.
        String weekAgo = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK).format(new Date(now.getTimeInMillis() - 7 * 86400000L));
        // Three media with extras: a 13:00–14:00 time window, a week-day mask with only today's
        // bit set, and a start a week ago with week recurrence 2. DAY_OF_WEEK runs 1–7, so on a
        // Wednesday (4) the mask is 1 << 3 = 8.
        playlist(folder, "1", T, "00:00:10", new int[]{Color.RED, Color.BLUE, Color.GREEN},
                ",\"play_at_time_window\":1,\"play_at_start\":\"13:00:00\",\"play_at_end\":\"14:00:00\"",
                ",\"week_days\":" + (1 << (now.get(Calendar.DAY_OF_WEEK) - 1)),
                ",\"start_date_time\":\"" + weekAgo + "\",\"start_date_time_enabled\":1,\"week_recurrence\":2");
        PlayerHost.launch();
        PlayerHost.register("LICENSE-1", 1234, "reg-1");
        PreferencesHelper prefs = new PreferencesHelper(PlayerHost.app());
        prefs.setMaster(true);
        prefs.setMasterIp("127.0.0.1");
        prefs.setRebootHour(12); // the schedule runs from today 12:00 to tomorrow 12:00
        prefs.savePreferences();
        PlayerHost.launch();
        File log = new File(prefs.getSbpPath() + "/Log/log.txt");
        boolean made = false;
        // Up to 300 rounds of 200 ms, about 60 s, until the log records the end of schedule
        // making.
        for (int i = 0; i < 300 && !made; i++) {
            PlayerHost.run(200);
            made = new String(Files.readAllBytes(log.toPath())).contains("End of schedule making process.");
        }
        assertTrue(made);

        List<Schedule> slots = ListOfSchedules.getInstance(PlayerHost.app()).getList();
        // Noon to midnight holds 4320 ten-second slots, hence more than 4000.
        assertTrue(slots.size() > 4000);
        for (Schedule slot : slots) {
            // Start times are compared as text. Every slot must be item 2, or item 1 starting
            // between 13:00 and 14:00; no other item may appear.
            assertTrue(slot.id == 2 || slot.id == 1 && slot.getStartTime().compareTo("13:00") >= 0 && slot.getStartTime().compareTo("14:00") < 0);
            assertTrue(slot.getStartTime().compareTo("12:00") >= 0); // today's item plays not after midnight
        }
    }

    static void receive(DatagramSocket socket, List<String> steps) throws Exception {
        // The 100-byte buffer is reused for each packet, and only the packet's length is read
        // back. The loop ends when the socket's timeout passes with nothing received.
        byte[] buffer = new byte[100];
        try {
            while (true) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                steps.add(new String(buffer, 0, packet.getLength()));
            }
        } catch (SocketTimeoutException e) {
            // nothing more for now
        }
    }

    @Test
    public void slavePlaysTheStepsItReceives() throws Exception {
        playlist(folder, "1", T, "00:00:10", new int[]{Color.RED, Color.BLUE});
        MainActivity player = registeredPlayer(false, false);
        boolean red = false;
        // The first step is resent up to 100 times, waiting a second each time, until red shows.
        for (int i = 0; i < 100 && !red; i++) {
            udp("PRELOAD_AND_PLAY_FIRST_MEDIA-0");
            red = waitFor(player, Color.RED, 1);
        }
        assertTrue(red);
        udp("PRELOAD_NEXT_MEDIA-1");
        udp("PLAY_NEXT_MEDIA-1");
        // The preload then the play of step 1 must bring blue within 2 s.
        assertTrue(waitFor(player, Color.BLUE, 2));
    }

    @Test
    public void playedMediaAreUploadedOnAlarmAndOnRequest() throws Exception {
        // Two-second items, so plays are recorded quickly.
        playlist(folder, "0", T, "00:00:02", new int[]{Color.RED, Color.BLUE});
        MainActivity player = registeredPlayer(true, false);
        assertTrue(waitFor(player, Color.RED, 60));
        assertTrue(waitFor(player, Color.BLUE, 4));
        String regId = new PreferencesHelper(PlayerHost.app()).getRegistrationId();

        // on boot the alarm is set; when it fires the POP file goes up zipped
        PlayerHost.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setClass(PlayerHost.app(), BootReceiver.class));
        PlayerHost.run(500);
        assertTrue(fireAlarm(ProofOfPlayAlarm.class) > 0);
        ServerStandIn.Received zip = request("POST", "/players/uploadproofofplayFile/" + regId, 10);
        // The zip is named after the registration id, an underscore and 14 digits.
        assertTrue(zip.files.get(0).matches(regId + "_\\d{14}\\.zip"));
        try (ZipFile file = new ZipFile(new File(folder, "received/uploads/" + zip.files.get(0)))) {
            // The first entry's text must hold both expected record lines.
            String pop = IOUtils.toString(file.getInputStream(file.entries().nextElement()), "UTF-8");
            assertTrue(pop.contains(",1,5,1,2\n") && pop.contains(",2,5,2,2\n"));
        }

        // on request, the plays recorded since then go up as JSON
        assertTrue(waitFor(player, shown(player) == Color.RED ? Color.BLUE : Color.RED, 4));
        push("request_proof_of_play", 9);
        ServerStandIn.Received json = request("POST", "/players/uploadproofofplay", 10);
        // \1 makes gallery_id equal the single-digit media_id, with playlist 5.
        assertTrue(json.body.matches(".*\"media_id\":(\\d),\"playlist_id\":5,\"gallery_id\":\\1,.*"));
        assertFalse(json.body.contains("{\"id\":1,"));
    }
}
