/*
 * Robolectric tests check MainActivity's start-up: which fragment fills content_frame_player on a
 * new device and on a registered one, and that a destroyed activity no longer answers local
 * broadcasts.
 */
package esrg.digitalsignage.standbyplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import esrg.digitalsignage.standbyplayer.player.PlayerFragment;
import stubs.PlayerHost;

/** Job A1: MainActivity, started by its launcher intent, shows the code screen or the player. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Fragment now in the player frame, or null when none has been added; the other tests use it
     * to tell which screen is up.
     */
    static Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame_player);
    }

    @Test
    public void newDeviceShowsCodeScreen() {
        assertTrue(shown(PlayerHost.launch()) instanceof CodeFragment);
    }

    @Test
    public void licensedPlayerShowsPlayer() {
        PlayerHost.launch();
        PlayerHost.register("LICENSE-1", 1234, "reg-1");
        assertTrue(shown(PlayerHost.launch()) instanceof PlayerFragment);
    }

    @Test
    public void aDestroyedPlayerTakesNoMoreSignals() {
        PlayerHost.launch();
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
        // The log is cleared first, so only lines written after the broadcast are counted.
        ShadowLog.clear();
        LocalBroadcastManager.getInstance(PlayerHost.app()).sendBroadcast(new Intent("Reset_Check_Commands_Alarm"));
        PlayerHost.run(0);
        // Exactly one C_CMD line is expected under MAIN: the activity launched first is still
        // alive, and the destroyed one must add none.
        assertEquals(1, ShadowLog.getLogsForTag("MAIN").stream().filter(log -> log.msg.contains("C_CMD")).count());
    }
}
