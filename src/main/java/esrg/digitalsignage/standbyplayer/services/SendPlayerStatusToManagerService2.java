package esrg.digitalsignage.standbyplayer.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;

import esrg.digitalsignage.standbyplayer.PreferencesHelper;
import esrg.digitalsignage.standbyplayer.util.Utils;

/**
 * SendPlayerStatusToManagerService2
 * This is a service that sends player status to manager/server.
 */


public class SendPlayerStatusToManagerService2 extends Service {

    Handler handler;
    HandlerThread handlerThread;
    Runnable statusRunnable;
    Context context;

    public SendPlayerStatusToManagerService2() {

    }

    @Override
    public IBinder onBind(Intent intent) {
        // TODO: Return the communication channel to the service.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {

        super.onCreate();

        context = this;
        handler = new Handler();

        // Create a new HandlerThread and a Handler for it, so the status
        // is sent in the background and not on the UI thread
        final String bgHandlerThread = "bg-handler";
        handlerThread = new HandlerThread(bgHandlerThread);
        if (!handlerThread.isAlive())
            handlerThread.start();

        // getLooper() waits until the started thread has prepared its looper, so start() must come
        // first.
        handler = new Handler(handlerThread.getLooper()); // Use the HandlerThread's looper


        statusRunnable = new Runnable() {
            @Override
            public void run() {

                // Preferences are read again on every run, so a changed keep-alive flag goes out
                // on the next tick.
                PreferencesHelper myPreferences = new PreferencesHelper(context);
                String status = String.valueOf(myPreferences.isKeepAliveStatus());
                Utils.sendPlayerStatusToSBPManager(status);

                // Reposts itself: one send every 30 000 ms, always on the background thread.
                handler.postDelayed(statusRunnable, 30000);

            }
        };

        // Delay 0: the first status is sent as soon as the background looper picks it up.
        handler.postDelayed(statusRunnable, 0);

    }

    @Override
    public void onDestroy() {

        // Quitting the thread drops the pending post, so no status goes out after the service ends.
        handlerThread.quit();
        super.onDestroy();
    }
}
