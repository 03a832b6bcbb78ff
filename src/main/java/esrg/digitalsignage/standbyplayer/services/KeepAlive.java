/*
 * Sends a periodic keep-alive status through a repeating AlarmManager broadcast that targets this
 * receiver. setAlarm schedules the broadcast with a period in minutes, cancelAlarm removes it by
 * rebuilding the same PendingIntent, and resetAlarm calls cancelAlarm and then setAlarm. Each
 * broadcast runs an AsyncTask that calls Utils.sendStatus on a worker thread and updates the alive
 * flag.
 */
package esrg.digitalsignage.standbyplayer.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import esrg.digitalsignage.standbyplayer.util.Globals;
import esrg.digitalsignage.standbyplayer.util.Utils;

import java.lang.ref.WeakReference;

public class KeepAlive extends BroadcastReceiver {
    /**
     * True from construction and while a send runs; onPostExecute sets it to false once a send
     * task finishes.
     */
    Boolean alive;

    public KeepAlive() {
        alive = true;
    }

    static class KeepAliveAsyncTask extends AsyncTask<Object, String, Boolean> {
        /**
         * The weak reference lets the task run without keeping the receiver instance reachable; if
         * it is gone, the flag updates are skipped.
         */
        private WeakReference<KeepAlive> objectReference;

        public KeepAliveAsyncTask(KeepAlive object) {
            this.objectReference = new WeakReference<>(object);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            KeepAlive kp = objectReference.get();
            if (kp != null) {
                kp.alive = false;
            }
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            KeepAlive kp = objectReference.get();
            try {
                if (kp != null)
                    kp.alive = true;
                // params[0] must be the Context passed to execute in onReceive. Any exception from
                // the send is swallowed, and the task still returns true.
                Utils.sendStatus((Context) params[0], "Keep alive!", Globals.DO_NOT_NOTIFY_SERVER);

            } catch (Exception e) {
                return true;
            }
            return true;
        }
    }

    //Cancel Keep Alive timer
    public void cancelAlarm(Context context) {
        Intent intent = new Intent(context, KeepAlive.class);

        // Request code 0, the same intent and flags 0 match the PendingIntent built in setAlarm,
        // which lets cancel find that alarm.
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(sender);
    }

    //Receive keep alive broadcast
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            KeepAliveAsyncTask kpTask = new KeepAliveAsyncTask(this);
            // execute returns at once; the status send happens later on the AsyncTask worker
            // thread.
            kpTask.execute(context);
            if (context == null) {
                Log.e("Keep Alive exception:", "Context is null");
                Utils.contextErr("KeepAlive");
            }
        } catch (Exception e) {
            Log.e("Keep Alive exception", e.getMessage());
            Utils.writeToLog(context, KeepAlive.class
                    .getName(), "Keep Alive exception: " + e.toString());
        }
    }

    public void resetAlarm(Context context, int mins) {
        cancelAlarm(context);
        setAlarm(context, mins);
    }

    //Set Keep Alive timer
    public void setAlarm(Context context, int mins) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent(context, KeepAlive.class);
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
        // The first broadcast fires now and then repeats every mins minutes; for mins = 5 the
        // period is 60 * 1000 * 5 = 300000 ms. The int product holds only for mins up to 35791.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 60 * 1000 * mins, sender);

        Utils.writeToLog(context, Utils
                .class.getName(), "Keep Alive Alarm set - every " + mins + " minutes");
    }
}
