package ir.bravalia.shafadoc.activities;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import ir.bravalia.shafadoc.R;
import ir.bravalia.shafadoc.network.Trans;

/**
 * The receipt of one reservation: the site's page at "url" (a path such as "/fa/Print/")
 * followed by the reservation's "id", shown in a WebView.
 */
public class ReservedTimesWebViewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reserved_times_web_view);

        WebView webView = findViewById(R.id.reservedTimesWebView_webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        // The site is the server's address without its "api/" part.
        String site = Trans.baseAddress().replaceFirst("api/?$", "");
        String path = getIntent().getStringExtra("url");
        webView.loadUrl(site + path.replaceFirst("^/", "") + getIntent().getLongExtra("id", 0));
    }
}
