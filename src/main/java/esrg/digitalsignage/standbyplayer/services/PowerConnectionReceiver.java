/*
 * Waits one second after each received broadcast and then reads the battery state. It reads it
 * twice: from the received intent's extras and from the sticky ACTION_BATTERY_CHANGED intent. Only
 * the sticky status decides the outcome. Discharging shows a toast, writes a log line and sets
 * BackgroundManager's AC charge flag to false; any other status sets it to true. The remaining
 * values are only logged.
 */
package esrg.digitalsignage.standbyplayer.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import esrg.digitalsignage.standbyplayer.util.Utils;

public class PowerConnectionReceiver extends BroadcastReceiver {
    Handler handler;
    Runnable checkTask;

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Handler() binds to the looper of the thread calling onReceive, so checkTask runs on that
        // thread one second later.
        handler = new Handler();

        checkTask = new Runnable() {
            @Override
            public void run() {
                //status flags
                int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                        status == BatteryManager.BATTERY_STATUS_FULL;

                //charging method flags
                int chargePlug = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
                boolean usbCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_USB;
                boolean acCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_AC;

                //Battery getting info (they are sticky)
                IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
                // Registering a null receiver returns the current sticky battery intent without
                // subscribing to later updates.
                Intent batteryStatus = context.registerReceiver(null, ifilter);

                //Battery Status flags
                int batteryStatusInstant = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);

                Log.d("StandbyPlayer","isCharging:"+isCharging);
                Log.d("StandbyPlayer","status:"+status);
                Log.d("StandbyPlayer","usbCharge:"+usbCharge);
                Log.d("StandbyPlayer","acCharge:"+acCharge);
                Log.d("StandbyPlayer","batteryStatus:"+batteryStatusInstant);
                BackgroundManager backgroundManager = BackgroundManager.getInstance(context);

                // Only DISCHARGING counts as unplugged; CHARGING, FULL, NOT_CHARGING, UNKNOWN and
                // -1 all set AC charge to true.
                if (batteryStatusInstant == BatteryManager.BATTERY_STATUS_DISCHARGING) {
                    Toast.makeText(context, "Please connect to usb power cable!", Toast.LENGTH_LONG).show();
                    Utils.writeToLog(context, PowerConnectionReceiver.class.getName(), "Power Cable is disconnected!");
                    backgroundManager.setAcCharge(false);
                } else {
                    backgroundManager.setAcCharge(true);
                }
            }
        };

        handler.postDelayed(checkTask, 1000);
    }
}
