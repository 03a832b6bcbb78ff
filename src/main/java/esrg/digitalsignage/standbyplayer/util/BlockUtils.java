/*
 * Keeps a list of strings in the default shared preferences under the key "applist", and checks
 * whether a given service class is among the running services.
 */
package esrg.digitalsignage.standbyplayer.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class BlockUtils {

    public static ArrayList<String> getBlockList(Context context){
        ArrayList<String> blockList = new ArrayList<>();

        SharedPreferences mSharedPreference = PreferenceManager.getDefaultSharedPreferences(context);
        // With a null default, an absent key leaves the empty list built above, so callers never
        // get null.
        Set<String> yourSet = mSharedPreference.getStringSet("applist", null);
        if (yourSet != null){
            blockList = new ArrayList<>(yourSet);
        }
        return blockList;
    }

    /* Used to determine if the BlockService is running */
    public static boolean isBlockServiceRunning(Context c, Class<?> cls){
        return isMyServiceRunning(c, cls);
    }
    public static void save(Context c, ArrayList<String> list) {
        SharedPreferences mSharedPreference = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor editor = mSharedPreference.edit();
        // Stored as a set, so duplicates collapse and list order is lost; getBlockList returns the
        // entries in set order.
        Set<String> blocked_apps = new HashSet<String>(list);
        editor.putStringSet("applist", blocked_apps);
        // commit writes before returning, so a getBlockList call right after sees the new list.
        editor.commit();
    }

    private static boolean isMyServiceRunning(Context context, Class<?> cls) {
        ActivityManager manager = (ActivityManager) (context.getSystemService(Context.ACTIVITY_SERVICE));
        // Integer.MAX_VALUE asks for every running service; the match is by fully qualified class
        // name only.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (cls.getName().equals( service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
