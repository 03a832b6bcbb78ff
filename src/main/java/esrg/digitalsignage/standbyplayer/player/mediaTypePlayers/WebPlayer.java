package esrg.digitalsignage.standbyplayer.player.mediaTypePlayers;

import android.graphics.Color;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import esrg.digitalsignage.standbyplayer.bean.MediaItem;

/**
 * class for handling webview of an unpacked html package
 */
public class WebPlayer {
    private FragmentActivity activity;
    private WebView webView;

    public WebPlayer(FragmentActivity activity) {
        this.activity = activity;
    }

    public WebView getWeb() {
        return webView;
    }

    /**
     * initialise web view with the index.html of the package, unpacked next to its zip file
     *
     * @param mediaItem mediaItem whose file name holds the full path of the zip file
     * @param firstInit first web item since the player was resumed or got new content: drop the cached pages
     */
    public void initWeb(MediaItem mediaItem, boolean firstInit) {
        webView = new WebView(activity);
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setWebViewClient(new WebViewClient());
        //noinspection SetJavaScriptEnabled
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        if (firstInit) {
            webView.clearCache(true);
        }
        // same folder as PlaylistManager.unpackZip: the zip path without ".zip"
        webView.loadUrl("file://" + mediaItem.getFileName().replace(".zip", "/") + "index.html");
    }
}
