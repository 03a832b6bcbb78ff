package esrg.digitalsignage.standbyplayer;

import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import esrg.digitalsignage.standbyplayer.player.PlayerFragment;
import esrg.digitalsignage.standbyplayer.util.Utils;
import stubs.PlayerHost;

/** Job A1: MainActivity, started by its launcher intent, shows the code screen or the player. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    static Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame_player);
    }

    /** Stores a licence the way CodeFragment's success branch does. */
    static void register() {
        new PreferencesHelper(RuntimeEnvironment.getApplication()).restoreDefaultAppLockedPreferences("reg-1", 1234,
                "LICENSE-1", true, false, false, false, 0, 0, false, 15, 15, false);
    }

    @Test
    public void newDeviceShowsCodeScreen() {
        assertTrue(shown(PlayerHost.launch()) instanceof CodeFragment);
    }

    @Test
    public void licensedPlayerShowsPlayer() {
        PlayerHost.launch();
        register();
        Utils.createSecurityModeFile(RuntimeEnvironment.getApplication());
        assertTrue(shown(PlayerHost.launch()) instanceof PlayerFragment);
    }
}
