/*
 * Books a daily wake-up alarm around 02:00 and, on each firing, starts
 * DailyServiceToCheckLogFileSize. setAlarm registers the repeating broadcast to this same
 * receiver, and onReceive only hands off to the service.
 */
package esrg.digitalsignage.standbyplayer.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Calendar;

public class AlarmReceiverForDailyCheckOfLogFileSize extends BroadcastReceiver
{
    private AlarmManager alarmManager;
    private PendingIntent pendingIntent;


    @Override
    public void onReceive(Context context, Intent intent)
    {
        Log.e("Alarm","executing");
        Intent i = new Intent(context, DailyServiceToCheckLogFileSize.class);
        context.startService(i);
    }


    public void setAlarm(Context context)
    {
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent(context, AlarmReceiverForDailyCheckOfLogFileSize.class);

        pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        //for every 24 hours (day) the alarm will be executed.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // Only the hour and minute are set, so the seconds and milliseconds stay those of the
        // moment setAlarm runs.
        calendar.set(Calendar.HOUR_OF_DAY, 2);

        calendar.set(Calendar.MINUTE, 0);


        // Example: called at 03:15, 02:00 today is past, so the first firing is at 02:00 tomorrow
        // and then about every 24 hours; setRepeating is inexact from KitKat on.
        if(calendar.getTimeInMillis() < System.currentTimeMillis()) {
            calendar.add(Calendar.DAY_OF_YEAR, 1);
        }
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY , pendingIntent);
    }


}
