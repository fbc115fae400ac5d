/*
 * Shows the drug-info page of a web app inside a WebView that has JavaScript and DOM storage
 * enabled. The activity closes when the page navigates to the site root. While the WebView has
 * history, the back key is passed into the page as a custom 'react:back' event rather than used
 * for WebView history. When the WebView's key listener does not take the back key, onKeyDown steps
 * back through history or closes the activity.
 */
package ir.bravalia.shafadoc.activities;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import ir.bravalia.shafadoc.R;

public class DrugInfoWebView extends AppCompatActivity {

    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drug_info_web_view);

        initWebView();
    }

    private void initWebView() {
        webView = findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        // Cached copies are used whenever they exist, even expired ones, and the network is used
        // only on a cache miss.
        webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Reaching the site root counts as leaving the feature: the WebView is paused and
                // the activity finishes, while the superclass result still decides whether the
                // WebView loads that URL.
                if (url.equals("https://app.clinic.example/")) {
                    webView.onPause();
                    finish();
                }
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }
        });
        webView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                WebView webView = (WebView) v;
                // Consumes the back key only when the WebView has history; otherwise returning
                // false lets it reach onKeyDown.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK)) {
                    if (DrugInfoWebView.this.webView.canGoBack()) {
                        // On the start page the activity is finished, but the back event is still
                        // dispatched and the key is consumed.
                        if (DrugInfoWebView.this.webView.getUrl().equals("https://app.clinic.example/drug-info")) {
                            DrugInfoWebView.this.webView.onPause();
                            finish();
                        }
                        // let the web app handle the back navigation itself
                        DrugInfoWebView.this.webView.loadUrl("javascript:(function() { window.dispatchEvent(new Event('react:back'));})()");
                        return true;
                    }
                }
                return false;
            }
        });
        webView.loadUrl("https://app.clinic.example/drug-info");
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Reached when the key listener did not consume the back key, for example when the WebView
        // has no history or does not hold focus.
        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK)) {
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
