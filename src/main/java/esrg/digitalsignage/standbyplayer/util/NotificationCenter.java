/*
 * Keeps a single status-bar notification under a fixed ID that opens MainActivity when tapped.
 * getInstance lazily builds one shared instance from the application context. The builder is kept
 * and reused, so the title, icon and tap intent set once in the constructor persist. postMessage
 * swaps the text and clears any progress bar, while progressUpdate adds a 0–100 bar and keeps the
 * last text.
 */
package esrg.digitalsignage.standbyplayer.util;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import esrg.digitalsignage.standbyplayer.MainActivity;
import esrg.digitalsignage.standbyplayer.PreferencesHelper;
import esrg.digitalsignage.standbyplayer.R;

public class NotificationCenter {
    /**
     * Every notify uses this ID, so each post replaces the same notification instead of adding
     * another.
     */
    public static final int NOTIFICATION_ID = 1;
    private static NotificationCenter notificationCenter;
    private NotificationManager mNotificationManager;
    /**
     * This builder is shared mutable state, so text or progress set by one call carries into the
     * next post.
     */
    NotificationCompat.Builder notificationBuilder;

    public NotificationCenter(Context context) {

        PreferencesHelper preferencesHelper = new PreferencesHelper(context);

        mNotificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                new Intent(context, MainActivity.class), 0);

        notificationBuilder = new NotificationCompat.Builder(context);

        // The icon is picked once, from the stored server address, by checking whether it contains
        // the host also used in URL_PATH_ONLY; because the instance is a singleton, a later
        // address change leaves the icon unchanged.
        if (preferencesHelper.getServerAddress().contains("player-server.example")){
            notificationBuilder.setSmallIcon(R.drawable.ic_launcher);
        }
        else {
            notificationBuilder.setSmallIcon(R.drawable.logo_unlock_no_branding);
        }

        notificationBuilder.setContentTitle("StandbyPlayer");
        notificationBuilder.setContentIntent(contentIntent);
    }

    public static NotificationCenter getInstance(Context context) {
        if (notificationCenter == null) {
            // The application context is used so the long-lived singleton does not hold on to the
            // caller's Activity.
            notificationCenter = new NotificationCenter(context.getApplicationContext());
        }
        return notificationCenter;
    }

    // Re-posts the current notification to the status bar.
    private void sendNotification(String msg) {
        mNotificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
    }

    public void postMessage(String newMessage) {
        mNotificationManager.cancel(NOTIFICATION_ID);
        notificationBuilder
                .setContentText(newMessage).setProgress(0, 0, false);
        mNotificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
    }

    public void progressUpdate(int value){
        // The value is read against a maximum of 100, so 40 shows the bar 40 percent full, beside
        // the text from the last postMessage.
        notificationBuilder.setProgress(100, value, false);
        mNotificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
    }
}
