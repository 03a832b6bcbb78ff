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
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import androidx.test.platform.app.InstrumentationRegistry;

import com.sun.net.httpserver.HttpServer;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import esrg.digitalsignage.standbyplayer.bean.TemplateItem;
import esrg.digitalsignage.standbyplayer.bean.ZoneItem;
import esrg.digitalsignage.standbyplayer.player.PlayerFragment;
import esrg.digitalsignage.standbyplayer.player.TemplatePlayer;
import esrg.digitalsignage.standbyplayer.services.OverlayShowingService;
import stubs.PlayerHost;
import stubs.ServerStandIn;

/** Jobs B10-B12, B16, B17: content is fetched, downloaded and played on a registered player. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContentTest {

    /**
     * The only timestamp, used for every create and update time.
     * serverTimesAreUtcWhateverTheDeviceZone expects it to be read as UTC.
     */
    static final String T = "2024-01-01 10:00:00";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    File folder;
    ServerStandIn server;
    String sbp;

    @Before
    public void setUp() throws Exception {
        folder = tmp.newFolder("server");
        server = PlayerHost.serve(folder);
    }

    @After
    public void tearDown() {
        PlayerHost.stop(server);
        PortListener.startServerSocket(PlayerHost.app(), false); // the port is the machine's, not this test's
    }

    // Content as the server sends it

    static byte[] png(int color) {
        // A 16 by 16 image in a single colour, so pixel (0,0) or the centre pixel tells which
        // image is shown.
        Bitmap b = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /**
     * A zip with one entry. For a package row (type 3) the player unpacks page.zip into
     * Media/page/.
     */
    static byte[] zip(String name, byte[] data) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(out)) {
            z.putNextEntry(new ZipEntry(name));
            z.write(data);
        }
        return out.toByteArray();
    }

    /** A gallery row; its file is served from media/ and its MD5 given, or it is a web page (no bytes). */
    String gallery(int id, String name, int type, byte[] bytes) throws Exception {
        // md5 is added only when bytes are given. Signum 1 makes the digest a positive number, and
        // %032x pads it back to 32 hex digits when it starts with zero bytes. With null bytes the
        // row has filesize 0 and a url in place of the md5, as the type 5 site row uses.
        String file = "";
        if (bytes != null) {
            Files.createDirectories(new File(folder, "media").toPath());
            Files.write(new File(folder, "media/" + name).toPath(), bytes);
            file = ",\"md5\":\"" + String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes))) + "\"";
        }
        return "{\"id\":" + id + ",\"filename\":\"" + name + "\",\"real_filename\":\"" + name + "\",\"filesize\":" + (bytes == null ? 0 : bytes.length)
                + ",\"create_time\":\"" + T + "\",\"update_time\":\"" + T + "\",\"user_id\":1,\"type\":" + type
                + (bytes == null ? ",\"url\":\"http://127.0.0.1/page.html\"" : file) + "}";
    }

    /** A media item playing 2 s; more: further keys, each beginning with a comma. */
    static String item(int id, int playlist, int gallery, String more) {
        // Start and end dates are disabled and the transition is 1. more is inserted just before
        // the closing brace, which is why each key in it starts with a comma.
        return "{\"id\":" + id + ",\"playlist_id\":" + playlist + ",\"gallery_id\":" + gallery + ",\"create_time\":\"" + T + "\",\"update_time\":\"" + T
                + "\",\"transition\":1,\"playtime\":\"00:00:02\",\"item\":" + id + ",\"start_date_time\":\"0000-00-00 00:00:00\""
                + ",\"end_date_time\":\"0000-00-00 00:00:00\",\"start_date_time_enabled\":0,\"end_date_time_enabled\":0" + more + "}";
    }

    static String zone(int id, int width, int height, int top, int left, int playlist) {
        // Width, height and margins are in template units on the 100 by 100 template set by
        // serveTemplate, so zone(2, 50, 50, 0, 50, ..) is the top-right quarter.
        return "{\"id\":" + id + ",\"name\":\"Z" + id + "\",\"create_time\":\"" + T + "\",\"update_time\":\"" + T + "\",\"width\":" + width
                + ",\"height\":" + height + ",\"top_margin\":" + top + ",\"left_margin\":" + left + ",\"layout_id\":1,\"playlist_id\":" + playlist
                + ",\"playlist_name\":\"P" + playlist + "\"}";
    }

    void serveTemplate(int id, String zones, String media, String gallery) throws Exception {
        serve("template.json", "{\"media_dir\":\"/media\",\"template\":{\"id\":" + id + ",\"name\":\"T" + id + "\",\"reg_date\":\"" + T
                + "\",\"update_time\":\"" + T + "\",\"width\":100,\"height\":100,\"color1\":\"#204060\",\"gallery_id\":null},\"zones\":[" + zones
                + "],\"media\":[" + media + "],\"gallery\":[" + gallery + "]}");
    }

    void servePlaylist(int id, String media, String gallery) throws Exception {
        serve("playlist.json", "{\"id\":" + id + ",\"name\":\"P" + id + "\",\"media_dir\":\"/media\",\"create_time\":\"" + T + "\",\"update_time\":\"" + T
                + "\",\"sync\":\"0\",\"media\":[" + media + "],\"gallery\":[" + gallery + "]}");
    }

    void serve(String file, String result) throws Exception {
        // Wraps the result in a success envelope. The refusal check in
        // contentIsFetchedDownloadedAndStarted overwrites template.json without one.
        Files.write(new File(folder, file).toPath(), ("{\"success\":true,\"msg\":\"OK\",\"result\":" + result + "}").getBytes("UTF-8"));
    }

    // The player

    /** Started once, registered as registration stores it, started again: the first one goes to the background. */
    MainActivity registeredPlayer() {
        // sbp is read after register. The first activity is paused so that only the second one is
        // in front.
        MainActivity first = PlayerHost.launch();
        PlayerHost.register("LICENSE-1", 1234, "reg-1");
        sbp = new PreferencesHelper(PlayerHost.app()).getSbpPath();
        MainActivity activity = PlayerHost.launch();
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(first);
        return activity;
    }

    /** A push as the push service delivers it. */
    /** Keeps the player going until the condition holds, for at most this many seconds. */
    static boolean runUntil(int seconds, BooleanSupplier condition) {
        // Unlike CodeScreenTest.until, the deadline is wall-clock time and the result is returned
        // rather than asserted, so each caller wraps it in assertTrue.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            PlayerHost.run(200);
        }
        return condition.getAsBoolean();
    }

    static TemplatePlayer player(MainActivity activity) {
        // The PlayerFragment in content_frame_player holds the TemplatePlayer. zoneItem.all lists
        // its zones in the order tests index them.
        return ((PlayerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame_player)).templatePlayer;
    }

    static ViewFlipper zoneView(MainActivity activity, int index) {
        return player(activity).zoneItem.all.get(index).viewFlipper;
    }

    /** What the zone shows, if the player has that zone. */
    static View shown(MainActivity activity, int index) {
        List<ZoneItem> zones = player(activity).zoneItem.all;
        // Returns null until the zone exists, so conditions can poll before playback starts
        // without going out of bounds.
        return zones.size() > index ? zones.get(index).viewFlipper.getCurrentView() : null;
    }

    /**
     * Counts by prefix, so "/media/" counts every media download and a command path counts each
     * status report for that command.
     */
    int requests(String path) {
        int n = 0;
        for (ServerStandIn.Received r : server.getRequests()) {
            n += r.path.startsWith(path) ? 1 : 0;
        }
        return n;
    }

    /** A registered player whose earlier download of red.png broke off after 20 bytes. */
    void brokenOffDownload(byte[] red) throws Exception {
        // Unlike registeredPlayer, this does not launch again or pause the first activity. The
        // 20-byte prefix in "Media in Download" is the broken-off part.
        PlayerHost.launch();
        PlayerHost.register("LICENSE-1", 1234, "reg-1");
        sbp = new PreferencesHelper(PlayerHost.app()).getSbpPath();
        File partial = new File(sbp + "/Media in Download/red.png");
        partial.getParentFile().mkdirs();
        Files.write(partial.toPath(), Arrays.copyOf(red, 20));
    }

    @Test
    public void contentIsFetchedDownloadedAndStarted() throws Exception {
        byte[] red = png(Color.RED);
        byte[] page = zip("index.html", "<p>hi</p>".getBytes());
        // Template 7 has one full-size zone playing playlist 11: an image and a package.
        serveTemplate(7, zone(1, 100, 100, 0, 0, 11), item(101, 11, 1, "") + "," + item(102, 11, 2, ""),
                gallery(1, "red.png", 1, red) + "," + gallery(2, "page.zip", 3, page));
        // a download broken off earlier is resumed
        brokenOffDownload(red);
        MainActivity activity = PlayerHost.launch();

        // by its content type, stored by registration
        assertTrue(runUntil(20, () -> shown(activity, 0) instanceof ImageView));
        // The content type stored at registration sends the player to the template endpoint only,
        // and the playlist endpoint is never asked.
        assertEquals(1, requests("/dsa/api/template/contents/"));
        assertEquals(0, requests("/dsa/api/playlist/contents/"));
        assertTrue(new TemplateItem().localItemById(activity, 7));
        // Both files are complete, the package is unpacked into Media/page, and the download
        // folder is gone.
        assertArrayEquals(red, Files.readAllBytes(new File(sbp + "/Media/red.png").toPath()));
        assertArrayEquals(page, Files.readAllBytes(new File(sbp + "/Media/page.zip").toPath()));
        assertEquals("<p>hi</p>", new String(Files.readAllBytes(new File(sbp + "/Media/page/index.html").toPath())));
        assertFalse(new File(sbp + "/Media in Download").exists());
        assertEquals(7, new PreferencesHelper(activity).getCurrentTemplate());

        // the same content, not newer: nothing is downloaded again
        int downloads = requests("/media/");
        push("new_template", 6);
        assertTrue(runUntil(10, () -> requests("/dsa/api/playercommands/status/6") == 1));
        assertEquals(2, requests("/dsa/api/template/contents/"));
        assertEquals(downloads, requests("/media/"));

        // a refusal is reported and, for an expired licence, not asked again
        Files.write(new File(folder, "template.json").toPath(), "{\"success\":false,\"msg\":\"License Expired\"}".getBytes());
        push("new_template", 7);
        assertTrue(runUntil(10, () -> requests("/dsa/api/playercommands/status/7") == 1));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        PlayerHost.run(1000);
        assertEquals(3, requests("/dsa/api/template/contents/"));
        boolean reported = false;
        for (ServerStandIn.Received r : server.getRequests()) {
            reported |= r.path.equals("/dsa/api/players/status") && r.body.contains("license has expired");
        }
        assertTrue(reported);
    }

    @Test
    public void serverTimesAreUtcWhateverTheDeviceZone() throws Exception {
        // Both default zones are changed for the test and restored in finally, because the
        // defaults are global to the JVM. Read in this zone instead of UTC, T would be off by the
        // zone's offset.
        TimeZone zone = TimeZone.getDefault();
        DateTimeZone jodaZone = DateTimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        DateTimeZone.setDefault(DateTimeZone.forID("Asia/Kolkata"));
        try {
            long utc = new DateTime(2024, 1, 1, 10, 0, DateTimeZone.UTC).getMillis(); // T
            serveTemplate(7, zone(1, 100, 100, 0, 0, 11), item(101, 11, 1, ""), gallery(1, "red.png", 1, png(Color.RED)));
            MainActivity activity = registeredPlayer();
            assertTrue(runUntil(20, () -> new PreferencesHelper(activity).getCurrentTemplate() == 7));
            // The stored template date, the zone row in the local store and, after the playlist
            // push, the playlist date all equal the UTC millis.
            assertEquals(utc, new PreferencesHelper(activity).getCurrentTemplateUpdateDate());
            ZoneItem stored = new ZoneItem();
            assertTrue(stored.localItemById(activity, 1));
            assertEquals(utc, stored.getUpdate_time().getMillis());

            servePlaylist(3, item(101, 3, 1, ""), gallery(1, "red.png", 1, png(Color.RED)));
            push("new_playlist", 5);
            assertTrue(runUntil(15, () -> new PreferencesHelper(activity).getCurrentPlaylist() == 3));
            assertEquals(utc, new PreferencesHelper(activity).getCurrentPlaylistUpdateDate());
        } finally {
            TimeZone.setDefault(zone);
            DateTimeZone.setDefault(jodaZone);
        }
    }

    @Test
    public void aResumedDownloadTakesTheWholeBodyOfAServerThatIgnoresTheRange() throws Exception {
        byte[] red = png(Color.RED);
        // A plain server on a free port answers every request with 200 and the whole body,
        // whatever range was asked. Because of the 20-byte part left by brokenOffDownload,
        // appending that body would make the file 20 bytes too long, so the exact comparison
        // catches it.
        HttpServer plain = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        plain.createContext("/", ex -> {
            ex.sendResponseHeaders(200, red.length);
            ex.getResponseBody().write(red);
            ex.close();
        });
        plain.start();
        servePlaylist(3, item(101, 3, 1, ""), gallery(1, "red.png", 1, red));
        Files.write(new File(folder, "playlist.json").toPath(), new String(Files.readAllBytes(new File(folder, "playlist.json").toPath()))
                .replace("\"/media\"", "\"http://127.0.0.1:" + plain.getAddress().getPort() + "/media\"").getBytes());
        brokenOffDownload(red);
        PlayerHost.launch();
        try {
            assertTrue(runUntil(20, () -> new File(sbp + "/Media/red.png").exists()));
            assertArrayEquals(red, Files.readAllBytes(new File(sbp + "/Media/red.png").toPath()));
        } finally {
            // Stopped in finally with no delay, so the port is released even when an assertion
            // fails.
            plain.stop(0);
        }
    }

    @Test
    public void aMediaEntryWithABadDateIsSkippedAndTheRestPlay() throws Exception {
        // The first item's run_once_datetime cannot be parsed as a date. The second item, on the
        // same red image, must still play.
        servePlaylist(3, item(101, 3, 1, ",\"run_once_datetime\":\"soon\"") + "," + item(102, 3, 1, ""),
                gallery(1, "red.png", 1, png(Color.RED)));
        MainActivity activity = registeredPlayer();
        assertTrue(runUntil(20, () -> shown(activity, 0) instanceof ImageView));
        assertEquals(Color.RED, color(shown(activity, 0)));
    }

    @Test
    public void aPackageWithoutItsRealFilenameIsUnpacked() throws Exception {
        // Drops the real_filename key from the package row. The package must still be saved as
        // page.zip and unpacked.
        servePlaylist(3, item(101, 3, 1, ""), gallery(1, "page.zip", 3, zip("index.html", "<p>hi</p>".getBytes()))
                .replace(",\"real_filename\":\"page.zip\"", ""));
        registeredPlayer();
        assertTrue(runUntil(20, () -> new File(sbp + "/Media/page.zip").exists()));
        assertEquals("<p>hi</p>", new String(Files.readAllBytes(new File(sbp + "/Media/page/index.html").toPath())));
    }

    static int color(View image) {
        // Reads pixel (0,0) of the shown drawable. The cast fails if the view is not an ImageView
        // showing a BitmapDrawable.
        return ((BitmapDrawable) ((ImageView) image).getDrawable()).getBitmap().getPixel(0, 0);
    }

    @Test
    public void templateZonesPlayTheirMedia() throws Exception {
        Calendar now = Calendar.getInstance();
        // DAY_OF_WEEK runs from 1 (Sunday) to 7 and maps to bits 0 to 6, so a Wednesday (4) gives
        // 1 << 3 = 8.
        String today = ",\"week_days\":" + (1 << (now.get(Calendar.DAY_OF_WEEK) - 1));
        // The window opens two hours from now and closes three hours from now, wrapped at 24. At
        // 22:xx it is 00:00 to 01:00, so the item is not eligible at this moment.
        String window = String.format(",\"play_at_time_window\":1,\"play_at_start\":\"%02d:00:00\",\"play_at_end\":\"%02d:00:00\"",
                (now.get(Calendar.HOUR_OF_DAY) + 2) % 24, (now.get(Calendar.HOUR_OF_DAY) + 3) % 24);
        // Zone 1 plays red, then blue with a transition. Zone 2 plays a video, and zone 3 plays
        // the package and then the site. Each of zone 4's items is set up to be ineligible now:
        // every weekday but today (0x7F xor today's bit), every month but this one (0xFFF xor the
        // 0-based month bit), an end date in the past, the later time window, and a start a week
        // ago with week_recurrence 2.
        serveTemplate(8, zone(1, 50, 50, 0, 0, 11) + "," + zone(2, 50, 50, 0, 50, 12) + "," + zone(3, 50, 25, 50, 50, 13) + "," + zone(4, 50, 25, 75, 50, 14),
                item(101, 11, 1, "") + "," + item(102, 11, 2, today).replace("\"transition\":1", "\"transition\":2") + ","
                        + item(103, 12, 3, "") + "," + item(104, 13, 4, "") + "," + item(105, 13, 5, "") + ","
                        + item(106, 14, 1, ",\"week_days\":" + (0x7F ^ (1 << (now.get(Calendar.DAY_OF_WEEK) - 1)))) + ","
                        + item(107, 14, 1, ",\"year_months\":" + (0xFFF ^ (1 << now.get(Calendar.MONTH)))) + ","
                        + item(108, 14, 1, ",\"end_date_time\":\"2020-01-01 00:00:00\",\"end_date_time_enabled\":1") + ","
                        + item(109, 14, 1, window) + "," + item(110, 14, 1, ",\"start_date_time\":\"" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK)
                        .format(new Date(now.getTimeInMillis() - 7 * 86400000L)) + "\",\"start_date_time_enabled\":1,\"week_recurrence\":2"),
                gallery(1, "red.png", 1, png(Color.RED)) + "," + gallery(2, "blue.png", 1, png(Color.BLUE)) + ","
                        + gallery(3, "clip.mp4", 2, new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'}) + ","
                        + gallery(4, "page.zip", 3, zip("index.html", "<p>hi</p>".getBytes())) + "," + gallery(5, "site", 5, null));
        // Robolectric decodes no video: it is told the file's length
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        List<ShadowMediaPlayer> videos = new ArrayList<>();
        // Collects the shadow of each MediaPlayer the player creates, so the test can check that
        // exactly one is made and prepared on clip.mp4.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> videos.add(shadow));
        MainActivity activity = registeredPlayer();
        assertTrue(runUntil(20, () -> shown(activity, 3) != null && shown(activity, 1) != null));

        TemplatePlayer player = player(activity);
        // The parent of each ViewFlipper is the zone's container, which holds its position on the
        // screen.
        View first = (View) zoneView(activity, 0).getParent(), web = (View) zoneView(activity, 2).getParent();
        // Template units map to screen pixels: 50 units give 160 px across (3.2 each) and 235 px
        // down (4.7 each). Zone 3's 25-unit height gives 117.5, stored as 117, at left 160 and top
        // 235.
        assertEquals(Arrays.asList(0, 0, 160, 235), Arrays.asList(first.getLeft(), first.getTop(), first.getWidth(), first.getHeight()));
        assertEquals(Arrays.asList(160, 235, 160, 117), Arrays.asList(web.getLeft(), web.getTop(), web.getWidth(), web.getHeight()));
        File png = tmp.newFile("screen.png");
        PlayerHost.screenshot(activity, png);
        // At 80 by 350 px, that is about 25 by 74 units, which lies in the lower-left quarter that
        // no zone covers.
        assertEquals(0xFF204060, BitmapFactory.decodeFile(png.getPath()).getPixel(80, 350)); // the background colour, where no zone is

        ZoneItem video = player.zoneItem.all.get(1);
        // The video zone shows the player's updated video view.
        assertEquals(video.videoPlayerUpdated.getVideoViewUpdated(), video.viewFlipper.getCurrentView());
        assertEquals(1, videos.size());
        assertEquals(ShadowMediaPlayer.State.PREPARED, videos.get(0).getState());
        assertEquals(DataSource.toDataSource(sbp + "/Media/clip.mp4"), videos.get(0).getDataSource());

        // Colours are slotted red into 0 and anything else into 1, and URLs are slotted file: into
        // 0 and anything else into 1. The loop ends once both second slots are filled or after 15
        // s.
        int[] colors = new int[2];
        String[] urls = new String[2];
        long end = System.currentTimeMillis() + 15000;
        while ((colors[1] == 0 || urls[1] == null) && System.currentTimeMillis() < end) {
            int color = color(zoneView(activity, 0).getCurrentView());
            colors[color == Color.RED ? 0 : 1] = color;
            if (color == Color.RED) { // blue comes next, with its transition
                // While red shows, the in-animation is the one set for blue, whose transition 2
                // must start with a TranslateAnimation.
                assertTrue(((AnimationSet) zoneView(activity, 0).getInAnimation()).getAnimations().get(0) instanceof TranslateAnimation);
            }
            WebView page = (WebView) zoneView(activity, 2).getCurrentView();
            urls[page.getUrl().startsWith("file:") ? 0 : 1] = page.getUrl();
            assertEquals(View.VISIBLE, page.getVisibility());
            PlayerHost.run(200);
        }
        assertEquals(Arrays.asList(Color.RED, Color.BLUE), Arrays.asList(colors[0], colors[1]));
        assertEquals("file://" + sbp + "/Media/page/index.html", urls[0]);
        assertTrue(new File(sbp + "/Media/page/index.html").exists());
        assertEquals("http://127.0.0.1/page.html", urls[1]);

        // With no eligible item, zone 4 shows a placeholder tagged non-eligible with the
        // without_eligible_items text.
        View wait = zoneView(activity, 3).getCurrentView();
        assertEquals("non-eligible", wait.getTag());
        assertEquals(activity.getString(R.string.without_eligible_items),
                ((TextView) wait.findViewById(R.id.textViewContentWarningDescription)).getText().toString());
    }

    @Test
    public void mainZoneOfATemplateIsRecordedForProofOfPlay() throws Exception {
        // Two side-by-side zones, each with its own playlist. Proof of play is switched on after
        // registration, and only the first zone is expected in pop.txt.
        serveTemplate(9, zone(1, 50, 100, 0, 0, 11) + "," + zone(2, 50, 100, 0, 50, 12), item(101, 11, 1, "") + "," + item(102, 12, 2, ""),
                gallery(1, "red.png", 1, png(Color.RED)) + "," + gallery(2, "blue.png", 1, png(Color.BLUE)));
        MainActivity activity = registeredPlayer();
        PreferencesHelper prefs = new PreferencesHelper(activity);
        prefs.setProofOfPlayGen(true);
        prefs.savePreferences();
        File pop = new File(sbp + "/POP/pop.txt");
        // the first zone's plays, each 2 s, while the second zone plays too
        assertTrue(runUntil(20, () -> pop.exists() && readText(pop).split(",101,11,1,2\n").length > 3));
        assertFalse(readText(pop).contains(",102,12,2,2"));
    }

    static String readText(File file) {
        // Any read failure gives an empty string, so a poll never throws while the file is missing
        // or being written.
        try {
            return new String(Files.readAllBytes(file.toPath()), "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    @Test
    public void aTemplateMissingAGalleryRowIsNotStarted() throws Exception {
        // The item points at gallery row 2, but no gallery rows are served. After the single fetch
        // and another second, no current template is stored.
        serveTemplate(9, zone(1, 100, 100, 0, 0, 11), item(101, 11, 2, ""), "");
        MainActivity activity = registeredPlayer();
        assertTrue(runUntil(20, () -> requests("/dsa/api/template/contents/") == 1));
        PlayerHost.run(1000);
        assertEquals(0, new PreferencesHelper(activity).getCurrentTemplate());
    }

    /** A player showing a playlist of one red image. */
    MainActivity playingRedImage(String more) throws Exception {
        servePlaylist(3, item(101, 3, 1, more), gallery(1, "red.png", 1, png(Color.RED)));
        MainActivity activity = registeredPlayer();
        assertTrue(runUntil(20, () -> shown(activity, 0) instanceof ImageView));
        return activity;
    }

    /** Whether the app has started an activity that matches, since it was last asked. */
    static boolean started(Predicate<Intent> match) {
        boolean found = false;
        // Drains every intent the app has started so far and tests each one, so the next call sees
        // only intents started later.
        for (Intent i; (i = shadowOf(PlayerHost.app()).getNextStartedActivity()) != null; ) {
            found |= match.test(i);
        }
        return found;
    }

    @Test
    public void touchOnZoneOpensItsUrlOrTheAppOnExit() throws Exception {
        // A shortcut_url on the item makes a click on the zone container open WebBrowserActivity
        // with that URL as web_url.
        MainActivity activity = playingRedImage(",\"shortcut_url\":\"http://127.0.0.1/info\"");
        View zone = (View) zoneView(activity, 0).getParent();
        zone.performClick();
        assertTrue(started(i -> WebBrowserActivity.class.getName().equals(i.getComponent().getClassName())
                && "http://127.0.0.1/info".equals(i.getStringExtra("web_url"))));

        // an app on exit starts instead, and after its timeout the player comes back
        ComponentName kiosk = new ComponentName("com.example.kiosk", "com.example.kiosk.Main");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(kiosk);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(kiosk, launcher);
        PreferencesHelper prefs = new PreferencesHelper(activity);
        prefs.setPrefAppOnExit("com.example.kiosk");
        prefs.setPrefAppOnExitTimeout(5000);
        prefs.savePreferences();
        zone.performClick();
        PlayerHost.run(500);
        assertTrue(started(i -> kiosk.equals(i.getComponent())));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(started(i -> i.getComponent() != null && activity.getPackageName().equals(i.getComponent().getPackageName())));

        // with user interaction on, home
        prefs.setPrefAppOnExit("");
        prefs.setUserInteraction(true);
        prefs.savePreferences();
        zone.performClick();
        assertTrue(started(i -> i.hasCategory(Intent.CATEGORY_HOME)));
    }

    @Test
    public void appOnExitThatCannotBeLaunchedStillBringsThePlayerBack() {
        PreferencesHelper prefs = new PreferencesHelper(PlayerHost.app());
        prefs.setPrefAppOnExit("com.example.missing");
        prefs.setPrefAppOnExitTimeout(5000);
        prefs.savePreferences();
        // The service is started directly, with a package that is not installed. After the timeout
        // the player must still be started again.
        PlayerHost.app().startService(new Intent(PlayerHost.app(), OverlayShowingService.class)); // as a touch on a zone starts it
        PlayerHost.run(100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(started(i -> i.getComponent() != null && PlayerHost.app().getPackageName().equals(i.getComponent().getPackageName())));
    }

    @Test
    public void screenShotIsTakenAndUploaded() throws Exception {
        MainActivity activity = playingRedImage("");
        // the system reports the player in front
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = activity.getComponentName();
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        push("screen_shot", 9);
        File uploaded = new File(folder, "received/uploads/ScreenShot.jpeg");
        assertTrue(runUntil(10, () -> requests("/dsa/api/players/uploadscreenshot/") == 1 && !new File(sbp + "/ScreenShots/ScreenShot.jpeg").exists()));
        Bitmap shot = BitmapFactory.decodeFile(uploaded.getPath());
        int pixel = shot.getPixel(shot.getWidth() / 2, shot.getHeight() / 2);
        // The test uses ranges rather than exact red, since the shot is a JPEG.
        assertTrue(Color.red(pixel) > 200 && Color.green(pixel) < 50 && Color.blue(pixel) < 50);
        assertEquals(1, requests("/dsa/api/playercommands/status/9"));
    }

    @Test
    public void usbProjectIsCopiedAndPlayed() throws Exception {
        MainActivity activity = registeredPlayer();
        PlayerHost.run(1000);
        byte[] red = png(Color.RED);
        // Playlist 4 is written as project/json.txt and zipped with its image into an .sbp file in
        // the usb folder of external storage.
        String json = "{\"id\":4,\"name\":\"USB\",\"media_dir\":\"/media\",\"create_time\":\"" + T + "\",\"update_time\":\"" + T
                + "\",\"sync\":\"0\",\"media\":[" + item(101, 4, 1, "") + "],\"gallery\":[" + gallery(1, "red.png", 1, red) + "]}";
        File project = new File(Environment.getExternalStorageDirectory(), "usb/project.sbp");
        project.getParentFile().mkdirs();
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(project))) {
            z.putNextEntry(new ZipEntry("project/json.txt"));
            z.write(json.getBytes("UTF-8"));
            z.putNextEntry(new ZipEntry("project/red.png"));
            z.write(red);
        }
        PlaylistManager manager = PlaylistManager.getInstance(activity);
        assertTrue(manager.checkIfUSBFileExist().contains(project.getPath()));
        // Copying the project must play it, put red.png in Media and store 4 as the current
        // playlist.
        manager.copyProjectFromUSB(project.getPath());
        assertTrue(runUntil(10, () -> shown(activity, 0) instanceof ImageView));
        assertEquals(Color.RED, color(zoneView(activity, 0).getCurrentView()));
        assertArrayEquals(red, Files.readAllBytes(new File(sbp + "/Media/red.png").toPath()));
        assertEquals(4, new PreferencesHelper(activity).getCurrentPlaylist());
    }

    @Test
    public void invalidNewContentGivesWayToTheLastValidOne() throws Exception {
        MainActivity activity = playingRedImage("");
        // a new playlist whose only file the server does not have
        servePlaylist(4, item(201, 4, 2, ""), gallery(2, "blue.png", 1, png(Color.BLUE)));
        new File(folder, "media/blue.png").delete();
        push("new_playlist", 5);
        // Each round runs the host for 1.5 s and then moves the looper 60 s ahead, for up to five
        // rounds until blue.png has been asked for three times.
        for (int minute = 0; minute < 5 && requests("/media/blue.png") < 3; minute++) {
            PlayerHost.run(1500);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60)); // a failed download is tried again a minute later
        }
        // After three failed attempts, playlist 3 stays both stored and playing.
        assertTrue(runUntil(15, () -> requests("/media/blue.png") >= 3 && new PreferencesHelper(activity).getCurrentPlaylist() == 3
                && player(activity).zoneItem.all.get(0).getPlaylist_id() == 3));
        // it plays on, also when it is started again: in normal mode, not waiting for a schedule
        MainActivity again = PlayerHost.launch();
        for (MainActivity player : Arrays.asList(activity, again)) {
            assertTrue(runUntil(5, () -> shown(player, 0) instanceof ImageView));
            // A relaunched player shows the red image too. A null tag tells it apart from the
            // non-eligible placeholder.
            assertEquals(null, shown(player, 0).getTag());
            assertEquals(Color.RED, color(shown(player, 0)));
        }
    }

    @Test
    public void downloadsEndWhenTheLastFileCannotBeHad() throws Exception {
        int closed;
        // A port that was opened and closed, so every download from it is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        servePlaylist(3, item(101, 3, 1, ""), gallery(1, "red.png", 1, png(Color.RED)));
        Files.write(new File(folder, "playlist.json").toPath(), new String(Files.readAllBytes(new File(folder, "playlist.json").toPath()))
                .replace("\"/media\"", "\"http://127.0.0.1:" + closed + "/media\"").getBytes());
        MainActivity activity = registeredPlayer();
        // Downloading is first seen as in progress. It must end within five minute-long rounds
        // even though the only file never arrives.
        assertTrue(runUntil(20, () -> new PreferencesHelper(activity).getDownloadInProgress()));
        for (int minute = 0; minute < 5 && new PreferencesHelper(activity).getDownloadInProgress(); minute++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60)); // the download service tries again every minute
            PlayerHost.run(1500);
        }
        assertFalse(new PreferencesHelper(activity).getDownloadInProgress());

        // the next content is downloaded and played
        servePlaylist(4, item(201, 4, 2, ""), gallery(2, "blue.png", 1, png(Color.BLUE)));
        push("new_playlist", 5);
        assertTrue(runUntil(15, () -> shown(activity, 0) instanceof ImageView && color(shown(activity, 0)) == Color.BLUE));
    }

    @Test
    public void aFileTheServerLacksIsNotTakenFromItsPartAndACompleteOneAfterItIsKept() throws Exception {
        servePlaylist(3, item(101, 3, 1, "") + "," + item(102, 3, 2, ""), gallery(1, "red.png", 1, png(Color.RED)) + "," + gallery(2, "blue.png", 1, png(Color.BLUE)));
        new File(folder, "media/red.png").delete(); // the server no longer has it
        PlayerHost.launch();
        PlayerHost.register("LICENSE-1", 1234, "reg-1");
        sbp = new PreferencesHelper(PlayerHost.app()).getSbpPath();
        // left from an earlier run: a part of red.png, the whole of blue.png
        File download = new File(sbp + "/Media in Download");
        download.mkdirs();
        Files.write(new File(download, "red.png").toPath(), Arrays.copyOf(png(Color.RED), 20));
        Files.write(new File(download, "blue.png").toPath(), png(Color.BLUE));
        MainActivity activity = PlayerHost.launch();
        assertTrue(runUntil(20, () -> new PreferencesHelper(activity).getDownloadInProgress()));
        for (int minute = 0; minute < 6 && new PreferencesHelper(activity).getDownloadInProgress(); minute++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60)); // the download service tries again every minute
            PlayerHost.run(1500);
        }
        // Once downloads end, the 20-byte part of red.png is not moved to Media. red.png was asked
        // for three times and blue.png once.
        assertFalse(new PreferencesHelper(activity).getDownloadInProgress());
        assertFalse(new File(sbp + "/Media/red.png").exists());
        assertEquals(3, requests("/media/red.png"));
        assertEquals(1, requests("/media/blue.png"));
    }
}
