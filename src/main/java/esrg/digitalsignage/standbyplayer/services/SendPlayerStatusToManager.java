/*
 * Schedules itself as a repeating wake-up alarm broadcast. On each delivery it reads the
 * keep-alive preference and logs a status line when a license is stored.
 */
package esrg.digitalsignage.standbyplayer.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import esrg.digitalsignage.standbyplayer.PreferencesHelper;

/**
 * SendPlayerStatusToManager
 * Alarm receiver for player status updates to the manager.
 */


public class SendPlayerStatusToManager extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {


        PreferencesHelper myPreferences = new PreferencesHelper(context);

        myPreferences.isKeepAliveStatus();
        if (!myPreferences.getLicense().equals("")) {
            Log.i("DSA Multizone","I'm sending a status update to Manager");
        }
    }



    public void setAlarm(Context context, int period) {
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(context, SendPlayerStatusToManager.class);
        // Request code 0 with an intent for this class gives the same PendingIntent that
        // cancelAlarm rebuilds, so the cancel matches this alarm.
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, 0);
        // The first delivery is immediate. The period is in milliseconds, and RTC_WAKEUP wakes the
        // device for each delivery.
        am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), period, pi);
    }

    public void cancelAlarm(Context context) {
        Intent intent = new Intent(context, SendPlayerStatusToManager.class);
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(sender);
    }

    public void resetAlarm(Context context, int period) {
        // Cancel then set leaves one alarm, restarted from now with the new period.
        cancelAlarm(context);
        setAlarm(context, period);
    }
}
