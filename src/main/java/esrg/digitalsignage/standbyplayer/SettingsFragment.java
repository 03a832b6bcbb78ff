/*
 * Settings screen for the player. It loads saved options into boolean fields and check images,
 * lets the user toggle them, and on Save writes them to PreferencesHelper and the
 * "server_preference" SharedPreferences file, optionally sends reboot and server data to an SBP
 * manager, and then restarts the app. Unregistering sends an HTTP DELETE and then clears local
 * state. Resuming the fragment registers a receiver that captures and uploads a screenshot on a
 * "screen_shoot" broadcast, and posts a call to Utils.pauseApplication after two minutes. Pausing
 * unregisters the receiver and cancels that call. When a register file exists, a seven-second
 * countdown clicks Save automatically unless the user stops it.
 */
package esrg.digitalsignage.standbyplayer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import esrg.digitalsignage.standbyplayer.bean.ProofOfPlayItem;
import esrg.digitalsignage.standbyplayer.network.AppController;
import esrg.digitalsignage.standbyplayer.network.MultipartRequest;
import esrg.digitalsignage.standbyplayer.services.BackgroundManager;
import esrg.digitalsignage.standbyplayer.services.CustomRetryPolicy;
import esrg.digitalsignage.standbyplayer.services.DeviceAdmin;
import esrg.digitalsignage.standbyplayer.singleton.CommandsArrayListSingleton;
import esrg.digitalsignage.standbyplayer.util.DeviceMetrics;
import esrg.digitalsignage.standbyplayer.util.Globals;
import esrg.digitalsignage.standbyplayer.util.TopActivityUtils;
import esrg.digitalsignage.standbyplayer.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every toggle image, button and the Save button route through the single onClick below, which
 * switches on the view id. Toggles only change in-memory fields and images; nothing is persisted
 * until the Save case runs.
 */
public class SettingsFragment extends Fragment implements View.OnClickListener{

	/**
	 * Points at the DeviceAdmin receiver, built once in onCreateView. Both the activation request
	 * and removeActiveAdmin use it, so the enable and disable paths refer to the same admin
	 * component.
	 */
	ComponentName adminComponent;

    /**
     * Private "server_preference" file. It is read for the server address, the local-UUID flag and
     * the "isRegIDLocal" push mode.
     */
    SharedPreferences serverPrefs;
    /**
     * Single editor created in onCreateView. Its "isRegIDLocal" change is committed only in the
     * Save case.
     */
    SharedPreferences.Editor serverPrefsEditor;

	/**
	 * Loaded once when the view is created and used to seed the UI. The Save case writes through a
	 * fresh local PreferencesHelper made in onClick, not through this field.
	 */
	PreferencesHelper preferencesHelper;
	
	Button saveButton;
	Button infoButton;
	Button recycleButton;
	Button resetButton;
	Button unregisterButton;
	Button chooseAppButton;
    Button intervalButton;
	
	ImageView playerOnCheck;
	ImageView appProtectionCheck;
	ImageView userInteractiveCheck;
	ImageView openAppCheck;
    private ScreenShotReceiver screenShotReceiver;
    ImageView pushNotificationsCheck;
	
	TextView appOnExitText;
    TextView checkCommandsIntervalText;
	
	/**
	 * Daily reboot flag. It is seeded from preferences and flipped by the daily reboot check
	 * image.
	 */
	boolean rebootEnabled = false;
	LinearLayout dailyRebootLayout;
	ImageView dailyRebootCheck;
	
	ImageView rebootTimeShowCheck;
	/**
	 * Whether the reboot TimePicker is expanded. It starts false, so the first tap on the eye icon
	 * shows the picker.
	 */
	boolean rebootTimeShown;
	LinearLayout rebootTimeLayout;
	TextView rebootTimeText;
	TimePicker rebootTimePicker;
	int rebootHour;
	int rebootMinute;
	
	TextView playerDescriptionEdit;

    /**
     * Working copies of the toggles. The matching check image shows checkblack when a flag is true
     * and solid_black when it is false.
     */
    boolean playerOn = false;
	boolean appProtection = false;
	boolean userInteraction = false;
	boolean openAppOnExit = false;
	/**
	 * Starts true but is reassigned in onCreateView only when the notification section is shown.
	 * Otherwise Save still reads this default.
	 */
	boolean pushyEnabled = true;
	
	boolean master = false;
	ImageView masterCheck;
	LinearLayout masterIpLayout;
	TextView masterIpEdit;

	LinearLayout settingsMenuLayout;
    LinearLayout notificationTypeLayout;

    LinearLayout timeIntervalLayout;
	
	LinearLayout appOnExitTimeoutLayout;
	Spinner appExitSpinner;
	
	/**
	 * Package launched on exit. An empty string means none, and onCreateView sets openAppOnExit
	 * only when this is non-empty.
	 */
	String appOnExitPackage = "";
	/**
	 * Written by the auto-register timer through setCountDown and exposed through getCountDown.
	 */
	String countDown = "";

    /**
     * Created in onCreateView and posted in onResume with a 120000 ms delay (two minutes). onPause
     * removes the runnable, so it fires only after two uninterrupted minutes in the resumed state.
     */
    Handler pauseHandler;
    Runnable pauseRunnable;
	
	public SettingsFragment() {
		
	}

