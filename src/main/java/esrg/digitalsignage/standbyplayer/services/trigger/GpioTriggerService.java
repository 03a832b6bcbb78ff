package esrg.digitalsignage.standbyplayer.services.trigger;

import android.app.Service;
import android.app.smdt.SmdtManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;

import esrg.digitalsignage.standbyplayer.PreferencesHelper;

/**
 * Checks external GPIO pins 1 and 2 every 100 ms on a background thread. It sends
 * BROADCAST_TRIGGER once for each edge it sees.
 */
public class GpioTriggerService extends Service {

    private Context context;
    private Handler handler;
    private Runnable runnable;
    private int delay = 100;
    private HandlerThread backgroundThread;
    public static final String BROADCAST_TRIGGER = "broadcast_trigger";

    /**
     * Each flag is set after a broadcast and cleared only when the pin goes back to the other
     * level. A level that stays the same sends one broadcast, not one per check. They start set,
     * so the level found at start sends nothing: only an edge does.
     */
    boolean triggered1HL = true;     //check to avoid broadcast of same trigger
    boolean triggered2HL = true;
    boolean triggered1LH = true;
    boolean triggered2LH = true;

    String value1HL = "1";
    String value2HL = "1";
    String value1LH = "1";
    String value2LH = "1";

    public GpioTriggerService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // TODO: Return the communication channel to the service.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        context = this;
        handler = new Handler();
        backgroundThread = new HandlerThread("check_trigger-status");
        backgroundThread.start();
        // This replaces the first handler, so the reads and broadcasts run on backgroundThread
        // instead of the main thread.
        handler = new Handler(backgroundThread.getLooper());
        runnable = new Runnable() {
            public void run() {
                SmdtManager smdtManager = new SmdtManager(context);
                PreferencesHelper phelper = new PreferencesHelper(getApplicationContext());
                smdtManager.smdtSetGpioDirection(1, 0);
                smdtManager.smdtSetGpioDirection(2, 0);

                final SharedPreferences settings = getSharedPreferences("esrg.digitalsignage.standbyplayer", 0);
                // A reading other than 1 on pin 1, after a 1, sends "1HL" once. The extra key matches
                // GPIOType, and the stored value defaults to "1".
                if (smdtManager.smdtReadExtrnalGpioValue(1) == 1) {
                    triggered1HL = false;
                } else if (!triggered1HL) {
                    value1HL = settings.getString("1HL", "1");
                    Intent trigger = new Intent(BROADCAST_TRIGGER);
                    trigger.putExtra("GPIOType", "1HL");
                    trigger.putExtra("1HL", value1HL);
                    context.sendBroadcast(trigger);
                    triggered1HL = true;
                }
                // Pin 1 is read again here. A reading other than 0, after a 0, sends "1LH" once.
                if (smdtManager.smdtReadExtrnalGpioValue(1) == 0) {
                    triggered1LH = false;
                } else if (!triggered1LH) {
                    value1LH = settings.getString("1LH", "1");
                    Intent trigger = new Intent(BROADCAST_TRIGGER);
                    trigger.putExtra("GPIOType", "1LH");
                    trigger.putExtra("1LH", value1LH);
                    context.sendBroadcast(trigger);
                    triggered1LH = true;
                }
                if (smdtManager.smdtReadExtrnalGpioValue(2) == 1) {
                    triggered2HL = false;
                } else if (!triggered2HL) {
                    value2HL = settings.getString("2HL", "1");
                    Intent trigger = new Intent(BROADCAST_TRIGGER);
                    trigger.putExtra("GPIOType", "2HL");
                    trigger.putExtra("2HL", value2HL);
                    context.sendBroadcast(trigger);
                    triggered2HL = true;
                }
                if (smdtManager.smdtReadExtrnalGpioValue(2) == 0) {
                    triggered2LH = false;
                } else if (!triggered2LH) {
                    value2LH = settings.getString("2LH", "1");
                    Intent trigger = new Intent(BROADCAST_TRIGGER);
                    trigger.putExtra("GPIOType", "2LH");
                    trigger.putExtra("2LH", value2LH);
                    context.sendBroadcast(trigger);
                    triggered2LH = true;
                }

                // The runnable posts itself again, which keeps the checks running. onDestroy
                // removes the pending post and quits the thread, so a post made while it runs is
                // dropped too.
                handler.postDelayed(runnable, delay);
            }
        };
        handler.postDelayed(runnable, delay);
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(runnable);
        backgroundThread.quit();
    }
}
