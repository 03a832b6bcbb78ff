package esrg.digitalsignage.standbyplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import esrg.digitalsignage.standbyplayer.player.PlayerFragment;
import me.pushy.sdk.Pushy;
import stubs.PlayerHost;
import stubs.ServerStandIn;

/** Jobs A2-A6 and A9: the code screen of MainActivity, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CodeScreenTest {

    static final String REFUSAL = "Error: The licence is refused by this server.";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    ServerStandIn server;
    String address;

    @Before
    public void startServer() throws Exception {
        server = PlayerHost.serve(folder.getRoot());
        address = "http://127.0.0.1:" + server.getPort();
    }

    @After
    public void stopServer() {
        PlayerHost.stop(server);
    }

    /** Keeps the host going until the condition holds (at most 15 s). */
    static void until(BooleanSupplier condition) {
        // 150 rounds of 100 ms give the 15 s ceiling. The loop stops as soon as the condition
        // holds, and the final assertTrue fails the test if it never did, so the helper never
        // returns silently.
        for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) {
            PlayerHost.run(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Takes a View rather than an Activity so that a dialog's decor view can be searched too, as
     * the about dialog is.
     */
    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** A registered player, as registration stores it, started from its launcher. */
    static MainActivity registeredPlayer() {
        // The first launch creates the app state and register stores the registration. The second
        // launch then starts from the launcher with that state and so opens on the player.
        PlayerHost.launch();
        PlayerHost.register("LICENSE-1", 1234, "reg-1");
        return PlayerHost.launch();
    }

    /** Holds a key for 3 s on the player, then types the key code and presses Enter. */
    static void enterKeyCode(MainActivity activity, int key, String code) {
        // The key stays down while until runs the host, so the hold time passes in host time. The
        // up event is sent only once CodeFragment is shown, and the 200 ms run after the click
        // lets the code check finish.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
        until(() -> StartTest.shown(activity) instanceof CodeFragment);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        type(activity, R.id.editTextKeyCode, code);
        activity.findViewById(R.id.buttonEnter).performClick();
        PlayerHost.run(200);
    }

    /**
     * Returns the first recorded request with that method and path, or null. Callers rely on null
     * both to assert that a request is absent and, through indexOf, to order requests, since
     * indexOf(null) gives -1.
     */
    static ServerStandIn.Received request(ServerStandIn server, String method, String path) {
        for (ServerStandIn.Received r : server.getRequests()) {
            if (r.method.equals(method) && r.path.equals(path)) {
                return r;
            }
        }
        return null;
    }

    @Test
    public void registrationIsRefusedAndShown() {
        MainActivity activity = PlayerHost.launch();
        type(activity, R.id.editTextKeyLicense, "LICENSE-1");
        type(activity, R.id.editTextKeyCode, "1234");
        activity.findViewById(R.id.buttonEnter).performClick();
        until(() -> REFUSAL.equals(ShadowToast.getTextOfLatestToast()));

        // The GET of playerRev.txt must come before the registration POST. If the POST is missing,
        // its index is -1 and the comparison fails.
        int reachable = server.getRequests().indexOf(request(server, "GET", "/app/playerRev.txt"));
        assertTrue(reachable >= 0 && reachable < server.getRequests().indexOf(request(server, "POST", "/dsa/api/players")));
        String body = request(server, "POST", "/dsa/api/players").body;
        // The body is passed as the assertion message, so a failure prints the JSON that was sent.
        // gcm_reg_id must be this device's push token.
        assertTrue(body, body.contains("\"gcm_reg_id\":\"" + Pushy.getDeviceCredentials(activity).token + "\""));
        assertTrue(body, body.contains("\"key_code\":1234") && body.contains("\"license_key\":\"LICENSE-1\"")
                && body.contains("\"app_version\":\"1.0\""));
        // A refused licence leaves the stored licence empty and keeps the code screen in front.
        assertEquals("", new PreferencesHelper(activity).getLicense());
        assertTrue(StartTest.shown(activity) instanceof CodeFragment);

        // The second attempt uses a server address with a trailing slash. ShadowToast.reset clears
        // the first refusal so that until cannot pass on the old toast.
        PlayerHost.setServer(address + "/");
        ShadowToast.reset();
        activity.findViewById(R.id.buttonEnter).performClick();
        until(() -> REFUSAL.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", new PreferencesHelper(activity).getLicense());
    }

    @Test
    public void aContentTypeReplyWithoutATypeChangesNothing() {
        MainActivity activity = PlayerHost.launch();
        ((CodeFragment) StartTest.shown(activity)).loadContentType("reg-1"); // as an accepted registration asks it; no content is set
        until(() -> request(server, "GET", "/dsa/api/players/contenttype/reg-1") != null);
        // The extra 500 ms after the request arrives lets the reply be handled. The stored content
        // type id must still be 0.
        PlayerHost.run(500);
        assertEquals(0, new PreferencesHelper(activity).getContentTypeId());
    }

    @Test
    public void unreachableServerGivesLocalIdAndNoOneAnswers() throws Exception {
        // A ServerSocket on port 0 gets a free port, and try-with-resources closes it at once, so
        // connections to that port are refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            PlayerHost.setServer("http://127.0.0.1:" + closed.getLocalPort()); // nothing listens there once closed
        }
        MainActivity activity = PlayerHost.launch();
        type(activity, R.id.editTextKeyLicense, "LICENSE-1");
        type(activity, R.id.editTextKeyCode, "1234");
        ((EditText) activity.findViewById(R.id.editTextKeyCode)).onEditorAction(EditorInfo.IME_ACTION_GO);
        // String.valueOf turns a null latest toast into "null", so startsWith cannot throw before
        // any toast has been shown.
        until(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Failed to contact the server"));

        // When the server cannot be contacted, the player marks its registration id as local in
        // server_preference and stores no licence.
        assertEquals("local", activity.getSharedPreferences("server_preference", Context.MODE_PRIVATE).getString("isRegIDLocal", ""));
        assertEquals("", new PreferencesHelper(activity).getLicense());
    }

    @Test
    public void offlineShowsNoInternet() {
        MainActivity activity = PlayerHost.launch();
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        type(activity, R.id.editTextKeyLicense, "LICENSE-1");
        type(activity, R.id.editTextKeyCode, "1234");
        activity.findViewById(R.id.buttonEnter).performClick();
        PlayerHost.run(200);

        assertEquals(activity.getString(R.string.no_internet_conection), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertNull(request(server, "POST", "/dsa/api/players"));
    }

    @Test
    public void registerInfoFileFillsTheScreenAndSubmits() throws Exception {
        // This first launch is only there to find the sbp path. The file holds four lines:
        // licence, key code, server address and description.
        File config = new File(new PreferencesHelper(PlayerHost.launch()).getSbpPath(), "Configuration/register_info.txt");
        config.getParentFile().mkdirs();
        Files.write(config.toPath(), ("LICENSE-2\n4321\n" + address + "\nLobby\n").getBytes());
        // The second launch reads the file, fills both fields, stores the description and submits
        // on its own. The refusal toast and the POST come without any click.
        MainActivity activity = PlayerHost.launch();

        assertEquals("LICENSE-2", text(activity.getWindow().getDecorView(), R.id.editTextKeyLicense));
        assertEquals("4321", text(activity.getWindow().getDecorView(), R.id.editTextKeyCode));
        assertEquals("Lobby", new PreferencesHelper(activity).getPlayerDescription());
        until(() -> REFUSAL.equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(request(server, "POST", "/dsa/api/players").body.contains("\"license_key\":\"LICENSE-2\""));
    }

    @Test
    public void keyCodeOnRegisteredPlayer() {
        MainActivity activity = registeredPlayer();
        assertTrue(StartTest.shown(activity) instanceof PlayerFragment);

        // On a registered player the licence row is hidden. A wrong code gives the wrong_key toast
        // and leaves the code screen in front.
        enterKeyCode(activity, KeyEvent.KEYCODE_VOLUME_DOWN, "1111");
        assertEquals(View.GONE, activity.findViewById(R.id.linearLayoutLicenseCode).getVisibility());
        assertEquals(activity.getString(R.string.wrong_key), ShadowToast.getTextOfLatestToast());
        assertTrue(StartTest.shown(activity) instanceof CodeFragment);

        // The code stored at registration opens SettingsFragment instead.
        type(activity, R.id.editTextKeyCode, "1234");
        activity.findViewById(R.id.buttonEnter).performClick();
        PlayerHost.run(200);
        assertTrue(StartTest.shown(activity) instanceof SettingsFragment);
    }

    /** Plays the host and the scanner: the player is paused while the scanner shows, then gets its result. */
    static void scan(MainActivity activity, Intent request, String contents) {
        // Pausing, delivering the result and resuming follows the order in which Android returns a
        // result to an activity that had been covered.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", contents));
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
        PlayerHost.run(200);
    }

    @Test
    public void qrCodeFillsTheFields() throws Exception {
        // The scanner activity and its SCAN filter are added to the shadow package manager so that
        // the QR button has an activity to start. getNextStartedActivityForResult returns that
        // request.
        ComponentName scanner = new ComponentName("com.google.zxing.client.android", "com.google.zxing.client.android.CaptureActivity");
        IntentFilter filter = new IntentFilter("com.google.zxing.client.android.SCAN");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(PlayerHost.app().getPackageManager()).addActivityIfNotPresent(scanner);
        shadowOf(PlayerHost.app().getPackageManager()).addIntentFilterForActivity(scanner, filter);
        MainActivity activity = PlayerHost.launch();

        activity.findViewById(R.id.buttonQRCode).performClick();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.google.zxing.client.android.SCAN", request.getAction());
        // A JSON result with license and code keys fills both fields.
        scan(activity, request, "{\"license\":\"LICENSE-9\",\"code\":\"77\"}");
        assertEquals("LICENSE-9", text(activity.getWindow().getDecorView(), R.id.editTextKeyLicense));
        assertEquals("77", text(activity.getWindow().getDecorView(), R.id.editTextKeyCode));

        activity.findViewById(R.id.buttonQRCode).performClick();
        // A result that is not JSON gives the bad_qr_code toast instead.
        scan(activity, shadowOf(activity).getNextStartedActivityForResult().intent, "LICENSE-9 77");
        assertEquals(activity.getString(R.string.bad_qr_code), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aboutAndServerAddressDialogs() {
        MainActivity activity = PlayerHost.launch();
        activity.findViewById(R.id.buttonAbout).performClick();
        Dialog about = ShadowDialog.getLatestDialog();
        assertEquals("1.0", text(about.getWindow().getDecorView(), R.id.textViewAboutVersion));
        about.findViewById(R.id.buttonAboutDismiss).performClick();

        // A long click on the logo opens the server address dialog. An empty path shows msg_empty
        // and keeps the dialog open.
        activity.findViewById(R.id.logo).performLongClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editTextPath)).setText("");
        dialog.findViewById(R.id.btn_yes).performClick();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.msg_empty).getVisibility());
        assertTrue(dialog.isShowing());

        ((EditText) dialog.findViewById(R.id.editTextPath)).setText("http://127.0.0.1:9");
        dialog.findViewById(R.id.btn_yes).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("http://127.0.0.1:9", activity.getSharedPreferences("server_preference", Context.MODE_PRIVATE).getString("server_address", ""));
        assertEquals("http://127.0.0.1:9", new PreferencesHelper(activity).getServerAddress());
        assertEquals("http://127.0.0.1:9", text(activity.getWindow().getDecorView(), R.id.set_server_address));
    }

    @Test
    public void backOrMouseKeyGoesHome() {
        MainActivity activity = PlayerHost.launch();
        // Back starts an intent with the home category.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));

        // A key whose source is a mouse also goes home and turns on mouse interaction in the
        // preferences.
        KeyEvent mouse = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_FORWARD);
        mouse.setSource(InputDevice.SOURCE_MOUSE);
        activity.dispatchKeyEvent(mouse);
        assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertTrue(new PreferencesHelper(activity).isMouseInteraction());
    }
}
