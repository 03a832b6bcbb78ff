/*
 * Covers the screen with a black full-screen overlay window while the service runs, and removes it
 * when the service is destroyed. onCreate measures the real display size, draws a black bitmap of
 * that size into the inner myView, and adds the view to the WindowManager. The view consumes every
 * touch. Five touch-down presses from a mouse or touchscreen stop the service, set the backlight
 * through SmdtManager where that class works, and return to the home screen via Utils. clickCount
 * is shared between the service and its inner view.
 */
package esrg.digitalsignage.standbyplayer.services;

import android.annotation.SuppressLint;
import android.app.Service;
import android.app.smdt.SmdtManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.support.v7.widget.AppCompatImageView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import esrg.digitalsignage.standbyplayer.util.Utils;

public class EnergySavingService extends Service {

    myView screenView;
    /**
     * Counts ACTION_DOWN presses since the service was created or since the last exit; it is reset
     * only after reaching 5.
     */
    int clickCount = 0;
    private Context context;

    /**
     * Fills the whole bitmap with one colour by drawing a rectangle from (0,0) to (width,height).
     * For a 1920 x 1080 display this gives a 1920x1080 ARGB_8888 bitmap that is fully opaque
     * black.
     */
    private static Bitmap createImage(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setColor(color);
        canvas.drawRect(0F, 0F, (float) width, (float) height, paint);
        return bitmap;
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void onCreate() {
        super.onCreate();
        context = this;

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        // getRealMetrics reports the full display size without subtracting system bars, so the
        // bitmap also covers the areas the bars use.
        windowManager.getDefaultDisplay().getRealMetrics(metrics);

        Integer screenWidth = metrics.widthPixels;
        Integer screenHeight = metrics.heightPixels;

        screenView = new myView(this);
        // MATRIX with the default identity matrix draws the bitmap unscaled from the top-left
        // corner, which fits because the bitmap already matches the display size.
        screenView.setScaleType(ImageView.ScaleType.MATRIX);

        Bitmap blackScreen = createImage(screenWidth, screenHeight, 0xFF000000);
        screenView.setImageBitmap(blackScreen);

        // TYPE_PHONE places the window above normal app windows; FLAG_NOT_FOCUSABLE keeps key
        // focus elsewhere, while touches on the view still reach onTouchEvent.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT
        );

        params.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;

        // The immersive flags hide the status and navigation bars on API 19 and above; older
        // releases rely on the window flags alone.
        if (Build.VERSION.SDK_INT >= 19) {
            screenView.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_FULLSCREEN      |
                            View.SYSTEM_UI_FLAG_IMMERSIVE);
        }

        windowManager.addView(screenView, params);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The null check and the reset to null keep removeView from running twice for the same
        // view.
        if(screenView != null) {
            WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

            windowManager.removeView(screenView);

            screenView = null;
        }
        stopSelf();
    }

    class myView extends AppCompatImageView {
        public myView(Context context) {
            super(context);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {

            // Only mouse and touchscreen sources are counted, yet events from every source are
            // consumed because the method always returns true.
            if (event.getSource() == InputDevice.SOURCE_MOUSE
                    || event.getSource() == InputDevice.SOURCE_TOUCHSCREEN) {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    clickCount++;

                    // Exactly the fifth press triggers the exit; the counter then returns to 0, so
                    // a later exit needs five more presses.
                    if (clickCount == 5) {
                        Utils.writeToLog(context, context.getClass()
                                .getName(), "5 clicks done while Power Saving mode - showing home screen.");
                        Intent intent = new Intent(context, EnergySavingService.class);
                        context.stopService(intent);
                        // SmdtManager can fail on a device, so both Error and Exception are
                        // caught. On failure only an info line is logged, and the home screen is
                        // still shown.
                        try {
                            SmdtManager sm = new SmdtManager(context);
                            sm.smdtSetLcdBackLight(1);
                        } catch (Error | Exception e) {
                            Log.i("Info", "Not a smdt.");
                        }
                        Utils.goToHomeScreenBack(context);
                        clickCount = 0;
                    }
                }

            }
            return true;
        }
    }

}
