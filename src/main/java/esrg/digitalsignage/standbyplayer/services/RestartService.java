/*
 * A started service that refuses binding. START_STICKY asks the system to recreate it after it is
 * killed, and onTaskRemoved arms a one-shot wall-clock alarm that broadcasts to RestartReceiver.
 */
package esrg.digitalsignage.standbyplayer.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import esrg.digitalsignage.standbyplayer.util.Utils;

/**
 * RestartService
 * Runs beside the player; when the player's task is removed, RestartReceiver starts the player
 * again a second later.
 */
public class RestartService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Utils.writeToLog(getApplicationContext(), RestartService.class.getName(), "Player task removed: restarting the player.");
        // FLAG_ONE_SHOT lets this pending intent be sent only once, so one task removal gives one
        // restart broadcast.
        PendingIntent restart = PendingIntent.getBroadcast(this, 0, new Intent(this, RestartReceiver.class), PendingIntent.FLAG_ONE_SHOT);
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP counts in wall-clock milliseconds and wakes the device if it is asleep when
        // the second has passed.
        am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000, restart);
        super.onTaskRemoved(rootIntent);
    }
}
