/*
 * Runs start-up work after a boot-completed broadcast and reports app updates after a
 * package-replaced one. On boot it turns on verbose mode, logs the push registration state, and
 * schedules delayed jobs with Timer, Handler and alarm helpers. These jobs restart keep-alive
 * alarms when a reboot file is present, relaunch the player if it is not in the foreground, check
 * server time and proof-of-play alarms, and compare the manager version. The start times for
 * keep-alive, time check and proof of play are randomised by randomTimeInMillis. Every broadcast
 * ends with a log of its action.
 */
package esrg.digitalsignage.standbyplayer.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.util.Log;

import esrg.digitalsignage.standbyplayer.PreferencesHelper;
import esrg.digitalsignage.standbyplayer.util.DeviceMetrics;
import esrg.digitalsignage.standbyplayer.util.Globals;
import esrg.digitalsignage.standbyplayer.util.Utils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import me.pushy.sdk.Pushy;

public class BootReceiver extends BroadcastReceiver
{

    /**
     * Assigned only in the reboot-file branch and used later by that branch's TimerTask to set the
     * alarm.
     */
    KeepAlive keepAlive;

    @Override
    public void onReceive(final Context context, Intent intent)
    {
        final PreferencesHelper preferences = new PreferencesHelper(context);
        preferences.isPlayerOn();

        boolean generateProofOfPlay = preferences.isProofOfPlayGen();

        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED))
        {
            SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss", Locale.UK);
            // When reboot.txt exists in the SBP path, the keep-alive restart below runs; it
            // deletes the file there, so a later boot without a new file skips that branch.
            File file = new File(preferences.getSbpPath(), "reboot.txt");

            Utils.writeToLog(context, Utils.class.getName(), "VerboseMode(After reboot) - Current time on device is: " + System.currentTimeMillis());
            preferences.setVerboseMode(true);
            preferences.savePreferences();

        // **************CHECK FOR COMMAND REBOOT *******************************************************************
            if(file.exists()== true)
            {
                Log.i("MSG", "Command Reboot file doesn't exists - start random keep alive");
                keepAlive = new KeepAlive();
                // Any earlier keep-alive alarm is cancelled before the new one is booked after a
                // random delay of 1 to 15 minutes.
                keepAlive.cancelAlarm(context);

                long keepAliveStart = randomTimeInMillis(15);
                Date date = new Date(keepAliveStart);
                Utils.writeToLog(context, Utils.class.getName(), "After Manager Reboot: Start regular  Keep Alives from " + dateFormat.format(date) + " h in a " + preferences.getUser_keep_alive_interval() + " minutes interval.");
                Log.i("Keep Alive", " "+  dateFormat.format(date));
                // Example: if randomTimeInMillis returns now plus 7 minutes, the Timer waits about
                // 420000 ms before setting the keep-alive alarm at the default interval.
                long randomTime = keepAliveStart - System.currentTimeMillis();
                Log.i("MSG", "Delay keep alive"+ randomTime);
                Timer keepAliveTimer = new Timer();
                keepAliveTimer.schedule(new TimerTask()
                {
                    @Override
                    public void run() {
                        keepAlive.setAlarm(context, Globals.KEEP_ALIVE_DEFAULT_INTERVAL);
                        Utils.writeToLog(context,context.getClass().getName(),"After Reboot: The Keep Alive is set to: " + Globals.KEEP_ALIVE_DEFAULT_INTERVAL);
                    }
                },randomTime);
                if(file.delete())
                {
                    Log.i("MSG", "Commnad reboot text file is deleted.");
                }
            }
         // **************PUSHY INFORMATION *******************************************************************
            if((preferences.getOldRegistrationId().equals(preferences.getRegistrationId())))
            {
                Utils.writeToLog(context, Utils.class.getName(), "After Reboot: Player is using old PUSHY ID: " + preferences.getRegistrationId());
            }
            else
            {
                Utils.writeToLog(context, Utils.class.getName(), "After Reboot: Player is using new PUSHY ID: " + preferences.getRegistrationId()+" ,OLD PUSHY ID is: " +preferences.getOldRegistrationId());
            }
            if(Pushy.isRegistered(context))
            {
                Utils.writeToLog(context, Utils.class.getName(), "After Reboot: Player has valid PUSHY ID: " + preferences.getRegistrationId());
            }
            else
            {
                Utils.writeToLog(context, Utils.class.getName(), "After Reboot: Player PUSHY ID is not valid: " + preferences.getRegistrationId());
            }

            // FOR DSA ON FOREGROUND *******************************************************************************
            Utils.writeToLog(context,Utils.class.getName(),"Application has rebooted. ");
            // On every model except rk3288, the player is checked after 30 s and launched if it is
            // not both running and in the foreground.
            if(!DeviceMetrics.getModel().equals("rk3288")) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        String packageName = "esrg.digitalsignage.standbyplayer";
                        if (DeviceMetrics.isAppRunning(context, packageName) && DeviceMetrics.isAppOnForeground(context, packageName)) {
                            Log.i("info", "DSA is running");
                        } else {
                            Log.i("info", "DSA was not running.");
                            Utils.writeToLog(context, context.getClass().getName(), "Player is not running. About to start it. ");
                            Intent LaunchIntent = context.getPackageManager()
                                    .getLaunchIntentForPackage(packageName);
                            if (LaunchIntent != null) {

                                // NEW_TASK is needed to start an activity from a non-activity
                                // context, and CLEAR_TOP clears activities above an existing
                                // instance.
                                LaunchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                LaunchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(LaunchIntent);
                            }
                        }
                    }
                },30000);
            }
            // **************TIME CHECK *******************************************************************

            long timeCheckStart = randomTimeInMillis(5);

            Date date1 = new Date(timeCheckStart);
            Utils.writeToLog(context, Utils.class.getName(), "After Reboot: Checking for difference between player and server time will start at " + dateFormat.format(date1) + " .");
            long timeCheckDelay = timeCheckStart - System.currentTimeMillis();

            Timer timeCheckTimer = new Timer();
            timeCheckTimer.schedule(new TimerTask()
            {
                        @Override
                        public void run() {
                            // Only logs whether the player is in the background before the
                            // server-time latency check runs.
                            if (Utils.isAppInBackground(context) == true)
                            {
                                Utils.writeToLog(context, this.getClass().getName(), "Before time check: Player is running in background");
                            }
                            else
                            {
                                Utils.writeToLog(context, this.getClass().getName(), "Before time check: Player is running in foreground");
                            }

                            Utils.checkLatencyOfApiForGetServerTime(context);
                        }
            }, timeCheckDelay);
            //**************PROOF OF PLAY***********************************************************************
            // *****On boot, start with new Proof Of Play *******************************************************************


            if (generateProofOfPlay == true) {

                // The existing proof-of-play alarm is reset before a new recurring one is set at a
                // random point 1 to 360 minutes ahead.
                Utils.cancelProofOfPlayAlarm(context, "reset");

                long popTime = randomTimeInMillis(360);
                    SimpleDateFormat dateFormatR = new SimpleDateFormat("HH:mm:ss", Locale.UK);
                    Log.e("R POP: Random Time", dateFormatR.format(new Date(popTime)));

                    Utils.setRecurringAlarmSendProofOfPlay(context, popTime);
                }

            else {
                // With proof of play off, any existing proof-of-play alarm is cancelled.
                Utils.cancelProofOfPlayAlarm(context, "cancel");
            }

            // *****CHECK THE MANAGER VERSION AFTER REBOOT *******************************************************************
            Timer timer3 = new Timer();
            // One minute after boot, the installed manager package version is compared with the
            // last stored one, and a difference is sent as a status. If the package is not
            // installed, getPackageInfo throws and the exception is logged.
            timer3.schedule(new TimerTask()
            {

                @Override
                public void run() {
                    try {
                        PackageInfo packageInfo = context.getPackageManager().getPackageInfo("esrg.digitalsignage.standbyplayer.manager", 0);
                        String versionName = packageInfo.versionName;
                        if (! versionName.equals(preferences.getLastManagerVersion()))
                        {
                            Log.i("After Reboot", "Manager has updated");
                            Utils.sendStatus(context, "Manager has updated", Globals.DO_NOT_NOTIFY_SERVER);
                        }
                    } catch (Exception e) {
                        Utils.writeToLog(context,DeviceMetrics.class.getName(),e.toString());
                    }
                }
            }, 60000);

        }

        // Checked separately from the boot branch: after the package is replaced, a status is sent
        // and the cache directory is deleted.
        if (intent.getAction().equals(Intent.ACTION_MY_PACKAGE_REPLACED))
        {
            Utils.sendStatus(context, "App has updated", Globals.DO_NOT_NOTIFY_SERVER);
            Log.i("DSA", "DSA has updated");
            Utils.deleteDir(context.getCacheDir());
        }
        Utils.writeToLog(context,BootReceiver.class.getName(),"--android.intent.action--:" +intent.getAction());
    }

    /**
     * Returns now plus a random whole number of minutes from 1 to maxMinutes, so maxMinutes must
     * be at least 1 or nextInt throws. Example: maxMinutes 5 and a draw of 3 gives now plus 180000
     * ms.
     */
    private long randomTimeInMillis(int maxMinutes)
    {
        long currentTimeMillis = Calendar.getInstance().getTimeInMillis();

        SimpleDateFormat dateFormatM = new SimpleDateFormat("HH:mm:ss", Locale.UK);
        Log.e("R : Current Time", dateFormatM.format(new Date(currentTimeMillis)));

        Random ran = new Random();
        // nextInt(maxMinutes) yields 0 to maxMinutes-1, and adding 1 shifts the range to 1 to
        // maxMinutes.
        int randomMinutes = ran.nextInt(maxMinutes - 1 + 1) + 1;
        currentTimeMillis = currentTimeMillis + (randomMinutes * 60 * 1000); //minutes

        return currentTimeMillis;
    }


}
