/*
 * Startup screen that fetches three pieces of startup data in parallel and then routes the user
 * onward: app config, the city list and the category list. Each loader's success handler calls
 * onConfigReady, which continues only once all three are present. For a logged-in account it then
 * refreshes the stored profile before calling finish. The overridden finish opens the screen named
 * by a push payload if one came with the launch intent. Otherwise it opens MainActivity and, when
 * the installed build is older than the server's minimum, UpdateActivity on top.
 */
package ir.bravalia.shafadoc;

import android.animation.Animator;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewTreeObserver;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ir.bravalia.shafadoc.Utils.AppUtils;
import ir.bravalia.shafadoc.model.City;
import ir.bravalia.shafadoc.model.InsuranceItem;

public class SplashActivity extends BaseActivity {

    /**
     * Raw JSON text from the launch intent's "pushData" extra; null when the app was not opened
     * from a push, which makes finish take the default route.
     */
    private String pushData;
    /**
     * Set only after the config response parses fully; loadStartupData and the readiness checks
     * use it instead of a null test.
     */
    private boolean configLoaded = false;
    /**
     * Defaults used when config never arrives: minVersionCode 0 means no installed versionCode is
     * lower, so the update screen is never shown.
     */
    private boolean forceUpdate = true;
    private int minVersionCode = 0;
    private String updateUrl = "";
    AppController appController = AppController.getInstance();
    /**
     * Set in onCreate and only read by the timing log in finish.
     */
    long startTime = 0;

    /**
     * Starts only the requests whose results are still missing, so the retry action from any error
     * snackbar can call this again without repeating loads that already succeeded.
     */
    private void loadStartupData(){
        if(!configLoaded)
            loadAppConfig();
        if(appController.docItems==null)
            loadCities();
        if(appController.categories ==null)
            loadSpecialties();
    }

    /**
     * Maps the push "type" to a target screen, copying the payload fields each screen needs;
     * missing keys throw JSONException, which finish catches. An absent or unknown type yields the
     * default MainActivity intent.
     */
    private Intent buildPushIntent(JSONObject pushData) throws JSONException {
        Intent intent = new Intent(this, MainActivity.class);
        if(pushData.has("type")){

            switch (pushData.getString("type")) {
                // Same target and extras as the reminder cases below, plus "page" 3.
                case "ReserveCancelledByAdmin":

                    return  new Intent(this, ReservedTimesActivity.class)
                            .putExtra("resId", pushData.getLong("resId"))
                            .putExtra("userId", pushData.getLong("userId"))
                            .putExtra("name", pushData.getString("userNameFamily"))
                            .putExtra("page", 3);

                case "ReserveReminding":
                case "ReserveByClient":

                    return  new Intent(this, ReservedTimesActivity.class)
                            .putExtra("resId", pushData.getLong("resId"))
                            .putExtra("userId", pushData.getLong("userId"))
                            .putExtra("name", pushData.getString("userNameFamily"));

                case "NodeProfile":
                    return  new Intent(this, NodeActivity.class)
                            .putExtra("nodeId", pushData.getLong("nodeId"))
                            .putExtra("nodeName", pushData.getString("title"));

                case "DrugStoreProfile":
                    return  new Intent(this, DrugStoreActivity.class)
                            .putExtra("nodeId", pushData.getLong("nodeId"))
                            .putExtra("nodeName", pushData.getString("title"));

                case "ClinicProfile":
                    return new Intent(this, ClinicActivity.class)
                            .putExtra("nodeId", pushData.getLong("nodeId"))
                            .putExtra("nodeName", pushData.getString("title"));
                // Signs out, then breaks to return the default MainActivity intent.
                case "UserDisabled":
                    AppUtils.signOut(this, null, false);
                    break;
                case "UpdateAvailable":
                    // The "DFB" flag is passed through as a boolean extra.
                    return new Intent(this, UpdateActivity.class).putExtra("DFB", pushData.getBoolean("DFB"));
                case "ResTimeAlarm":
                    return new Intent(this, ReservationActivity.class)
                            .putExtra("doc_id",pushData.getLong("doc_id"))
                            .putExtra("node_id",pushData.getLong("node_id"))
                            .putExtra("avatar", "https://www.clinic-portal.example/Content/images/avatars/"+pushData.getString("avatar"))
                            .putExtra("description",pushData.getString("description"))
                            .putExtra("node",pushData.getString("nodeName"))
                            .putExtra("type",pushData.getString("nodeType"))
                            .putExtra("name", pushData.getString("docName"));
                // Builds an intent with the builder, adds FLAG_ACTIVITY_NEW_TASK because it is
                // launched with the application context rather than the activity, and opens the
                // payload's "url". Nulling intent makes finish start nothing more.
                case "URL":
                    b.c.b.a_2.a_3 builder = new b.c.b.a_2.a_3();
                    builder.e(getResources().getColor(R.color.colorPrimary));
                    builder.d(true);
                    builder.b();
                    builder.c(getResources().getColor(R.color.colorPrimaryDark));
                    b.c.b.a_2 customTabsIntent = builder.a();
                    customTabsIntent.a.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    customTabsIntent.a(getApplicationContext(), Uri.parse(pushData.getString("url")));
                    intent = null;
                    break;
                case "ReserveAvailable":
                    return new Intent(this, MainActivity.class);
                case "SupportAnswer":
                    return new Intent(this, SupportMessageActivity.class);
            }

        }

        return intent;
    }

