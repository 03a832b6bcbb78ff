/*
 * Builds an overlay view that opens the configured exit app on construction. After a stored idle
 * timeout with no touches on the overlay, it reopens the player package and stops
 * OverlayShowingService. Each touch or click removes the pending timeout and posts it again, so
 * the countdown restarts from zero.
 */
package esrg.digitalsignage.standbyplayer.services;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.ViewGroup;

import esrg.digitalsignage.standbyplayer.PreferencesHelper;

/**
 * myView
 * draw transparent view layer for the other application
 */


class myView extends ViewGroup {
    Handler handler;
    Runnable timeoutRunnable;

    /**
     * Read once in the constructor and used as the delay in milliseconds. It is unboxed for
     * postDelayed, so it must not be null.
     */
    Integer timeout;


    public myView(Context context) {
        super(context);

        PreferencesHelper myPreferences = new PreferencesHelper(context);
        timeout = myPreferences.getPrefAppOnExitTimeout();

        PackageManager pm = context.getPackageManager();
        Intent restartAppIntent = pm.getLaunchIntentForPackage(myPreferences.getPrefAppOnExit());

        // The exit app is opened when the overlay is built (when it can be launched), and its
        // timeout starts at the same moment.
        if (restartAppIntent != null)
            context.startActivity(restartAppIntent);



        // The Handler binds to the looper of the thread that builds the view, and the timeout runs
        // there.
        handler = new Handler();
        timeoutRunnable = new Runnable() {
            @Override
            public void run() {

                // relaunch the player and remove the overlay after the timeout
                PackageManager pm = getContext().getPackageManager();
                Intent restartAppIntent = pm.getLaunchIntentForPackage("esrg.digitalsignage.standbyplayer");

                getContext().startActivity(restartAppIntent);

                Intent mOverlayShowingService = new Intent(getContext(), OverlayShowingService.class);
                getContext().stopService(mOverlayShowingService);

            }
        };
        startHandler(handler, timeoutRunnable);

    }




    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        stopHandler(handler, timeoutRunnable);
        startHandler(handler, timeoutRunnable);



        // Returning true claims the gesture, so its later events also reach this view and keep
        // resetting the timer. For example, with a 30000 ms timeout, a touch at 20 s moves the
        // relaunch to 50 s.
        return true;
    }

    @Override
    public boolean performClick() {

        stopHandler(handler, timeoutRunnable);
        startHandler(handler, timeoutRunnable);

        return super.performClick();
    }



    public void startHandler(Handler handler, Runnable timeoutRunnable){

        handler.postDelayed(timeoutRunnable, timeout);

    }


    public void stopHandler(Handler handler, Runnable timeoutRunnable){

        handler.removeCallbacks(timeoutRunnable);

    }


}
