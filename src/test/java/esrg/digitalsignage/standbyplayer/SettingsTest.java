/*
 * Robolectric tests drive the Settings screen of a registered player, which is opened by typing
 * the key code after MENU. They check what its buttons leave behind: stored preferences, messages
 * to the manager, media files and database rows, a DELETE request to the server, and MainActivity
 * started again. JUnit gives each test an empty temporary folder, which is served over HTTP on the
 * loopback address before the test and stopped after it. The static helpers openSettings, picture
 * and yes are shared by the tests. Every dialog answer is followed by a PlayerHost.run(200) step,
 * so work posted by the click has run before anything is asserted.
 */
package esrg.digitalsignage.standbyplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Process;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TimePicker;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import esrg.digitalsignage.standbyplayer.bean.GalleryItem;
import esrg.digitalsignage.standbyplayer.bean.MediaItem;
import esrg.digitalsignage.standbyplayer.db.DatabaseHelper;
import esrg.digitalsignage.standbyplayer.util.Globals;
import stubs.ManagerStandIn;
import stubs.PlayerHost;
import stubs.ServerStandIn;

/** Jobs A7 and A8: the Settings screen of a registered player, opened with its key code. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * JUnit deletes this folder after each test; its root is the directory the test server serves.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    ServerStandIn server;
    /**
     * Loopback URL of the test server; the save test expects the manager to receive it as the apk
     * path.
     */
    String address;

    /**
     * Runs before every test, so each test talks to its own server over its own folder.
     */
    @Before
    public void startServer() throws Exception {
        server = PlayerHost.serve(folder.getRoot());
        address = "http://127.0.0.1:" + server.getPort();
    }

    @After
    public void stopServer() {
        PlayerHost.stop(server);
    }

    /**
     * The assertion fails here if the key code did not reach Settings, rather than at a later
     * findViewById.
     */
    static MainActivity openSettings() {
        MainActivity activity = CodeScreenTest.registeredPlayer();
        CodeScreenTest.enterKeyCode(activity, KeyEvent.KEYCODE_MENU, "1234");
        assertTrue(StartTest.shown(activity) instanceof SettingsFragment);
        return activity;
    }

    /**
     * Reads the resource id an ImageView's drawable was created from, through its Robolectric
     * shadow; a checkbox drawn as an image has toggled when this id changes.
     */
    static int picture(MainActivity activity, int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** Answers Yes to the latest question. */
    static void yes() {
        // Only the newest AlertDialog is answered, so this must follow directly on the click that
        // asked the question.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        PlayerHost.run(200);
    }

    @Test
    public void saveStoresTheSettingsTellsTheManagerAndRestarts() {
        // The manager is installed before Settings opens, so the messages sent on save are
        // recorded in manager.messages.
        ManagerStandIn manager = PlayerHost.installManager();
        // Marks usage-stats access as allowed for this app's uid and package before the
        // app-protection checkbox is turned on.
        shadowOf((AppOpsManager) PlayerHost.app().getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), PlayerHost.app().getPackageName(), AppOpsManager.MODE_ALLOWED);
        MainActivity activity = openSettings();

        // Each of these seven image checkboxes is clicked exactly once from its starting state and
        // must change its picture; the values asserted after save are what these single flips
        // leave. The TimePicker assertion below expects the picker to be visible after these
        // clicks.
        for (int id : new int[]{R.id.imageViewPlayerOnCheck, R.id.imageViewAppProtectionCheck, R.id.imageViewUserInteractiveCheck,
                R.id.imageViewDailyReboot, R.id.imageViewRebootTimeShow, R.id.imageViewMaster, R.id.imageViewAllowPushNotificationsCheck}) {
            int before = picture(activity, id);
            activity.findViewById(id).performClick();
            assertNotEquals(before, picture(activity, id));
        }
        TimePicker time = activity.findViewById(R.id.timePickerRebootTime);
        assertEquals(View.VISIBLE, time.getVisibility());
        // The 3:30 set here is read back as reboot hour 3 and minute 30, and is sent in the
        // pref_reboot message.
        time.setCurrentHour(3);
        time.setCurrentMinute(30);

        // In the interval dialog, the NumberPicker is set to 15 and button1 confirms it; after
        // save, getUser_check_commands_interval returns 15.
        activity.findViewById(R.id.button_interval).performClick();
        Dialog interval = ShadowDialog.getLatestDialog();
        ((NumberPicker) interval.findViewById(R.id.numberPicker1)).setValue(15);
        interval.findViewById(R.id.button1).performClick();

        // The chooser lists this app's own name first; picking item 0 makes this package the app
        // on exit and shows the exit-timeout row.
        activity.findViewById(R.id.buttonChooseApp).performClick();
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.app_name), shadowOf(chooser).getItems()[0]);
        shadowOf(chooser).clickOnItem(0);
        // Spinner position 2, chosen next, is expected to be stored as an exit timeout of 10000,
        // and the description "Lobby" as typed.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.linearLayoutAppOnExitTimeout).getVisibility());
        ((Spinner) activity.findViewById(R.id.appOnExitSpinner)).setSelection(2);
        ((EditText) activity.findViewById(R.id.editTextPlayerDescription)).setText("Lobby");

        activity.findViewById(R.id.buttonSave).performClick();
        // Gives the save's posted work and restart time to run before the stored values are read.
        PlayerHost.run(200);

        // A fresh helper reads the saved preferences, as the reload test below shows, rather than
        // the fragment's state.
        PreferencesHelper prefs = new PreferencesHelper(activity);
        assertFalse(prefs.isPlayerOn());
        assertTrue(prefs.isAppProtection());
        assertFalse(prefs.isUserInteraction()); // choosing an app on exit turns it off again
        assertTrue(prefs.isReboot());
        assertEquals(3, prefs.getRebootHour());
        assertEquals(30, prefs.getRebootMinute());
        assertTrue(prefs.getMaster());
        // Only the ".255" suffix of the master IP is checked, not the whole address.
        assertTrue(prefs.getMasterIp().endsWith(".255"));
        assertFalse(prefs.getPushyEnabled());
        assertEquals(15, prefs.getUser_check_commands_interval());
        assertEquals(activity.getPackageName(), prefs.getPrefAppOnExit());
        assertEquals(10000, prefs.getPrefAppOnExitTimeout());
        assertEquals("Lobby", prefs.getPlayerDescription());
        assertTrue(manager.messages.contains("{\"json_apk_path\":{\"apk_path\":\"" + address.replace("/", "\\/") + "\"}}"));
        assertTrue(manager.messages.contains("{\"result\":{\"pref_reboot\":1,\"pref_reboot_hour\":3,\"pref_reboot_minute\":30}}"));
        // Save finishes this activity and starts MainActivity again.
        assertTrue(activity.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void saveKeepsTheStoredCommandsInterval() {
        MainActivity activity = openSettings();
        activity.findViewById(R.id.buttonSave).performClick();
        PlayerHost.run(200);
        // The (int) cast makes assertEquals compare two ints with the int getter.
        assertEquals((int) Globals.CHECK_COMMANDS_DEFAULT_INTERVAL_FOR_LOCAL_SERVER, new PreferencesHelper(activity).getUser_check_commands_interval());
    }

    @Test
    public void savedPreferencesAreLoadedAgain() {
        PreferencesHelper prefs = new PreferencesHelper(PlayerHost.app());
        prefs.setMonitor_interval(7);
        prefs.setContentPlayType(2);
        prefs.setIdOfPlaylistToDownload(42);
        prefs.setVerboseLog(1);
        prefs.savePreferences();
        prefs = new PreferencesHelper(PlayerHost.app());
        assertEquals(7, prefs.getMonitor_interval());
        assertEquals(2, prefs.getContentPlayType());
        assertEquals(42, prefs.getIdOfPlaylistToDownload());
        assertEquals(1, prefs.getVerboseLog());
    }

    @Test
    public void infoShowsTheDevice() {
        MainActivity activity = openSettings();
        activity.findViewById(R.id.buttonInfo).performClick();
        String info = CodeScreenTest.text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.textViewInfo);
        assertTrue(info, info.contains(activity.getString(R.string.android_version) + Build.VERSION.RELEASE));
        assertTrue(info, info.contains(activity.getString(R.string.app_version) + "1.0"));
        assertTrue(info, info.contains(activity.getString(R.string.model) + Build.MODEL));
    }

    /**
     * Builds ContentValues from alternating key and value arguments, storing each value as its
     * String.valueOf text, so row("id", 1) puts "1" under "id". An odd number of arguments throws
     * ArrayIndexOutOfBoundsException at pairs[i + 1].
     */
    static ContentValues row(Object... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            values.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        }
        return values;
    }

    @Test
    public void recycleKeepsWhatTheContentUsesAndResetDeletesAll() throws Exception {
        MainActivity activity = openSettings();
        // stored content, as a fetched playlist leaves it: playlist 1 shows gallery item 10; 11 is left over
        PreferencesHelper prefs = new PreferencesHelper(activity);
        // Playlist 1 is made current, so media row 1 (playlist 1, gallery 10) is what the content
        // uses.
        prefs.setCurrentPlaylist(1);
        prefs.savePreferences();
        SQLiteDatabase db = new DatabaseHelper(activity).getWritableDatabase();
        db.insert("media", null, row("id", 1, "playlist_id", 1, "gallery_id", 10));
        db.insert("gallery", null, row("id", 10, "filename", "used.jpg"));
        db.insert("gallery", null, row("id", 11, "filename", "old.jpg"));
        db.close();
        // The media folder is under getSbpPath plus MEDIA_ITEMS_PATH; mkdirs creates it if it is
        // not there yet.
        File media = new File(prefs.getSbpPath() + Globals.MEDIA_ITEMS_PATH);
        media.mkdirs();
        Files.write(new File(media, "used.jpg").toPath(), new byte[]{1});
        Files.write(new File(media, "old.jpg").toPath(), new byte[]{1});

        // Recycle asks for confirmation first, and yes() gives it.
        activity.findViewById(R.id.buttonRecycle).performClick();
        yes();
        assertTrue(new File(media, "used.jpg").exists());
        assertFalse(new File(media, "old.jpg").exists());
        GalleryItem gallery = new GalleryItem();
        assertTrue(gallery.localItemById(activity, 10));
        assertFalse(gallery.localItemById(activity, 11));

        // Reset also asks first; after Yes, media row 1 and both gallery rows must be gone.
        activity.findViewById(R.id.buttonReset).performClick();
        yes();
        assertFalse(media.exists());
        assertFalse(gallery.localItemById(activity, 10));
        assertFalse(new MediaItem().localItemById(activity, 1));
    }

    @Test
    public void unregisterRemovesTheLicenceAndRestartsToTheCodeScreen() {
        MainActivity activity = openSettings();
        activity.findViewById(R.id.buttonUnregister).performClick();
        // The registration id is read before Yes, because unregistering empties it and the DELETE
        // path below needs the old value.
        String registrationId = new PreferencesHelper(activity).getRegistrationId();
        yes();
        // Waits until the activity is finishing, the sign that unregistering has completed.
        CodeScreenTest.until(activity::isFinishing);

        // The server must have received a DELETE request for this player's registration id.
        assertNotNull(CodeScreenTest.request(server, "DELETE", "/dsa/api/players/" + registrationId));
        PreferencesHelper prefs = new PreferencesHelper(activity);
        assertEquals("", prefs.getLicense());
        assertEquals("", prefs.getRegistrationId());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // A new launch of the unregistered player must show the code screen with its licence-code
        // row visible.
        MainActivity restarted = PlayerHost.launch();
        assertTrue(StartTest.shown(restarted) instanceof CodeFragment);
        assertEquals(View.VISIBLE, restarted.findViewById(R.id.linearLayoutLicenseCode).getVisibility());
    }
}
