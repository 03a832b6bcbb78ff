/*
 * Keeps a ScreenReceiver registered for screen-off and screen-on broadcasts for as long as the
 * service lives: onCreate registers it and onDestroy unregisters it. START_STICKY asks the system
 * to recreate the service after it is killed, which runs onCreate again and registers a fresh
 * receiver.
 */
package esrg.digitalsignage.standbyplayer.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.PowerManager;

import esrg.digitalsignage.standbyplayer.util.Utils;

/**
 * ScreenService
 * Registers the screen receiver for screen on/off events.
 */


public class ScreenService extends Service {

    private static final String TAG = "ScreenService";

    private ScreenReceiver receiver = null;
    private PowerManager powermanager;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {

        super.onCreate();


        Utils.writeToLog(getApplicationContext(), ScreenService.class.getName(), "Screen Service Started");


        receiver = new ScreenReceiver();

        // cannot be set in the manifest: ACTION_SCREEN_ON and ACTION_SCREEN_OFF
        // are not sent to manifest receivers
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);

        registerReceiver(receiver, filter);

        powermanager = (PowerManager) getSystemService(Context.POWER_SERVICE);

        // Only logs when the service starts with the screen already off; nothing else depends on
        // this check.
        if(!powermanager.isScreenOn()){



            Utils.writeToLog(getApplicationContext(), ScreenService.class.getName(), "screen service started");


        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();


        Utils.writeToLog(getApplicationContext(), ScreenService.class.getName(), "screen service stoped");

        // The null check and reset keep unregisterReceiver to one call per registration, since
        // unregistering an unknown receiver throws IllegalArgumentException.
        if (receiver != null) {
            unregisterReceiver(receiver);
            receiver = null;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }


}
