/*
 * Static helpers used across screens: converting digits between Latin and Extended Arabic-Indic
 * scripts, validating national codes, styled toasts, snackbars and dialogs, window-inset
 * adjustments and compact number formatting. Much of it shares one SharedPreferences file named
 * "account": logIn writes the user fields and token to the pref it is given, getToken and the
 * bookmark, alarm and schedule helpers read "account", and logOut cancels scheduled alarms before
 * clearing it. A static token field mirrors the stored token, so reads skip the prefs until logOut
 * resets it. The city and insurance lookups return a copy of a list cached on AppController when
 * one exists; otherwise they return null while an asynchronous fetch fills that cache and signals
 * the caller through a callback.
 */
package ir.bravalia.shafadoc.Utils;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.Html;
import android.util.Log;
import android.util.Pair;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.messaging.FirebaseMessaging;

import de.hdodenhof.circleimageview.CircleImageView;

import ir.bravalia.shafadoc.Helper.HandleAppStores;
import ir.bravalia.shafadoc.Models.CitiesModel;
import ir.bravalia.shafadoc.Models.InsuranceModel;
import ir.bravalia.shafadoc.Models.Patient;
import ir.bravalia.shafadoc.R;
import ir.bravalia.shafadoc.application.AppController;
import ir.bravalia.shafadoc.broadcastReceivers.NotificationPublisher;
import ir.bravalia.shafadoc.interfaces.AsyncResponse;
import ir.bravalia.shafadoc.network.Trans;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static android.content.Context.MODE_PRIVATE;

public class Utils {
    /**
     * Distinct integer codes 0 to 10 naming kinds of listing; nothing in this class reads them.
     */
    public static final int PARA_CLINIC = 0;
    public static final int HOSPITAL = 1;
    public static final int LAB = 2;
    public static final int CLINIC = 3;
    public static final int COUN_CENTER = 4;
    public static final int HOSPITAL_CLINIC = 5;
    public static final int DOCTOR = 6;
    public static final int INFIRMARY = 7;
    public static final int DRUGSTORE = 8;
    public static final int HC_CENTER = 9;
    public static final int ADV = 10;
    /**
     * Each label is a Spanned built once from Html.fromHtml at class load: a bold caption meant to
     * go before a value in a TextView. Only the address label also carries a colour.
     */
    public static final CharSequence addressTitle = Html.fromHtml("<font color='#46C08E'><b>آدرس: </b></font>");
    public static final CharSequence workTimeTitle = Html.fromHtml("<b>ساعت کاری: </b>");
    public static final CharSequence telTitle = Html.fromHtml("<b>تلفن: </b>");
    public static final CharSequence attributeTitle = Html.fromHtml("<b>متخصص: </b>");
    public static final CharSequence hospAttributeTitle = Html.fromHtml("<b>حوزه تخصصی: </b>");
    public static final CharSequence servicesTitle = Html.fromHtml("<b>خدمات: </b>");
    public static final CharSequence boardTitle = Html.fromHtml("<b>فوق تخصص: </b>");
    public static final CharSequence proficiencyTitle = Html.fromHtml("<b>حوزه تخصصی: </b>");
    public static final CharSequence fellowShipTitle = Html.fromHtml("<b>فلوشیپ: </b>");
    public static final CharSequence degreeTitle = Html.fromHtml("<b>مرتبه علمی: </b>");
    public static final CharSequence nearestReserveDateTitle = Html.fromHtml("<b>نزدیک‌ترین زمان خالی: </b>");
    public static final CharSequence nearestReserveTimeTitleOf = Html.fromHtml("<b>از ساعت: </b>");
    public static final CharSequence nearestReserveTimeTitleTo = Html.fromHtml("<b>تا </b>");
    public static final CharSequence distanceTitle = Html.fromHtml("<b>فاصله: </b>");
    public static final CharSequence descriptionTitle = Html.fromHtml("<b>توضیحات: </b>");
    /**
     * Thresholds for format(): the keys are powers of 1000 from 10^3 to 10^18, and the TreeMap
     * ordering is what lets floorEntry pick the largest unit not above a value.
     */
    private static final NavigableMap<Long, String> suffixes = new TreeMap<>();
    /**
     * In-memory copy of the login token: set by logIn, loaded lazily by getToken, cleared by
     * logOut; null means no token.
     */
    private static String token;
    private static String firebase_token;

