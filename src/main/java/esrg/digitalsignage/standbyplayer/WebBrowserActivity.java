package esrg.digitalsignage.standbyplayer;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

/**
 * shows the shortcut url of a touched zone; the player resumes when it is closed
 */
public class WebBrowserActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_browser);

        WebView webView = (WebView) findViewById(R.id.webViewBrowser);
        webView.setWebViewClient(new WebViewClient());
        //noinspection SetJavaScriptEnabled
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.loadUrl(getIntent().getStringExtra("web_url"));

        // the url asked for "&buttons": show the close button
        if (new PreferencesHelper(this).getIsButtonShown()) {
            Button buttonClose = (Button) findViewById(R.id.buttonCloseBrowser);
            buttonClose.setVisibility(View.VISIBLE);
            buttonClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }
}
