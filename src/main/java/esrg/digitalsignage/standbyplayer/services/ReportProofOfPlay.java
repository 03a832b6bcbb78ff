/*
 * Handles each proof-of-play broadcast by checking the stored preference. If proof of play is
 * enabled, it logs and starts a ZipAndSendPopFile task with Globals.DO_NOT_NOTIFY_SERVER;
 * otherwise it only logs that the feature is inactive.
 */
package esrg.digitalsignage.standbyplayer.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import esrg.digitalsignage.standbyplayer.PreferencesHelper;
import esrg.digitalsignage.standbyplayer.assynctasks.ZipAndSendPopFile;
import esrg.digitalsignage.standbyplayer.util.Globals;
import esrg.digitalsignage.standbyplayer.util.Utils;

public class ReportProofOfPlay extends BroadcastReceiver {

    private static final String DEBUG_TAG = "AlarmReceiver";
    private PreferencesHelper prefs;

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(DEBUG_TAG, "Recurring alarm; requesting proof of play Assynctask.");
        // Preferences are read fresh on every broadcast, so a changed setting takes effect at the
        // next alarm.
        prefs = new PreferencesHelper(context);
        if (prefs.isProofOfPlayGen()) {
            Log.d(DEBUG_TAG," Proof of play is ACTIVE! ");
            // context.getClass().getName() names the Context class that delivered the broadcast,
            // not this receiver.
            Utils.writeToLog(context, context.getClass()
                    .getName(), "Sending Proof of Play ...");
            ZipAndSendPopFile task = new ZipAndSendPopFile(context,Globals.DO_NOT_NOTIFY_SERVER);
            task.execute();
        } else {
            Utils.writeToLog(context, context.getClass()
                    .getName(), "Proof of Play is not active.");
            Log.d(DEBUG_TAG,"No Proof of play is INACTIVE! ");
        }
    }
}