	@Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {	
			
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        View rootView = inflater.inflate(
                R.layout.fragment_settings, container, false);

        adminComponent = new ComponentName(getActivity(), DeviceAdmin.class);

        serverPrefs = getActivity().getSharedPreferences("server_preference", Context.MODE_PRIVATE);
        serverPrefsEditor = serverPrefs.edit();

		preferencesHelper = new PreferencesHelper(getActivity());

		// READ SAVED PREFERENCES
		
		playerOn = preferencesHelper.isPlayerOn();
		appProtection = preferencesHelper.isAppProtection();
		userInteraction = preferencesHelper.isUserInteraction();
		appOnExitPackage = preferencesHelper.getPrefAppOnExit();

		master = preferencesHelper.getMaster();

        // Recomputed on every view creation and saved at once, so the daily reboot section below
        // reflects whether the manager is present now.
        preferencesHelper.setSbpmanager(Utils.spbManagerExists(getActivity()));
        preferencesHelper.savePreferences();
		
		// Exit-app mode is implied by a stored package. For example, an empty string leaves the
		// flag false and the section hidden.
		if (appOnExitPackage.length() > 0) 
			openAppOnExit = true;

		saveButton = (Button) rootView.findViewById(R.id.buttonSave);
		saveButton.setOnClickListener(this);
		
		infoButton = (Button) rootView.findViewById(R.id.buttonInfo);
		infoButton.setOnClickListener(this);

		recycleButton = (Button) rootView.findViewById(R.id.buttonRecycle);
		recycleButton.setOnClickListener(this);
		
		resetButton = (Button) rootView.findViewById(R.id.buttonReset);
		resetButton.setOnClickListener(this);

		unregisterButton = (Button) rootView.findViewById(R.id.buttonUnregister);
		unregisterButton.setOnClickListener(this);
		
		chooseAppButton = (Button) rootView.findViewById(R.id.buttonChooseApp);
		chooseAppButton.setOnClickListener(this);
		
		playerOnCheck = (ImageView) rootView.findViewById(R.id.imageViewPlayerOnCheck);
		playerOnCheck.setImageResource(playerOn ? R.drawable.checkblack : R.drawable.solid_black);
		playerOnCheck.setOnClickListener(this);

		masterCheck = (ImageView) rootView.findViewById(R.id.imageViewMaster);
		masterCheck.setImageResource(master ? R.drawable.checkblack : R.drawable.solid_black);
		masterCheck.setOnClickListener(this);

		masterIpLayout = (LinearLayout) rootView.findViewById(R.id.linearLayoutMasterIp);
		masterIpEdit = (EditText) rootView.findViewById(R.id.editTextMasterIp);
		
		if (master) {
			masterIpLayout.setVisibility(View.VISIBLE);
			String localIp = DeviceMetrics.getLocalIpAddress();
			String[] ip_elem = (localIp != null ? localIp : "127.0.0.1").split("\\.");
			String ip = ip_elem[0] + "." + ip_elem[1] + "." + ip_elem[2] + ".255";
			masterIpEdit.setText(ip);
		}

		notificationTypeLayout = (LinearLayout) rootView.findViewById(R.id.notification_type_layout);
       // The push option is hidden when the player uses a local UUID or the stored server address
       // equals the default (a missing key also yields the default). In that case
       // pushNotificationsCheck stays null and no click listener is attached.
       if (serverPrefs.getBoolean("isLocalUUID", false) || serverPrefs.getString("server_address", "https://signage-server.example").equals("https://signage-server.example")) {
           notificationTypeLayout.setVisibility(View.GONE);
       } else {
           notificationTypeLayout.setVisibility(View.VISIBLE);

           pushNotificationsCheck = (ImageView) rootView.findViewById(R.id.imageViewAllowPushNotificationsCheck);
           // A missing "isRegIDLocal" key reads as "pushy", so push is checked by default for a
           // non-default server. Only the stored value "pushy" checks it.
           if (serverPrefs.getString("isRegIDLocal", "pushy").equals("pushy") && !serverPrefs.getString("server_address", "https://signage-server.example").equals("https://signage-server.example")) {
               pushyEnabled = true;
               pushNotificationsCheck.setImageResource(R.drawable.checkblack);
           } else {
               pushyEnabled = false;
               pushNotificationsCheck.setImageResource(R.drawable.solid_black);
           }
           pushNotificationsCheck.setOnClickListener(this);
       }
		
		appProtectionCheck = (ImageView) rootView.findViewById(R.id.imageViewAppProtectionCheck);
		appProtectionCheck.setImageResource(appProtection ? R.drawable.checkblack : R.drawable.solid_black);
		appProtectionCheck.setOnClickListener(this);
		
		userInteractiveCheck = (ImageView) rootView.findViewById(R.id.imageViewUserInteractiveCheck);
		userInteractiveCheck.setImageResource(userInteraction ? R.drawable.checkblack : R.drawable.solid_black);
		userInteractiveCheck.setOnClickListener(this);
		
		openAppCheck = (ImageView) rootView.findViewById(R.id.imageViewOpenAppCheck);
		openAppCheck.setImageResource(openAppOnExit ? R.drawable.checkblack : R.drawable.solid_black);
		openAppCheck.setOnClickListener(this);
		
		appOnExitTimeoutLayout = (LinearLayout) rootView.findViewById(R.id.linearLayoutAppOnExitTimeout);
		appExitSpinner = (Spinner) rootView.findViewById(R.id.appOnExitSpinner);

		appOnExitTimeoutLayout.setVisibility(openAppOnExit ? View.VISIBLE : View.GONE);
		
		if (openAppOnExit) {
			// Timeouts are stored in milliseconds while spinner items are seconds as text, so
			// 30000 becomes 30 and selects the item "30". A value with no matching item selects
			// index 0 through getIndex.
			appExitSpinner.setSelection(getIndex(appExitSpinner, preferencesHelper.getPrefAppOnExitTimeout() / 1000));
		}
		
		appOnExitText = (TextView) rootView.findViewById(R.id.textViewAppOnExit);
		if (openAppOnExit) {
			appOnExitText.setText(getString(R.string.app_str) + getAppLabel(appOnExitPackage));
		}
		
		dailyRebootLayout = (LinearLayout) rootView.findViewById(R.id.linearLayoutDailyReboot);

		// Daily reboot settings are offered only when the SBP manager flag saved just above is
		// true.
		if (preferencesHelper.isSbpmanager())
			dailyRebootLayout.setVisibility(View.VISIBLE);
		else
			dailyRebootLayout.setVisibility(View.GONE);

		rebootEnabled = preferencesHelper.isReboot();
		rebootHour = preferencesHelper.getRebootHour();
		rebootMinute = preferencesHelper.getRebootMinute();
		rebootTimeLayout = (LinearLayout) rootView.findViewById(R.id.linearLayoutRebootTime);
		rebootTimeLayout.setVisibility(rebootEnabled ? View.VISIBLE : View.GONE);

		rebootTimeText = (TextView) rootView.findViewById(R.id.textViewRebootTime);
		// Zero-padded 24-hour label. For example, hour 3 and minute 5 render as " 03:05" after the
		// reboot_at string.
		rebootTimeText.setText(getString(R.string.reboot_at) + String.format(" %02d:%02d", rebootHour, rebootMinute));
		
		dailyRebootCheck = (ImageView) rootView.findViewById(R.id.imageViewDailyReboot);
		dailyRebootCheck.setImageResource(rebootEnabled ? R.drawable.checkblack : R.drawable.solid_black);
		dailyRebootCheck.setOnClickListener(this);
		
		rebootTimeShowCheck = (ImageView) rootView.findViewById(R.id.imageViewRebootTimeShow);
		rebootTimeShowCheck.setOnClickListener(this);
		rebootTimePicker = (TimePicker) rootView.findViewById(R.id.timePickerRebootTime);
		// The picker is seeded from the saved time. Save reads the picker, not rebootHour or
		// rebootMinute, so picker changes are what get persisted.
		rebootTimePicker.setCurrentHour(rebootHour);
		rebootTimePicker.setCurrentMinute(rebootMinute);
		rebootTimePicker.setIs24HourView(true);
		// Only refreshes the label while the user scrolls. The chosen time is read from the picker
		// when Save runs.
		rebootTimePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
			
			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
				rebootTimeText.setText(getString(R.string.reboot_at) + String.format(" %02d:%02d", hourOfDay, minute));
			}
		});
		
		playerDescriptionEdit = (EditText) rootView.findViewById(R.id.editTextPlayerDescription);

        // A stored description of "-" is treated like an empty one and shows a blank field.
        if (!preferencesHelper.getPlayerDescription().equals("") && !preferencesHelper.getPlayerDescription().equals("-"))
            playerDescriptionEdit.setText(preferencesHelper.getPlayerDescription());
        else
            playerDescriptionEdit.setText("");

        playerDescriptionEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;

                // On the keyboard's Next action the soft keyboard is hidden and the event is
                // reported as handled. Any other action returns false and keeps its default
                // behaviour.
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    // Hide the keyboard
                    InputMethodManager inputManager = (InputMethodManager) getActivity().
                            getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(playerDescriptionEdit.getWindowToken(), 0);

                    handled = true;
                }
                return handled;
            }
        });

		settingsMenuLayout = (LinearLayout) rootView.findViewById(R.id.linearLayoutSettingsMenu);
		// Tapping the menu background hides the keyboard opened by the description field.
		settingsMenuLayout.setOnClickListener(new View.OnClickListener() {

		    @Override
		    public void onClick(View view) {
		    	InputMethodManager inputManager = (InputMethodManager) getActivity().
		                getSystemService(Context.INPUT_METHOD_SERVICE);
		        inputManager.hideSoftInputFromWindow(playerDescriptionEdit.getWindowToken(), 0);
		    }
		});

        checkCommandsIntervalText = (TextView) rootView.findViewById(R.id.textview_check_cmds_interval);
        checkCommandsIntervalText.setText(getString(R.string.commands_check_interval));

		timeIntervalLayout = (LinearLayout) rootView.findViewById(R.id.layout_time_interval);
        intervalButton = (Button) rootView.findViewById(R.id.button_interval);

        // The interval section appears only for a non-default server address. A positive value
        // from the interval text file wins. Otherwise the preference value is shown. For example,
        // a file value of 5 shows 5, while 0 falls back to the preference.
        if (!serverPrefs.getString("server_address", "https://signage-server.example").equals("https://signage-server.example")) {
            timeIntervalLayout.setVisibility(View.VISIBLE);
            int storedInterval = Integer.parseInt(Utils.getIntervalFromTextFile(getActivity()));
            intervalButton.setText(String.valueOf(storedInterval > 0 ? storedInterval : preferencesHelper.getUser_check_commands_interval()));
            intervalButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                   show_number_dialog();
                }
            });
        }

        // A Handler built here is bound to the main looper, so the pause call runs on the UI
        // thread.
        pauseHandler = new Handler();
        pauseRunnable = new Runnable() {
           @Override
           public void run() {
            Utils.pauseApplication(getActivity());
           }
        };

        // Auto-registration runs only when a register file exists and a real description is
        // stored. The 7000 ms timer ticks every second and, when it finishes, clicks Save, which
        // persists everything and restarts the app.
        if (Utils.registerFileExists(preferencesHelper) && !preferencesHelper.getPlayerDescription().equals("-") && !preferencesHelper.getPlayerDescription().equals("")) {
            final CountDownTimer timer = new CountDownTimer(7000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    setCountDown(String.valueOf(TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished))));
                }

                @Override
                public void onFinish() {
                    saveButton.performClick();

                }
            }.start();

            // The positive button cancels the timer and stops the automatic save. The negative
            // button only closes the dialog, so the countdown keeps running.
            AlertDialog alertDialog = new AlertDialog.Builder(getContext())
                    .setTitle("Stop auto register")
                    .setMessage("Player will register automatically with default values!")
                    .setPositiveButton("Stop auto register!", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            timer.cancel();
                        }
                    })
                    .setNegativeButton(android.R.string.no, null)
                    .create();

            alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                // This is 1000 ms shorter than the 7000 ms register timer, so the dialog closes
                // itself about a second before Save is clicked.
                private static final int AUTO_DISMISS_MILLIS = 6000;

                @Override
                public void onShow(final DialogInterface dialog) {
                    // Only the negative button is relabelled with a live countdown, making it read
                    // as the default choice.
                    final Button defaultButton = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE);

                    new CountDownTimer(AUTO_DISMISS_MILLIS, 100) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                            // The +1 makes the label count down from 6 to 1 instead of 5 to 0. For
                            // example, 5900 ms remaining gives 5 seconds, shown as "OK (6)". It
                            // refreshes every 100 ms.
                            defaultButton.setText(String.format(
                                    Locale.getDefault(), "%s (%d)",
                                    "OK",
                                    TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) + 1
                            ));
                        }
                        @Override
                        public void onFinish() {
                            // The user may already have closed the dialog, so it is dismissed only
                            // when it is still showing.
                            if (((AlertDialog) dialog).isShowing()) {
                                dialog.dismiss();
                            }
                        }
                    }.start();
                }
            });
            alertDialog.show();
        }
		
		return rootView;
	}

	@Override
    public void onDestroy() {
        // Unregistering a receiver that is not registered throws, so failures are logged instead
        // of crashing. onPause normally nulls the field first, and then this block does nothing.
        try {
            if (screenShotReceiver != null) {
                getActivity().unregisterReceiver(screenShotReceiver);
                screenShotReceiver = null;
            }
        } catch (Exception e) {
            Utils.writeToLog(getActivity(), SettingsFragment.class.getName(), e.toString());
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Cancels the pending pause call so it never fires while the fragment is not resumed.
        if (this.pauseHandler != null)
            this.pauseHandler.removeCallbacks(this.pauseRunnable);
        super.onPause();

        // Pairs with the registration in onResume so the receiver is active only while the
        // fragment is in the foreground. Nulling the field lets onDestroy skip a second
        // unregister.
        try {
            if (screenShotReceiver != null) {
                getActivity().unregisterReceiver(screenShotReceiver);
                screenShotReceiver = null;
            }
        } catch (Exception e) {
            Utils.writeToLog(getActivity(), SettingsFragment.class.getName(), e.toString());
        }
    }

    @Override
	public void onResume() {
        if (this.pauseHandler != null)
            this.pauseHandler.postDelayed(this.pauseRunnable, 120000);
		super.onResume();

        // After onPause the field is always null, so every resume registers a new receiver
        // instance for the "screen_shoot" action.
        if (screenShotReceiver == null)
            screenShotReceiver = new ScreenShotReceiver();

        getActivity().registerReceiver(screenShotReceiver, new IntentFilter("screen_shoot"));
	}
	
	/**
	 * Linear scan comparing each item's text with the value, ignoring case. It returns the first
	 * match, or 0 when nothing matches. For example, 45 with items "10","30","60" returns 0.
	 */
	private int getIndex(Spinner spinner, Integer value){
		 
		int index = 0;
		for (int i=0;i<spinner.getCount();i++){
			if (spinner.getItemAtPosition(i).toString().equalsIgnoreCase(String.valueOf(value))){
				index = i;
				break;
			}
		}

		return index;
	}
	
	/**
	 * Resolves a package name to its display label. An unknown or uninstalled package is caught
	 * and yields "", so callers show just the prefix.
	 */
	String getAppLabel(String pkgName) {
		   ApplicationInfo app = null;
		   PackageManager pm = new ContextWrapper(getActivity()).getPackageManager();
		   try {
		       app = pm.getApplicationInfo(pkgName, 0);
		   }
		   catch (final PackageManager.NameNotFoundException e) {
		   }

		   return (String) (app != null ? pm.getApplicationLabel(app) : "");
	}
	
	/**
	 * Builds a cancellable dialog listing platform and hardware details, one "label + value" pair
	 * per line, all gathered through DeviceMetrics when the dialog opens.
	 */
	public void deviceInfo(){
		
        final Dialog _infoDialog = new Dialog(getActivity());
        _infoDialog.setContentView(R.layout.info_dialog);
        _infoDialog.setTitle(getString(R.string.info));
        _infoDialog.setCancelable(true);

        // set the custom dialog components - text and button
        TextView text = (TextView) _infoDialog.findViewById(R.id.textViewInfo);
        text.setText(getString(R.string.android_version) + DeviceMetrics.getAndroidVersion() + "\n" +
                     getString(R.string.app_version) + DeviceMetrics.getAppVersionName(getActivity()) + "\n" +
        			 getString(R.string.manufacturer) + DeviceMetrics.getDeviceManufacturer() + "\n" + 
                     getString(R.string.model) + DeviceMetrics.getModel() + "\n" +
                     getString(R.string.device_type) + DeviceMetrics.getDeviceType(getActivity()) + "\n" +
        			 getString(R.string.imei) + DeviceMetrics.getIMEI(getActivity()) + "\n" +
    				 getString(R.string.ip_address) + DeviceMetrics.getLocalIpAddress() + "\n" +
    				 getString(R.string.product_number) + DeviceMetrics.getProductNumber(getActivity()) + "\n" +
    				 getString(R.string.screeen_resolution) + DeviceMetrics.getScreenResolution(getActivity()) + "\n" +
    				 getString(R.string.mac_address) + DeviceMetrics.getMacAddress(getActivity()) + "\n" +
                     getString(R.string.wifi_strength) + DeviceMetrics.getWifiStrength(getActivity())
        		);
        
        Button dismissButton = (Button) _infoDialog.findViewById(R.id.buttonDismiss);
        // if button is clicked, close the custom dialog
        dismissButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	_infoDialog.dismiss();
            }
        });

        _infoDialog.show();
	}
	
	public String getCountDown() {
        return countDown;
    }

    /**
     * Lists only apps that have a launch intent. Concatenating a null intent with "" gives the
     * text "null", and those packages are dropped.
     */
    void showAppChooser() {
        PackageManager pm = new ContextWrapper(getActivity()).getPackageManager();        
        List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
        List<ApplicationInfo> validpackages = new ArrayList<ApplicationInfo>();
        for(ApplicationInfo pk:packages){
        	String isLaunchable = pm.getLaunchIntentForPackage(pk.packageName)+"";        	
        	if(!isLaunchable.contains("null")){
        		validpackages.add(pk);
        	}        	
        }

        // labels and appPkgs are parallel arrays filled in the same order, so the index the dialog
        // reports maps directly to a package name.
        String[] labels = new String[validpackages.size()];
        final CharSequence appPkgs[] = new String[validpackages.size()];
        
        int i = 0;
        for(ApplicationInfo pk:validpackages){
        	labels[i] = ""+pk.loadLabel(pm);
        	appPkgs[i] = ""+pk.packageName;

        	i++;        	
        }

        AlertDialog.Builder appChooserDialog = new AlertDialog.Builder(getActivity());
        appChooserDialog.setTitle(getString(R.string.choose_app))
			    .setItems(labels, new DialogInterface.OnClickListener() {
			           // Picking an app turns on exit-app mode and turns off user interaction,
			           // because the two options are kept mutually exclusive here and in onClick.
			           // The timeout spinner is revealed so a delay can be chosen before Save.
			           public void onClick(DialogInterface dialog, int which) {
			        	   appOnExitPackage = (String) appPkgs[which];
							openAppOnExit = true;
							userInteraction = false;
			          
							openAppCheck.setImageResource(R.drawable.checkblack);
							userInteractiveCheck.setImageResource(userInteraction ? R.drawable.checkblack : R.drawable.solid_black);
			          
							appOnExitText.setText("App:" + getAppLabel(appOnExitPackage));
			          
							appOnExitTimeoutLayout.setVisibility(View.VISIBLE);
			           }
			    });
        appChooserDialog.create().show();
	}
	
	/**
	 * Before requesting admin rights, this sets the screen-off timeout to 30 * 1000 ms, turns on
	 * the app lock and enables Wi-Fi. It then opens the system screen that asks the user to
	 * activate the DeviceAdmin component, with an empty explanation.
	 */
	void enableDeviceAdmin() {
	    Settings.System.putInt(getActivity().getContentResolver(), 
	    		Settings.System.SCREEN_OFF_TIMEOUT, 30 * 1000);

        BackgroundManager.getInstance(getActivity()).setAppLock(true, getActivity());

        WifiManager wifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifiManager.setWifiEnabled(true);

	    Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
	    intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminComponent);
	    intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, "");
	    startActivityForResult(intent, 0);
	}
	
	/**
	 * Reverses enableDeviceAdmin in part: the admin is removed and the app lock is turned off. The
	 * screen timeout and Wi-Fi state are left as they are.
	 */
	void disableDeviceAdmin() {
	    DevicePolicyManager dpm = (DevicePolicyManager) getActivity().getSystemService(Context.DEVICE_POLICY_SERVICE);
	    dpm.removeActiveAdmin(adminComponent);

        BackgroundManager.getInstance(getActivity()).setAppLock(false, getActivity());
	}
	
	@Override
	public void onClick(View v) {
		// A fresh helper reads the current stored values. The Save case writes every field through
		// this instance before restarting.
		final PreferencesHelper preferencesHelper = new PreferencesHelper(getActivity());

		switch(v.getId()) {

        // Reachable only when the notification section was shown, since that is the only place
        // this listener is attached. The choice is stored on Save as "isRegIDLocal".
        case R.id.imageViewAllowPushNotificationsCheck:
            pushyEnabled = !pushyEnabled;
            pushNotificationsCheck.setImageResource(pushyEnabled ? R.drawable.checkblack : R.drawable.solid_black);
            break;

		case R.id.buttonInfo:
			deviceInfo();
			break;
			
		case R.id.buttonChooseApp:
			showAppChooser();
			break;
		
		// Confirmation dialog. "Yes" cleans unused media without notifying the server, and "No"
		// does nothing.
		case R.id.buttonRecycle:
	        final AlertDialog.Builder newCleanDialog = new AlertDialog.Builder(getActivity());
	    	
	    	newCleanDialog.setMessage(getString(R.string.delete_unused_media_content))
	    	.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Utils.cleanUnusedContents(getActivity(), Globals.DO_NOT_NOTIFY_SERVER);
				}
			}) 
	    	.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

				}
	    	});
	    	newCleanDialog.setCancelable(true);
	    	newCleanDialog.show();
	        break;
	        
		// "Yes" cleans all contents and then removes all files, in that order.
		case R.id.buttonReset:
	        final AlertDialog.Builder newResetDialog = new AlertDialog.Builder(getActivity());
	    	
	    	newResetDialog.setMessage(getString(R.string.delete_and_resync_all_media_content))
	    	.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Utils.cleanAllContents(getActivity());
                    Utils.removeAllFiles(getActivity());
				}
			}) 
	    	.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

				}
	    	});
	    	newResetDialog.setCancelable(true);
	    	newResetDialog.show();
	        break;
	        
		// Asks for confirmation, then deletes this player's registration on the server. Local
		// state is cleared only after the server responds successfully.
		case R.id.buttonUnregister:
	        final AlertDialog.Builder newUnregisterDialog = new AlertDialog.Builder(getActivity());
	    	
	    	newUnregisterDialog.setMessage(getString(R.string.unregister_license))
	    	.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// perform server Unregister
					final ProgressDialog progress = ProgressDialog.show(getActivity(), 
		                 	   getString(R.string.registration),
		                 	   getString(R.string.removing_license));
					
					final PreferencesHelper prefs = new PreferencesHelper(getActivity());
        			final String registrationCode = prefs.getRegistrationId();
        			
        			 // The ts query parameter is the current epoch milliseconds, making each
        			 // request URL unique. An example is
        			 // ".../players/<registrationId>?ts=<millis>".
        			 String urlAddress = Utils.getServerPath(getActivity()) + "/players/"
                             + registrationCode + "?ts=" + System.currentTimeMillis();
					
        		    StringRequest _UnregisterReq = new StringRequest(Request.Method.DELETE, urlAddress,
                    new Response.Listener<String>() {
                    // On success, local license data is removed, device admin is disabled, the
                    // keyguard is re-enabled, proof-of-play rows are deleted, and the progress
                    // dialog is dismissed before the app restarts.
                    @Override
                    public void onResponse(String response) {
                    	Utils.unregisterLicense(getActivity(), Globals.DO_NOT_NOTIFY_SERVER);
                    	disableDeviceAdmin(); // unregister device admin
                    	((KeyguardManager)getActivity().getSystemService(Context.KEYGUARD_SERVICE)).
                 		newKeyguardLock("StandbyPlayer").reenableKeyguard();

                   	 	Toast.makeText(getActivity(), getString(R.string.player_unregistred), Toast.LENGTH_LONG).show();
                         deleteProofOfPlayDB();
                         progress.dismiss();
                         Utils.restartApplication(getActivity());
                    }
                    }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        Toast.makeText(getActivity(), getString(R.string.player_failed_to_unregister), Toast.LENGTH_LONG).show();
                        progress.dismiss();

                        if (CommandsArrayListSingleton.getInstance().getArrayList().size() != 0) {
                            Log.d("Commands ", "Arraylist is not empty");
                            CommandsArrayListSingleton.getInstance().getArrayList().clear();
                        }

                        if (!prefs.getAvoidNoResponseServer()) {
                            PlaylistManager.getInstance(getActivity()).setStatus(PlaylistManager.PlaylistManagerStatus.ERROR,
                                    "Failed to unregister:" + "result");
                            Utils.writeToLog(getActivity(), getActivity().getClass().getName(), "Failed to unregister:" + "result");
                            Log.e("Error3", "" + Utils.checkErrorTypeForVolley(getActivity(), error));
                        }
                    }
                	});

                    // Passes 40000 ms, 4 and 1.0f in the same positions where the screenshot
                    // upload passes the default timeout, retry count and backoff multiplier, and
                    // tags the policy "unregister".
                    _UnregisterReq.setRetryPolicy(new CustomRetryPolicy(
                    40000,
                    4,
                    1.0f,
                    getActivity(), "unregister"));

                	// Adding request to request queue
                    AppController.getInstance().addToRequestQueue(_UnregisterReq);
				}
			}) 
	    	.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

				}
	    	});
	    	newUnregisterDialog.setCancelable(true);
	    	newUnregisterDialog.show();
	        break;
						
		case R.id.buttonSave:

			// Protection needs usage-stats access. Without it the flag is forced to false and
			// saved as off, but no disableDeviceAdmin call is made on that path.
			if (appProtection) {
				if (TopActivityUtils.isStatAccessPermissionSet(getActivity())) {
					// the app should be a Device Admin
					enableDeviceAdmin();
				}
				else
					appProtection = false;
			}
			else  {
				disableDeviceAdmin();
			}
			
			preferencesHelper.setAppProtection(appProtection);
			preferencesHelper.setPlayerOn(playerOn);
			preferencesHelper.setUserInteraction(userInteraction);

			preferencesHelper.setReboot(rebootEnabled);
			
			// The reboot time comes from the picker's current value, including changes made while
			// it was hidden.
			preferencesHelper.setRebootHour(rebootTimePicker.getCurrentHour());
			preferencesHelper.setRebootMinute(rebootTimePicker.getCurrentMinute());
			
			preferencesHelper.setPlayerDescription(playerDescriptionEdit.getText().toString());

			preferencesHelper.setMaster(master);
			preferencesHelper.setMasterIp(masterIpEdit.getText().toString());

			if (master)
				Utils.writeToLog(getActivity(), 
						SettingsFragment.class.getName(), 
						"Player is registered as Master | IP: " + masterIpEdit.getText());

            // An empty interval text falls back to the live-server default. Otherwise the text is
            // parsed as an integer, for example "15" becomes 15.
            if (!intervalButton.getText().toString().isEmpty())
                preferencesHelper.setUser_check_commands_interval(Integer.valueOf(intervalButton.getText().toString()));
            else
                preferencesHelper.setUser_check_commands_interval(Globals.CHECK_COMMANDS_DEFAULT_INTERVAL_FOR_LIVE_SERVER);
			
			// The package is cleared when exit-app mode is off, so a package left over from an
			// earlier chooser pick is not saved.
			if (!openAppOnExit) 
				appOnExitPackage = "";
			
			preferencesHelper.setPrefAppOnExit(appOnExitPackage);
			// Spinner items are seconds, so "30" is stored as 30000 ms.
			preferencesHelper.setPrefAppOnExitTimeout((Integer.valueOf((String) appExitSpinner.getSelectedItem())) * 1000);
			
			preferencesHelper.savePreferences();

            // A local UUID always forces "local". Otherwise the push toggle decides between
            // "pushy" and "local", and the matching flag is saved in PreferencesHelper too.
            if (serverPrefs.getBoolean("isLocalUUID", false)) {
                serverPrefsEditor.putString("isRegIDLocal", "local");
            } else {
                if (pushyEnabled) {
                    serverPrefsEditor.putString("isRegIDLocal", "pushy");
                    preferencesHelper.setPushyEnabled(true);
                    preferencesHelper.savePreferences();
                } else {
                    serverPrefsEditor.putString("isRegIDLocal", "local");
                    preferencesHelper.setPushyEnabled(false);
                    preferencesHelper.savePreferences();
                }
            }
            // commit writes synchronously, so the value is on disk before restartApplication runs
            // below.
            serverPrefsEditor.commit();

			// With the player off, the system keyguard is re-enabled under the "StandbyPlayer"
			// tag.
			if (!playerOn)
				((KeyguardManager)getActivity().getSystemService(Context.KEYGUARD_SERVICE)).
					newKeyguardLock("StandbyPlayer").reenableKeyguard();
			
			if (preferencesHelper.isSbpmanager()) {
				try {
					// Sends {"json_apk_path":{"apk_path":<server address>}} to the manager. A JSON
					// error is logged and does not stop the reboot block below.
					JSONObject apkPathObj = new JSONObject();
					apkPathObj.put("apk_path", serverPrefs.getString("server_address", "https://signage-server.example"));

					JSONObject apkPathObjRoot = new JSONObject();
					apkPathObjRoot.put("json_apk_path", apkPathObj);
					Utils.sendApkPathToSBPManager(apkPathObjRoot.toString());
				} catch (JSONException e) {
					Utils.writeToLog(getActivity(), 
							SettingsFragment.class.getName() , 
							"Error on apk_path json format");
				}

				try {
					// The reboot values are read back from the saved preferences. For example,
					// enabled at 03:30 sends
					// {"result":{"pref_reboot":1,"pref_reboot_hour":3,"pref_reboot_minute":30}},
					// and then the reboot times text file is written.
					JSONObject reboot = new JSONObject();

					reboot.put("pref_reboot", preferencesHelper.isReboot() ? 1 : 0);
					reboot.put("pref_reboot_hour", preferencesHelper.getRebootHour());
					reboot.put("pref_reboot_minute", preferencesHelper.getRebootMinute());
					
					JSONObject rebootR = new JSONObject();
					rebootR.put("result", reboot);
					
					Utils.sendSettingsToSBPManager(rebootR.toString());
					
            		Utils.createRebootTimesTextFile(getActivity());
				} catch (JSONException e) {
					Utils.writeToLog(getActivity(), 
							SettingsFragment.class.getName(), 
							"Error on reboot json format");
				}
			}

			// The restart comes last so that every preference and the server-prefs commit above
			// are written first.
			Utils.restartApplication(getActivity());

							
			break;			
		// Turning the reboot off hides both the time row and the picker. Turning it on shows only
		// the row, and the picker stays as the eye toggle left it.
		case R.id.imageViewDailyReboot:
			rebootEnabled = !rebootEnabled;
			dailyRebootCheck.setImageResource(rebootEnabled ? R.drawable.checkblack : R.drawable.solid_black);
			rebootTimeLayout.setVisibility(rebootEnabled ? View.VISIBLE : View.GONE);
			
			if (!rebootEnabled)
				rebootTimePicker.setVisibility(View.GONE);
			break;
			
		// Turning master off makes the IP row invisible but keeps its space, and clears the text,
		// so Save stores an empty master IP.
		case R.id.imageViewMaster:
			master = !master;
			masterCheck.setImageResource(master ? R.drawable.checkblack : R.drawable.solid_black);
			if (master) {
				masterIpLayout.setVisibility(View.VISIBLE);
				String localIp = DeviceMetrics.getLocalIpAddress();
				String[] ip_elem = (localIp != null ? localIp : "127.0.0.1").split("\\.");
				String ip = ip_elem[0] + "." + ip_elem[1] + "." + ip_elem[2] + ".255";
				masterIpEdit.setText(ip);
			}
			else {
				masterIpLayout.setVisibility(View.INVISIBLE);
				masterIpEdit.setText("");
			}
			break;
			
		case R.id.imageViewRebootTimeShow:
			rebootTimeShown = !rebootTimeShown;
			rebootTimeShowCheck.setImageResource(rebootTimeShown ? R.drawable.show : R.drawable.hide);
			rebootTimePicker.setVisibility(rebootTimeShown ? View.VISIBLE : View.GONE);
			break;
		// Enabling user interaction turns off exit-app mode and resets its label. Disabling it
		// does not restore exit-app mode.
		case R.id.imageViewUserInteractiveCheck:
			userInteraction = !userInteraction;
			userInteractiveCheck.setImageResource(userInteraction ? R.drawable.checkblack : R.drawable.solid_black);
			if (userInteraction) {
				openAppOnExit = false;
				openAppCheck.setImageResource(R.drawable.solid_black);
				appOnExitText.setText(getString(R.string.app_on_exit));
			}
			break;
			
		case R.id.imageViewPlayerOnCheck:
			playerOn = !playerOn;
			playerOnCheck.setImageResource(playerOn ? R.drawable.checkblack : R.drawable.solid_black);
			break;
			
		// Turning protection on starts the permission check. The usage-stats requirement is
		// enforced again when Save runs.
		case R.id.imageViewAppProtectionCheck:
			appProtection = !appProtection;
			appProtectionCheck.setImageResource(appProtection ? R.drawable.checkblack : R.drawable.solid_black);
			if (appProtection)  {
				BackgroundManager.getInstance(getActivity()).checkPermissions(getActivity());
			}
			break;
			
		case R.id.imageViewOpenAppCheck:
			openAppOnExit = !openAppOnExit;
			openAppCheck.setImageResource(openAppOnExit ? R.drawable.checkblack : R.drawable.solid_black);
			
			// The spinner preset uses the stored timeout only when its seconds exceed the default.
			// For example, 60000 ms gives 60, which is kept only if 60 is above
			// DEFAULT_VALUE_FOR_APP_ON_EXIT_TIMEOUT.
			if (openAppOnExit) {
				appOnExitText.setText(getString(R.string.app_str) + getAppLabel(appOnExitPackage));
				userInteraction = false;
				userInteractiveCheck.setImageResource(R.drawable.solid_black);
				
				appOnExitTimeoutLayout.setVisibility(View.VISIBLE);
				
				if (preferencesHelper.getPrefAppOnExitTimeout() / 1000 > Globals.DEFAULT_VALUE_FOR_APP_ON_EXIT_TIMEOUT)
					appExitSpinner.setSelection(getIndex(appExitSpinner, 
						preferencesHelper.getPrefAppOnExitTimeout() / 1000));
				else
					appExitSpinner.setSelection(getIndex(appExitSpinner, Globals.DEFAULT_VALUE_FOR_APP_ON_EXIT_TIMEOUT));
			}
			else {
				// Turning the option off hides the timeout row and resets the spinner to the
				// default. The selected package stays in memory until Save clears it.
				appOnExitText.setText(getString(R.string.app_on_exit));
				
				appOnExitTimeoutLayout.setVisibility(View.GONE);
				appExitSpinner.setSelection(getIndex(appExitSpinner, Globals.DEFAULT_VALUE_FOR_APP_ON_EXIT_TIMEOUT));
			}
			
			break;
			
		}
	}

	/**
	 * Loads every local proof-of-play item into the helper's "all" list and deletes each one by
	 * id. It is called only after a successful unregister.
	 */
	private void deleteProofOfPlayDB() {
		ProofOfPlayItem proofOfPlayItem = new ProofOfPlayItem();
        proofOfPlayItem.loadAllLocalitems(getActivity(), null);
        for (ProofOfPlayItem item : proofOfPlayItem.all) {
            item.deleteItem(getActivity(), item.getId());
        }
    }

	

	/**
	 * Created and registered in onResume for the "screen_shoot" action. Each broadcast captures
	 * the activity's screen to <sbpPath>/ScreenShots/ScreenShot.jpeg and uploads that file for
	 * this player's registration id.
	 */
	private class ScreenShotReceiver extends BroadcastReceiver {
        private String result = "result";

        @Override
        public void onReceive(final Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                extras.getInt("command_id");
            }

            final PreferencesHelper preferences = new PreferencesHelper(context);
            final String registrationId = preferences.getRegistrationId();

            final String screenShotPath = preferences.getSbpPath() + "/ScreenShots/ScreenShot.jpeg";
            final File screenShotFile = new File(screenShotPath);

            // The ScreenShots folder is created on demand before the image is saved into it.
            File file = new File(preferences.getSbpPath() + "/ScreenShots");
            if (!file.exists()) {
                try {
                    file.mkdirs();
                } catch (Exception ignored) {

                }
            }

            // The bitmap is compressed and written before it is recycled, so the byte array no
            // longer depends on the bitmap.
            Bitmap screenShot = DeviceMetrics.screenShot(getActivity());
            byte[] compressedBitmap = DeviceMetrics.compresseBitmap(screenShot);

            DeviceMetrics.saveImage(compressedBitmap, screenShotPath);
            screenShot.recycle();

            // If the file did not get written, the broadcast ends here and no upload is queued.
            if (!Utils.checkIfFileExits(screenShotPath))
                return;

            // Same cache-busting ts parameter as the unregister request, appended after the
            // registration id.
            String networkUrl = Utils.getServerPath(context) + "/players/uploadscreenshot/" + registrationId + "?ts=" + System.currentTimeMillis();
            MultipartRequest multipartRequest = new MultipartRequest(networkUrl, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (CommandsArrayListSingleton.getInstance().getArrayList().size() != 0) {
                        Log.d("Commands ", "Arraylist is not empty");
                        CommandsArrayListSingleton.getInstance().getArrayList().clear();
                    }

                    if (!preferences.getAvoidNoResponseServer()) {
                        PlaylistManager.getInstance(context).setStatus(PlaylistManager.PlaylistManagerStatus.ERROR, " Obtaining a screenshot(1): " + Utils.checkErrorTypeForVolley(context, error));
                        Utils.writeToLog(context, context.getClass().getName(), "An error has occurred while obtaining a screenshot(1). | " + Utils.checkErrorTypeForVolley(context, error));
                        Log.e("Error10", "" + Utils.checkErrorTypeForVolley(context, error));
                    }
                }
            }, new Response.Listener<String>() {

                @Override
                public void onResponse(String response) {
                    // The local file is deleted only when the response parses as JSON. Otherwise
                    // it is kept and the parse error is logged.
                    try {
                        new JSONObject(response);
                        Utils.deleteFile(screenShotPath);
                    } catch (JSONException e) {
                        Utils.writeToLog(getActivity(), CodeFragment.class.getName(), e.toString());
                    }
                }
            }, screenShotFile, screenShotPath);

            // Uses the policy's default timeout, retries and backoff, tagged with the upload path.
            multipartRequest.setRetryPolicy(new CustomRetryPolicy(
                    CustomRetryPolicy.DEFAULT_TIMEOUT_MS,
                    CustomRetryPolicy.DEFAULT_MAX_RETRIES,
                    CustomRetryPolicy.DEFAULT_BACKOFF_MULT,
                    context, "/players/uploadscreenshot"));

            AppController.getInstance().addToRequestQueue(multipartRequest);
        }
    }

    public void setCountDown(String countDown) {
        this.countDown = countDown;
    }

    /**
     * Lets the user pick a commands interval from 1 to 60. The chosen value only updates the
     * button text, and the Save case persists it.
     */
    public void show_number_dialog() {
        final Dialog _numberDialog = new Dialog(getActivity());
        _numberDialog.setTitle(getString(R.string.change_commands_interval_dialog));
        _numberDialog.setContentView(R.layout.dialog_number_picker);

        Button button1 = (Button) _numberDialog.findViewById(R.id.button1);
        Button button2 = (Button) _numberDialog.findViewById(R.id.button2);

        final NumberPicker picker = (NumberPicker) _numberDialog.findViewById(R.id.numberPicker1);
        picker.setMaxValue(60);
        picker.setMinValue(1);

        // With the default server address the picker starts at 1. Otherwise it starts at the
        // number currently shown on the interval button.
        if (serverPrefs.getString("server_address", "https://signage-server.example").equals("https://signage-server.example")) {
            picker.setValue(1);
        } else {
            picker.setValue(Integer.valueOf(intervalButton.getText().toString()));
        }

        // Blocking descendant focus stops the picker's text field from opening the keyboard, and
        // wrapping is off, so 60 does not roll over to 1.
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        picker.setWrapSelectorWheel(false);

        // button1 applies the picker value to the interval button and closes the dialog. button2
        // closes it without changes.
        button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                intervalButton.setText(String.valueOf(picker.getValue()));
                _numberDialog.dismiss();
            }
        });

        button2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _numberDialog.dismiss();
            }
        });

        _numberDialog.show();
    }

}
