/*
 * Wraps a separately created WebView that shows one media item's web page full-screen, starting
 * invisible. initWebPage builds the view and sets a client that stores each finished URL on the
 * MediaItem. For URLs containing "autoplay=1", that client simulates a tap five seconds later
 * through performAutomaticClick. A chrome client grants permission requests only to pages with the
 * item's scheme and authority. Loading prefers the stored last URL when valid, so getWebPagePlayer
 * and killWebPage rely on initWebPage having run first.
 */
package esrg.digitalsignage.standbyplayer.player.mediaTypePlayers;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import esrg.digitalsignage.standbyplayer.bean.MediaItem;
import esrg.digitalsignage.standbyplayer.util.Utils;

/**
 * class for handling webview
 */
public class WebPagePlayer extends WebView {
    /**
     * The view actually displayed and returned by getWebPagePlayer; it stays null until
     * initWebPage creates it.
     */
    private WebView webView;

    /**
     * Shared with the page callbacks: onPageFinished writes its last URL, and the next initWebPage
     * call reads it to choose what to load.
     */
    private MediaItem localMediaItem;

    public WebPagePlayer(Context context) {
        super(context);
    }

    public WebView getWebPagePlayer() {
        return webView;
    }


    /**
     * initialise web page
     * create web view object and set settings for it
     *
     * @param mediaItem mediaItem to load web page
     */
    public void initWebPage(MediaItem mediaItem) {

        //initialise webview to load web page
        localMediaItem = mediaItem;
        // Fills the parent container and is centred in it.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        lp.gravity = Gravity.CENTER;
        webView = new WebView(getContext());
        webView.setLayoutParams(lp);
        //set view to invisible
        webView.setVisibility(View.INVISIBLE);


        // Lets whatever is behind the view show where the page paints nothing.
        webView.setBackgroundColor(Color.TRANSPARENT);

        int androidOSVersion = Build.VERSION.SDK_INT;
        // API 19 and later render on a hardware layer; older versions fall back to a software
        // layer.
        if (androidOSVersion >= 19) {
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(final WebView view, final String url) {
                super.onPageFinished(view, url);
                Log.e("info", "page - done");
                // remember the last loaded url
                if (!url.equals(localMediaItem.getLastUrl())) {
                    Log.e("info", "changed page ");
                    localMediaItem.setLastUrl(url);
                }
                // Created on the callback's thread, so the delayed tap runs on that same thread.
                Handler hideViewHandler = new Handler();
                hideViewHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        //invoke the automatic click for autoplay pages
                        if (url.contains("autoplay=1")) {
                            // Each finished load of an autoplay URL schedules its own tap, 5000 ms
                            // after the page is done.
                            performAutomaticClick(view);
                        }
                    }
                }, 5000);

            }

            @RequiresApi(api = 21)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Keeps followed links inside this view; this overload is only called on API 21
                // and later.
                view.loadUrl(String.valueOf(request.getUrl()));
                return false;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // grant the resources only to the media item's own site, deny any other page
                if (android.os.Build.VERSION.SDK_INT >= 21) {
                    // Grants only when the origin matches the item's original URL in scheme and
                    // host; a page with the same host served over a different scheme is denied.
                    // Below API 21 the request is neither granted nor denied.
                    Uri page = Uri.parse(localMediaItem.getUrl());
                    if (TextUtils.equals(page.getScheme(), request.getOrigin().getScheme()) && TextUtils.equals(page.getAuthority(), request.getOrigin().getAuthority())) {
                        request.grant(request.getResources());
                    } else {
                        request.deny();
                    }
                }

            }
        });
        // A desktop user agent makes sites serve their desktop layout.
        String desktopUserAgent = "Mozilla/5.0 (Windows NT 6.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/41.0.2228.0 Safari/537.36";
        webView.getSettings().setUserAgentString(desktopUserAgent);

        webView.getSettings().setPluginState(WebSettings.PluginState.ON_DEMAND);
        // Scale 1 together with overview mode and a wide viewport shrinks the whole page width to
        // fit the view.
        webView.setInitialScale(1);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setSupportZoom(true);

        //web settings
        //noinspection SetJavaScriptEnabled
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setAllowContentAccess(true);
        // Lets media start without a user gesture.
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        webView.getSettings().setAllowFileAccess(true);

        webView.getSettings().setDomStorageEnabled(true);
        //Check if media url has been saved - if not use original
        if (localMediaItem.getLastUrl() == null) {
            Log.e("info", "local url " + localMediaItem.getUrl());
            //Replace url for live data if needed
            if (localMediaItem.getUrl().contains("dsatk=1")) {
                localMediaItem.setUrl(localMediaItem.getUrl().replace("dsatk=1", Utils.generateShaToken(getContext())));
            }
            Log.e("info", "local url after " + localMediaItem.getUrl());
            webView.loadUrl(localMediaItem.getUrl());
        } else {
            Log.e("info", "local changed url " + localMediaItem.getLastUrl());
            // An invalid stored URL falls back to the item's URL, which is loaded without the
            // token step.
            if (URLUtil.isValidUrl(localMediaItem.getLastUrl())) {
                Log.e("info", "local changed url is valid");
                webView.loadUrl(localMediaItem.getLastUrl());
            } else {
                Log.e("info", "local changed url is invalid - reload original");
                webView.loadUrl(localMediaItem.getUrl());
            }
        }
    }

    /**
     * delete webView
     */
    public void killWebPage() {
        // After destroy the view must not be loaded or shown again.
        webView.destroy();
    }

    /**
     * Invokes an automatic touch event at the center of the view
     *
     * @param view the view to touch
     */
    public void performAutomaticClick(final View view) {
        long downTime = SystemClock.uptimeMillis();
        // Integer division picks the centre: left 0 and width 1081 give x = 540.
        float x = view.getLeft() + (view.getWidth() / 2);
        float y = view.getTop() + (view.getHeight() / 2);
        // Down and up share one down time; their event times are 100 ms and 102 ms later, forming
        // a short tap.
        final MotionEvent motionEventDown = MotionEvent.obtain(downTime, downTime + 100,
                MotionEvent.ACTION_DOWN, x, y, 0);
        // Marks the events as pointer input, so the view handles them as touches.
        motionEventDown.setSource(InputDevice.SOURCE_CLASS_POINTER);
        final MotionEvent motionEventUp = MotionEvent.obtain(downTime, downTime + 100 + 2,
                MotionEvent.ACTION_UP, x, y, 0);
        motionEventUp.setSource(InputDevice.SOURCE_CLASS_POINTER);
        view.dispatchTouchEvent(motionEventDown);
        view.dispatchTouchEvent(motionEventUp);
    }
}
