/*
 * Runs one pass of log purging on a background thread the first time the service gets a start
 * command. The task logs the run, asks Utils to purge the log file, then stops the service.
 * onCreate builds the thread and clears isRunning, and onStartCommand starts the thread only while
 * isRunning is false.
 */
package esrg.digitalsignage.standbyplayer.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import esrg.digitalsignage.standbyplayer.util.Utils;

public class DailyServiceToCheckLogFileSize extends Service{

    private Context context;
    private  Thread backgroundThread;
    private boolean isRunning;

    /**
     * The purge runs on backgroundThread rather than the main thread, and stopSelf ends the
     * service only after the purge call returns.
     */
    private final Runnable purgeLogTask = new Runnable() {
        @Override
        public void run() {
            Log.e("Purging Log","Starting Now.");
            Utils.writeToLog(context,context.getClass()
                    .getName(), "Running Daily Log Purging...");
            Utils.purgeLogFile(context);
            stopSelf();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        context = this;
        isRunning  = false;
        this.backgroundThread = new Thread(purgeLogTask);
    }

    @Override
    public void onDestroy() {
        this.isRunning = false;
    }



    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The isRunning guard keeps a repeated start command from calling start() a second time on
        // the same Thread object.
        if(!this.isRunning) {
            this.isRunning = true;
            this.backgroundThread.start();
        }
        return START_STICKY;
    }
}
