/*
 * Schedules exact wake-up alarms that, when they fire, start SchedulingPowerService while holding
 * a wake lock. setAlarm uses request code 0 and the current weekday, and setAlarm1 to setAlarm7
 * use request codes 1 to 7. Up to eight alarms can therefore be pending at once, and calling one
 * method again replaces only its own slot. Every one of them goes through setFor7DayTimer, which
 * builds the trigger time from the stored power option, rolls a past time forward and treats 00:01
 * as no alarm. cancelAlarm and resetAlarm deal only with slot 0.
 */
package esrg.digitalsignage.standbyplayer.services.powersaving;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import esrg.digitalsignage.standbyplayer.PreferencesHelper;
import esrg.digitalsignage.standbyplayer.services.SchedulingPowerService;

import java.util.Calendar;

public class WakeUpAt extends WakefulBroadcastReceiver {

    /**
     * PendingIntent for slot 0; both setAlarm and cancelAlarm overwrite it.
     */
    private PendingIntent alarmIntentOn;
    /**
     * Assigned only in setAlarm, so resetAlarm uses it as a sign that setAlarm ran on this
     * instance.
     */
    AlarmManager wakeUpAlarmManager;

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent i = new Intent(context, SchedulingPowerService.class);
        Log.e("Wake up", "Wake up receiver. ");

