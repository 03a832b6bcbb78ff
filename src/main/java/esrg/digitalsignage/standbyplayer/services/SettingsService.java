package esrg.digitalsignage.standbyplayer.services;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;

import esrg.digitalsignage.standbyplayer.PreferencesHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * SettingsService
 * Started every second by MainActivity's alarm. It compares the stored settings with those it saw
 * last, and sends "settings_changed" when any changed and "reboot_changed" when the daily reboot
 * did (TemplatePlayer then reloads its settings, or builds its schedule again).
 */
public class SettingsService extends Service {

    private static Map<String, ?> lastSettings;
    private static String lastReboot;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        Map<String, ?> settings = new HashMap<>(preferences.getAll());
        String reboot = settings.get(PreferencesHelper.PREF_REBOOT) + " " + settings.get(PreferencesHelper.PREF_REBOOT_HOUR)
                + ":" + settings.get(PreferencesHelper.PREF_REBOOT_MINUTE);

        if (lastSettings != null && !lastSettings.equals(settings)) {
            sendBroadcast(new Intent("settings_changed"));
        }
        if (lastReboot != null && !lastReboot.equals(reboot)) {
            sendBroadcast(new Intent("reboot_changed"));
        }
        lastSettings = settings;
        lastReboot = reboot;

        stopSelf(startId);
        return START_NOT_STICKY;
    }
}