    //suffixes for the format method
    static {
        suffixes.put(1_000L, "k");
        suffixes.put(1_000_000L, "M");
        suffixes.put(1_000_000_000L, "G");
        suffixes.put(1_000_000_000_000L, "T");
        suffixes.put(1_000_000_000_000_000L, "P");
        suffixes.put(1_000_000_000_000_000_000L, "E");
    }

    //method to generate md5
    public static String md5(final String s) {
        try {
            // Create MD5 Hash
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so the digest covers those bytes.
            digest.update(s.getBytes());
            byte[] messageDigest = digest.digest();

            // Create Hex String
            StringBuilder hexString = new StringBuilder();
            // Masking with 0xFF stops negative bytes from sign-extending into eight hex digits.
            // The method returns the empty string only when MD5 is unavailable.
            for (byte aMessageDigest : messageDigest)
                hexString.append(Integer.toHexString(0xFF & aMessageDigest));
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    //method to set patient's registration token to mongodb server
    public static void upsertPatientToMongodb(final SharedPreferences pref) {
        // Does nothing unless the logged flag set by logIn is true. The token lookup is
        // asynchronous, and every pref read happens inside the callback, so the values sent are
        // those present when the lookup completes.
        if (pref.getBoolean("logged", false)) {
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
                if (!task.isSuccessful()) {
                    Log.d("TOKEN", "Fetching FCM registration token failed");
                    return;
                }
                String result = task.getResult();
                Log.d("TOKEN1", "FCM registration token fetched");
                final Patient patient = new Patient();
                // The stored numeric id is hashed before it is sent; if "id" is missing, the
                // default 2 is hashed instead. The same values go into both the Patient and
                // params.
                patient.setPatient_id(md5(String.valueOf(pref.getLong("id",2))));
                patient.setPatient_username(pref.getString("username", "username"));
                patient.setCode_melli(pref.getString("codemeli", "codemeli"));
                patient.setMobile(pref.getString("mobile", "mobile"));
                patient.setFirebase_token(result);

                // Hashtable throws NullPointerException on null values; the non-null getString
                // defaults keep the pref values from triggering that.
                Map<String, String> params = new Hashtable<>();
                params.put("patient_id", md5(String.valueOf(pref.getLong("id",2))));
                params.put("patient_username", pref.getString("username", "username"));
                params.put("code_melli", pref.getString("codemeli", "codemeli"));
                params.put("mobile", pref.getString("mobile", "mobile"));
                params.put("firebase_token", result);

                // Both callbacks are empty, so a failed upsert is silent and is not retried here.
                Trans.upsertPatientToMongodb(new AsyncResponse<String>() {
                    @Override
                    public void onResponse(String response) {

                    }

                    @Override
                    public void onErrorResponse(String error) {

                    }
                }, "tag", "", patient, params);
            });
        }
    }

    //method to convert english numbers' input to persian numbers
    @NonNull
    public static String convertNumberToPersian(String source) {
        String persianDigit;
        // Each ASCII digit is replaced by the Extended Arabic-Indic digit of the same value and
        // every other character is kept. A null source throws.
        persianDigit = source.replace("0", "۰");
        persianDigit = persianDigit.replace("1", "۱");
        persianDigit = persianDigit.replace("2", "۲");
        persianDigit = persianDigit.replace("3", "۳");
        persianDigit = persianDigit.replace("4", "۴");
        persianDigit = persianDigit.replace("5", "۵");
        persianDigit = persianDigit.replace("6", "۶");
        persianDigit = persianDigit.replace("7", "۷");
        persianDigit = persianDigit.replace("8", "۸");
        persianDigit = persianDigit.replace("9", "۹");
        return persianDigit;
    }

