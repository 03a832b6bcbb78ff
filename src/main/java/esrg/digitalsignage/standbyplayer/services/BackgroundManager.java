/*
 * Keeps one process-wide object that holds the app-protection state and the usage-access
 * permission flow. getInstance creates it with the application context and reads the protection
 * flag from PreferencesHelper once. Later setAppLock calls change the flag and start or stop
 * BlockAppService to match. checkPermissions asks the user for usage access, which setAppLock
 * needs before it will start the service. acCharge is a plain flag kept only in memory.
 */
package esrg.digitalsignage.standbyplayer.services;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.util.Log;

import esrg.digitalsignage.standbyplayer.PreferencesHelper;
import esrg.digitalsignage.standbyplayer.R;
import esrg.digitalsignage.standbyplayer.util.BlockUtils;
import esrg.digitalsignage.standbyplayer.util.TopActivityUtils;

public class BackgroundManager
{
    /**
     * Request code sent with the usage-access settings screen, which the calling activity gets
     * back in onActivityResult.
     */
    public final static int PERMISSION_REQUEST_SETTING = 1;

    private final Object sync = new Object();
    private Context context;
    private boolean acCharge = false;
    private boolean appLock = false;

    private String[] blacklist;

    /**
     * Created on the first getInstance call. Later calls return this instance whatever context
     * they pass.
     */
    private static BackgroundManager ourInstance;


    private BackgroundManager(Context context)
    {
        this.context = context;

        PreferencesHelper pf = new PreferencesHelper(context);
        appLock = pf.isAppProtection();
    }


    public static BackgroundManager getInstance(Context context)
    {
        if (ourInstance == null)
        {
            // The application context is kept rather than the caller's, so the singleton never
            // holds on to an activity.
            ourInstance = new BackgroundManager(context.getApplicationContext());
        }

        return ourInstance;
    }


    private boolean isMyServiceRunning(Class<?> serviceClass)// this determines if a service of the given class is running
    {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
        {
            if (serviceClass.getName().equals(service.service.getClassName()))
            {
                return true;
            }
        }
        return false;
    }


    private void showDialog(final Activity activity)// in this dialog we show the permission we want from the user to authorization:"Usage access"
    {
        // Because it is not cancelable, back or an outside touch won't close the dialog, and the
        // user must pick OK or No.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.dialog_title)
                .setMessage(R.string.dialog_message)
                .setCancelable(false)
                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        Log.e("Click", "ok");
                       try {
                           // If no activity handles the usage-access settings intent, the
                           // exception is caught and the dialog just closes.
                           activity.startActivityForResult(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS), PERMISSION_REQUEST_SETTING);
                       } catch (Exception e) {
                           dialog.dismiss();
                       }
                    }
                })
                .setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                })
                .show();
    }


    public void checkPermissions(Activity activity)
    {
        // Without an activity no dialog can be shown, so a missing permission is only logged.
        if (!TopActivityUtils.isStatAccessPermissionSet(context))
        {
            if (activity != null) {
                showDialog(activity);
            } else {
                Log.e("CHECK PERMISSIONS", "Permitions have NOT been set!");
            }
        }
        else
        {
            Log.e("CHECK PERMISSIONS", "Permitions already set!");

        }
    }


    public boolean isAcCharge()
    {
        return acCharge;
    }


    public boolean isAppLock()
    {
        return appLock;
    }


    public void setAcCharge(boolean ac_charge)
    {
        this.acCharge = ac_charge;
    }


    public void setAppLock(boolean app_lock, Activity activity)// start/stop the service to block an app
    {
        // The flag is stored even when the service can't be started below, so isAppLock reports
        // the request and not whether blocking is active.
        this.appLock = app_lock;
        Log.e("Applock",appLock+"");
        if (app_lock)
        {
            // A running service is not started again. Without usage access nothing is started.
            if (!BlockUtils.isBlockServiceRunning(context, BlockAppService.class))// this services runs in the backgroud
            {
                if (TopActivityUtils.isStatAccessPermissionSet(context))
                {
                    Intent intent = new Intent();
                    intent.setClass(context, BlockAppService.class);
                    context.startService(intent);
                    Log.e("Applock","Service Started");
                }
                else
                {
                    Log.e("SetAppLock", "Cannot block settings, permissions are not set");
                }
            }
        }
        else
        {
            if (BlockUtils.isBlockServiceRunning(context, BlockAppService.class))
            {
                Intent intent = new Intent();
                intent.setClass(context, BlockAppService.class);
                context.stopService(intent);
                Log.e("Applock","Service Stoped");
            }
        }
    }
}
