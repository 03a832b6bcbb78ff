// Stand-in for the push service's SDK (not served by any registry), not the real one. It makes a
// device token once (random hex) and keeps it in the app's SharedPreferences. It has no push
// service to connect to: pushes reach the app as the service delivers them, as a broadcast to
// network.PushReceiver with the String extra "message" and the int extra "command_id", which runs
// and tests send themselves.
package me.pushy.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;

import me.pushy.sdk.model.PushyDeviceCredentials;

public class Pushy {

    private static final String PREFERENCES = "pushy_stand_in";
    private static final String KEY_TOKEN = "token";

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /** Returns this device's token, made and kept the first time. */
    public static synchronized String register(Context context) throws Exception {
        String token = preferences(context).getString(KEY_TOKEN, null);
        if (token == null) {
            byte[] bytes = new byte[16];
            new SecureRandom().nextBytes(bytes);
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                sb.append(String.format("%02x", b));
            }
            token = sb.toString();
            preferences(context).edit().putString(KEY_TOKEN, token).commit();
        }
        return token;
    }

    public static boolean isRegistered(Context context) {
        return preferences(context).getString(KEY_TOKEN, null) != null;
    }

    /**
     * The real SDK connects to the push service here. The stand-in has none: pushes arrive as
     * broadcasts to network.PushReceiver.
     */
    public static void listen(Context context) {
    }

    /** The kept token, or null when the device is not registered. */
    public static PushyDeviceCredentials getDeviceCredentials(Context context) {
        String token = preferences(context).getString(KEY_TOKEN, null);
        return token == null ? null : new PushyDeviceCredentials(token);
    }
}