    //Another overload method to convert english numbers' input to persian numbers
    @NonNull
    public static String convertNumberToPersian(Integer source) {
        String persianDigit;
        // Concatenation turns a null Integer into the text "null", which holds no digits and comes
        // back unchanged; a negative value keeps its minus sign.
        String sourceStr = "" + source;
        persianDigit = sourceStr.replace("0", "۰");
        persianDigit = persianDigit.replace("1", "۱");
        persianDigit = persianDigit.replace("2", "۲");
        persianDigit = persianDigit.replace("3", "۳");
        persianDigit = persianDigit.replace("4", "۴");
        persianDigit = persianDigit.replace("5", "۵");
        persianDigit = persianDigit.replace("6", "۶");
        persianDigit = persianDigit.replace("7", "۷");
        persianDigit = persianDigit.replace("8", "۸");
        persianDigit = persianDigit.replace("9", "۹");
        return persianDigit;
    }

    //method to convert persian numbers' input to English numbers
    @NonNull
    public static String convertNumberToEnglish(String source) {
        String englishDigit;
        // Inverse of the String overload above: only Extended Arabic-Indic digits are mapped back,
        // and digits from other scripts pass through untouched.
        englishDigit = source.replace("۰", "0");
        englishDigit = englishDigit.replace("۱", "1");
        englishDigit = englishDigit.replace("۲", "2");
        englishDigit = englishDigit.replace("۳", "3");
        englishDigit = englishDigit.replace("۴", "4");
        englishDigit = englishDigit.replace("۵", "5");
        englishDigit = englishDigit.replace("۶", "6");
        englishDigit = englishDigit.replace("۷", "7");
        englishDigit = englishDigit.replace("۸", "8");
        englishDigit = englishDigit.replace("۹", "9");
        return englishDigit;
    }

