/*
 * Repeating alarm receiver that asks the server for commands on every firing. setAlarm books a
 * repeating wake-up broadcast to this receiver, cancelAlarm removes it through an equal
 * PendingIntent, and resetAlarm chains the two to change the interval. onReceive hands the request
 * to CheckCommandsAsyncTask so the network call runs off the main thread. The task sets the
 * running flag on the receiver while it works.
 */
package esrg.digitalsignage.standbyplayer.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import esrg.digitalsignage.standbyplayer.util.Utils;

import java.lang.ref.WeakReference;

public class CheckCommandsServer extends BroadcastReceiver
{
    /**
     * Set true when the task starts and false in onPostExecute.
     */
    boolean running;


    public void cancelAlarm(Context context)
    {
        Intent intent = new Intent(context, CheckCommandsServer.class);
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(sender);
    }


    @Override
    public void onReceive(Context context, Intent intent)
    {
        Log.e("", "Execute: Asking For Server Commands");

        // Exceptions thrown while creating or starting the task are caught and logged, so
        // onReceive returns normally.
        try {
            CheckCommandsAsyncTask commands = new CheckCommandsAsyncTask(this);

            commands.execute(context);
        }
        catch (Exception e)
        {
            Log.e("CheckCommands exception", e.getMessage());
            Utils.writeToLog(context, CheckCommandsServer.class.getName(), "Check commands exception: " + e.toString());
        }
    }


    public void resetAlarm(Context context, int minutes)// for check commands
    {
        cancelAlarm(context);
        setAlarm(context, minutes);
        Log.v("Reset Alarm", "Reset Done! minutes -> " + minutes);
    }




    public void setAlarm(Context context, int minutes)
    {
        Log.e("CHECK SERVER EVERY",""+minutes);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, CheckCommandsServer.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        // The first firing is immediate, then about every minutes*60000 ms, for example 300000 ms
        // for 5 minutes. setRepeating is inexact from KitKat on.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 1000*60*minutes, pendingIntent);
        Utils.writeToLog(context,Utils.class.getName(),"Check-Commands-From-Server Alarm Service: Confirming interval set - every " + minutes + " minutes");
    }


    static class CheckCommandsAsyncTask extends AsyncTask<Object, String, Boolean>
    {
        /**
         * A weak reference lets the receiver be collected while the task is still working, so both
         * callbacks check for null.
         */
        private WeakReference<CheckCommandsServer> objectReference;

        public CheckCommandsAsyncTask(CheckCommandsServer obj)
        {
            objectReference = new WeakReference<>(obj);
        }

        @Override
        protected void onPostExecute(Boolean aBoolean)
        {
            CheckCommandsServer obj = objectReference.get();
            if (obj != null)
            {
                obj.running = false;
            }
        }

        @Override
        protected Boolean doInBackground(Object... objects)
        {
            CheckCommandsServer obj = objectReference.get();
            try {
                // The receiver may already be collected; the commands are asked for all the same.
                if (obj != null)
                    obj.running = true;
                // objects[0] must be a Context, and onReceive passes its own.
                Utils.askServerCommands((Context) objects[0]);
            }
            catch (Exception e) {
                // Failures are logged and returned as false, and onPostExecute clears running in
                // either case.
                Utils.writeToLog((Context) objects[0], CheckCommandsServer.class.getName(), "Check commands exception: " + e.toString());
                return false;
            }

            return true;
        }
    }
}
