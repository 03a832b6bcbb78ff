/*
 * Runs a self-rescheduling alarm chain in which each firing sends the "broadcast_trigger"
 * broadcast and books the next firing a configured number of minutes ahead. The interval comes as
 * a string from Utils.getIntervalForRunOnce, and the value "-1" stops setAlarm from registering,
 * which ends the chain.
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

public class AlarmReceiverRunOnce extends BroadcastReceiver
{

    private AlarmManager alarmMgr;

    private PendingIntent alarmIntent;

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e("Alarm", "Executed Repeated RunOnce");
        Intent triggerIntent = new Intent("broadcast_trigger");
        triggerIntent.putExtra("GPIOType", "hehe");
        triggerIntent.putExtra("hehe", "1");
        context.sendBroadcast(triggerIntent);
        // Example: interval "10" books the next firing at now plus 600000 ms. A non-numeric
        // interval makes parseInt throw before anything is booked.
        setAlarm(context,System.currentTimeMillis()  +Integer.parseInt(Utils.getIntervalForRunOnce(context))*60000L);
        Utils.writeToLog(context,context.getClass().getName(),"Alarm RunOnce set for "+(System.currentTimeMillis()  +Integer.parseInt(Utils.getIntervalForRunOnce(context))*60000L));

    }

    /**
     * triggerAtMillis is an absolute epoch time in ms.
     */
    public void setAlarm(Context context,long triggerAtMillis) {
        alarmMgr = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AlarmReceiverRunOnce.class);
        // Same component, request code 0 and FLAG_UPDATE_CURRENT, so each call replaces the
        // earlier pending firing instead of adding a second one.
        alarmIntent = PendingIntent.getBroadcast(
                context.getApplicationContext(), 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(Calendar.HOUR_OF_DAY, 20);
        calendar.set(Calendar.MINUTE, 31);
        if(! Utils.getIntervalForRunOnce(context).equals("-1")) {
            // setAlarmClock fires exactly, even in idle modes, and the same PendingIntent also
            // serves as the intent shown for the alarm.
            AlarmManager.AlarmClockInfo ac = new AlarmManager.AlarmClockInfo(triggerAtMillis, alarmIntent);
            alarmMgr.setAlarmClock(ac, alarmIntent);
        }
    }
}
