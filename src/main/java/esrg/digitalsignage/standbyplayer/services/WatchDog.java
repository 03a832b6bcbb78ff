/*
 * Checks about once a minute, from its own alarm, whether the player's package is on top. If it is
 * not and the settings allow it, the player is restarted. The stored preferences and the top
 * task's class name choose the branch: a plain start, a start after leaving energy saving, a start
 * for a USB playlist, or nothing.
 */
package esrg.digitalsignage.standbyplayer.services;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.smdt.SmdtManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import esrg.digitalsignage.standbyplayer.PreferencesHelper;
import esrg.digitalsignage.standbyplayer.util.Utils;

import java.util.List;

/**
 * WatchDog
 * This is the watch dog.
 */


public class WatchDog extends BroadcastReceiver {


    @Override
    public void onReceive(final Context context, Intent intent) {

        SmdtManager smdtManager = new SmdtManager(context);

        PreferencesHelper myPreferences = new PreferencesHelper(context);

        // Both flags negate the stored values, so the restart branch needs isMouseInteraction and
        // isUserInteraction to return false.
        boolean mMouseInteraction = !myPreferences.isMouseInteraction();
        boolean mUserInteraction = !myPreferences.isUserInteraction();

        boolean mPlayerOn = myPreferences.isPlayerOn();
        int powerOption = myPreferences.getPowerOption();
        boolean isSleeping = Utils.isSleeping(context);
        boolean isUSBPlaylist = myPreferences.isUsbPlaylist();
        boolean hasAppOnExit = !( (myPreferences.getPrefAppOnExit().length() == 0) ); //another app is set to be launched on exit.
        boolean mQuitDSA = myPreferences.getQuitDSA();

        //check if player has launched other app instead
        ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> RunningTask = mActivityManager.getRunningTasks(1);
        ActivityManager.RunningTaskInfo ar = RunningTask.get(0);
        String activityOnTop = ar.topActivity.getClassName();
        // A substring match on the class name, so any activity whose class name contains this
        // package string counts as the player.
        boolean activityOnTopIsSBP = activityOnTop.contains("esrg.digitalsignage.standbyplayer");
        boolean mEnergySaving = (powerOption == 1 || powerOption == 2); //either one of the energy saving mode

        if (!activityOnTopIsSBP) {

            if (mPlayerOn && mMouseInteraction && mUserInteraction && !hasAppOnExit) {

                // Energy saving is ended only when an energy-saving option is set and
                // Utils.isSleeping is false. With option 1 while sleeping, nothing is started.
                if (mEnergySaving && !isSleeping && !mQuitDSA) {
                    /* when energy saving mode is selected and not sleeping */

                    //turn off any energy saving runing service
                    Intent stopService = new Intent(context, EnergySavingService.class);
                    context.stopService(stopService);


                    //turn the backlight back on
                    try{
                    // When the backlight is already on, this branch starts nothing. A failing
                    // backlight call falls to the catch, which starts the player anyway.
                    if(smdtManager.smdtGetLcdLightStatus()==0){
                        smdtManager.smdtSetLcdBackLight(1);
                        Utils.startApplication(context);
                    }}
                    catch (Error|Exception ex) {
                        Utils.startApplication(context);
                    }

                }

                // For example, option 3 with the player on, both flags false, no exit app and quit
                // unset gives a direct start.
                if (!mEnergySaving && !mQuitDSA) {

                    // Launch the Player
                    Utils.startApplication(context);
                }

            }
            else if (isUSBPlaylist){

                Utils.startApplication(context);
            }

        }

    }

    public void setAlarm(Context context) {
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(context, WatchDog.class);
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, 0);
        // The first check fires now, then about every 60 seconds; inexact timing lets the system
        // batch the deliveries.
        am.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 60000L, pi);
        Log.d("StandbyPlayer", "WATCH DOG: Alarm Created");
    }

}
