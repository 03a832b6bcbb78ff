package esrg.digitalsignage.standbyplayer.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import esrg.digitalsignage.standbyplayer.util.Utils;

/**
 * RestartReceiver
 * Starts the application when a broadcast is received.
 */
public class RestartReceiver extends BroadcastReceiver {

    /**
     * Any broadcast routed here relaunches the player; the action and extras are not read.
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        Utils.startApplication(context);

    }
}
