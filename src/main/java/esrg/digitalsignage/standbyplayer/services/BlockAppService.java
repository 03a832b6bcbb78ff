/*
 * Background service that, once per second, reads the package of the top activity and sends the
 * user back to the home screen when it is the system settings app. The polling runs on a Handler
 * created in onCreate: the runnable reposts itself after each check, and onDestroy removes it to
 * end the loop.
 */
package esrg.digitalsignage.standbyplayer.services;

import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import esrg.digitalsignage.standbyplayer.util.TopActivityUtils;
import esrg.digitalsignage.standbyplayer.util.Utils;

import java.util.ArrayList;

public class BlockAppService extends Service
{
    private String blocked_app = "com.android.settings";

    private Context mContext;
    private ActivityManager mActivityManager = null;
    private ArrayList<String> mBlockList = null;
    private static final int delayMillis = 1000;
    private Handler mHandler;

    @Override
    public void onCreate()
    {
        super.onCreate();
        mContext = this;
        mActivityManager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);

        mHandler = new Handler();
        // The first check runs one second after creation, and each later one is booked by the
        // runnable itself.
        mHandler.postDelayed(mRunnable, delayMillis);// make the check every 1 second
    }


    @Override
    public void onDestroy()
    {
        mHandler.removeCallbacks(mRunnable);
        super.onDestroy();
    }


    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    private Runnable mRunnable = new Runnable()// with this runnable we check the top activity
    {
        @Override
        public void run() {
                String packageName = null;
                ComponentName cn = TopActivityUtils.getTopActivity(mContext, mActivityManager);
                // When the top activity can't be read, packageName stays null and the equals test
                // below is false, so nothing is blocked on that tick.
                if (cn != null) {
                    packageName = cn.getPackageName();
                    Log.i("packageName:", packageName);
                } else
                    Log.e(this.getClass().getName(), "getTopActivity Error!");

                Log.e("TOP Activity", String.valueOf(packageName));
                Log.e("Blocked_App", blocked_app);
                if (blocked_app.equals(packageName)) {
                    Log.e("Settings!", "Blocked!");
                    Utils.goToHomeScreenBack(mContext);
                }

                // Reposting at the end keeps the one-second cycle going until onDestroy removes
                // the callbacks.
                mHandler.postDelayed(mRunnable, delayMillis);
        }

    };
}