        // startWakefulService takes a wake lock before starting the service, so the device stays
        // awake until completeWakefulIntent is called with this intent.
        startWakefulService(context, i);
    }

    public void setAlarm(Context context, int hour1, int minute1) {
        wakeUpAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, WakeUpAt.class);
        // FLAG_UPDATE_CURRENT reuses the existing PendingIntent for code 0. Since AlarmManager
        // keys alarms by PendingIntent, setting it again moves the one slot-0 alarm instead of
        // adding another.
        alarmIntentOn = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Calendar weekday, 1 for Sunday through 7 for Saturday; it only takes effect when the
        // power option is 2.
        int weekDay = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        setFor7DayTimer(context, wakeUpAlarmManager, alarmIntentOn, hour1, minute1, weekDay);
    }
    /**
     * weekDay1 uses the same Calendar numbering, 1 Sunday to 7 Saturday; request code 1 keeps this
     * alarm apart from the other slots.
     */
    public void setAlarm1(Context context, int hour1, int minute1, int weekDay1) {
        AlarmManager am1 = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, WakeUpAt.class);
        PendingIntent alarmIntentOn1 = PendingIntent.getBroadcast(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        setFor7DayTimer(context, am1, alarmIntentOn1, hour1, minute1, weekDay1);
    }
    public void setAlarm2(Context context, int hour1, int minute1, int weekDay1) {
        AlarmManager am2 = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, WakeUpAt.class);
        PendingIntent alarmIntentOn2 = PendingIntent.getBroadcast(context, 2, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        setFor7DayTimer(context, am2, alarmIntentOn2, hour1, minute1, weekDay1);

    }
    public void setAlarm3(Context context, int hour1, int minute1, int weekDay1) {
        AlarmManager am3 = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, WakeUpAt.class);
        PendingIntent alarmIntentOn3 = PendingIntent.getBroadcast(context, 3, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        setFor7DayTimer(context, am3, alarmIntentOn3, hour1, minute1, weekDay1);
    }
    public void setAlarm4(Context context, int hour1, int minute1, int weekDay1) {
        AlarmManager am4 = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, WakeUpAt.class);
        PendingIntent alarmIntentOn4 = PendingIntent.getBroadcast(context, 4, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        setFor7DayTimer(context, am4, alarmIntentOn4, hour1, minute1, weekDay1);
    }

    public void setAlarm5(Context context, int hour1, int minute1, int weekDay1) {
        AlarmManager am5 = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, WakeUpAt.class);
        PendingIntent alarmIntentOn5 = PendingIntent.getBroadcast(context, 5, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        setFor7DayTimer(context, am5, alarmIntentOn5, hour1, minute1, weekDay1);
    }

    public void setAlarm6(Context context, int hour1, int minute1, int weekDay1) {
        AlarmManager am6 = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, WakeUpAt.class);
        PendingIntent alarmIntentOn6 = PendingIntent.getBroadcast(context, 6, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        setFor7DayTimer(context, am6, alarmIntentOn6, hour1, minute1, weekDay1);
    }
    public void setAlarm7(Context context, int hour1, int minute1, int weekDay1) {
        AlarmManager am7 = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, WakeUpAt.class);
        PendingIntent alarmIntentOn7 = PendingIntent.getBroadcast(context, 7, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        setFor7DayTimer(context, am7, alarmIntentOn7, hour1, minute1, weekDay1);
    }


    /**
     * intentOn picks the slot that is set or cancelled; day matters only with power option 2.
     */
    private void setFor7DayTimer(Context context, AlarmManager manager, PendingIntent intentOn, int hour, int minute, int day) {
        PreferencesHelper phelper = new PreferencesHelper(context);
        Calendar calendarOn = Calendar.getInstance();
        // Option 2 moves the date to the given weekday, and any other option keeps today's date;
        // the clock fields below are overwritten either way.
        if (phelper.getPowerOption() == 2) {
            calendarOn.set(Calendar.DAY_OF_WEEK, day);
        } else {
            calendarOn.setTimeInMillis(System.currentTimeMillis());
        }
        calendarOn.set(Calendar.HOUR_OF_DAY, hour);
        calendarOn.set(Calendar.MINUTE, minute);
        calendarOn.set(Calendar.SECOND, 0);
        calendarOn.set(Calendar.MILLISECOND, 0);
        Log.e("WakeUpAlarm", "Waking Alarm : " + hour + ":" + minute);
        // A time that has passed moves on. With option 1, a 07:30 wake-up set at 14:00 fires at
        // 07:30 the next day; with option 2, a weekday that has passed fires on it next week.
        if (phelper.getPowerOption() == 1 && calendarOn.getTimeInMillis() < System.currentTimeMillis()) {
            // the time has already passed today, so schedule it for tomorrow
            Log.i("info", "run next day");
            calendarOn.add(Calendar.DAY_OF_YEAR, 1);
        } else if (phelper.getPowerOption() == 2 && calendarOn.getTimeInMillis() < System.currentTimeMillis()) {
            // For a power option other than 1 or 2, a past time is not moved forward.
            calendarOn.add(Calendar.WEEK_OF_YEAR, 1);
        }
        // 00:01 means no wake-up alarm is set
        int hourOff = 0;
        int minuteOff = 1;
        boolean skipAlarm = false;
        // When the alarm is skipped, an alarm already set under the same request code is cancelled.
        if (hour==hourOff && minute== minuteOff){
            skipAlarm = true;
            // Cancelling matches on the PendingIntent, so only this slot's earlier alarm is
            // removed; the other request codes keep theirs.
            manager.cancel(intentOn);
        }
        if (!skipAlarm) {
            Log.i("info", "wake up set alarm ");
            // setExact on KitKat and later, where set() is inexact; RTC_WAKEUP wakes the device at
            // that wall-clock time.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                manager.setExact(AlarmManager.RTC_WAKEUP, calendarOn.getTimeInMillis(), intentOn);
            } else {
                manager.set(AlarmManager.RTC_WAKEUP, calendarOn.getTimeInMillis(), intentOn);
            }

        }

    }

    private void cancelAlarm(Context context) {
        Intent intent = new Intent(context, WakeUpAt.class);
        // Request code 0 matches the PendingIntent that setAlarm made, because matching ignores
        // the flags; alarms in slots 1 to 7 are not touched.
        alarmIntentOn = PendingIntent.getBroadcast(context, 0, intent, 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(alarmIntentOn);
    }

    /**
     * Re-arms slot 0 for today's weekday at the given time; the cancel runs only if setAlarm was
     * called on this instance before.
     */
    public void resetAlarm(Context context, int hour1, int minute1){
        if(wakeUpAlarmManager != null){
            cancelAlarm(context);
        }
        setAlarm(context, hour1, minute1);
        Log.v("Reset WAKE Alarm", "Reset Done!");
    }
}
