/*
 * Schedules a repeating proof-of-play broadcast every six hours, starting at the time of day of a
 * given timestamp. setAlarm stores the AlarmManager and PendingIntent in fields. cancelAlarm
 * cancels that stored PendingIntent, so setAlarm must have run earlier on the same instance.
 */
package esrg.digitalsignage.standbyplayer.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import esrg.digitalsignage.standbyplayer.util.Utils;

import java.util.Calendar;

/**
 * On each alarm, hands on to the ReportProofOfPlay receiver; any failure is only printed.
 */
public class ProofOfPlayAlarm extends BroadcastReceiver {

    private AlarmManager alarmManager;
    private PendingIntent pendingIntent;

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            context.sendBroadcast(new Intent(context, ReportProofOfPlay.class));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //Set  Proof Of Play Alarm
    public void setAlarm(Context context, long scheduleViewAt) {

        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, ProofOfPlayAlarm.class);
        pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        // Set the alarm to start at :  scheduleViewAt

        // Set up a calendar to desired time
        Calendar scheduledTime = Calendar.getInstance();
        scheduledTime.setTimeInMillis(scheduleViewAt);

        // Extract parts and create a temp calendar for now
        int hour = scheduledTime.get(Calendar.HOUR_OF_DAY);
        int minute = scheduledTime.get(Calendar.MINUTE);
        int second = scheduledTime.get(Calendar.SECOND);

        // Milliseconds come from the current time, and the start can lie in the past. With
        // 08:00:00 set at 14:00, the first trigger is 08:00 today, which AlarmManager fires right
        // away.
        Calendar nextRepeatTime = Calendar.getInstance();
        nextRepeatTime.setTimeInMillis(System.currentTimeMillis());
        nextRepeatTime.set(Calendar.HOUR_OF_DAY, hour);
        nextRepeatTime.set(Calendar.MINUTE, minute);
        nextRepeatTime.set(Calendar.SECOND, second);
        // AM_PM is read from the adjusted calendar. The log shows the 24-hour value, and minutes
        // are not zero-padded, so 14:05 logs as 14:5 PM.
        String amPm = nextRepeatTime.get(Calendar.AM_PM) == Calendar.AM ? "AM" : "PM";

        // Setting intent to trigger automatically and repeat every 6 hours.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, nextRepeatTime.getTimeInMillis(),
                1000 * 60 * 60 * 6, pendingIntent);

        Log.e("POP Alarm", "Proof of Play set to start at:  "
                + nextRepeatTime.get(Calendar.HOUR_OF_DAY) + ":" +
                nextRepeatTime.get(Calendar.MINUTE) + " " + amPm + " | It will run every 6 hours from then.");
        Utils.writeToLog(context, ProofOfPlayAlarm.class
                .getName(), "Proof of Play alarm set to start at:  " + nextRepeatTime.get(Calendar.HOUR_OF_DAY) + ":" +
                nextRepeatTime.get(Calendar.MINUTE) + " " + amPm + " | It will run every 6 hours.");
    }

    // Cancel  Proof Of Play Alarm
    public void cancelAlarm(Context context, String cl) {
        // cl only selects the log wording: "cancel" logs disabled, and any other value logs reset.
        // A null cl throws before anything is cancelled.
        if (cl.equals("cancel")) {
            Log.e("POP Alarm", "Proof of Play is canceled.");
            Utils.writeToLog(context, ProofOfPlayAlarm.class
                    .getName(), "Proof of Play is disabled.");
        } else {
            Utils.writeToLog(context, ProofOfPlayAlarm.class
                    .getName(), "Proof of Play is reset.");
        }

        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);

    }
}
