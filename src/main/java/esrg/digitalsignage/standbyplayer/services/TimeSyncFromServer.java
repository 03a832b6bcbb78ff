/*
 * Runs the server-time latency check from Utils each time its alarm broadcast arrives. setAlarm,
 * cancelAlarm and resetAlarm manage that repeating alarm, which they match through the same class
 * intent and request code 0.
 */
package esrg.digitalsignage.standbyplayer.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import esrg.digitalsignage.standbyplayer.util.Utils;

public class TimeSyncFromServer extends BroadcastReceiver {


    @Override
    public void onReceive(final Context context, Intent intent) {

        Log.i("Info","Run Check Server Time");
        Utils.writeToLog(context, Utils.class.getName(),
                "Running: Check server time from API.");
        Utils.checkLatencyOfApiForGetServerTime(context);



    }
    public void setAlarm(Context context, int period) {
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(context, TimeSyncFromServer.class);
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, 0);
        // period is in minutes, so 15 becomes 900000 ms. The product is computed in int
        // arithmetic, so it fits only for periods up to 35791 minutes. Inexact repeating lets the
        // system shift each delivery.
        am.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), period*60000, pi); // period in minutes
        Log.i("TimeSync", "Alarm is set");
        Utils.writeToLog(context, Utils.class.getName(),
                "Set checking service for server time.");

    }

    public void cancelAlarm(Context context) {
        Intent intent = new Intent(context, TimeSyncFromServer.class);
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(sender);
    }

    public void resetAlarm(Context context, int period) {
        // Cancel then set restarts the schedule from now with the new period.
        cancelAlarm(context);
        setAlarm(context, period);
    }
}
