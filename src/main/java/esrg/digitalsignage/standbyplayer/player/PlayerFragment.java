/*
 * Hosts the player screen: it inflates the player layout, shows its center area, and places a
 * TemplatePlayer fragment into a content frame. While the fragment is resumed, a ClockReceiver
 * listens for the system's once-a-minute time tick. On each tick it reads the power settings and
 * checks whether the current hour and minute equal the configured sleep time, either one time for
 * every day or one per weekday. On a match, and only when this app's activity is in front, it
 * stores that energy saving is active and pauses the application. onResume registers the receiver
 * and onPause unregisters it, so sleep checks only happen while the fragment is resumed.
 */
package esrg.digitalsignage.standbyplayer.player;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import esrg.digitalsignage.standbyplayer.PreferencesHelper;
import esrg.digitalsignage.standbyplayer.R;
import esrg.digitalsignage.standbyplayer.util.Utils;

import java.util.Calendar;

public class PlayerFragment extends Fragment {

    public TemplatePlayer templatePlayer;
    Activity activity;
    DisplayMetrics displayMetrics;
    LinearLayout centerLayout;

    private ClockReceiver clockReceiver;

    IntentFilter timeTickFilter;

    /**
     * Compares only hour and minute against the current time. Because ticks come once per minute,
     * a sleep time of 22:30 matches exactly on the 22:30 tick. If that tick arrives while the
     * receiver is unregistered, the check does not happen that day.
     */
    void enterEnergySavingAt(Context context, int sleepHour, int sleepMinute) {

        PreferencesHelper preferencesHelper = new PreferencesHelper(context);
        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(System.currentTimeMillis());

        if (now.get(Calendar.HOUR_OF_DAY) == sleepHour && now.get(Calendar.MINUTE) == sleepMinute) {
            // Looks at the top activity of the most recent task, so energy saving starts only if
            // an activity whose class name contains the app's package prefix is in front.
            ActivityManager am = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
            ComponentName componentInfo = am.getRunningTasks(1).get(0).topActivity;
            if (componentInfo.getClassName().contains("esrg.digitalsignage.standbyplayer")) {
                // The flag is saved before pausing, so the stored state already shows energy
                // saving when the application pauses.
                preferencesHelper.setEnergySavingActive(true);
                preferencesHelper.savePreferences();
                Utils.writeToLog(context, PlayerFragment.class.getName(), "Starting Energy Saving.");
                Utils.pauseApplication(getActivity());
            }
        }
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.player_layout, container, false);

        // Hardware acceleration is requested for the whole activity window, only on API 17 and
        // above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }

        activity = getActivity();
		displayMetrics = new DisplayMetrics();
		
		// Fills the field with the default display's size and density.
		activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        centerLayout = (LinearLayout) view.findViewById(R.id.linear_layout_center);
        centerLayout.setVisibility(View.VISIBLE);

        // Built here but used in onResume; the fragment lifecycle runs onCreateView before
        // onResume, so the filter exists by then.
        timeTickFilter = new IntentFilter();
        timeTickFilter.addAction(Intent.ACTION_TIME_TICK);

		return view;
	}

	@Override
	public void onDestroy() {
        try {
            // onPause normally unregisters and nulls the receiver already. The null check avoids a
            // second unregister, which Android rejects with an exception; any exception is caught
            // and logged.
            if (clockReceiver != null) {
                getActivity().unregisterReceiver(clockReceiver);
                clockReceiver = null;
            }
        } catch (Exception ex) {
            Utils.writeToLog(getActivity(), PlayerFragment.class.getName(), ex.toString());
        }
        super.onDestroy();
	}

    @Override
    public void onPause() {
        super.onPause();
        try {
            if (clockReceiver != null) {
                getActivity().unregisterReceiver(clockReceiver);
                clockReceiver = null;
            }
        } catch (Exception ex) {
            Utils.writeToLog(getActivity(), PlayerFragment.class.getName(), ex.toString());
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // onPause sets the field to null, so each resume creates a new receiver and registers it.
        if (clockReceiver == null) {
            clockReceiver = new ClockReceiver();
        }
        getActivity().registerReceiver(clockReceiver, timeTickFilter);
    }

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Uses the activity's fragment manager, so the container id is resolved in the activity's
		// view hierarchy when the commit runs. The transaction is added to the back stack under
		// the name "TemplatePlayer".
		templatePlayer = new TemplatePlayer();
        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content_frame_media_item_player, templatePlayer).setTransitionStyle(FragmentTransaction.TRANSIT_NONE).addToBackStack("TemplatePlayer").commit();
	}
	
	/**
	 * Does nothing until onViewCreated has created the TemplatePlayer.
	 */
	public void playerPause() {
		if (templatePlayer != null)
			templatePlayer.pausePlayer();
	}

    /**
     * Non-static inner class, so each tick can call the enclosing fragment's enterEnergySavingAt.
     */
    class ClockReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (action.compareTo(Intent.ACTION_TIME_TICK) == 0) {

                // Preferences are read again on every tick, so changed power settings take effect
                // at the next minute. Power options other than 1 or 2 do nothing.
                PreferencesHelper preferencesHelper = new PreferencesHelper(context);
                // 1: one daily sleep time, 2: a sleep time per weekday
                if (preferencesHelper.getPowerOption() == 1) {

                    enterEnergySavingAt(context, preferencesHelper.getPowerSleepHour(), preferencesHelper.getPowerSleepMinute());

                } else if (preferencesHelper.getPowerOption() == 2) {

                    Calendar now = Calendar.getInstance();
                    now.setTimeInMillis(System.currentTimeMillis());

                    // Calendar numbers weekdays from SUNDAY = 1 to SATURDAY = 7. For example, on a
                    // Wednesday the value is 4, which selects the Wednesday sleep time.
                    switch (now.get(Calendar.DAY_OF_WEEK)) {
                        case 1: {
                            enterEnergySavingAt(context, preferencesHelper.getPowerSunSleepHour(), preferencesHelper.getPowerSunSleepMinute());
                            break;
                        }
                        case 2: {
                            enterEnergySavingAt(context, preferencesHelper.getPowerMonSleepHour(), preferencesHelper.getPowerMonSleepMinute());
                            break;
                        }
                        case 3: {
                            enterEnergySavingAt(context, preferencesHelper.getPowerTueSleepHour(), preferencesHelper.getPowerTueSleepMinute());
                            break;
                        }
                        case 4: {
                            enterEnergySavingAt(context, preferencesHelper.getPowerWedSleepHour(), preferencesHelper.getPowerWedSleepMinute());
                            break;
                        }
                        case 5: {
                            enterEnergySavingAt(context, preferencesHelper.getPowerThuSleepHour(), preferencesHelper.getPowerThuSleepMinute());
                            break;
                        }
                        case 6: {
                            enterEnergySavingAt(context, preferencesHelper.getPowerFriSleepHour(), preferencesHelper.getPowerFriSleepMinute());
                            break;
                        }
                        case 7: {
                            enterEnergySavingAt(context, preferencesHelper.getPowerSatSleepHour(), preferencesHelper.getPowerSatSleepMinute());
                            break;
                        }
                    }

                }
            }
        }
    }
}
