/*
 * Schedules one exact wake-up alarm for a given hour and minute and, when it fires, starts
 * SchedulingPowerService under a wake lock. setAlarm and cancelAlarm both build a broadcast
 * PendingIntent for this receiver with request code 0, so they address the same alarm, and
 * resetAlarm chains the two to move it. The alarm does not repeat, and each firing only runs
 * onReceive.
 */
package esrg.digitalsignage.standbyplayer.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import java.util.Calendar;

public class AlarmPowerReceiver extends WakefulBroadcastReceiver
{

    private AlarmManager alarmMgr;
    private PendingIntent alarmIntentOn;

    public void cancelAlarm(Context context)
    {
        Intent intent = new Intent(context, AlarmPowerReceiver.class);
        // An equal intent with request code 0 matches the one setAlarm registered, so cancel
        // removes that alarm; if none is set, nothing happens.
        alarmIntentOn = PendingIntent.getBroadcast(context, 0, intent, 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(alarmIntentOn);
    }


    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Start the service, keeping the device awake while it is launching.
        Intent i = new Intent(context, SchedulingPowerService.class);
        Log.e("AlarmPowerReceiver","starting AlarmPowerService ");
        // startWakefulService holds a partial wake lock until the started service releases it
        // through completeWakefulIntent.
        startWakefulService(context, i);

    }


    public void resetAlarm(Context context, int hour, int minute)
    {
        cancelAlarm(context);
        setAlarm(context, hour, minute);
        Log.v("Reset WAKE Alarm", "Reset Done!");
    }


    public void setAlarm(Context context, int hour, int minute)
    {
        alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent(context, AlarmPowerReceiver.class);
        alarmIntentOn = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);


        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        Log.e("AlarmPowerReceiver","setting alarm :"+hour+":"+minute);

        // Example: at 14:00 with hour 9 and minute 30, today's 09:30 is already past, so the alarm
        // moves to 09:30 tomorrow.
        if (calendar.getTimeInMillis() < System.currentTimeMillis()) {
            calendar.add(Calendar.DAY_OF_YEAR, 1);
        }


        // From KitKat on, plain set may be delivered late, so setExact is used to keep the firing
        // on the minute.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            alarmMgr.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), alarmIntentOn);
        }
        else
        {
            alarmMgr.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), alarmIntentOn);
        }
    }
}
