/*
 * Accepts broadcasts as a receiver and takes no action on them.
 */
package esrg.digitalsignage.standbyplayer.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MediaMountReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
