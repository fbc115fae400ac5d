/*
 * Runs a payment page in a WebView and confirms the outcome with two chained network calls. The
 * page URL is built from the host string, the ftid extra and the clientid extra. A WebViewClient
 * keeps every link inside the WebView and mirrors it in the address bar. When a page whose URL
 * contains /#!/callbackPage finishes loading, a task posted 5 seconds later takes a tracking code
 * from that URL and hides the WebView behind a progress bar. It then asks NetworkClient.getOrderId
 * for an order id and passes that id, with the tracking code, to NetworkClient.checkPayment. A
 * result of "1" or "-1" opens a result dialog; either request failing restores the WebView. The
 * back key opens a confirmation dialog instead of leaving directly.
 */
package ir.bravalia.shafadoc;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

public class PaymentActivity extends android.support.v7.a.f {
    WebView webView;
    EditText addressBar;
    /**
     * Holds R.string.host; the payment route is appended to it after "#!".
     */
    String baseUrl;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment);
        webView = (WebView)findViewById(R.id.webview);
        addressBar = (EditText)findViewById(R.id.addressbar);

        Intent parentIntent = getIntent();
        final String clientId = parentIntent.getStringExtra("clientid");
        // Defaults to 0 when ftid is absent and goes into the URL unchanged.
        long docId = parentIntent.getLongExtra("ftid",0);

        baseUrl = getResources().getString(R.string.host);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading the URL here and returning true keeps all link navigation inside this
                // WebView and keeps the address bar in step with it.
                view.loadUrl(url);
                // A URL starting with "https://" shows with its scheme in green. Every other
                // URL shows as it is.
                if (url.startsWith("https://")){
                    addressBar.setText(Html.fromHtml(url.replaceFirst("^https://", "<font color='#2B9900'>https://</font>")));
                }else {
                    addressBar.setText(url);
                }
                return true;
            }

            @Override
            public void onPageFinished(WebView view, final String url) {
                // Every finished load whose URL contains this fragment posts its own delayed
                // check, so reloading the callback page starts another check.
                if (url.contains("/#!/callbackPage")){
                    // The tracking code is the value of the first query parameter, e.g.
                    // ".../#!/callbackPage?code=AB12&x=1" gives "AB12". A URL with no "?", or
                    // whose first parameter has no "=", throws ArrayIndexOutOfBoundsException
                    // inside this task.
                    Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            // value of the first query parameter of the callback URL
                            final String trackingCode = url.split("\\?")[1].split("&")[0].split("=")[1];
                            // The WebView stays hidden and the progress bar stays shown until one
                            // of the callbacks below changes them.
                            webView.setVisibility(View.GONE);
                            findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
                            NetworkClient.getOrderId(new ResponseCallback() {
                                @Override
                                public void onFailure(Object object) {
                                    // The argument's static type is String, so this resolves to
                                    // the String overload below rather than back to this method. A
                                    // non-String payload throws ClassCastException.
                                    onFailure((String)object);
                                }

                                @Override
                                public void onSuccess(Object object) {
                                    onSuccess((String)object);
                                }

                                public void onSuccess(final String jsonOrderId) {
                                    // Runs only after the order id arrives. Every double quote is
                                    // stripped from it first, so a JSON string such as "\"512\""
                                    // is sent as 512.
                                    NetworkClient.checkPayment(new ResponseCallback() {
                                        @Override
                                        public void onFailure(Object object) {
                                            onFailure((String)object);
                                        }

                                        @Override
                                        public void onSuccess(Object object) {
                                            onSuccess((String)object);
                                        }

                                        public void onSuccess(String json) {
                                            // A reply of "false" changes nothing: the progress bar
                                            // keeps spinning and no dialog appears. Any other
                                            // reply hides the progress bar, but only "1" and "-1"
                                            // open a dialog, so other values leave the screen
                                            // blank.
                                            if (!json.equals("false")){
                                                findViewById(R.id.progressBar).setVisibility(View.GONE);
                                                if (json.equals("1")){
                                                    // Both button listeners on this dialog call
                                                    // finish(); the one passed to builder.c also opens
                                                    // ReservedTimesActivity.
                                                    android.support.v7.a.e.a_2 builder = new android.support.v7.a.e.a_2(PaymentActivity.this);
                                                    builder.a(R.layout.dialog_layout);
                                                    builder.a("ادامه", new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int id) {
                                                            finish();
                                                        }
                                                    });
                                                    builder.c("مشاهده لیست رزرو", new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int id) {
                                                            finish();
                                                            // finish() only marks the activity to end, so the
                                                            // startActivity call after it still runs.
                                                            Intent reservesIntent = new Intent(getApplicationContext(), ReservedTimesActivity.class);
                                                            startActivity(reservesIntent);
                                                        }
                                                    });
                                                    android.support.v7.a.e dialog = builder.b();
                                                    // The title and text views are looked up and filled
                                                    // only after show() has been called.
                                                    dialog.show();
                                                    ((TextView)dialog.findViewById(R.id.title)).setText("توجه!");
                                                    ((TextView)dialog.findViewById(R.id.text)).setText(getResources().getString(R.string.payment_successful));
                                                }else if (json.equals("-1")){
                                                    // This failure dialog has a single button, whose
                                                    // listener just calls finish().
                                                    android.support.v7.a.e.a_2 builder = new android.support.v7.a.e.a_2(PaymentActivity.this);
                                                    builder.a(R.layout.dialog_layout);
                                                    builder.a("ادامه", new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int id) {
                                                            finish();
                                                        }
                                                    });
                                                    android.support.v7.a.e dialog = builder.b();
                                                    dialog.show();
                                                    ((TextView)dialog.findViewById(R.id.title)).setText("خطا!");
                                                    ((TextView)dialog.findViewById(R.id.text)).setText(getResources().getString(R.string.payment_not_successful));
                                                }
                                            }
                                        }

                                        // A failed check hides the progress bar and shows the
                                        // web view again.
                                        public void onFailure(String json) {
                                            findViewById(R.id.progressBar).setVisibility(View.GONE);
                                            webView.setVisibility(View.VISIBLE);
                                        }
                                    }, trackingCode, jsonOrderId.replaceAll("\"", ""));
                                }

                                // A failed order-id request hides the progress bar and shows the
                                // web view again.
                                public void onFailure(String json) {
                                    findViewById(R.id.progressBar).setVisibility(View.GONE);
                                    webView.setVisibility(View.VISIBLE);
                                }
                            });
                        }
                    };
                    // The Handler binds to the current thread's looper; WebViewClient callbacks
                    // run on the UI thread, so the task and its view changes run there too.
                    Handler h = new Handler();
                    h.postDelayed(r, 5000);
                }
            }

        });
        // For example, docId 42 and clientId c1 give host + "#!/payment/42/c1". A missing clientid
        // extra is concatenated as the text "null".
        webView.loadUrl(baseUrl+"#!/payment/"+docId+"/"+clientId);
        webView.getSettings().setJavaScriptEnabled(true);
        // Filled once, right after the load call; later links update the bar through
        // shouldOverrideUrlLoading.
        addressBar.setText(webView.getUrl());
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed() is never called, so back alone never closes this screen. The
        // listener that calls finish() also opens ReservedTimesActivity, while the other button is
        // given a null listener.
        android.support.v7.a.e.a_2 builder = new android.support.v7.a.e.a_2(PaymentActivity.this);
        builder.a(R.layout.dialog_layout);
        builder.a("بله", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                finish();
                Intent reservesIntent = new Intent(getApplicationContext(), ReservedTimesActivity.class);
                startActivity(reservesIntent);
            }
        });
        builder.b("خیر", null);
        android.support.v7.a.e dialog = builder.b();
        dialog.show();
        dialog.a(DialogInterface.BUTTON_POSITIVE).setTextSize(18);
        ((TextView)dialog.findViewById(R.id.title)).setText("هشدار!");
        ((TextView)dialog.findViewById(R.id.text)).setText("لغو عملیات پرداخت");
    }

}
