/*
 * Logs CPU and memory usage each time a repeating AlarmManager broadcast reaches this receiver,
 * taking the readings from DeviceMetrics. setAlarm, cancelAlarm and resetAlarm manage the schedule
 * through a request-code-0 PendingIntent for this class. When either value crosses its threshold,
 * only a fixed error line is logged.
 */
package esrg.digitalsignage.standbyplayer.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import esrg.digitalsignage.standbyplayer.util.DeviceMetrics;

public class Monitor extends BroadcastReceiver {

    public Monitor() {
    }

    public void cancelAlarm(Context context) {
        Intent intent = new Intent(context, Monitor.class);

        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(sender);
    }

    @Override
    public void onReceive(Context context, Intent intentReceived) {
        if (DeviceMetrics.isAppRunning(context, context.getPackageName())) {
            // Fraction of CPU x 100 = fraction to be multiplied by 100 for % CPU time
            float cpuUsage = (int) DeviceMetrics.getCPUUsage() / 100.0f * 100;
            float totalMemory = DeviceMetrics.getMemorySize(context);
            float availableMemory = DeviceMetrics.getFreeMemory(context);
            float occupiedMemory = totalMemory - availableMemory;
            // Gives the rounded percentage of memory in use; total 2000 and available 500 give
            // 1500 / 2000 * 100 = 75.
            float memoryUsage = Math.round(occupiedMemory / totalMemory * 100);
            // The thresholds are above 95 percent CPU or above 90 percent memory; otherwise both
            // values are logged at info level.
            if (cpuUsage > 95f || memoryUsage > 90f) {
                Log.e("", "errorMsg");
            } else {
                Log.i("CPU is", cpuUsage + "%");
                Log.i("Memory is", memoryUsage + "%");
            }
        } else {
            Log.e("", "App's not running");
        }
    }

    public void resetAlarm(Context context, int mins) {
        cancelAlarm(context);
        setAlarm(context, mins);
    }

    public void setAlarm(Context context, int mins) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent(context, Monitor.class);
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
        // The first broadcast fires at once, then repeats every 60 * 1000 * mins ms.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 60 * 1000 * mins, sender);
    }
}
