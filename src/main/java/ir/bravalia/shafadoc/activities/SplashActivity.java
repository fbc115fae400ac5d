/*
 * Splash screen that loads startup data into the shared AppController: app config, cities and
 * insurances. It then routes the user onward through an overridden finish(). getData starts each
 * missing request. Every successful reply calls requestCompleted, which continues only once all
 * three pieces are present, so replies may arrive in any order. For logged-in users it then
 * fetches the profile, stores it in the "account" preferences and starts chat-user setup, which
 * ends in a socket.io connection. That connection feeds the static online/offline LiveData read
 * elsewhere. Any failure shows an indefinite snackbar whose retry repeats only the step that is
 * still needed.
 */
package ir.bravalia.shafadoc.activities;

import android.animation.Animator;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewTreeObserver;

import androidx.activity.OnBackPressedCallback;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.lifecycle.MutableLiveData;

import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import ir.bravalia.shafadoc.Models.Chat.OnlineUsers;
import ir.bravalia.shafadoc.Models.CitiesModel;
import ir.bravalia.shafadoc.Models.InsuranceModel;
import ir.bravalia.shafadoc.R;
import ir.bravalia.shafadoc.Utils.Utils;
import ir.bravalia.shafadoc.application.AppController;
import ir.bravalia.shafadoc.interfaces.AsyncResponse;
import ir.bravalia.shafadoc.network.Trans;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends BaseActivity {
    private static final String TAG = "SplashActivity";
    SharedPreferences sp;
    /**
     * Set to true only after the whole config reply has parsed. It is one of the three gates
     * checked by requestCompleted and finish.
     */
    private boolean gotConfig = false;
    /**
     * These are static, so other screens can observe chat presence. Both LiveData objects are
     * replaced with new instances on every onCreate.
     */
    public static MutableLiveData<List<OnlineUsers>> onlineUsers;
    public static MutableLiveData<List<OnlineUsers>> offlineUsers;
    /**
     * Holds at most one active connection, because socketConnection tears down any previous socket
     * before creating a new one.
     */
    public static Socket socket;
    AppController appController = AppController.getInstance();
    long startTime = 0;
    /**
     * The three update fields keep these defaults until getConfig overwrites them from the
     * "force", "code" and "updateUrl" keys.
     */
    public static Boolean force = true;
    public static int newVersionCode = 0;
    public static String updateUrl = "";
    View coordinatorLayout;
    View revealingView;
    /**
     * Raw JSON text from the launching intent's "pushData" extra. When it is non-null, finish
     * opens the screen chosen by getPushIntent instead of MainActivity.
     */
    private String pushData;
    String chatLink = Trans.chatSocketAddress("https://chathub.example");
    Gson gson;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        // Back presses are swallowed so the splash cannot be dismissed while startup requests are
        // still running.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                //do nothing
            }
        });
        sp = getSharedPreferences("account", MODE_PRIVATE);
        gson = new Gson();
        onlineUsers = new MutableLiveData<>();
        offlineUsers = new MutableLiveData<>();
        pushData = getIntent().getStringExtra("pushData");
        coordinatorLayout = findViewById(R.id.coordinatorLayout);
        revealingView = findViewById(R.id.revealingView);
        // The reveal needs the view's real width and height, which are only known at draw time.
        // The listener removes itself so the reveal runs once. Returning false skips drawing that
        // first frame.
        revealingView.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        if (revealingView.getViewTreeObserver().isAlive())
                            revealingView.getViewTreeObserver().removeOnPreDrawListener(this);
                        revealSplash();
                        return false;
                    }
                }
        );

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26 (O) onward, so older devices skip channel
        // creation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationChannel notificationChannel = new NotificationChannel
                    (getResources().getString(R.string.default_notification_channel_id), "ClinicApp Main Channel", NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setDescription("ClinicApp's notifications will be sent over this channel");
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Start of the timing that finish writes to the debug log.
        startTime = System.currentTimeMillis();
        SharedPreferences prefs = getSharedPreferences("preferences", Context.MODE_PRIVATE);
        // Preloads the links saved by the previous successful getConfig, so nodesLinks has content
        // before the network replies. With nothing saved, the default "" leaves an empty list. A
        // parse error keeps whatever entries were added before the failing one.
        String nodesString = prefs.getString("nodesLinks", "");
        appController.nodesLinks = new ArrayList<>();
        if (!nodesString.isEmpty()) {
            try {
                JSONArray array1 = new JSONArray(nodesString);

                appController.nodesLinks = new ArrayList<>();
                for (int i = 0; i < array1.length(); i++) {
                    JSONObject o = array1.getJSONObject(i);
                    appController.nodesLinks.add(new Pair<>(o.getString("name"), o.getString("link")));
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Starts the parallel startup requests. Their replies drive everything that follows.
        getData();
    }

    /**
     * Shrinks the covering view from a full-size circle down to its centre, uncovering the layout
     * beneath. For a 1080x1920 view the centre is (540, 960) and the radius falls from 1920 to 0
     * over 700 ms. The centre-to-corner distance is about 1101, so the start radius covers the
     * whole view.
     */
    private void revealSplash() {
        Animator animator = ViewAnimationUtils
                .createCircularReveal(revealingView, revealingView.getWidth() / 2, revealingView.getHeight() / 2,
                        Math.max(revealingView.getWidth(), revealingView.getHeight()), 0);
        animator.setDuration(700);
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Once the radius reaches 0 the view would draw nothing anyway. GONE also takes it
                // out of layout.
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

    }

    /**
     * Every exit path of this activity goes through this override, which also decides the next
     * screen.
     */
    @Override
    public void finish() {
        Log.d("splash finished after: ", "" + (System.currentTimeMillis() - startTime));

        if (appController.cities == null || appController.insurances == null || !gotConfig)
            super.finish();

        // A push payload takes priority over MainActivity. A null intent from getPushIntent means
        // a custom tab was already opened, so nothing more is started. A JSONException, such as a
        // missing key, falls through to MainActivity.
        if (pushData != null) {
            try {
                Intent intent = getPushIntent(new JSONObject(pushData));
                if (intent != null)
                    startActivity(intent);

                super.finish();
                return;
            } catch (JSONException e) {
                Log.d("pushDataError", "Error");
                e.printStackTrace();
            }
        }
        startActivity(new Intent(SplashActivity.this, MainActivity.class));
        super.finish();
    }

    /**
     * Maps the payload's "type" to a destination intent with the extras that screen reads. A
     * missing "type", or a type not listed, keeps the default MainActivity intent. A required key
     * missing for a listed type throws JSONException back to finish.
     */
    private Intent getPushIntent(JSONObject jsonObject) throws JSONException {
        Intent intent = new Intent(SplashActivity.this, MainActivity.class);
        if (jsonObject.has("type")) {
            switch (jsonObject.getString("type")) {
                case "SupportAnswer":
                    intent = new Intent(SplashActivity.this, SupportMessageActivity.class);
                    break;
                case "NodeProfile":
                    intent = new Intent(SplashActivity.this, NodeActivity.class);
                    intent.putExtra("nodeId", jsonObject.getLong("nodeId"));
                    intent.putExtra("nodeName", jsonObject.getString("title"));
                    break;
                case "ClinicProfile":
                    intent = new Intent(SplashActivity.this, ClinicActivity.class);
                    intent.putExtra("nodeId", jsonObject.getLong("nodeId"));
                    intent.putExtra("nodeName", jsonObject.getString("title"));
                    break;
                case "DrugStoreProfile":
                    intent = new Intent(SplashActivity.this, DrugStoreActivity.class);
                    intent.putExtra("nodeId", jsonObject.getLong("nodeId"));
                    intent.putExtra("nodeName", jsonObject.getString("title"));
                    break;
                case "ReserveByClient":
                case "ReserveReminding":
                case "ReserveCancelledByAdmin":
                    intent = new Intent(SplashActivity.this, ReservedTimesActivity.class);
                    intent.putExtra("resId", jsonObject.getLong("resId"));
                    intent.putExtra("userId", jsonObject.getLong("userId"));
                    intent.putExtra("name", jsonObject.getString("userNameFamily"));
                    // Only the admin-cancellation case adds page 3. The other two reserve types
                    // open the screen on its default page.
                    if (jsonObject.getString("type").equals("ReserveCancelledByAdmin"))
                        intent.putExtra("page", 3);
                    break;
                case "UserDisabled":
                    // Logs the user out but still returns the default MainActivity intent.
                    Utils.logOut(this, null, false);
                    break;
                case "UpdateAvailable":
                    intent = new Intent(SplashActivity.this, UpdateActivity.class);
                    intent.putExtra("force", jsonObject.getBoolean("DFB"));
                    break;
                case "ResTimeAlarm":
                    intent = new Intent(SplashActivity.this, ReservationActivity.class);
                    intent.putExtra("doc_id", jsonObject.getLong("doc_id"));
                    intent.putExtra("node_id", jsonObject.getLong("node_id"));
                    // The payload carries only the avatar file name, which is appended to a fixed
                    // image base path.
                    intent.putExtra("avatar", "https://app.example//Content/images/avatars/" + jsonObject.getString("avatar"));
                    intent.putExtra("description", jsonObject.getString("description"));
                    intent.putExtra("node", jsonObject.getString("nodeName"));
                    intent.putExtra("type", jsonObject.getInt("nodeType"));
                    intent.putExtra("name", jsonObject.getString("docName"));
                    break;
                case "ReserveAvailable":
                    intent = new Intent(SplashActivity.this, MainActivity.class);
                    break;
                case "URL":
                    CustomTabsIntent.Builder builder1 = new CustomTabsIntent.Builder();
                    builder1.setToolbarColor(getResources().getColor(R.color.colorPrimary));
                    builder1.setShowTitle(true);
                    builder1.enableUrlBarHiding();
                    builder1.setSecondaryToolbarColor(getResources().getColor(R.color.colorPrimaryDark));
                    CustomTabsIntent customTabsIntent1 = builder1.build();
                    // The tab is launched from the application context rather than an activity,
                    // which Android only allows with FLAG_ACTIVITY_NEW_TASK.
                    customTabsIntent1.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    customTabsIntent1.launchUrl(getApplicationContext(), Uri.parse(jsonObject.getString("url")));
                    // Null tells finish that the URL is already showing and no activity should be
                    // started.
                    intent = null;
                    break;
            }
        }
        return intent;
    }

    @Override
    String getTAG() {
        return TAG;
    }

    /**
     * Reads the config reply into AppController and the static update fields. Each key is read
     * with a strict getter, so any missing key throws, and the catch block routes it to the retry
     * snackbar. Fields assigned before the failing key keep their new values.
     */
    void getConfig() {
        Trans.getAppConfig(new AsyncResponse<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject object = new JSONObject(response);
                    appController.confirmMobileNumberOnRegister = object.getBoolean("confirmMobileNumberOnRegister");
                    appController.rating = object.getBoolean("rating");
                    // Prefixed with "tel:" so the stored value is a dial URI. For example, a
                    // SupportTell of 123 becomes "tel:123".
                    appController.supportTell = "tel:" + object.getString("SupportTell");
                    newVersionCode = object.getInt("code");
                    force = object.getBoolean("force");
                    updateUrl = object.getString("updateUrl");
                    JSONArray array1 = object.getJSONArray("links");

                    SharedPreferences prefs = getSharedPreferences("preferences", Context.MODE_PRIVATE);
                    // Persisted so the next launch's onCreate can fill nodesLinks before this
                    // request answers.
                    prefs.edit()
                            .putString("nodesLinks", array1.toString())
                            .apply();

                    appController.nodesLinks = new ArrayList<>();
                    for (int i = 0; i < array1.length(); i++) {
                        JSONObject o = array1.getJSONObject(i);
                        appController.nodesLinks.add(new Pair<>(o.getString("name"), o.getString("link")));
                    }
                    appController.helpCount = object.getInt("helpImagesCount");
                    getSharedPreferences("config", Context.MODE_PRIVATE).edit().apply();
                    // The flag must be set before requestCompleted, which checks it.
                    gotConfig = true;
                    requestCompleted();
                } catch (JSONException e) {
                    e.printStackTrace();
                    onErrorResponse(e.toString());
                }

            }

            @Override
            public void onErrorResponse(String response) {
                // The retry goes through getData, which re-requests only the pieces that are still
                // missing, not necessarily just the config.
                Utils.customSnackBarForServerError(SplashActivity.this, coordinatorLayout, response.toString(),
                        Snackbar.LENGTH_INDEFINITE, "تلاش دوباره", new Callable() {
                            @Override
                            public Object call() {
                                getData();
                                return null;
                            }
                        });
            }
        }, TAG);
    }

    void getCities() {
        // Each array entry becomes a CitiesModel built from its "id" and "city_name" keys.
        Trans.getCities(new AsyncResponse<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // The list is assigned before parsing. After a parse error it is reset to
                    // null, so getData requests it again.
                    appController.cities = new ArrayList<>();
                    JSONArray array = new JSONArray(response);
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject object = array.getJSONObject(i);
                        CitiesModel city = new CitiesModel();
                        city.id = object.getInt("id");
                        city.name = object.getString("city_name");
                        appController.cities.add(city);
                    }
                    requestCompleted();
                } catch (JSONException e) {
                    e.printStackTrace();
                    appController.cities = null;
                    onErrorResponse(e.toString());
                }

            }

            @Override
            public void onErrorResponse(String response) {
                Utils.customSnackBarForServerError(SplashActivity.this, coordinatorLayout, response,
                        Snackbar.LENGTH_INDEFINITE, "تلاش دوباره", new Callable() {
                            @Override
                            public Object call() {
                                getData();
                                return null;
                            }
                        });
            }
        }, TAG);
    }

    void getInsurances() {
        // Each array entry becomes an InsuranceModel built from its "id" and "name" keys.
        Trans.getInsurances(new AsyncResponse<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // The list is assigned before parsing. After a parse error it is reset to
                    // null, so getData requests it again.
                    appController.insurances = new ArrayList<>();
                    JSONArray array = new JSONArray(response);
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject object = array.getJSONObject(i);
                        InsuranceModel insurance = new InsuranceModel();
                        insurance.id = object.getInt("id");
                        insurance.name = object.getString("name");
                        appController.insurances.add(insurance);
                    }
                    requestCompleted();
                } catch (JSONException e) {
                    e.printStackTrace();
                    appController.insurances = null;
                    onErrorResponse(e.toString());
                }

            }

            @Override
            public void onErrorResponse(String response) {
                Utils.customSnackBarForServerError(SplashActivity.this, coordinatorLayout, response,
                        Snackbar.LENGTH_INDEFINITE, "تلاش دوباره", new Callable() {
                            @Override
                            public Object call() {
                                getData();
                                return null;
                            }
                        });
            }
        }, "");
    }

    /**
     * Fetches chat credentials for the current account and stores the user id, name, token and
     * type in the "account" preferences. It then validates them. Both a failed request and a parse
     * error are ignored, so the chat setup simply stops.
     */
    public void getChatUser(Context context) {
        Trans.getChatUser(new AsyncResponse<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject object = new JSONObject(response);
                    SharedPreferences sp = context.getSharedPreferences("account", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putString("chat_user_id", object.getString("userId"));
                    editor.putString("chat_user_name", object.getString("username"));
                    editor.putString("chat_user_token", object.getString("token"));
                    editor.putString("chat_user_type", object.getString("type"));
                    editor.apply();
                    // SharedPreferences.apply updates the in-memory values at once, so
                    // validateChatUser can read the token that was just written.
                    validateChatUser(context);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onErrorResponse(String response) {

            }
        }, "", this);
    }

    /**
     * Sends the stored chat token for validation. An absent token is sent as "". On success it
     * stores the returned chat id and user fields, then opens the socket for that user id.
     * Failures are ignored.
     */
    public void validateChatUser(Context context) {
        sp = context.getSharedPreferences("account", Context.MODE_PRIVATE);
        Trans.validateChatUser(sp.getString("chat_user_token", ""), new AsyncResponse<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject object = new JSONObject(response);
                    SharedPreferences sp = context.getSharedPreferences("account", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putString("chat_id", object.getString("id"));
                    editor.putString("chat_user_id", object.getString("userId"));
                    editor.putString("chat_user_name", object.getString("username"));
                    editor.putString("chat_user_type", object.getString("type"));
                    editor.apply();
                    socketConnection(chatLink, object.getString("userId"));

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onErrorResponse(String response) {

            }
        }, "", this);
    }

    /**
     * Replaces any existing socket: its listeners are removed and it is disconnected before a new
     * one is built. After setup, the user id is sent with "setup", and handlers that republish the
     * "onlineUsers" and "offlineUsers" lists are registered before connecting.
     */
    public void socketConnection(String connectionLink, String chatUserId) {
        if (socket != null) {
            socket.off();
            socket.disconnect();
        }
        try {
            socket = IO.socket(connectionLink, new IO.Options());
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        socket.emit("setup", chatUserId);

        socket.on("onlineUsers", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                // The first event argument is expected to be a JSON array of user objects. An
                // entry that fails to parse is skipped, and the rest are still published.
                JSONArray array = (JSONArray) args[0];
                List<OnlineUsers> users = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    try {
                        JSONObject object = array.getJSONObject(i);
                        OnlineUsers user = new OnlineUsers();
                        user.setId(object.getInt("id"));
                        user.setSocket(object.getString("socket"));
                        users.add(user);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Replaces the observed list as a whole. Observers receive the complete
                        // current set, not a change.
                        onlineUsers.postValue(users);
                    }
                });
            }
        });

        socket.on("offlineUsers", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                // Same parsing as the online list. Entries with a missing "id" or "socket" are
                // dropped.
                JSONArray array = (JSONArray) args[0];
                List<OnlineUsers> users = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    try {
                        JSONObject object = array.getJSONObject(i);
                        OnlineUsers user = new OnlineUsers();
                        user.setId(object.getInt("id"));
                        user.setSocket(object.getString("socket"));
                        users.add(user);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        offlineUsers.postValue(users);
                    }
                });
            }
        });

        socket.connect();
    }

    /**
     * Called after each startup reply. It does nothing until cities, insurances and config are all
     * present, so the first two replies to arrive have no effect. Logged-out users go straight to
     * finish. Logged-in users must first refresh their profile.
     */
    void requestCompleted() {
        if (appController.cities != null && appController.insurances != null && gotConfig) {
            if (getSharedPreferences("account", Context.MODE_PRIVATE).getBoolean("logged", false)) {
                Trans.getUserInfo(new AsyncResponse<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("getUserInfo", response);
                        try {
                            JSONObject object = new JSONObject(response);

                            // optString returns "" for a missing key, so an absent status is
                            // treated like any non-Active status: the user is logged out and the
                            // flow ends.
                            if (!"Active".equals(object.optString("client_status"))) {
                                Utils.logOut(SplashActivity.this, null, false);
                                finish();
                                return;
                            }

                            JSONArray resArray = object.getJSONArray("resTimeAlarms");
                            JSONArray bArray = object.getJSONArray("bookmarks");

                            List<Pair<Long, Long>> alarmList = new ArrayList<>();
                            List<Long> bookmarkList = new ArrayList<>();

                            for (int i = 0; i < bArray.length(); i++)
                                bookmarkList.add(bArray.getLong(i));

                            Utils.setBookmarks(SplashActivity.this, bookmarkList);

                            for (int i = 0; i < resArray.length(); i++) {
                                // Each alarm entry is itself JSON text and is parsed a second time
                                // into a (nodeId, docId) pair.
                                JSONObject alarm = new JSONObject(resArray.getString(i));
                                alarmList.add(new Pair<>(alarm.getLong("nodeId"), alarm.getLong("docId")));
                            }

                            Utils.setReservationTimeAlarms(SplashActivity.this, alarmList);

                            SharedPreferences.Editor spEditor = getSharedPreferences("account", Context.MODE_PRIVATE).edit();
                            spEditor.putBoolean("logged", true);
                            spEditor.putLong("id", object.getLong("id"));
                            spEditor.putString("name", object.getString("client_name"));
                            spEditor.putString("family", object.getString("client_family"));
                            spEditor.putString("father", object.getString("client_father"));
                            spEditor.putString("codemeli", object.getString("client_codemeli"));
                            spEditor.putString("mobile", object.getString("client_mobile"));
                            spEditor.putString("status", object.getString("client_status"));
                            spEditor.putString("birthdate", object.getString("client_birthdate"));
                            spEditor.putInt("insur", object.getInt("client_insur"));
                            spEditor.putString("insur_num", object.getString("client_insur_num"));
                            // A missing insurance box is stored as -1 instead of failing the whole
                            // reply.
                            spEditor.putInt("insur_box", object.optInt("client_insur_box", -1));
                            spEditor.putBoolean("sex", object.getBoolean("client_sex"));
                            // A JSON null is passed on as Java null rather than the text "null"
                            // that optString would return.
                            spEditor.putString("profile_image", Utils.profileImageUrl(object.isNull("ProfileImageUrl") ? null : object.optString("ProfileImageUrl")));
                            spEditor.apply();
                            // Chat setup runs in the background. finish is called immediately,
                            // without waiting for it.
                            getChatUser(SplashActivity.this);
                            finish();

                        } catch (JSONException e) {
                            e.printStackTrace();
                            onErrorResponse(e.toString());
                        }


                    }

                    @Override
                    public void onErrorResponse(String response) {
                        // The retry calls requestCompleted, not getData, because the startup data
                        // is already present. It repeats only the profile request.
                        Utils.customSnackBarForServerError(SplashActivity.this, coordinatorLayout, response,
                                Snackbar.LENGTH_INDEFINITE, "تلاش دوباره", new Callable() {
                                    @Override
                                    public Object call() {
                                        requestCompleted();
                                        return null;
                                    }
                                });
                    }
                }, TAG);
            } else
                finish();
        }
    }

    /**
     * Each missing piece is requested independently, and the requests run at the same time. Pieces
     * already loaded are skipped, so a retry fetches only what failed or was never received.
     */
    private void getData() {
        if (!gotConfig) {
            getConfig();
        }
        if (appController.cities == null) {
            getCities();
        }
        if (appController.insurances == null) {
            getInsurances();
        }


    }
}
