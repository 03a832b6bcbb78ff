/*
 * Runs the player's activation screen, where a license and key code are entered by hand, by QR
 * scan, or from a register_info.txt file read at startup. If no license is stored, submitting
 * starts a background task. The task checks that the configured server answers, gets a Pushy ID or
 * falls back to a random UUID, then posts the device's metrics and codes to the server. A
 * successful reply stores the server's settings, may ask for device admin, fetches the content
 * type and swaps in SettingsFragment. If a license is stored, the entered key code must match the
 * stored one to open SettingsFragment. onCreateView sets preferences and preferencesEditor, and
 * the registration callbacks later read registrationId and enteredKeyCode from fields.
 */
package esrg.digitalsignage.standbyplayer;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethod;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;

import esrg.digitalsignage.standbyplayer.assynctasks.WriteDateInfoAssynctask;
import esrg.digitalsignage.standbyplayer.bean.ContentType;
import esrg.digitalsignage.standbyplayer.network.AppController;
import esrg.digitalsignage.standbyplayer.network.MultipartRequest;
import esrg.digitalsignage.standbyplayer.services.BackgroundManager;
import esrg.digitalsignage.standbyplayer.services.CustomRetryPolicy;
import esrg.digitalsignage.standbyplayer.services.DeviceAdmin;
import esrg.digitalsignage.standbyplayer.singleton.CommandsArrayListSingleton;
import esrg.digitalsignage.standbyplayer.util.DeviceMetrics;
import esrg.digitalsignage.standbyplayer.util.Globals;
import esrg.digitalsignage.standbyplayer.util.IntentIntegrator;
import esrg.digitalsignage.standbyplayer.util.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import me.pushy.sdk.Pushy;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements View.OnClickListener so that the Enter, QR Code and About buttons all go through the
 * one onClick switch.
 */
public class CodeFragment extends Fragment implements View.OnClickListener {

    public static final String PLAYER_CONTENT_TYPE = "player_content_type";

    //Default key code
    int keyCode = 0;
    /**
     * Set by submitKeyCode from the key code field, or 0 when the text is not a number, and later
     * sent to the server as key_code.
     */
    int enteredKeyCode = 0;
    /**
     * Read once in onCreateView; an empty string means the device is unregistered and picks the
     * registration path in submitKeyCode.
     */
    String license = "";
    /**
     * Set back to 0 whenever either field is edited or an editor action fires, along with clearing
     * timerView.
     */
    int inputCounter;
    EditText keyCodeField;
    EditText licenseField;
    Button enterButton;
    Button qrCodeButton;
    Button aboutButton;
    TextView timerView;
    /**
     * The private "server_preference" file and its shared editor; both are created in
     * onCreateView, so every method that uses them relies on the view having been created first.
     */
    SharedPreferences preferences;
    SharedPreferences.Editor preferencesEditor;
    LinearLayout licenseLayout;
    private QRCodeReceiver qrCodeReceiver;
    private ScreenShotReceiver screenShotReceiver;
    ProgressDialog progressDialog;
    ComponentName deviceAdminComponent;
    /**
     * handler and pauseRunnable form an idle timer: onResume posts the runnable with a 5 minute
     * delay and onPause removes it.
     */
    Handler handler;
    Runnable pauseRunnable;
    /**
     * Written on the worker thread by RegisterForPushNotificationsAsync and read on the main
     * thread by sendRegistrationToBackend, which runs from onPostExecute after the write.
     */
    String registrationId;

    public CodeFragment() {
    }

    /**
     * The task's onPostExecute chains into sendRegistrationToBackend, so this call starts the
     * whole registration exchange.
     */
    private void registerInBackground() {
        new RegisterForPushNotificationsAsync().execute();
    }

    private void writeSystemAndInternetDatetime() {
        new WriteDateInfoAssynctask(getActivity()).execute();
    }

    /**
     * Returns any registration failure as a value instead of throwing, so that onPostExecute on
     * the main thread decides whether to go on to the backend.
     */
    @SuppressLint("StaticFieldLeak")
    private class RegisterForPushNotificationsAsync extends AsyncTask<Void, Void, Exception> {
        /**
         * Built when the task object is constructed, which happens on the thread that calls
         * registerInBackground, not the worker thread.
         */
        PreferencesHelper helper = new PreferencesHelper(getActivity());