    /**
     * Shrinks revealingView in a circle from its centre to radius 0 over 700 ms, then hides it.
     * For a 1080x1920 view the circle is centred at (540, 960) and starts at radius 1920.
     */
    private void hideRevealView(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Animator animator =
                    ViewAnimationUtils.createCircularReveal(revealingView,
                            revealingView.getWidth() / 2,
                            revealingView.getHeight() / 2,
                            Math.max(revealingView.getWidth(), revealingView.getHeight()),
                            0);
            animator.setDuration(700);
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {

                    // GONE rather than INVISIBLE so the view no longer takes part in layout once
                    // the animation ends.
                    revealingView.setVisibility(View.GONE);

                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            animator.start();
        } else {
            // Circular reveal needs Lollipop, so older devices hide the view at once.
            revealingView.setVisibility(View.GONE);
        }
    }

    /**
     * Fetches cities into appController.docItems as City objects built from "id" and "city_name".
     */
    void loadCities(){

        ApiClient.getCities(new ResponseCallback<String>() {
            @Override
            public void onError(String error) {
                // Indefinite snackbar, so the message stays until the user taps the action, which
                // reruns every still-missing load.
                AppUtils.showSnackbar(SplashActivity.this, coordinatorLayout, getResources().getString(R.string.network_problem), Snackbar.LENGTH_INDEFINITE, "تلاش دوباره", new Callable() {
                    @Override
                    public Object call() {
                        loadStartupData();
                        return null;
                    }
                });
            }

            @Override
            public void onSuccess(String data) {
                try{
                    // A fresh list replaces any earlier one, so a retry never appends duplicates.
                    appController.docItems = new ArrayList<>();
                    JSONArray json=new JSONArray(data);
                    for (int i = 0; i < json.length(); i++) {
                        JSONObject jsonObject = json.getJSONObject(i);
                        City item = new City();
                        item.id=jsonObject.getInt("id");
                        item.name=jsonObject.getString("city_name");
                        appController.docItems.add(item);
                    }
                    // Only proceeds if config and categories are also ready.
                    onConfigReady();
                }
                catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
        }, "SplashActivity");

    }

    /**
     * The usual exit path of the splash, called from onConfigReady. It decides the next screen
     * before this activity closes.
     */
    @Override
    public void finish() {
        Log.d("splash finished after: ",(System.currentTimeMillis()-startTime)+"");
        if(!(appController.docItems != null && appController.categories!=null && configLoaded)){
            super.finish();
        }

        // A push payload takes priority: if it parses, its screen (or none) replaces both
        // MainActivity and the version check.
        if(pushData!=null) {

            try {

                JSONObject pushData = new JSONObject(this.pushData);

                Intent intent = buildPushIntent(pushData);

                if(intent != null) {
                    startActivity(intent);
                }
                super.finish();
                return;


            } catch (JSONException e) {
                Log.d("pushDataError", "Error");
                e.printStackTrace();
            }

        }

        // MainActivity is started first so the update screen, if needed, lands on top of it.
        startActivity(new Intent(this, MainActivity.class));

        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            int currentVersion = pInfo.versionCode;
            // Example: config "code" 12 and installed versionCode 10 opens UpdateActivity; with
            // code 10 or lower nothing more opens.
            if(currentVersion < minVersionCode) {
                Intent intent = new Intent(this, UpdateActivity.class);
                intent.putExtra("force", forceUpdate);
                intent.putExtra("updateUrl", updateUrl);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        super.finish();
    }

    /**
     * Left empty so the back key is ignored while startup data loads.
     */
    @Override
    public void onBackPressed() {

    }

    View coordinatorLayout;

    View revealingView;

    /**
     * Fetches the app config, fills shared AppController fields and the version-gate fields, and
     * caches the header links.
     */
    void loadAppConfig(){

        ApiClient.getAppConfig(new ResponseCallback<String>() {
            @Override
            public void onError(String error) {
                AppUtils.showSnackbar(SplashActivity.this, coordinatorLayout, getResources().getString(R.string.network_problem), Snackbar.LENGTH_INDEFINITE, "تلاش دوباره", new Callable() {
                    @Override
                    public Object call() {
                        loadStartupData();
                        return null;
                    }
                });
            }

            @Override
            public void onSuccess(String data) {

                Log.d("getAppConfig", data);
                try{
                    JSONObject json = new JSONObject(data);

                    appController.networkEnabled = json.getBoolean("rating");
                    // Stored with the "tel:" prefix so it is already a dial URI; for example "123"
                    // becomes "tel:123".
                    appController.supportPhone = "tel:"+json.getString("SupportTell");
                    minVersionCode = json.getInt("code");
                    forceUpdate = json.getBoolean("force");
                    updateUrl = json.getString("updateUrl");

                    JSONArray linksJsons = json.getJSONArray("links");

                    SharedPreferences preferences = getSharedPreferences("preferences", Context.MODE_PRIVATE);
                    // Cached so onCreate can rebuild headerPairs on the next launch before this
                    // request returns.
                    preferences.edit().putString("nodesLinks", linksJsons.toString()).apply();

                    // Replaces the list onCreate restored from the cache with the fresh links.
                    appController.headerPairs = new ArrayList<>();
                    for (int i = 0; i < linksJsons.length(); i++) {
                        JSONObject object = linksJsons.getJSONObject(i);
                        appController.headerPairs.add(new Pair<>(object.getString("name"), object.getString("link")));
                    }

                    appController.sdkVersion = json.getInt("helpImagesCount");
                    SharedPreferences.Editor preferencesEditor = getSharedPreferences("config", Context.MODE_PRIVATE).edit();

                    preferencesEditor.apply();
                    // Set after every field above has parsed, so a JSONException partway through
                    // leaves config counted as not loaded.
                    configLoaded = true;

                    onConfigReady();

                } catch (JSONException e){
                    e.printStackTrace();
                }

            }
        }, "SplashActivity");

    }

    /**
     * Fetches categories into appController.categories as InsuranceItem objects built from "id"
     * and "name"; same error and retry handling as loadCities.
     */
    void loadSpecialties(){

        ApiClient.getCategories(new ResponseCallback<String>() {
            @Override
            public void onError(String error) {
                AppUtils.showSnackbar(SplashActivity.this, coordinatorLayout, getResources().getString(R.string.network_problem), Snackbar.LENGTH_INDEFINITE, "تلاش دوباره", new Callable() {
                    @Override
                    public Object call() {
                        loadStartupData();
                        return null;
                    }
                });
            }

            @Override
            public void onSuccess(String data) {
                try{
                    appController.categories = new ArrayList<>();
                    JSONArray json=new JSONArray(data);
                    for (int i = 0; i < json.length(); i++) {
                        JSONObject jsonObject = json.getJSONObject(i);
                        InsuranceItem item = new InsuranceItem();
                        item.id=jsonObject.getInt("id");
                        item.name=jsonObject.getString("name");
                        appController.categories.add(item);
                    }
                    onConfigReady();
                }
                catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
        }, "");

    }

    /**
     * Entry point called after each startup load succeeds; it returns early until all three
     * results are in, so only the call after the last load goes on.
     */
    void onConfigReady(){
        if(!(appController.docItems != null && appController.categories!=null && configLoaded)){
            return;
        }

        // A logged-in account needs its profile refreshed before leaving; otherwise the splash
        // finishes at once.
        if(getSharedPreferences("account",MODE_PRIVATE).getBoolean("logged",false)) {

            ApiClient.getUserInfo(new ResponseCallback<String>() {
                @Override
                public void onSuccess(String data) {

                    Log.d("getUserInfo", data);
                    try {
                        JSONObject element = new JSONObject(data);

                        //---------- Save Reserve Reminders
                        JSONArray jsonArray2 = element.getJSONArray("resTimeAlarms");
                        JSONArray jsonArray3 = element.getJSONArray("bookmarks");

                        List<Pair<Long, Long>> reservations = new ArrayList<>();
                        List<Long> bookmarks = new ArrayList<>();

                        // Bookmarks are plain numeric ids.
                        for (int i = 0; i < jsonArray3.length(); i++) {
                            bookmarks.add(jsonArray3.getLong(i));
                        }

                        AppUtils.saveBookmarks(SplashActivity.this, bookmarks);

                        for (int i = 0; i < jsonArray2.length(); i++) {
                            // Each alarm element is read with getString and parsed again as an
                            // object, then reduced to a (nodeId, docId) pair.
                            JSONObject resObject = new JSONObject(jsonArray2.getString(i));
                            reservations.add(new Pair<>(resObject.getLong("nodeId"), resObject.getLong("docId")));
                        }

                        AppUtils.saveReserveAlarms(SplashActivity.this, reservations);
                        SharedPreferences.Editor editor = getSharedPreferences("account", MODE_PRIVATE).edit();

                        // Rewrites the whole stored account profile from the response so later
                        // screens read current values.
                        editor.putBoolean("logged", true);
                        editor.putLong("id", element.getLong("id"));
                        editor.putString("name", element.getString("client_name"));
                        editor.putString("family", element.getString("client_family"));
                        editor.putString("father", element.getString("client_father"));
                        editor.putString("codemeli", element.getString("client_codemeli"));
                        editor.putString("mobile", element.getString("client_mobile"));
                        editor.putString("status", element.getString("client_status"));
                        editor.putString("birthdate", element.getString("client_birthdate"));
                        editor.putInt("insur", element.getInt("client_insur"));
                        editor.putString("insur_num", element.getString("client_insur_num"));
                        // optInt keeps a missing "client_insur_box" from failing the parse,
                        // storing -1 instead.
                        editor.putInt("insur_box", element.optInt("client_insur_box", -1));
                        editor.putBoolean("sex", element.getBoolean("client_sex"));
                        editor.apply();

                        // Called only after the profile and lists are saved, so the next screen
                        // sees the refreshed data.
                        finish();

                    } catch (JSONException e1) {
                        e1.printStackTrace();

                    }

                }

                @Override
                public void onError(String error) {
                    AppUtils.showSnackbar(SplashActivity.this, coordinatorLayout, getResources().getString(R.string.network_problem), Snackbar.LENGTH_INDEFINITE, "تلاش دوباره", new Callable() {
                        @Override
                        public Object call() {
                            // Retries only this step, since it is reached only after all startup
                            // data has loaded.
                            onConfigReady();
                            return null;
                        }
                    });
                }
            }, "SplashActivity");
        } else {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        pushData = getIntent().getStringExtra("pushData");

        coordinatorLayout = findViewById(R.id.coordinatorLayout);

        revealingView = findViewById(R.id.revealingView);

        // Fires once, just before the first draw, when the view has its size, which hideRevealView
        // needs for its centre and radius.
        revealingView.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        // The listener removes itself so the animation starts only once.
                        if (revealingView.getViewTreeObserver().isAlive())
                            revealingView.getViewTreeObserver().removeOnPreDrawListener(this);
                        hideRevealView();
                        // Returning false cancels this draw pass.
                        return false;
                    }
                });

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = getResources().getString(R.string.default_notification_channel_id);
            NotificationChannel channel = new NotificationChannel(channelId,
                    "MediBook Main Channel",
                    NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("MediBook's notifications will be sent over this channel");
            notificationManager.createNotificationChannel(channel);
        }

        startTime = System.currentTimeMillis();

        SharedPreferences preferences = getSharedPreferences("preferences", Context.MODE_PRIVATE);
        String jsonString = preferences.getString("nodesLinks", "");

        // Always starts with an empty list, so headerPairs is never null even when nothing is
        // cached or the cache fails to parse.
        appController.headerPairs = new ArrayList<>();
        // An empty string means no links were cached by an earlier config load.
        if(!jsonString.isEmpty()) {
            try {
                JSONArray json=new JSONArray(jsonString);
                appController.headerPairs = new ArrayList<>();
                for (int i = 0; i < json.length(); i++) {
                    JSONObject object = json.getJSONObject(i);
                    appController.headerPairs.add(new Pair<>(object.getString("name"), object.getString("link")));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Starts the three loads; navigation happens later from their callbacks.
        loadStartupData();
    }

    @Override
    String getScreenName() {
        return "SplashActivity";
    }
}
