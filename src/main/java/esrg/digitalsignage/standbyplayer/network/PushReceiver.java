/*
 * Receives push broadcasts and logs the "message" extra, or notes that it is missing. It then
 * redirects the same intent to GcmIntentService and starts that service under a wake lock, which
 * keeps the device awake while the service works.
 */
package esrg.digitalsignage.standbyplayer.network;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import esrg.digitalsignage.standbyplayer.util.Utils;

public class PushReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Log the message (if any)
        if (intent.getStringExtra("message") != null)
        {
            Log.e("RECEIVED", intent.getStringExtra("message"));
            // The log source is the receiving context's class name, not this receiver's.
            Utils.writeToLog(context, context.getClass().getName(), "Pushy Receiver: Pushy has a message: " + intent.getStringExtra("message"));
        }
        else
            Utils.writeToLog(context, context.getClass().getName(), "Pushy received with null message.");

        // Hand the intent over to GcmIntentService while holding a wake lock
        WakefulBroadcastReceiver.startWakefulService(context, (intent.setComponent(new ComponentName(context.getPackageName(), GcmIntentService.class.getName()))));
    }
}
