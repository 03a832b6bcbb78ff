/*
 * Reacts to screen broadcasts from the receiver that ScreenService registers, logging every event.
 * Only a screen-off event leads to action, and only while the player is on, an energy-saving power
 * option (1 or 2) is chosen and Utils.isSleeping is true. The action disables the keyguard,
 * switches the LCD backlight back on where the device allows it, and five seconds later starts the
 * player from a one-shot Timer thread.
 */
package esrg.digitalsignage.standbyplayer.services;

import android.app.KeyguardManager;
import android.app.smdt.SmdtManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import esrg.digitalsignage.standbyplayer.PreferencesHelper;
import esrg.digitalsignage.standbyplayer.util.Utils;

import java.util.Timer;
import java.util.TimerTask;

/**
 * ScreenReceiver
 * This receiver catches events on device level from screen.
 */


public class ScreenReceiver extends BroadcastReceiver {
    private static final String TAG = "ScreenReceiver";
    /**
     * Set while a delayed start is pending, and cleared by the Timer task once the player is
     * started.
     */
    private boolean locked = false;
    SmdtManager smdtManager;

    @Override
    public void onReceive(final Context context, Intent intent) {

        Utils.writeToLog(context, ScreenReceiver.class.getName(), "received screen event");

        PreferencesHelper myPreferences = new PreferencesHelper(context);
        boolean mPlayerOn = myPreferences.isPlayerOn();
        int powerOption = myPreferences.getPowerOption();
        boolean mEnergySaving = (powerOption == 1 || powerOption == 2); //either one of the energy saving mode
        boolean isSleeping = Utils.isSleeping(context);


        // ACTION_SCREEN_ON also arrives here, but it only produces the log line above.
        if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {

            Utils.writeToLog(context, ScreenReceiver.class.getName(), "screen off");

            if (mPlayerOn && mEnergySaving) {

                if (isSleeping) {

                    locked = true;

                    KeyguardManager keyguardManager = (KeyguardManager)context.getSystemService(Context.KEYGUARD_SERVICE);
                    KeyguardManager.KeyguardLock kl = keyguardManager.newKeyguardLock("StandbyPlayer");
                    kl.disableKeyguard();

                    Utils.writeToLog(context, ScreenReceiver.class.getName(), "Start Signage Player App.");

                    //turn the backlight back on
                    try{
                        smdtManager = new SmdtManager(context);
                        if (smdtManager.smdtGetLcdLightStatus() == 0) {
                            smdtManager.smdtSetLcdBackLight(1);

                        }

                    }

                    catch (Error|Exception ex)
                    {
                        // Catching Error too lets the delayed start below go ahead on devices
                        // where these backlight calls fail.
                        Log.i("info","device doesn't support smdt manager");
                    }
                    

                    // The start waits 5000 ms after the backlight call and runs on the Timer's own
                    // thread rather than inside onReceive.
                    final Timer timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            Utils.startApplication(context);
                            locked = false;
                            timer.cancel(); // ends the timer's thread
                        }
                    }, 5000);



                }
            }
        }
    }
}