        @Override
        protected Exception doInBackground(Void... unused) {

            // first - check that the server can be reached

            if (isServerReachable()) {
                // The server answered the probe, so a Pushy ID is requested; if the probe fails,
                // no Pushy call is made at all.
                Utils.writeToLog(getActivity(), getActivity().getClass().getName(), "IP address: " + getLocalIp());

                try {
                    Utils.writeToLog(getActivity(), getActivity().getClass().getName(), "Registering for Pushy ID...");
                    // Pushy.register is a blocking network call, which is why it sits in
                    // doInBackground.
                    registrationId = Pushy.register(getActivity());

                    Utils.writeToLog(getActivity(), getActivity().getClass().getName(), "Pushy RegID on Registration" + registrationId);

                    // "pushy" is the value sendRegistrationToBackend later reads back and sends as
                    // notification_type.
                    preferencesEditor.putString("isRegIDLocal", "pushy");
                    preferencesEditor.putBoolean("isLocalUUID", false);
                    preferencesEditor.apply();
                } catch (Exception exc) {
                    Log.e("REG_ID_CODE", "Pushy registration for ID failed. | " + exc.getCause());
                    if (helper.getVerboseMode()) {
                        Utils.writeToLog(getActivity(), getActivity().getClass().getName(), "VerboseMode(Registering for Pushy ID) - AsyncTask error" + exc.getCause());
                    }

                    // The returned exception makes onPostExecute log it and skip
                    // sendRegistrationToBackend, leaving registrationId unset for this attempt.
                    return exc;
                }
            } else {
                Utils.writeToLog(getActivity(), getActivity().getClass().getName(), "Registering for Local ID...");

                // With no reachable server, a random UUID serves as the registration id and the
                // "local" flags record that it did not come from Pushy.
                registrationId = UUID.randomUUID().toString();

                preferencesEditor.putString("isRegIDLocal", "local");
                preferencesEditor.putBoolean("isLocalUUID", true);
                preferencesEditor.apply();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Exception e) {
            if (e != null) {
                Utils.writeToLog(getActivity(), getActivity().getClass().getName(), e.toString());
            } else {
                sendRegistrationToBackend();
            }
        }
    }

    String getLocalIp() {
        return DeviceMetrics.getLocalIpAddress();
    }

