/*
 * Robolectric tests of the player's power saving. Each test sets power preferences and then sends
 * a time tick, a launch, a touch or a receiver broadcast, and checks the result through the
 * board's backlight status, the overlay view that EnergySavingService adds, the started activities
 * and the scheduled alarms. The helpers read shadows of the PlayerHost application's system
 * services: the activity manager's task list, the window manager's views, the alarm manager's
 * schedule and the queue of started activities. Tests clear that queue before an action, so a
 * later check sees only what the action started.
 */
package esrg.digitalsignage.standbyplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.smdt.SmdtManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;

import java.util.Calendar;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import esrg.digitalsignage.standbyplayer.services.AlarmPowerReceiver;
import esrg.digitalsignage.standbyplayer.services.EnergySavingService;
import esrg.digitalsignage.standbyplayer.services.powersaving.CheckDayOfWeek;
import esrg.digitalsignage.standbyplayer.services.powersaving.WakeUpAt;
import esrg.digitalsignage.standbyplayer.util.Utils;
import stubs.PlayerHost;

/** Job D22: power saving, from the sleep time (or a start inside it) to the wake alarm or five touches. */
@RunWith(RobolectricTestRunner.class)
public class PowerSavingTest {

    /**
     * The tests read and set the backlight through this one instance, with 0 as off and 1 as lit.
     */
    static final SmdtManager BOARD = new SmdtManager(null);

    /** The time now, not in a minute's last seconds, so that a step of the test stays in its minute. */
    static Calendar now() throws InterruptedException {
        // In a minute's last five seconds it waits six seconds, so 12:00:57 becomes 12:01:03 and
        // the caller has the whole next minute to work in.
        if (Calendar.getInstance().get(Calendar.SECOND) >= 55) {
            Thread.sleep(6000);
        }
        return Calendar.getInstance();
    }

    /** Power option 1: asleep from this minute for two minutes. */
    static void sleepFromNow() throws InterruptedException {
        Calendar sleep = now();
        // The clone keeps the sleep time unchanged while the wake time moves, so 10:15 sleeps and
        // 10:17 wakes.
        Calendar wake = (Calendar) sleep.clone();
        wake.add(Calendar.MINUTE, 2);
        PreferencesHelper prefs = new PreferencesHelper(PlayerHost.app());
        // Option 1 is the single daily window; the sleep and wake fields below are written out
        // together by the one save.
        prefs.setPowerOption(1);
        prefs.setPowerSleepHour(sleep.get(Calendar.HOUR_OF_DAY));
        prefs.setPowerSleepMinute(sleep.get(Calendar.MINUTE));
        prefs.setPowerWakeUpHour(wake.get(Calendar.HOUR_OF_DAY));
        prefs.setPowerWakeUpMinute(wake.get(Calendar.MINUTE));
        prefs.savePreferences();
    }

    /** The task on top of the device, as getRunningTasks reports it. */
    static void onTop(ComponentName activity) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = activity;
        // Setting the list replaces any earlier one, so only the last activity passed here is
        // reported on top.
        shadowOf((ActivityManager) PlayerHost.app().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
    }

    static View overlay() {
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(PlayerHost.app().getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            // The overlay is recognised by being a class nested in EnergySavingService; the first
            // such view is returned, and null means no overlay is shown.
            if (view.getClass().getEnclosingClass() == EnergySavingService.class) {
                return view;
            }
        }
        return null;
    }