    //method to create a custom toast layout
    public static void customToast(Activity context, String message) {
        // Shows a long-duration toast whose view is the inflated custom layout, with the message
        // placed in toast_txt.
        Toast toast = new Toast((Context) context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View viewToast = inflater.inflate(R.layout.custom_toast_layout, context.findViewById(R.id.toast_layout));
        TextView txt = viewToast.findViewById(R.id.toast_txt);
        txt.setText(message);
        toast.setView(viewToast);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.show();
    }

    //method to create a custom snackBar
    public static Snackbar customSnackBar(Context context, View view, String message, int length) {
        // Shows the snackbar at once and also returns it, so callers can add actions or dismiss
        // it. The drawable replaces the default background, the layout is forced right-to-left and
        // the message is set to 13dp.
        Snackbar snackbar = Snackbar.make(view, message, length);
        Snackbar.SnackbarLayout group = (Snackbar.SnackbarLayout) snackbar.getView();
        group.setBackground(context.getResources().getDrawable(R.drawable.snackbar_shape));
        group.setLayoutDirection(ViewCompat.LAYOUT_DIRECTION_RTL);
        TextView text = group.findViewById(com.google.android.material.R.id.snackbar_text);
        text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        snackbar.show();
        return snackbar;
    }

    //method to create a custom snackBar for server error response
    public static Snackbar customSnackBarForServerError(Context context, View view, String message, int length) {
        // Same as customSnackBar, but with larger text and two to five message lines, so a long
        // server message wraps within that range.
        Snackbar snackbar = Snackbar.make(view, message, length);
        Snackbar.SnackbarLayout group = (Snackbar.SnackbarLayout) snackbar.getView();
        group.setBackground(context.getResources().getDrawable(R.drawable.snackbar_shape));
        group.setLayoutDirection(ViewCompat.LAYOUT_DIRECTION_RTL);
        TextView text = group.findViewById(com.google.android.material.R.id.snackbar_text);
        text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        text.setMinLines(2);
        text.setMaxLines(5);
        snackbar.show();
        return snackbar;
    }

    //overload method to create a custom snackBar with optional bottom action
    public static void customSnackBar(Context context, View view, String message, int length, String actionMessage, final Callable func) {
        // The base builder has already called show(); the action is attached afterwards and show()
        // is called again on the same instance. An exception thrown by func is printed and
        // swallowed, so tapping the action never propagates it.
        Snackbar snackbar = customSnackBar(context, view, message, length);
        snackbar.setActionTextColor(Color.BLACK);
        snackbar.setAction(actionMessage, v -> {
            try {
                func.call();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        snackbar.show();
    }

    //overload method to create a custom snackBar with optional bottom action for server error response
    public static void customSnackBarForServerError(Context context, View view, String message, int length, String actionMessage, final Callable func) {
        // Same pattern as the overload above, built on the server-error styling.
        Snackbar snackbar = customSnackBarForServerError(context, view, message, length);
        snackbar.setActionTextColor(Color.BLACK);
        snackbar.setAction(actionMessage, v -> {
            try {
                func.call();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        snackbar.show();
    }

    //method to create a custom snackBar for success message
    public static Snackbar customSuccessSnackBar(Context context, View view, String message, int length) {
        // Unlike the other builders, this one keeps the default background and only colours the
        // 14dp text with colorAccent.
        Snackbar snackbar = Snackbar.make(view, message, length);
        Snackbar.SnackbarLayout group = (Snackbar.SnackbarLayout) snackbar.getView();
        group.setLayoutDirection(ViewCompat.LAYOUT_DIRECTION_RTL);
        TextView text = group.findViewById(com.google.android.material.R.id.snackbar_text);
        text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        text.setTextColor(context.getResources().getColor(R.color.colorAccent));
        snackbar.show();
        return snackbar;
    }

    //method to send player's id to server when a member logs in
    public static void addPlayerId() {
        // Skips the request while no player id has been received; a response is only logged.
        if (AppController.getInstance().playerId != null)
            Trans.addPlayerId(new AsyncResponse<String>() {
                @Override
                public void onResponse(String response) {
                    Log.d("addPlayerId", response);
                }

                @Override
                public void onErrorResponse(String error) {

                }
            }, "", AppController.getInstance().playerId);
    }

    //method to remove player's id from server
    private static void removePlayerId() {
        // Private counterpart used by logOut; both outcomes are ignored.
        if (AppController.getInstance().playerId != null)
            Trans.removePlayerId(new AsyncResponse<String>() {
                @Override
                public void onResponse(String response) {

                }

                @Override
                public void onErrorResponse(String error) {

                }
            }, "", AppController.getInstance().playerId);
    }

    //method to get cities from server or application instance
    @Nullable
    public static List<CitiesModel> getCities(final AsyncResponse<Void> func) {
        // Cached path: returns a new ArrayList copy, so callers can modify it without touching
        // AppController.cities.
        if (AppController.getInstance().cities != null)
            return new ArrayList<>(AppController.getInstance().cities);

        // Uncached path: starts a request and returns null at once. The caller must treat null as
        // pending and call again after func.onResponse(null), which fires only after the cache is
        // filled. Network errors and parse errors both reach func.onErrorResponse(null).
        Trans.getCities(new AsyncResponse<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    AppController app = AppController.getInstance();
                    // The cache is assigned only after the whole list is parsed. A JSON error
                    // leaves it unset, so a later call fetches again.
                    ArrayList<CitiesModel> cities = new ArrayList<>();
                    JSONArray jsonArray = new JSONArray(response);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        // getInt and getString throw JSONException on a missing key, so one
                        // malformed entry fails the whole list.
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        CitiesModel city = new CitiesModel();
                        city.id = jsonObject.getInt("id");
                        city.name = jsonObject.getString("city_name");
                        cities.add(city);
                    }
                    app.cities = cities;
                    func.onResponse(null);
                } catch (JSONException e) {
                    func.onErrorResponse(null);
                    e.printStackTrace();
                }
            }

            @Override
            public void onErrorResponse(String error) {
                func.onErrorResponse(null);
            }
        }, "");
        return null;
    }

    //method to get insurances from server or application instance
    @Nullable
    public static List<InsuranceModel> getInsurances(final AsyncResponse<Void> func) {
        // Same contract as getCities: a copy of the cache when present, otherwise null plus an
        // asynchronous fetch that fills AppController.insurances before calling
        // func.onResponse(null).
        if (AppController.getInstance().insurances != null)
            return new ArrayList<>(AppController.getInstance().insurances);

        Trans.getInsurances(new AsyncResponse<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    AppController app = AppController.getInstance();
                    // As with cities, the cache is set only after parsing completes, so a parse
                    // error leaves it unset.
                    ArrayList<InsuranceModel> insurances = new ArrayList<>();
                    JSONArray jsonArray = new JSONArray(response);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        InsuranceModel insurance = new InsuranceModel();
                        insurance.id = jsonObject.getInt("id");
                        insurance.name = jsonObject.getString("name");
                        insurances.add(insurance);
                    }
                    app.insurances = insurances;
                    func.onResponse(null);
                } catch (JSONException e) {
                    func.onErrorResponse(null);
                    e.printStackTrace();
                }
            }

            @Override
            public void onErrorResponse(String error) {
                func.onErrorResponse(null);
            }
        }, "");
        return null;
    }

    //method to ask user to rating the application on market
    public static void rating(@NonNull Activity context, SharedPreferences pref) {
        // The prompt appears only when the user has neither rated nor opted out and the "reserved"
        // flag is true; both flags are read from the pref passed in.
        boolean rated = pref.getBoolean("rated", false);
        if (!rated && pref.getBoolean("reserved", false)) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(context);
            dialog.setView(R.layout.layout_dialog);
            dialog.setPositiveButton("ثبت نظر", (dialog1, which) -> {
                // The rated flag is written before the store is opened, so the prompt is not
                // repeated even when the store app is missing and the toast is shown instead.
                pref.edit().putBoolean("rated", true).apply();
                try {
                    context.startActivity(HandleAppStores.showView(Intent.ACTION_VIEW, "myket://details?id=" + context.getPackageName(), ""));
                } catch (ActivityNotFoundException anfe) {
                    customToast(context, "اپلیکیشن مایکت نصب نیست.");
                }
            });

            // The neutral choice only sets rated. The negative button has no listener, so the
            // prompt can appear again on the next call.
            dialog.setNeutralButton("هرگز", (dialog2, which) -> pref.edit().putBoolean("rated", true).apply());
            dialog.setNegativeButton("بعدا", null);

            AlertDialog dl = dialog.create();
            dl.show();
            // Back presses and outside taps cannot dismiss the dialog, so one of the three buttons
            // must be chosen.
            dl.setCancelable(false);

            // The buttons and the custom title and text views exist only after show(), which is
            // why they are styled here. getDimension returns pixels, hence COMPLEX_UNIT_PX. The
            // neutral button keeps its default size.
            Button b = dl.getButton(AlertDialog.BUTTON_POSITIVE);
            b.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.dialog_button_text_size));
            b = dl.getButton(AlertDialog.BUTTON_NEGATIVE);
            b.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.dialog_button_text_size));
            TextView title = dl.findViewById(R.id.title);
            title.setText("توجه!");
            TextView text = dl.findViewById(R.id.text);
            text.setText(context.getResources().getString(R.string.rating_request));
        }
    }

    //method to log a user in and save the user information
    public static void logIn(SharedPreferences pref, @NonNull JSONObject jsonObject) {
        // All fields go into one editor that is applied once. A missing required key throws before
        // apply(), so nothing is saved and addPlayerId is not called; only client_insur_box is
        // optional and defaults to -1.
        try {
            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean("logged", true);
            editor.putLong("id", jsonObject.getLong("id"));
            editor.putString("name", jsonObject.getString("client_name"));
            editor.putString("family", jsonObject.getString("client_family"));
            editor.putString("father", jsonObject.getString("client_father"));
            editor.putString("codemeli", jsonObject.getString("client_codemeli"));
            editor.putString("mobile", jsonObject.getString("client_mobile"));
            editor.putString("username", jsonObject.getString("client_username"));
            editor.putString("status", jsonObject.getString("client_status"));
            editor.putString("birthdate", jsonObject.getString("client_birthdate"));
            editor.putInt("insur", jsonObject.getInt("client_insur"));
            editor.putString("insur_num", jsonObject.getString("client_insur_num"));
            editor.putBoolean("sex", jsonObject.getBoolean("client_sex"));
            editor.putInt("insur_box", jsonObject.optInt("client_insur_box", -1));
            // The static token is updated together with the pref, so getToken returns it without
            // rereading.
            token = jsonObject.getString("Token");
            editor.putString("token", token);
            editor.apply();
            // Player-id registration follows the save, and its outcome does not affect the login.
            Utils.addPlayerId();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //relative image paths are resolved against the server's base url
    @Nullable
    public static String profileImageUrl(@Nullable String raw) {
        // Null or blank input gives null. Values starting with "http" (so https too) are returned
        // unchanged. Anything else is appended as given to the fixed base, e.g. "img/a.jpg"
        // becomes the base followed by "img/a.jpg".
        if (raw == null || raw.trim().isEmpty()) return null;
        if (raw.startsWith("http")) return raw;
        return "https://clinic-portal.example/" + raw;
    }

    public static void updateNavProfileImage(Context context, NavigationView navigationView,
                                             boolean profileSelected, SharedPreferences pref) {
        // Works on the circle image in the first header of the navigation view.
        View header = navigationView.getHeaderView(0);
        CircleImageView navProfileImageView = header.findViewById(R.id.nav_profile_image);

        // A stored URL is used only when profileSelected is true; otherwise the inactive icon is
        // shown even if a URL is stored.
        String profileUrl = profileSelected
                ? pref.getString("profile_image", null)
                : null;

        if (profileUrl != null) {
            // Disk and memory caches are both skipped, so a new image at the same URL is fetched
            // fresh. The active icon covers both loading and failure.
            Glide.with(context)
                    .load(profileUrl)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
                    .placeholder(R.mipmap.profile_active)
                    .error(R.mipmap.profile_active)
                    .into(navProfileImageView);
        } else {
            // Clearing first cancels any Glide load still in flight, which could otherwise finish
            // later and replace the resource set here.
            Glide.with(context).clear(navProfileImageView);
            navProfileImageView.setImageResource(profileSelected
                    ? R.mipmap.profile_active
                    : R.mipmap.profile_deactive);
        }
    }

    public static void applyStatusBarInsetToNavHeader(View header) {
        // Posted so it runs once the header is attached, when root window insets are usually
        // available. A zero height leaves the header untouched.
        header.post(() -> {
            int statusBarHeight = statusBarHeight(header);
            if (statusBarHeight == 0) return;

            ViewGroup.LayoutParams params = header.getLayoutParams();
            // Only a fixed positive height is enlarged, because MATCH_PARENT and WRAP_CONTENT are
            // negative constants. Example: a 160px header with a 63px status bar becomes 223px
            // tall and gains 63px of top padding. Each call adds again, so call it once per
            // header.
            if (params != null && params.height > 0) {
                params.height += statusBarHeight;
                header.setLayoutParams(params);
            }

            // The inset is added to the existing top padding, which pushes the header's content
            // below the status bar.
            header.setPadding(
                    header.getPaddingLeft(),
                    header.getPaddingTop() + statusBarHeight,
                    header.getPaddingRight(),
                    header.getPaddingBottom()
            );
        });
    }

    public static void applyBottomSystemBarInset(Activity activity) {
        View content = activity.findViewById(android.R.id.content);
        // On every dispatch the bottom padding is replaced, not added to, with the system bars'
        // bottom inset, so repeated passes do not accumulate. The insets are returned unconsumed,
        // so child views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(content, (view, insets) -> {
            int bottom = insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom;
            view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), bottom);
            return insets;
        });
    }

    private static int statusBarHeight(View view) {
        // Live root insets are preferred. Before attachment they are null, so the platform
        // status_bar_height dimension is used instead, or 0 when that resource is not found.
        WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(view);
        if (insets != null) {
            return insets.getInsets(WindowInsetsCompat.Type.statusBars()).top;
        }

        int resourceId = view.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resourceId > 0 ? view.getResources().getDimensionPixelSize(resourceId) : 0;
    }

    //method to log a user out
    public static void logOut(Context context, @Nullable SharedPreferences pref, boolean removePlayerIdFlag) {
        // Player-id removal runs first, while the static token is still set.
        if (removePlayerIdFlag)
            Utils.removePlayerId();
        if (pref == null)
            pref = context.getSharedPreferences("account", MODE_PRIVATE);
        // Alarms must be cancelled before clear(), because their ids come from the "schedules"
        // entry that clear() removes.
        Utils.cancelSchedules(context, pref);
        pref.edit().clear().apply();
        // Resetting the cache makes getToken reread the now-empty prefs and return null.
        token = null;
    }

    //method to check validation of Iranian's code melli Logic
    public static boolean codeMelliValidation(String nationalCode) {
        // Only ten-character input can pass. Repeated-digit codes are rejected outright because
        // some of them satisfy the checksum, e.g. ten ones give a sum of 54, a rest of 10 and an
        // expected check digit of 1.
        if (nationalCode.length() == 10) {
            if (nationalCode.equals("1111111111") || nationalCode.equals("0000000000") || nationalCode.equals("2222222222") || nationalCode.equals("3333333333") || nationalCode.equals("4444444444") || nationalCode.equals("5555555555") || nationalCode.equals("6666666666") || nationalCode.equals("7777777777") || nationalCode.equals("8888888888") || nationalCode.equals("9999999999"))
                return false;
            // Any character that is not a digit makes the code invalid. A null code throws at
            // length().
            for (int i = 0; i < 10; i++)
                if (Character.digit(nationalCode.charAt(i), 10) < 0)
                    return false;
            // The last digit is the check digit, and the first nine digits are weighted 10 down to
            // 2.
            int check = Integer.parseInt("" + nationalCode.charAt(9));
            int sum = Integer.parseInt("" + nationalCode.charAt(0)) * 10 +
                    Integer.parseInt("" + nationalCode.charAt(1)) * 9 +
                    Integer.parseInt("" + nationalCode.charAt(2)) * 8 +
                    Integer.parseInt("" + nationalCode.charAt(3)) * 7 +
                    Integer.parseInt("" + nationalCode.charAt(4)) * 6 +
                    Integer.parseInt("" + nationalCode.charAt(5)) * 5 +
                    Integer.parseInt("" + nationalCode.charAt(6)) * 4 +
                    Integer.parseInt("" + nationalCode.charAt(7)) * 3 +
                    Integer.parseInt("" + nationalCode.charAt(8)) * 2;
            // rest is sum mod 11. When rest is 0 or 1, the check digit must equal rest; otherwise
            // it must be 11 minus rest. Example "0084575948": sum = 64+28+30+35+20+27+8 = 212,
            // rest = 212 - 19*11 = 3, expected check 8, which matches the last digit, so the
            // result is true.
            int rest = sum - ((sum / 11) * 11);

            return ((rest == 0 && rest == check) || (rest == 1 && check == 1) || (rest > 1 && check == 11 - rest));
        } else
            return false;
    }

    //method to get a user's token
    @Nullable
    public static String getToken(Context context) {
        // Loaded lazily from "account" on first use or after logOut, with an empty stored value
        // normalised to null. Once non-null, the token is not reread, so pref changes made outside
        // logIn and logOut are not seen.
        if (token == null) {
            SharedPreferences pref = context.getSharedPreferences("account", Context.MODE_PRIVATE);
            token = pref.getString("token", "");
            if (token.isEmpty()) token = null;
        }
        return token;
    }

    //method to cancel a user's schedules
    public static void cancelSchedules(Context context, @Nullable SharedPreferences pref) {
        try {
            if (pref == null)
                pref = context.getSharedPreferences("account", MODE_PRIVATE);
            // "schedules" holds a JSON array of ids; a missing entry parses as an empty array.
            JSONArray jsonArray = new JSONArray(pref.getString("schedules", "[]"));
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (alarmManager != null)
                for (int i = 0; i < jsonArray.length(); i++) {
                    // A cancel matches an alarm only when this PendingIntent equals the one used
                    // to set it: the same target class and a request code equal to the id cast to
                    // int, which keeps its low 32 bits. Extras play no part in that match.
                    Intent intent = new Intent(context.getApplicationContext(), NotificationPublisher.class);
                    alarmManager.cancel(PendingIntent.getBroadcast(context.getApplicationContext(), (int) jsonArray.getLong(i), intent, PendingIntent.FLAG_UPDATE_CURRENT));
                }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //method to cancel a schedule
    public static void cancelSchedule(Context context, long reserveId) {
        // Single-id version of cancelSchedules, using the same PendingIntent shape.
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            Intent intent = new Intent(context.getApplicationContext(), NotificationPublisher.class);
            alarmManager.cancel(PendingIntent.getBroadcast(context.getApplicationContext(), (int) reserveId, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        }
    }

    //method to get user's bookmarks from accounts shared preferences
    public static List<Long> getBookmarks(Context context) {
        // Returns an empty list when nothing is stored; on malformed JSON it returns the ids read
        // before the error.
        List<Long> bookmarks = new ArrayList<>();
        SharedPreferences pref = context.getSharedPreferences("account", MODE_PRIVATE);
        try {
            JSONArray jsonArray = new JSONArray(pref.getString("bookmarks", "[]"));
            Log.d("getBookmarks", jsonArray.toString());
            for (int i = 0; i < jsonArray.length(); i++)
                bookmarks.add(jsonArray.getLong(i));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return bookmarks;
    }

    //method to save user's bookmarks to accounts shared preferences
    public static void setBookmarks(Context context, List<Long> bookmarks) {
        SharedPreferences pref = context.getSharedPreferences("account", MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        // Overwrites the whole stored list, so callers must pass the full set, e.g. read with
        // getBookmarks, modify, then save.
        editor.putString("bookmarks", new JSONArray(bookmarks).toString());
        editor.apply();
    }

    /**
     * Pairs are stored as objects with nodeId as first and docId as second. A missing key or bad
     * entry stops reading and returns the pairs read so far.
     */
    public static List<Pair<Long, Long>> getReservationTimeAlarms(Context context) {
        List<Pair<Long, Long>> list = new ArrayList<>();
        SharedPreferences pref = context.getSharedPreferences("account", MODE_PRIVATE);
        try {
            JSONArray jsonArray = new JSONArray(pref.getString("reservationTimeAlarms", "[]"));
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                list.add(new Pair<>(jsonObject.getLong("nodeId"), jsonObject.getLong("docId")));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return list;
    }

    public static void setReservationTimeAlarms(Context context, List<Pair<Long, Long>> list) {
        SharedPreferences pref = context.getSharedPreferences("account", MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        // Writes the layout getReservationTimeAlarms reads and replaces the previous list
        // entirely.
        JSONArray jsonArray = new JSONArray();
        try {
            for (Pair<Long, Long> item : list) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("nodeId", item.first);
                jsonObject.put("docId", item.second);
                jsonArray.put(jsonObject);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        editor.putString("reservationTimeAlarms", jsonArray.toString());
        editor.apply();
    }

    //method to format numbers with metric suffixes
    public static String format(long value) {
        //Long.MIN_VALUE == -Long.MIN_VALUE so we need an adjustment here
        if (value == Long.MIN_VALUE) return format(Long.MIN_VALUE + 1);
        // A negative value is formatted by its magnitude with a leading minus, and anything below
        // 1000 is printed as plain digits.
        if (value < 0) return "-" + format(-value);
        if (value < 1000) return Long.toString(value);

        Map.Entry<Long, String> e = suffixes.floorEntry(value);
        Long divideBy = e.getKey();
        String suffix = e.getValue();

        // Dividing by a tenth of the unit keeps one decimal digit, and the extra digits are
        // truncated, not rounded. Examples: 1234 picks k, truncated is 12, giving 1.2k; 1000 gives
        // 10, whose decimal is zero, so 1k; 15000 gives 150, not below 100, so 15k; 999999 gives
        // 9999, so 999k.
        long truncated = value / (divideBy / 10); //the number part of the output times 10
        boolean hasDecimal = truncated < 100 && (truncated / 10d) != (truncated / 10);
        return hasDecimal ? (truncated / 10d) + suffix : (truncated / 10) + suffix;
    }
}
