/*
 * Holds an overlay window containing a myView for as long as the service exists. The view is added
 * in onCreate and removed in onDestroy. The window takes no touches or focus, so input passes to
 * the windows below it.
 */
package esrg.digitalsignage.standbyplayer.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.view.WindowManager;

public class OverlayShowingService extends Service {

    myView view;
    int windowType;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is used only through start and
        // stop.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        view = new myView(this);

        // From Android N onward the window type is TYPE_SYSTEM_ALERT; earlier releases use
        // TYPE_TOAST.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            windowType = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        } else {
            windowType = WindowManager.LayoutParams.TYPE_TOAST;
        }

        // This constructor takes type, flags and format, and leaves width and height at
        // MATCH_PARENT. FLAG_NOT_TOUCHABLE lets touches pass through to the windows below.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                windowType,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                        WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                PixelFormat.TRANSLUCENT
        );

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        windowManager.addView(view, params);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The null check and the reset keep the same view from being removed twice.
        if (view != null) {
            WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

            windowManager.removeView(view);

            view = null;
        }
    }
}
