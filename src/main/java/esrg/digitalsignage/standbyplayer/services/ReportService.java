/*
 * Sends the player status once, an hour after the service is created, using a one-shot daemon
 * Timer. If the device is offline at that moment, it hands off to a main-thread Handler that
 * retries every 15 seconds. The TimerTask and reportRunnable share retryCount: the task resets it
 * to 0 before posting, and the runnable counts it up to 3. So an offline hour yields four sends,
 * at 15, 30, 45 and 60 seconds.
 */
package esrg.digitalsignage.standbyplayer.services;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import esrg.digitalsignage.standbyplayer.util.Globals;
import esrg.digitalsignage.standbyplayer.util.Utils;

import java.util.Timer;
import java.util.TimerTask;

/**
 * ReportService
 * This is the service that sends the player status.
 */
public class ReportService extends Service {

    int retryCount = 0;
    Handler handler;
    Runnable reportRunnable;
    Timer timer;


    @Override
    public void onCreate() {
        super.onCreate();

        // handler is tied to the thread that creates the service
        handler = new Handler();

        reportRunnable = new Runnable() {
            @Override
            public void run() {
                Utils.sendStatus(getApplicationContext(), "ReportService.onHandleIntent Report!", Globals.DO_NOT_NOTIFY_SERVER);

                // The send above runs whether or not the device is connected. Runs with retryCount
                // 0, 1 and 2 each repost, and the run that finds 3 ends the chain.
                if (retryCount < 3) {
                    // not sure the server can be reached, try again
                    retryCount++;

                    handler.postDelayed(reportRunnable, 15000);

                }
            }
        };

        timer = new Timer(true);
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {

                if (Utils.isConnected(getApplicationContext())) {

                    Utils.sendStatus(getApplicationContext(), "ReportService.onHandleIntent Report!", Globals.DO_NOT_NOTIFY_SERVER);

                } else {

                    retryCount = 0;
                    //retry in 15 seconds
                    handler.postDelayed(reportRunnable, 15000);

                }

            }
        };

        // schedule without a period runs the task only once, 3600000 ms after onCreate.
        timer.schedule(timerTask, 3600000);//1 min * 60 = 1h

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cancelling both stops the pending hourly run and any queued retry.
        timer.cancel();
        handler.removeCallbacks(reportRunnable);

    }
}