    /**
     * Counts the server as reachable only if server_address plus "/app/playerRev.txt" opens and
     * reads to the end without an IOException; the body is read and thrown away. A malformed
     * address or any I/O error gives false. It does network I/O, so it is only called from
     * doInBackground.
     */
    boolean isServerReachable() {
        URL url;
        BufferedReader br;
        StringBuilder sb = new StringBuilder();
        boolean isReachable = false;

        try {

            // The fallback address applies only when no server_address key has been stored yet.
            url = new URL(preferences.getString("server_address", "https://player-cloud.example") + "/app/playerRev.txt");
            br = new BufferedReader(new InputStreamReader(url.openStream()));

            String st;

            // Reading every line proves the response body can actually be delivered, not just that
            // the connection opened.
            while (((st = br.readLine()) != null)) {
                sb.append(st);
                sb.toString();
            }

            br.close();

            // the server could be reached
            isReachable = true;
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return isReachable;
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            //Submit the activation code
            case R.id.buttonEnter:
                // The keyboard is hidden before submitting so it does not cover the progress
                // dialog or the next fragment.
                InputMethodManager manager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                manager.hideSoftInputFromWindow(keyCodeField.getWindowToken(), 0);
                //Start the registration
                submitKeyCode();
                break;
            //QR Code
            case R.id.buttonQRCode:
                // The scan result does not come back here; the fields are filled later by
                // QRCodeReceiver when a "qr_code_received" broadcast arrives.
                IntentIntegrator intentIntegrator = new IntentIntegrator(getActivity());
                intentIntegrator.initiateScan();
                break;
            //About
            case R.id.buttonAbout:
                //Open the dialog
                deviceAbout();
                break;
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_code, container, false);

        // Component of the device admin receiver
        deviceAdminComponent = new ComponentName(getActivity(), DeviceAdmin.class);


        // helper supplies the stored values read below, and preferencesHelper receives the server
        // address and description taken from register_info.txt.
        PreferencesHelper helper = new PreferencesHelper(getActivity());
        PreferencesHelper preferencesHelper = new PreferencesHelper(getContext());

        preferences = getActivity().getSharedPreferences("server_preference", Context.MODE_PRIVATE);
        preferencesEditor = preferences.edit();
        // keyCode and license are taken once here, so submitKeyCode compares against the values
        // stored when the view was created.
        keyCode = helper.getKeyCode();
        license = helper.getLicense();

        //Find the fields and buttons.
        licenseField = (EditText) rootView.findViewById(R.id.editTextKeyLicense);
        keyCodeField = (EditText) rootView.findViewById(R.id.editTextKeyCode);

        // Keeps the soft keyboard closed when the screen first appears, even though an EditText
        // may take focus.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        timerView = (TextView) rootView.findViewById(R.id.textViewTimer);
        enterButton = (Button) rootView.findViewById(R.id.buttonEnter);
        qrCodeButton = (Button) rootView.findViewById(R.id.buttonQRCode);
        aboutButton = (Button) rootView.findViewById(R.id.buttonAbout);
        licenseLayout = (LinearLayout) rootView.findViewById(R.id.linearLayoutLicenseCode);

        //If no license is present(If the player was reset,the license and key code are not present)
        if (license.length() < 1) {
            // An unregistered device shows "register" on the Enter button instead of the unlock
            // wording.
            enterButton.setText(getString(R.string.register));
            if (Utils.spbManagerExists(getActivity())) {
                // java.util.Timer runs the task on its own background thread after 3 * 60 * 1000 =
                // 180000 ms, i.e. three minutes, and only when the manager app is present.
                Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        Utils.tellTheManagerToStopWatchdog("stop-watchdog");
                    }
                }, 3 * 60 * 1000);  // set timer for stop watchdog to a 3 min

            }
        } else {
            //If a license is present the activation Code is not necessary
            licenseLayout.setVisibility(View.GONE);
        }

        //After 5min of no touch event, the app will go to background.
        handler = new Handler();
        // Sends the app to the background through Utils.pauseApplication; onResume schedules it
        // and onPause cancels it.
        pauseRunnable = new Runnable() {
            @Override
            public void run() {
                Utils.pauseApplication(getActivity());
            }
        };

        final Handler handler = new Handler();
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getActivity(), getString(R.string.failed_to_register_PUSHY), Toast.LENGTH_LONG).show();

            }
        };

        // All three buttons share this fragment as their listener, and onClick tells them apart by
        // id.
        enterButton.setOnClickListener(this);
        qrCodeButton.setOnClickListener(this);
        aboutButton.setOnClickListener(this);

        //Reset the counter when the license text changes
        licenseField.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every change to the license text clears the counter and the timer label.
                inputCounter = 0;
                timerView.setText("");
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }

        });

        //Add done button action to the key code field
        keyCodeField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(
                    TextView v,
                    int actionId,
                    KeyEvent event) {
                // Only the GO action submits and is reported as handled; other actions fall
                // through to default handling but still reset the counter.
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    submitKeyCode();
                    handled = true;

                    InputMethodManager manager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    manager.hideSoftInputFromWindow(keyCodeField.getWindowToken(), 0);
                }
                inputCounter = 0;
                timerView.setText("");
                return handled;
            }
        });

        //Add next button action to the license field
        licenseField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(
                    TextView v,
                    int actionId,
                    KeyEvent event) {
                boolean handled = false;
                // NEXT moves focus to the key code field, closes the keyboard on the license field
                // and opens it again on the key code field explicitly.
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    keyCodeField.requestFocus();
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(licenseField.getWindowToken(), 0);
                    imm.showSoftInput(keyCodeField, InputMethod.SHOW_EXPLICIT);
                    handled = true;
                }
                inputCounter = 0;
                timerView.setText("");
                return handled;
            }
        });

        ImageButton logoButton = (ImageButton) rootView.findViewById(R.id.logo);
        final TextView serverAddressView = (TextView) rootView.findViewById(R.id.set_server_address);
        // A long press on the logo opens the server address dialog; returning false leaves the
        // long press unconsumed.
        logoButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showDialogChangeServerAddress(serverAddressView);
                return false;
            }
        });

        // Builds the path <sbpPath>/Configuration/register_info.txt, which supplies the license,
        // key code, server address and description.
        String currentFilePath = new File(helper.getSbpPath() + "/Configuration").getPath();
        File configurationFile = new File(currentFilePath +
                File.separator + "register_info.txt"
        );

        if (Utils.registerFileExists(helper)) {
            StringBuilder text = new StringBuilder();

            try {
                BufferedReader br = new BufferedReader(new FileReader(configurationFile));
                String line;

                // Each line is followed by a comma, so the lines turn into comma-separated fields;
                // a line that itself contains commas splits into extra fields. For example, lines
                // LIC1, 1234, - and Lobby give "LIC1,1234,-,Lobby,", which split turns into [LIC1,
                // 1234, -, Lobby] because trailing empty strings are dropped.
                while ((line = br.readLine()) != null) {
                    text.append(line);
                    text.append(",");
                }
                br.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Indexes 0 to 3 are read below, so the file is expected to yield at least four
            // fields, in the order license, key code, server address, description, with "-"
            // meaning no value.
            String[] registerInfo = text.toString().split(",");

            if (!registerInfo[0].equals("-")) {
                licenseField.setText(registerInfo[0]);
            }
            if (!registerInfo[1].equals("-")) {
                keyCodeField.setText(registerInfo[1]);
            }

            // The server address is written both to the private "server_preference" file, with a
            // synchronous commit, and through PreferencesHelper. A "-" stores the built-in www
            // address, and anything else stores the given text.
            if (registerInfo[2].equals("-")) {
                preferencesEditor.putString("server_address", "https://www.player-cloud.example");
                preferencesEditor.commit();
                preferencesHelper.setServerAddress("https://www.player-cloud.example");
                preferencesHelper.savePreferences();
            } else {
                preferencesEditor.putString("server_address", registerInfo[2]);
                preferencesEditor.commit();
                preferencesHelper.setServerAddress(registerInfo[2]);
                preferencesHelper.savePreferences();
            }

            if (!registerInfo[3].equals("-")) {
                preferencesHelper.setPlayerDescription(registerInfo[3]);
                preferencesHelper.savePreferences();
            }
            // Shows the third field exactly as it was read from the file.
            serverAddressView.setText(registerInfo[2]);
            InputMethodManager manager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            manager.hideSoftInputFromWindow(keyCodeField.getWindowToken(), 0);

            // Waits 4000 ms, ignoring the 1000 ms ticks, and then submits on its own only when
            // both the license and the key code came from the file. This gives the fields and
            // preferences time to settle before registration starts.
            new CountDownTimer(4000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    if (!registerInfo[0].equals("-") && !registerInfo[1].equals("-")) {
                        submitKeyCode();
                    }
                }
            }.start();

        }

        return rootView;
    }

    public void SetServerAddress(TextView view) {
        PreferencesHelper helper = new PreferencesHelper(getContext());
        String server_address = helper.getServerAddress();
        if (server_address.equals("https://")) {
            view.setTextSize(12.0f);
            view.setText("Server Address is not set (Default will be used)");
        } else {
            view.setTextSize(16.0f);
            view.setText(helper.getServerAddress());

        }

    }

    void submitKeyCode() {
        PreferencesHelper helper = new PreferencesHelper(getActivity());
        // Get the key cde entered
        try {
            // Any text that is not an int, including an empty field, becomes 0; for example "0042"
            // parses to 42.
            enteredKeyCode = Integer.parseInt(keyCodeField.getText().toString());
        } catch (NumberFormatException e) {
            enteredKeyCode = 0;
        }

        if (helper.getServerAddress().equals("https://")) {
            preferencesEditor.putString("server_address", "https://player-cloud.example");
            preferencesEditor.commit();
        }
        // Analyze if the device is connected to the internet or has been registered before

        if (!Utils.isConnected(getActivity()) && (license.length() < 1)) {
            deviceInfo();
            return;
        }

        // An unregistered device takes the registration path whatever key code was typed, because
        // there is no stored code to compare with yet.
        if (license.length() < 1) {
            registerDevice();

        } else if (enteredKeyCode == keyCode) {
            // A matching key code replaces the content frame with SettingsFragment, with no
            // transition style.
            SettingsFragment newSettingsFragment = new SettingsFragment();

            FragmentManager fragManager = getFragmentManager();
            FragmentTransaction ft = fragManager.beginTransaction();
            ft.replace(R.id.content_frame_player, newSettingsFragment)
                    .setTransitionStyle(0)
                    .commit();
        } else {
            Toast.makeText(getActivity(), getString(R.string.wrong_key), Toast.LENGTH_LONG).show();
        }

    }


    /**
     * Shows a cancelable no-internet alert; the Dismiss button has no action of its own, since the
     * dialog closes itself when a button is pressed.
     */
    public void deviceInfo() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.no_internet_conection))
                .setPositiveButton(getString(R.string.dismiss), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        //Dismiss alert dialog
                    }
                });
        builder.setCancelable(true);
        builder.show();

    }

    /**
     * Shows the about dialog with the app's version name and a button that closes it.
     */
    public void deviceAbout() {

        final Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(R.layout.about_dialog);
        dialog.setTitle(getString(R.string.about));
        dialog.setCancelable(true);


        TextView text = (TextView) dialog.findViewById(R.id.textViewAboutVersion);
        text.setText(DeviceMetrics.getAppVersionName(getActivity()));

        Button btn = (Button) dialog.findViewById(R.id.buttonAboutDismiss);

        btn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Asks <serverPath>/players/contenttype/<id> which content type the player uses; the ts query
     * makes each URL unique so no cached reply matches it. The reply's result.content_type_id must
     * parse as a long. If it is missing, "" fails parsing and is logged. A value that is neither
     * PLAYLIST nor TEMPLATE leaves the stored id unchanged, though preferences are still saved.
     */
    void loadContentType(final String registration_id) {
        final PreferencesHelper helper = new PreferencesHelper(getActivity());

        final String serverApiPath = Utils.getServerPath(getActivity());
        String playerContentTypeURL = serverApiPath + "/players/contenttype/" + registration_id
                + "?ts=" + System.currentTimeMillis();

        StringRequest strReq = new StringRequest(Request.Method.GET,
                playerContentTypeURL, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jObj = new JSONObject(response);
                    JSONObject jsonObject = new JSONObject();
                    if (jObj.has("result")) {
                        jsonObject = jObj.optJSONObject("result");
                    }

                    String contentType = "";
                    if (jsonObject.has("content_type_id")) {
                        contentType = jsonObject.optString("content_type_id");
                    }

                    Log.d("content_type_id", contentType);

                    long type = Long.parseLong(contentType);
                    if (type == ContentType.PLAYLIST.getValue())
                        helper.setContentTypeId(ContentType.PLAYLIST.getValue());
                    else if (type == ContentType.TEMPLATE.getValue())
                        helper.setContentTypeId(ContentType.TEMPLATE.getValue());

                    helper.savePreferences();

                } catch (JSONException | NumberFormatException e) {
                    // JSON error

                    Utils.writeToLog(getActivity(), Utils.class.getName(), "Fail :" + e.toString());
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Errors are only logged to logcat; the stored content type stays as it was.
                Log.d("Player Error: ", "" + error.getMessage());

            }
        }
        );

        AppController.getInstance().addToRequestQueue(strReq);
    }

    /**
     * Locks the app through BackgroundManager, opens the system screen that asks the user to make
     * DeviceAdmin a device admin (request code 1), sets the screen-off timeout to 30000 ms (30 s)
     * and turns Wi-Fi on. Writing Settings.System needs the platform's write-settings permission.
     */
    void requestDeviceAdmin() {
        BackgroundManager.getInstance(getActivity()).setAppLock(true, getActivity());
        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, deviceAdminComponent);
        intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, "");
        Settings.System.putInt(getActivity().getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 30000);
        startActivityForResult(intent, 1);
        WifiManager wifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifiManager.setWifiEnabled(true);
    }

    void registerDevice() {
        // The progress dialog is dismissed by the backend response handlers in
        // sendRegistrationToBackend.
        progressDialog = ProgressDialog.show(getActivity(), getString(R.string.registration), getString(R.string.sending));

        PreferencesHelper helper = new PreferencesHelper(getActivity());

        String regIdGCM = helper.getRegistrationId();
        // An empty stored registration id starts the Pushy/UUID task; a stored one only leads to
        // the log line below.
        if (regIdGCM.length() < 1) {
            registerInBackground();
        } else {
            // registration id exists - no need to contact PUSHY
            Log.e("REG_ID", "REG_ID already exist! using it...");
        }
    }

    /**
     * Records first whether the manager app exists, so the pref_sbpmanager value in the payload
     * reflects the current state.
     */
    void sendRegistrationToBackend() {
        PreferencesHelper helper = new PreferencesHelper(getActivity());
        helper.setSbpmanager(Utils.spbManagerExists(getActivity()));
        helper.savePreferences();

        try {
            //Get all the meta data ready
            JSONObject jsonParams = new JSONObject();

            // Defaults to "pushy" when the task never wrote the flag; the value is sent as
            // notification_type.
            String isRegistrationLocal = preferences.getString("isRegIDLocal", "pushy");

            jsonParams.put("gcm_reg_id", registrationId);
            jsonParams.put("key_code", enteredKeyCode);
            jsonParams.put("license_key", licenseField.getText().toString());
            String macAddress = DeviceMetrics.getMacAddress(getActivity());
            // mac_address is left out of the payload when no address could be read.
            if (macAddress != null)
                jsonParams.put("mac_address", macAddress);

            jsonParams.put("product_number", DeviceMetrics.getProductNumber(getActivity()));
            jsonParams.put("ip_address", DeviceMetrics.getIpAddr(getActivity()));
            jsonParams.put("manufacturer", DeviceMetrics.getDeviceManufacturer());
            jsonParams.put("model", DeviceMetrics.getModel());
            jsonParams.put("type", DeviceMetrics.getDeviceType(getActivity()));
            jsonParams.put("battery_status", DeviceMetrics.getBatteryLevel(getActivity()));
            jsonParams.put("screen_resolution", DeviceMetrics.getScreenResolution(getActivity()));
            jsonParams.put("imei", DeviceMetrics.getIMEI(getActivity()));
            jsonParams.put("app_version", DeviceMetrics.getAppVersionName(getActivity()));
            jsonParams.put("pref_app_protection", helper.isAppProtection());
            jsonParams.put("memory_free_status", DeviceMetrics.getFreeMemory(getActivity()));
            jsonParams.put("memory_size_status", DeviceMetrics.getMemorySize(getActivity()));
            jsonParams.put("disk_free_status", DeviceMetrics.getFreeDiskSpace(getActivity()));
            jsonParams.put("pref_player_on", helper.isPlayerOn());
            jsonParams.put("pref_user_interaction", helper.isUserInteraction());
            jsonParams.put("cpu_status", DeviceMetrics.getCPUUsage());
            jsonParams.put("os_version", DeviceMetrics.getAndroidVersion());
            jsonParams.put("pref_sbpmanager", helper.isSbpmanager());
            jsonParams.put("notification_type", isRegistrationLocal);
            //Request a string response
            String urlApiPath = Utils.getServerPath(getActivity()) + "/players" + "?ts=" + System.currentTimeMillis();

            JsonObjectRequest strReq = new JsonObjectRequest(Request.Method.POST,
                    urlApiPath, jsonParams,
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {

                            // Stored files are removed before the reply is even parsed, so this
                            // happens on both success and failure replies.
                            try {
                                //Remove the stored files
                                Utils.removeAllFiles(getActivity());

                                progressDialog.dismiss();

                                // Parse the JSON object.
                                boolean success = response.getBoolean("success");
                                String message = response.getString("msg");
                                boolean keep_alive_status = false;
                                // Keep-alive uses the Globals default interval, since the reply is
                                // never read for an interval.
                                int keep_alive_interval = Globals.KEEP_ALIVE_DEFAULT_INTERVAL;
                                SharedPreferences preferences = getActivity().getSharedPreferences("server_preference", Context.MODE_PRIVATE);
                                String server_address = preferences.getString("server_address", "https://player-cloud.example");
                                // An exact string comparison against the built-in default address
                                // chooses the live-server polling interval; any other address
                                // string chooses the local-server one.
                                int check_commands_interval = server_address.equals("https://player-cloud.example") ? Globals.CHECK_COMMANDS_DEFAULT_INTERVAL_FOR_LIVE_SERVER : Globals.CHECK_COMMANDS_DEFAULT_INTERVAL_FOR_LOCAL_SERVER;

                                // These defaults stand when result or one of its keys is missing.
                                // Because one catch wraps all the reads, values parsed before a
                                // failing key are kept. If pref_reboot is absent, for example,
                                // player_on, app_protection, user_interaction and
                                // proof_of_play_gen keep their parsed values, while the reboot
                                // fields and keep_alive_status stay at these defaults.
                                boolean pref_player_on = true;
                                boolean pref_app_protection = true;
                                boolean pref_user_interaction = true;
                                boolean pref_cron_reboot = false;
                                int pref_cron_reboot_hour = 0;
                                int pref_cron_reboot_minute = 0;
                                boolean pref_proof_of_play_gen = false;
                                try {
                                    JSONObject jsonObject = response.getJSONObject("result");

                                    // The server sends flags as ints, and any value above 0 counts
                                    // as true.
                                    pref_player_on = jsonObject.getInt("pref_player_on") > 0;

                                    pref_app_protection = jsonObject.getInt("pref_app_protection") > 0;

                                    pref_user_interaction = jsonObject.getInt("pref_user_interaction") > 0;

                                    if (jsonObject.has("proof_of_play_gen"))
                                        pref_proof_of_play_gen = jsonObject.getInt("proof_of_play_gen") > 0;

                                    pref_cron_reboot = jsonObject.getInt("pref_reboot") > 0;
                                    pref_cron_reboot_hour = jsonObject.getInt("pref_reboot_hour");
                                    pref_cron_reboot_minute = jsonObject.getInt("pref_reboot_minute");

                                    if (jsonObject.has("keep_alive_status"))
                                        keep_alive_status = jsonObject.getInt("keep_alive_status") > 0;

                                } catch (JSONException ex) {

                                    Log.e("Error", "Error on registration: " + ex.getCause());
                                    if (helper.getVerboseMode()) {
                                        Utils.writeToLog(getActivity().getApplicationContext(), Utils.class.getName(), "VerboseMode(After sendRegistrationIdToBackend) error:" + ex.getCause());
                                    }
                                }

                                if (success) {
                                    PreferencesHelper helper = new PreferencesHelper(getActivity());
                                    // Stores the registration id, codes and server settings in one
                                    // call before anything else, so the device admin request, the
                                    // content-type fetch and SettingsFragment all see the new
                                    // registration.
                                    helper.restoreDefaultAppLockedPreferences(registrationId, enteredKeyCode, licenseField.getText().toString(), pref_player_on, pref_app_protection, pref_user_interaction, pref_cron_reboot, pref_cron_reboot_hour, pref_cron_reboot_minute, pref_proof_of_play_gen, keep_alive_interval, check_commands_interval, keep_alive_status);

                                    // Device admin is only requested when the server turned app
                                    // protection on, or when result could not be read and the
                                    // default true was kept.
                                    if (pref_app_protection) {
                                        requestDeviceAdmin();
                                    }

                                    loadContentType(registrationId);

                                    SettingsFragment newSettingsFragment = new SettingsFragment();

                                    FragmentManager fragManager = getFragmentManager();
                                    FragmentTransaction ft = fragManager.beginTransaction();
                                    ft.replace(R.id.content_frame_player, newSettingsFragment)
                                            .setTransitionStyle(0)
                                            .commit();
                                    Utils.writeToLog(getActivity().getApplicationContext(), Utils.class.getName(), "License registered successfully!" + response);

                                    Toast.makeText(getActivity(), getString(R.string.license_regitred_successfully), Toast.LENGTH_LONG).show();
                                    helper.setRegisterStatus(true);
                                    // Utils.downloadFinished is a static flag shared across the
                                    // app and is set to match the registration outcome.
                                    Utils.downloadFinished = true;
                                } else {
                                    // The server's msg is logged and shown to the user, and the
                                    // device stays marked unregistered.
                                    Utils.writeToLog(getActivity().getApplicationContext(), Utils.class.getName(), "Registration Failed: " + message);

                                    Toast.makeText(getActivity().getApplicationContext(), "Error: " + message, Toast.LENGTH_LONG).show();
                                    helper.setRegisterStatus(false);
                                    Utils.downloadFinished = false;
                                }

                            } catch (JSONException e) {
                                // JSON error
                                progressDialog.dismiss();
                                // A reply missing success or msg ends up here: the device is
                                // marked unregistered and downloadFinished is cleared.
                                Utils.writeToLog(getActivity().getApplicationContext(), CodeFragment.class.getName(), e.toString());
                                if (helper.getVerboseMode()) {
                                    Utils.writeToLog(getActivity().getApplicationContext(), CodeFragment.class.getName(), "VerboseMode(JSONException): " + e.toString());
                                }
                                helper.setRegisterStatus(false);
                                Utils.downloadFinished = false;
                            }
                        }
                    }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    // On a network or HTTP failure, pending commands are dropped, PlaylistManager
                    // gets an ERROR status naming the server address, the dialog closes and the
                    // device is marked unregistered.
                    if (CommandsArrayListSingleton.getInstance().getArrayList().size() != 0) {
                        Log.d("Commands ", "Arraylist is not empty");
                        CommandsArrayListSingleton.getInstance().getArrayList().clear();
                    }

                    PlaylistManager.getInstance(getActivity()).setStatus(PlaylistManager.PlaylistManagerStatus.ERROR,
                            getString(R.string.registration_failed_contact_server_pt1) +
                                    preferences.getString("server_address", "https://player-cloud.example") +
                                    getString(R.string.registration_failed_contact_server_pt2) + "result");
                    Utils.writeToLog(getActivity(), getActivity().getClass().getName(),
                            getString(R.string.registration_failed_contact_server_pt1) +
                                    preferences.getString("server_address", "https://player-cloud.example") +
                                    getString(R.string.registration_failed_contact_server_pt2) + "result");

                    Log.e("Error2", getString(R.string.registration_failed_contact_server_pt1) +
                            preferences.getString("server_address", "https://player-cloud.example") +
                            getString(R.string.registration_failed_contact_server_pt2) + "result");

                    progressDialog.dismiss();

                    Toast.makeText(getActivity(), "Failed to contact the server! Is the address " +
                            preferences.getString("server_address", "https://player-cloud.example") + " correct? ", Toast.LENGTH_LONG).show();
                    helper.setRegisterStatus(false);
                }
            });

            // Adding request to request queue
            AppController.getInstance().addToRequestQueue(strReq);
        } catch (JSONException e) {
            // Reached when building the payload fails; JSONObject.put throws JSONException for a
            // non-finite number value.
            progressDialog.dismiss();
            Toast.makeText(getActivity(), getString(R.string.registration_failed_check_code), Toast.LENGTH_LONG).show();
            Utils.writeToLog(getActivity(), CodeFragment.class.getName(), "Check your license and code!" + e.toString());
        }

    }

    @Override
    public void onDestroy() {
        try {
            if (qrCodeReceiver != null) {
                getActivity().unregisterReceiver(qrCodeReceiver);
                qrCodeReceiver = null;

            }
            if (screenShotReceiver != null) {
                getActivity().unregisterReceiver(screenShotReceiver);
                screenShotReceiver = null;
            }


        } catch (Exception e) {
            Utils.writeToLog(getActivity(), CodeFragment.class.getName(), e.toString());
        }
        super.onDestroy();
    }


    @Override
    public void onPause() {
        // Cancels the 5 minute idle pause so it cannot fire while the fragment is not in front.
        if (handler != null)
            handler.removeCallbacks(pauseRunnable);
        super.onPause();

        try {

            // The screenshot receiver is taken down on every pause and set to null, so onResume
            // registers a fresh one.
            if (screenShotReceiver != null) {
                getActivity().unregisterReceiver(screenShotReceiver);
                screenShotReceiver = null;
            }
            // qrCodeReceiver stays until onDestroy: the scanner's result is broadcast while this is paused
        } catch (Exception e) {
            Utils.writeToLog(getActivity(), CodeFragment.class.getName(), e.toString());
        }

    }

    @Override
    public void onResume() {
        if (handler != null)
            handler.postDelayed(pauseRunnable, 300000L);
        license.length();
        super.onResume();
        // Registered only once, since the QR receiver stays registered through pauses until
        // onDestroy.
        if (qrCodeReceiver == null) {
            qrCodeReceiver = new QRCodeReceiver();
            getActivity().registerReceiver(qrCodeReceiver, new IntentFilter("qr_code_received"));
        }

        // onPause set this field to null, so each resume creates a new receiver and registers it
        // for "screen_shoot".
        if (screenShotReceiver == null)
            screenShotReceiver = new ScreenShotReceiver();
        getActivity().registerReceiver(screenShotReceiver, new IntentFilter("screen_shoot"));
    }

    /**
     * On a "screen_shoot" broadcast, captures the screen, compresses it and saves it as
     * <sbpPath>/ScreenShots/ScreenShot.jpeg, then uploads the file as a multipart request to
     * /players/uploadscreenshot/<regId>.
     */
    private class ScreenShotReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, Intent intent) {
            final PreferencesHelper helper = new PreferencesHelper(context);
            String regId = helper.getRegistrationId();
            String screenshotPath = helper.getSbpPath() + "/ScreenShots/ScreenShot.jpeg";
            final File screenshotFile = new File(screenshotPath);

            File screenshotFolder = new File(helper.getSbpPath() + "/ScreenShots");

            // Creates the ScreenShots folder if needed so that saveImage has a folder to write
            // into; a failure here is ignored.
            if (!screenshotFolder.exists()) {
                try {
                    screenshotFolder.mkdirs();
                } catch (Exception e) {

                }
            }

            Bitmap bitmap = DeviceMetrics.screenShot(getActivity());
            byte[] compresedBitmapByteArray = DeviceMetrics.compresseBitmap(bitmap);
            DeviceMetrics.saveImage(compresedBitmapByteArray, screenshotPath);
            // The bitmap is recycled only after its compressed bytes are saved, to free its pixel
            // memory; it cannot be drawn after this.
            bitmap.recycle();


            // The upload is only queued when the JPEG file was actually written.
            if (Utils.checkIfFileExits(screenshotPath)) {
                String serverApiPath = Utils.getServerPath(context);
                String urlApiPath = serverApiPath + "/players/uploadscreenshot/" + regId + "?ts=" + System.currentTimeMillis();
                MultipartRequest multipartRequest = new MultipartRequest(urlApiPath, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (CommandsArrayListSingleton.getInstance().getArrayList().size() != 0) {
                            Log.d("Commands ", "Arraylist is not empty");
                            CommandsArrayListSingleton.getInstance().getArrayList().clear();
                        }

                        // Failures are reported to PlaylistManager and the log only while
                        // getAvoidNoResponseServer is false; pending commands are cleared in
                        // either case.
                        if (!helper.getAvoidNoResponseServer()) {
                            PlaylistManager.getInstance(context).setStatus(PlaylistManager.PlaylistManagerStatus.ERROR,
                                    " Obtaining a screenshot(2) : " + Utils.checkErrorTypeForVolley(context, error));
                            Utils.writeToLog(context, context.getClass().getName(),
                                    "An errorMsg has occurred while obtaining a screenshot(2). " + "| "
                                            + Utils.checkErrorTypeForVolley(context, error));
                            Log.e("Error11", Utils.checkErrorTypeForVolley(context, error) + "");
                        }
                    }


                }, new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        try {
                            // The local file is deleted only when the reply parses as JSON;
                            // otherwise it stays on disk and the parse error is logged.
                            JSONObject jObj = new JSONObject(response);
                            //Remove the Screenshot file after is uploaded
                            Utils.deleteFile(screenshotPath);

                        } catch (JSONException e) {
                            Utils.writeToLog(getActivity().getApplicationContext(), CodeFragment.class.getName(), e.toString());

                        }
                    }
                }, screenshotFile, screenshotPath);

                // 40000 ms (40 s) is passed to CustomRetryPolicy as its socket timeout for the
                // upload.
                int socketTimeout = 40000;
                RetryPolicy policy = new CustomRetryPolicy(socketTimeout, 4, 1f, context, "/players/uploadscreenshot");
                multipartRequest.setRetryPolicy(policy);

                AppController.getInstance().addToRequestQueue(multipartRequest);
            }
        }


    }


    /**
     * Expects the "qr_code_contnens" extra (the key must match the sender's spelling exactly) to
     * hold JSON with string fields license and code.
     */
    class QRCodeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String qr_code_contens = intent.getStringExtra("qr_code_contnens");
            if (qr_code_contens == null) {
                Toast.makeText(getActivity(), getString(R.string.bad_qr_code), Toast.LENGTH_LONG).show();
            } else {
                try {
                    // Both keys are read before either field is set, so a QR code missing one of
                    // them changes nothing and shows the bad-QR toast.
                    JSONObject json_code = new JSONObject(qr_code_contens);

                    String json_license = json_code.getString("license");
                    String json_code_code = json_code.getString("code");

                    licenseField.setText(json_license);
                    keyCodeField.setText(json_code_code);
                } catch (JSONException e) {
                    Toast.makeText(getActivity(), getString(R.string.bad_qr_code), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public void showDialogChangeServerAddress(TextView serverAddressView) {
        PreferencesHelper helper = new PreferencesHelper(getContext());
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_choose_server_path);
        // Touching outside does not close the dialog; it closes only through Yes with valid text
        // or through No.
        dialog.setCanceledOnTouchOutside(false);

        TextView defautltPath = (TextView) dialog.findViewById(R.id.default_server_address);
        defautltPath.setText("https://player-cloud.example");

        final EditText pathField = (EditText) dialog.findViewById(R.id.editTextPath);
        pathField.setText(preferences.getString("server_address", "https://"));

        Button btn = (Button) dialog.findViewById(R.id.btn_yes);

        btn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                if (pathField.getText().toString().trim().length() > 0) {
                    preferencesEditor.putString("server_address", pathField.getText().toString());
                    preferencesEditor.commit();
                    dialog.dismiss();
                    helper.setServerAddress(pathField.getText().toString());
                    helper.savePreferences();
                } else {
                    TextView empty = (TextView) dialog.findViewById(R.id.msg_empty);
                    empty.setVisibility(View.VISIBLE);
                }
                SetServerAddress(serverAddressView);

            }
        });

        Button btnNo = (Button) dialog.findViewById(R.id.btn_no);

        btnNo.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

}
