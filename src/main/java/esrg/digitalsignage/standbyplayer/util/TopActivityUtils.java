package esrg.digitalsignage.standbyplayer.util;

import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Process;

import java.util.List;

/**
 * Finds the activity in the foreground, which needs the usage access permission on Android 5+.
 */
public class TopActivityUtils {

    private static final long EVENTS_WINDOW_MILLIS = 60 * 1000;

    /** True when the user has granted this app usage access. */
    public static boolean isStatAccessPermissionSet(Context context) {
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        return appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(),
                context.getPackageName()) == AppOpsManager.MODE_ALLOWED;
    }

    /**
     * The last activity moved to the foreground within the last minute, from the usage events;
     * without usage access, the top of the running tasks (only this app's own on Android 5+).
     * Null when none is known.
     */
    public static ComponentName getTopActivity(Context context, ActivityManager activityManager) {
        if (isStatAccessPermissionSet(context)) {
            UsageStatsManager usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
            long now = System.currentTimeMillis();
            UsageEvents events = usageStatsManager.queryEvents(now - EVENTS_WINDOW_MILLIS, now);
            UsageEvents.Event event = new UsageEvents.Event();
            ComponentName top = null;
            while (events.hasNextEvent()) {
                events.getNextEvent(event);
                if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND && event.getClassName() != null)
                    top = new ComponentName(event.getPackageName(), event.getClassName());
            }
            return top;
        }
        List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(1);
        return tasks == null || tasks.isEmpty() ? null : tasks.get(0).topActivity;
    }
}
