/*
 * Sends two heartbeat broadcasts on a five-minute repeating alarm, and schedules that alarm only
 * while the active network is a connected WiFi network. setAlarm checks connectivity first and
 * cancels any existing alarm when no network is connected. cancelAlarm rebuilds the same
 * request-code-0 PendingIntent so AlarmManager can match it.
 */
package esrg.digitalsignage.standbyplayer.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class NotificationHeartbeat extends BroadcastReceiver {

    //Cancel heartbeat timer
    public void cancelAlarm(Context context) {
        Intent intent = new Intent(context, NotificationHeartbeat.class);

        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(sender);
        Log.d("StandbyPlayer", "Alarm cancelled");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Each alarm sends two broadcasts with fixed action strings and no extras.
        Intent mcsIntent = new Intent("com.google.android.intent.action.MCS_HEARTBEAT");
        context.sendBroadcast(mcsIntent);
        Intent gtalkIntent = new Intent("com.google.android.intent.action.GTALK_HEARTBEAT");
        context.sendBroadcast(gtalkIntent);
        Log.d("StandbyPlayer", "Heartbeat sent");
    }

    //Set Notification Heartbeats every 5 minutes (if on WiFi)
    public void setAlarm(Context context) {
        // get connection state and ensure it is WiFi
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // With no active network, or one that is not connected, the schedule is cleared and the
        // method returns before any alarm is set.
        if (netInfo == null) {
            cancelAlarm(context);
            return;
        } else if (!netInfo.isConnected()) {
            cancelAlarm(context);
            return;
        }

        // set up timer
        AlarmManager alarmManager = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, NotificationHeartbeat.class);
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent,
                0);

        // only set timer if connected to W-Fi
        if (netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            // The period is 1000 * 60 * 5 = 300000 ms, starting now.
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis(), 1000 * 60 * 5, sender);
        }
    }
}
