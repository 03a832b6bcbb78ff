/*
 * Arms a one-shot wake-up alarm for 23:55 that broadcasts back to this receiver. When it arrives,
 * the receiver logs a line and calls Utils.setWakeAlarmForDay with the next-day flag set.
 * setAlarm, cancelAlarm and resetAlarm all build the same broadcast PendingIntent (this class,
 * request code 0), so AlarmManager treats them as one alarm: setting replaces the earlier one and
 * cancelling removes it.
 */
package esrg.digitalsignage.standbyplayer.services.powersaving;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import esrg.digitalsignage.standbyplayer.util.Utils;

import java.util.Calendar;

public class CheckDayOfWeek extends BroadcastReceiver {

    AlarmManager alarmManager;
    PendingIntent checkDayIntent;

    @Override
    public void onReceive(Context context, Intent intent) {
         Log.i("info", "check day alarm - on receive");
         // The flag is always true from this receiver, which fires at 23:55, minutes before the
         // next day begins.
         boolean nextDay = true;
        Utils.writeToLog(context, context.getClass().getName(), "Energy Saving: set sleep and wake up time for tomorrow.");
        Utils.setWakeAlarmForDay(context, nextDay);
    }

    public void setAlarm(Context context)
    {
        Log.i("info", "set check day alarm");
        // Kept in the field so resetAlarm can tell whether setAlarm has run on this instance.
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent(context, CheckDayOfWeek.class);
        checkDayIntent = PendingIntent.getBroadcast(context, 0 , intent, 0);

        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 55);
        calendar.set(Calendar.SECOND, 0);

        // Example: called at 23:58, today's 23:55 has passed, so the alarm goes to 23:55 tomorrow;
        // called at 10:00, it fires at 23:55 today.
        if(calendar.getTimeInMillis() < System.currentTimeMillis()){
            Log.i("info", "check day alarm - run next day");
            // the time has already passed today, so schedule it for tomorrow
            calendar.add(Calendar.DAY_OF_YEAR, 1);
        }

        // From KitKat on, set() may be delivered late, so setExact keeps the 23:55 time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), checkDayIntent);
        }
        else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), checkDayIntent);
        }
    }
    public void cancelAlarm(Context context) {
        Intent intent = new Intent(context, CheckDayOfWeek.class);
        checkDayIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(checkDayIntent);
    }
    /**
     * Cancels only when this instance has run setAlarm before; setAlarm then replaces any alarm
     * with the same PendingIntent anyway.
     */
    public void resetAlarm(Context context){
        if(alarmManager != null){
            cancelAlarm(context);
        }
        setAlarm(context);
        Log.v("Reset Alarm", "running from CheckDay");
    }
}