    /** The pending alarm that targets this receiver or service. */
    static ShadowAlarmManager.ScheduledAlarm alarm(Class<?> target) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager()).getScheduledAlarms()) {
            // The match uses the explicit component of the pending intent's saved intent, and the
            // first match wins.
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(target.getName())) {
                return alarm;
            }
        }
        // Throwing instead of returning null lets callers use the alarm directly, and it makes
        // assertNotNull on the result an existence check.
        throw new AssertionError("no alarm for " + target.getName());
    }

    static AlarmManager alarmManager() {
        return (AlarmManager) PlayerHost.app().getSystemService(Context.ALARM_SERVICE);
    }

    /** Fires the alarm now, as the alarm manager does at its time (the host's clock does not reach wall-clock times). */
    static void fireAlarm(Class<?> target) {
        shadowOf(alarmManager()).fireAlarm(alarm(target));
    }

    static String nextStartedActivity() {
        Intent intent;
        // Each polled intent is consumed; intents with no component, such as a home intent, are
        // skipped, so the first explicit activity start is returned.
        while ((intent = shadowOf(PlayerHost.app()).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null) {
                return intent.getComponent().getClassName();
            }
        }
        return null;
    }

    /** The activity that the app starts within this many milliseconds, or null. */
    static String waitForStartedActivity(long millis) {
        String started = nextStartedActivity();
        // The host runs in 100 ms steps between polls, so 8000 allows at most 80 rounds and stops
        // as soon as a start shows up.
        for (long waited = 0; started == null && waited < millis; waited += 100) {
            PlayerHost.run(100);
            started = nextStartedActivity();
        }
        return started;
    }

    static void clearStartedActivities() {
        // The empty body drains every queued start.
        while (shadowOf(PlayerHost.app()).getNextStartedActivity() != null) {
        }
    }

    @Test
    public void sleepTimeCoversScreenUntilFiveTouches() throws Exception {
        PlayerHost.launch();
        PlayerHost.register("LICENSE-1", 1234, "reg-1");
        MainActivity activity = PlayerHost.launch();
        // The window starts this minute, so the time tick below finds the player inside it while
        // MainActivity is reported on top.
        sleepFromNow();
        onTop(activity.getComponentName());
        PlayerHost.app().sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        PlayerHost.run(200);

        assertTrue(Utils.isSleeping(PlayerHost.app()));
        assertTrue(new PreferencesHelper(PlayerHost.app()).isEnergySavingActive());
        assertEquals(0, BOARD.smdtGetLcdLightStatus());
        View overlay = overlay();
        assertNotNull(overlay);

        clearStartedActivities();
        for (int i = 0; i < 5; i++) {
            // Each touch is a new down event at (10, 10) from the touchscreen, and the fifth ends
            // the sleep.
            MotionEvent touch = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0);
            touch.setSource(InputDevice.SOURCE_TOUCHSCREEN);
            overlay.dispatchTouchEvent(touch);
        }
        PlayerHost.run(100);
        assertNull(overlay());
        assertEquals(1, BOARD.smdtGetLcdLightStatus());
        // After the touches the app starts a home-category intent rather than the player.
        assertTrue(shadowOf(PlayerHost.app()).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void startInsideWindowSleepsUntilWakeAlarm() throws Exception {
        PlayerHost.launch();
        PlayerHost.register("LICENSE-1", 1234, "reg-1");
        sleepFromNow();
        // Launching inside the window makes the activity finish at once, leaving the overlay and a
        // dark screen.
        MainActivity activity = PlayerHost.launch();

        assertTrue(activity.isFinishing());
        assertNotNull(overlay());
        assertEquals(0, BOARD.smdtGetLcdLightStatus());

        // the screen goes off while asleep: ScreenService's receiver lights it and brings the player back
        onTop(new ComponentName("com.android.launcher", "com.android.launcher.Launcher"));
        clearStartedActivities();
        PlayerHost.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        PlayerHost.run(100);
        assertEquals(1, BOARD.smdtGetLcdLightStatus());
        assertEquals(MainActivity.class.getName(), waitForStartedActivity(8000));

        // The test darkens the backlight itself, so the loop below can tell when the wake alarm
        // lights it again.
        BOARD.smdtSetLcdBackLight(0);
        clearStartedActivities();
        fireAlarm(WakeUpAt.class);
        // This waits up to 40 × 50 ms = 2 s and stops early once the backlight reads 1.
        for (int i = 0; i < 40 && BOARD.smdtGetLcdLightStatus() == 0; i++) {
            PlayerHost.run(50);
        }
        // The extra run lets the overlay removal and the activity start complete after the light
        // comes on.
        PlayerHost.run(100);
        assertNull(overlay());
        assertEquals(1, BOARD.smdtGetLcdLightStatus());
        assertFalse(new PreferencesHelper(PlayerHost.app()).isEnergySavingActive());
        assertEquals(MainActivity.class.getName(), nextStartedActivity());
    }

    @Test
    public void checkDayOfWeekPlansTomorrowsWakeUp() {
        PlayerHost.launch();
        PlayerHost.register("LICENSE-1", 1234, "reg-1");
        PlayerHost.launch();
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);
        // Calendar.SUNDAY is 1, so the index is DAY_OF_WEEK - 1; if tomorrow is Monday, 2 gives
        // "mon" and the keys become pref_power_mon_wake_up_hour and pref_power_mon_wake_up_minute.
        String day = new String[]{"sun", "mon", "tue", "wed", "thu", "fri", "sat"}[tomorrow.get(Calendar.DAY_OF_WEEK) - 1];
        // Option 2 is the per-weekday schedule, and it is written straight to the default shared
        // preferences that PreferencesHelper's constant points into.
        PreferenceManager.getDefaultSharedPreferences(PlayerHost.app()).edit().putInt(PreferencesHelper.PREF_POWER_OPTION, 2)
                .putInt("pref_power_" + day + "_wake_up_hour", 6).putInt("pref_power_" + day + "_wake_up_minute", 30).commit();

        PlayerHost.app().sendBroadcast(new Intent(PlayerHost.app(), CheckDayOfWeek.class));
        PlayerHost.run(50);
        Calendar wake = Calendar.getInstance();
        // The wake-up itself is an AlarmPowerReceiver alarm at 06:30, while the CheckDayOfWeek
        // alarm asserted below is the recurring check.
        wake.setTimeInMillis(alarm(AlarmPowerReceiver.class).triggerAtTime);
        assertEquals(6, wake.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, wake.get(Calendar.MINUTE));
        assertNotNull(alarm(CheckDayOfWeek.class));
    }

    @Test
    public void wakeAlarmWithNoTaskOfTheAppEndsEnergySaving() {
        PreferencesHelper prefs = new PreferencesHelper(PlayerHost.app());
        prefs.setPlayerOn(true);
        prefs.setPowerOption(1);
        prefs.setEnergySavingActive(true);
        prefs.savePreferences();
        // With an empty task list, the wake broadcast must still light the screen and clear the
        // energy-saving flag.
        shadowOf((ActivityManager) PlayerHost.app().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.emptyList());
        BOARD.smdtSetLcdBackLight(0);
        PlayerHost.app().sendBroadcast(new Intent(PlayerHost.app(), WakeUpAt.class));
        for (int i = 0; i < 40 && BOARD.smdtGetLcdLightStatus() == 0; i++) {
            PlayerHost.run(50);
        }
        assertEquals(1, BOARD.smdtGetLcdLightStatus());
        assertFalse(new PreferencesHelper(PlayerHost.app()).isEnergySavingActive());
    }

    @Test
    public void weekdayWakeUpThatHasPassedIsSetForNextWeek() {
        PreferencesHelper prefs = new PreferencesHelper(PlayerHost.app());
        prefs.setPowerOption(2);
        prefs.savePreferences();
        // 00:00 on today's weekday has already passed, so the alarm has to land a week ahead,
        // after the current time.
        new WakeUpAt().setAlarm1(PlayerHost.app(), 0, 0, Calendar.getInstance().get(Calendar.DAY_OF_WEEK));
        assertTrue(alarm(WakeUpAt.class).triggerAtTime > System.currentTimeMillis());
    }

    @Test
    public void noWakeUpCancelsTheOneSetBefore() {
        PreferencesHelper prefs = new PreferencesHelper(PlayerHost.app());
        prefs.setPowerOption(1);
        prefs.setPowerWakeUpHour(7);
        prefs.setPowerWakeUpMinute(30);
        prefs.savePreferences();
        Utils.createPowerAlarms(PlayerHost.app());
        assertNotNull(alarm(WakeUpAt.class));
        // Moving the wake time to 00:01 and creating the alarms again must remove the 07:30
        // WakeUpAt alarm, so the loop checks every scheduled alarm.
        prefs.setPowerWakeUpHour(0);
        prefs.setPowerWakeUpMinute(1); // 00:01: no wake-up
        prefs.savePreferences();
        Utils.createPowerAlarms(PlayerHost.app());
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager()).getScheduledAlarms()) {
            assertFalse(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(WakeUpAt.class.getName()));
        }
    }

    @Test
    public void wakeAlarmResetSignalSetsTheWakeUp() {
        PlayerHost.launch();
        // The local broadcast carries the new wake time as extras, and run(0) lets the queued
        // receiver set the AlarmPowerReceiver alarm for 06:30.
        LocalBroadcastManager.getInstance(PlayerHost.app()).sendBroadcast(new Intent("Reset_Wake_Alarm")
                .putExtra("startingHour", 6).putExtra("startingMinute", 30));
        PlayerHost.run(0);
        Calendar wake = Calendar.getInstance();
        wake.setTimeInMillis(alarm(AlarmPowerReceiver.class).triggerAtTime);
        assertEquals(6, wake.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, wake.get(Calendar.MINUTE));
    }
}
