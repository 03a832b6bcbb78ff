/*
 * Runs on the IntentService worker thread when a wakeful broadcast delivers its intent. It ends
 * energy saving when the stored power option is nonzero, the player is on and energy saving is
 * marked active. In that case it disables the keyguard, clears and saves the energy-saving flag,
 * stops EnergySavingService, turns the LCD backlight on if it is off, and starts the player. It
 * finishes by releasing the wake lock the broadcast receiver took, so the device may sleep again.
 */
package esrg.digitalsignage.standbyplayer.services;

import android.app.ActivityManager;
import android.app.IntentService;
import android.app.KeyguardManager;
import android.app.smdt.SmdtManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import esrg.digitalsignage.standbyplayer.PreferencesHelper;
import esrg.digitalsignage.standbyplayer.util.Utils;

import java.util.List;


/**
 * SchedulingPowerService
 * Scheduling device wake up service.
 */


public class SchedulingPowerService extends IntentService {


    public SchedulingPowerService() {
        // The name passed to super names the worker thread that runs onHandleIntent.
        super("SchedulingService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        SmdtManager smdtManager = new SmdtManager(getApplicationContext());


        PreferencesHelper myPreferences = new PreferencesHelper(this.getApplicationContext());
        int powerOption = myPreferences.getPowerOption();
        boolean mPlayerOn = myPreferences.isPlayerOn();


                if (powerOption != 0) {

                    // Stop any Energy Saving service and start the Player
                    if (mPlayerOn) {

                        ActivityManager mActivityManager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
                        // getRunningTasks(1) returns at most the top task, and none when the app has
                        // no task; then no activity is on top.
                        List<ActivityManager.RunningTaskInfo> RunningTask = mActivityManager.getRunningTasks(1);
                        ActivityManager.RunningTaskInfo ar = RunningTask.isEmpty() ? null : RunningTask.get(0);
                        String activityOnTop = ar == null ? null : ar.topActivity.getClassName();

                        if (myPreferences.isEnergySavingActive()){


                          //Wake up the keyguard
                          KeyguardManager keyguardManager = (KeyguardManager)getApplicationContext().getSystemService(Context.KEYGUARD_SERVICE);
                          KeyguardManager.KeyguardLock kl = keyguardManager.newKeyguardLock("StandbyPlayer");
                          // disableKeyguard lets the started player show without the lock screen
                          // in front of it.
                          kl.disableKeyguard();

                            // Start the Player
                            Log.e("SchedulingPowerService", "start activity wake up energy ");
                            Utils.writeToLog(getApplicationContext(), SchedulingPowerService.class.getName(),
                                    "Stopping Energy Saving.");

                            // The flag is cleared and saved before the service is stopped, so
                            // later reads of isEnergySavingActive already see false.
                            myPreferences.setEnergySavingActive(false);
                            myPreferences.savePreferences();

                            /* Stop Energy Saving Service */
                            Intent stopService = new Intent(getApplicationContext(), EnergySavingService.class);
                            stopService(stopService);

                            try {
                                // A status of 0 means the backlight is off. It is switched on and
                                // the player is started at once, then started again at the end of
                                // this block.
                                if (smdtManager.smdtGetLcdLightStatus() == 0) {
                                    smdtManager.smdtSetLcdBackLight(1);

                                    Utils.startApplication(this.getApplicationContext());
                                }
                            }catch (Error|Exception ex){

                                // Catching Error as well as Exception keeps a failing backlight
                                // call from ending the handler, so the player start below still
                                // runs.
                                Log.i("info","not a smdt.");
                            }



                            Utils.startApplication(this.getApplicationContext());
                        }
                    }
                }




        // Release the wake lock provided by the WakefulBroadcastReceiver.
        WakefulBroadcastReceiver.completeWakefulIntent(intent);
    }






}
