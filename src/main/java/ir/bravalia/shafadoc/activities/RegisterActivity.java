/*
 * Runs a patient sign-up form shown as a dialog-sized screen. It checks names, an Iranian national
 * code or a 12-character foreign ID, the mobile number, an Iranian-calendar birth date and an
 * insurance choice. It then sends everything through Trans.RegisterClientV2 and reacts to the
 * server's reply codes. When mobile confirmation is on in AppController, it also listens through
 * the SMS User Consent API and copies the activation code from the message into the form. Shared
 * fields tie the steps together: foreigner changes validation, input length and which insurances
 * can be picked; insuranceids maps spinner positions to ids; and the national_code extra of the
 * launching intent decides the starting mode and must match the entered code. After a successful
 * registration, the login button or leaving the screen signs the user in and finishes.
 */
package ir.bravalia.shafadoc.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.core.widget.NestedScrollView;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.auth.api.phone.SmsRetrieverClient;
import com.google.android.material.textfield.TextInputLayout;

import ir.bravalia.shafadoc.Models.InsuranceModel;
import ir.bravalia.shafadoc.R;
import ir.bravalia.shafadoc.Utils.ConvertDate;
import ir.bravalia.shafadoc.Utils.Utils;
import ir.bravalia.shafadoc.application.AppController;
import ir.bravalia.shafadoc.broadcastReceivers.SMSBroadcastReceiver;
import ir.bravalia.shafadoc.interfaces.AsyncResponse;
import ir.bravalia.shafadoc.network.Trans;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the receiver's listener so that a consent intent caught by SMSBroadcastReceiver comes
 * back to onSmsReceived, which forwards it to the system consent screen.
 */
public class RegisterActivity extends BaseActivity implements SMSBroadcastReceiver.OnSmsReceivedListener {
    private static final String TAG = "RegisterActivity";
    RadioGroup radioGroup, nationalityGroup;
    AppCompatSpinner days, months, years, insurances;
    /**
     * The current* values start as today's Gregorian date and are replaced by the Iranian date in
     * onCreate. selectedMonth is read by the day adapter to decide whether day 31 can be picked.
     */
    int currentYear, currentDay, currentMonth, selectedYear, selectedMonth, selectedDay;
    SharedPreferences account;
    TextInputLayout codemelli, smscode, mobile_num, fathername, lname, fname;
    EditText codemellitextview, smscodetextview, mobile_numtextview, fathernametextview, lnametextview, fnametextview, insurtextview;
    TextView insur;
    NestedScrollView nestedScrollView;
    Intent intent;
    /**
     * Each date list gets a placeholder at index 0 in onCreate, so spinner position 0 always means
     * nothing has been chosen yet.
     */
    List<String> year = new ArrayList<>();
    List<String> month = new ArrayList<>();
    List<String> day = new ArrayList<>();
    /**
     * insurancenames and insuranceids are parallel lists built in getIns from the same models, so
     * index i in both refers to one insurance. They stay null until insurances have loaded.
     */
    List<String> insurancenames;
    List<Integer> insuranceids;
    /**
     * Id of the insurance picked in the spinner, set by insuranceListener. It is saved to
     * preferences and sent to the server as a string.
     */
    int insurancestat;
    /**
     * Set by the nationality radio group or by the length of the national_code extra. It switches
     * the ID length rule, the input filter, the hint texts and which insurances are enabled.
     */
    boolean foreigner = false;
    LinearLayout success_view;
    LinearLayout mainLayout;
    View btn_login;
    TextView title, username;
    /**
     * Characters allowed in name fields, read from a string resource. validateDigits accepts text
     * only if every character appears in this string.
     */
    String validDigits;
    LinearLayout content;
    /**
     * Created with the activity but registered only when mobile confirmation is on. onDestroy
     * unregisters it only in that same case.
     */
    SMSBroadcastReceiver smsBroadcastReceiver = new SMSBroadcastReceiver();
    SmsRetrieverClient smsRetriever;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        // Must be loaded before any name TextWatcher fires, because validateDigits reads it.
        validDigits = getResources().getString(R.string.app_lan);
        setFinishOnTouchOutside(false);
        // Binds all views first; every listener set below uses fields that are null until
        // references has run.
        references();
        intent = getIntent();
        // Private preferences that Utils.logIn fills when login succeeds.
        account = getSharedPreferences("account", Context.MODE_PRIVATE);
        // With confirmation on, the receiver only accepts broadcasts sent by holders of
        // SmsRetriever.SEND_PERMISSION. Android 13 and later require an explicit export flag, so
        // RECEIVER_NOT_EXPORTED is passed there. Calling startSmsUserConsent with null listens for
        // a message from any sender.
        if (AppController.getInstance().confirmMobileNumberOnRegister) {
            smsRetriever = SmsRetriever.getClient(this);
            IntentFilter intentFilter = new IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(smsBroadcastReceiver, intentFilter, SmsRetriever.SEND_PERMISSION, null, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(smsBroadcastReceiver, intentFilter, SmsRetriever.SEND_PERMISSION, null);
            }
            smsBroadcastReceiver.setOnSmsReceivedListener(this);
            smsRetriever.startSmsUserConsent(null);
        }
        // Stretches the window to full width while keeping its height fitted to the content.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The code field only appears when confirmation is on; the submit check for it is skipped
        // otherwise.
        smscode.setVisibility(AppController.getInstance().confirmMobileNumberOnRegister ? View.VISIBLE : View.GONE);

        //دکمه ثبت کردن اطلاعات
        findViewById(R.id.btn_reg).setOnClickListener(view -> {
            // b stays true only while every check passes. Each later field takes focus only while
            // b is still true, so focus lands on the first failing field, yet every field still
            // gets its own error message.
            boolean b = true;
            // Rejects an empty name or one with any character outside validDigits. The empty check
            // is needed because validateDigits returns true for empty text.
            if (fnametextview.getText().toString().isEmpty() || !validateDigits(fnametextview.getText())) {
                b = false;
                fname.requestFocus();
                fnametextview.requestFocus();
                fname.setError("نام نامعتبر است.");
            } else {
                fname.setErrorEnabled(false);
            }

            if (lnametextview.getText().toString().isEmpty() || !validateDigits(lnametextview.getText())) {
                if (b) {
                    b = false;
                    lname.requestFocus();
                }
                lname.setError("نام خانوادگی نامعتبر است.");
            } else {
                lname.setErrorEnabled(false);
            }

            if (fathernametextview.getText().toString().isEmpty() || !validateDigits(fathernametextview.getText())) {
                if (b) {
                    b = false;
                    fathername.requestFocus();
                }
                fathername.setError("نام پدر نامعتبر است.");
            } else {
                fathername.setErrorEnabled(false);
            }

            // Only checked when confirmation is on. A code shorter than 6 characters fails, so a
            // 5-digit entry is rejected while 6 or more pass this check.
            if (AppController.getInstance().confirmMobileNumberOnRegister && smscodetextview.getText().toString().length() < 6) {
                smscode.requestFocus();
                smscodetextview.requestFocus();
                smscode.setError("کد وارد شده نامعتبر است.");
                b = false;
            } else {
                smscode.setErrorEnabled(false);
            }

            // A foreign ID must be exactly 12 characters. The focus listener below pads shorter
            // entries with zeros, so a typed "12345" becomes "000000012345" once the field loses
            // focus.
            if (foreigner) {
                if (codemellitextview.getText().toString().length() != 12) {
                    codemelli.setError("کد اتباع خارجی نامعتبر است.");
                    if (b) {
                        b = false;
                        codemelli.requestFocus();
                    }
                } else {
                    codemelli.setErrorEnabled(false);
                }
            } else if (!Utils.codeMelliValidation(codemellitextview.getText().toString())) {
                codemelli.setError("کد ملی نامعتبر است.");
                if (b) {
                    b = false;
                    codemelli.requestFocus();
                }
            } else {
                codemelli.setErrorEnabled(false);
            }

            // The mobile number must be exactly 11 characters; any other length shows the error.
            if (mobile_numtextview.getText().length() != 11) {
                mobile_num.setError("شماره تلفن همراه نادرست است.");
                if (b) {
                    b = false;
                    mobile_num.requestFocus();
                }
            } else {
                mobile_num.setErrorEnabled(false);
            }

            // Position 0 is the placeholder, so it means no date part was picked. The selected
            // view is painted red as the only marker, since spinners have no error text.
            if (days.getSelectedItemPosition() == 0) {
                ((TextView) days.getSelectedView()).setTextColor(Color.RED);
                if (b) b = false;
            }
            if (months.getSelectedItemPosition() == 0) {
                ((TextView) months.getSelectedView()).setTextColor(Color.RED);
                if (b) b = false;
            }
            if (years.getSelectedItemPosition() == 0) {
                ((TextView) years.getSelectedView()).setTextColor(Color.RED);
                if (b) b = false;
            }
            // Even when every field is valid, registration goes ahead only if the entered code
            // equals the national_code extra from the launching intent. Without that extra,
            // submitting always ends with a mismatch toast.
            if (b) {
                if (intent.getStringExtra("national_code") != null && intent.getStringExtra("national_code").equals(codemellitextview.getText().toString())) {
                    send_data();
                } else {
                    if (foreigner) {
                        Utils.customToast(this, "شناسه اتباع وارد شده مطابقت ندارد");
                    } else {
                        Utils.customToast(this, getString(R.string.national_code_incorrect2));
                    }
                }
            } else {
                // Scrolls to the top so the user sees the errors shown above.
                nestedScrollView.smoothScrollTo(0, 0);
            }
        });

        //برای از بین بردن ویژگی ارور برای کد ملی
        codemellitextview.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                codemelli.setErrorEnabled(false);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Pads a foreign ID with leading zeros up to 12 digits when the field loses focus
        codemellitextview.setOnFocusChangeListener((view, b) -> {
            if (!b && foreigner && codemellitextview.getText().toString().length() != 12) {
                int missedNum = 12 - codemellitextview.getText().toString().trim().length();
                if (missedNum > 0) {
                    String adding = "";
                    for (int i = 0; i < missedNum; i++) {
                        adding += "0";
                    }
                    codemellitextview.setText(adding + codemellitextview.getText().toString());
                }
            }
        });
        //برای برداشتن ارور برای شماره تلفن
        mobile_numtextview.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mobile_num.setErrorEnabled(false);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        //برای برداشتن ارور برای نام
        fnametextview.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                fname.setErrorEnabled(false);
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!validateDigits(s)) {
                    fname.setError("نام نامعتبر است.");
                }
            }
        });

        //برای برداشتن ارور برای نام خانوادگی
        lnametextview.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                lname.setErrorEnabled(false);
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!validateDigits(s)) {
                    lname.setError("نام خانوادگی نامعتبر است.");
                }
            }
        });

        //برای برداشتن ارور برای نام پدر
        fathernametextview.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                fathername.setErrorEnabled(false);
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!validateDigits(s)) {
                    fathername.setError("نام پدر نامعتبر است.");
                }
            }
        });

        //برای برداشتن ارور برای شماره بیمه
        insurtextview.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                insur.setVisibility(View.GONE);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Switching nationality changes the hint and the maximum length (12 for foreign IDs, 11
        // for national codes), sets the warning text and preselects insurance id 71 or 1. The
        // insurance adapter reads foreigner each time, so enabled items follow the switch.
        nationalityGroup.setOnCheckedChangeListener((radioGroup1, i) -> {
            foreigner = i == R.id.foreign;
            if (foreigner) {
                codemelli.setHint("شناسه اتباع خارجی");
                codemelli.getEditText().setFilters(new InputFilter[]{new InputFilter.LengthFilter(12)});
                ((TextView) findViewById(R.id.codemeli_warning)).setText("در صورت عدم مطابقت شناسه اتباع خارجی با شناسه بیمار، پذیرش صورت نخواهد گرفت.");
                insurances.setSelection(insuranceids.indexOf(71));
            } else {
                codemelli.setHint("کد ملی");
                codemelli.getEditText().setFilters(new InputFilter[]{new InputFilter.LengthFilter(11)});
                ((TextView) findViewById(R.id.codemeli_warning)).setText("در صورت عدم مطابقت کد ملی با کد ملی بیمار، پذیرش صورت نخواهد گرفت.");
                insurances.setSelection(insuranceids.indexOf(1));
            }
        });
        // The placeholders take index 0, so real entries start at position 1 and a day or month
        // position equals its number.
        day.add("روز");
        month.add("ماه");
        year.add("سال");

        // Offers days 1 to 31 and months 1 to 12 in Persian digits; numbers are converted back to
        // Latin digits before sending.
        for (int i = 1; i < 32; i++) {
            day.add(Utils.convertNumberToPersian(i));
        }
        for (int i = 1; i < 13; i++) {
            month.add(Utils.convertNumberToPersian(i));
        }

        // Calendar.MONTH counts from 0, so 1 is added before the Gregorian date is passed to
        // ConvertDate.
        Calendar calendar = Calendar.getInstance();
        currentYear = calendar.get(Calendar.YEAR);
        currentMonth = calendar.get(Calendar.MONTH) + 1;
        currentDay = calendar.get(Calendar.DAY_OF_MONTH);

        // The year list runs from 1300 up to the current Iranian year, so position 1 is 1300 and
        // the last position is this year.
        ConvertDate convertDate = new ConvertDate(currentYear, currentMonth, currentDay);
        currentYear = convertDate.getIranianYear();
        currentMonth = convertDate.getIranianMonth();
        currentDay = convertDate.getIranianDay();

        for (int i = 1300; i <= currentYear; i++) {
            year.add(Utils.convertNumberToPersian(i));
        }
        // Because of the placeholder, the stored position is the day number itself.
        days.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selectedDay = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Besides the placeholder, position 31 is disabled once a month after the sixth is chosen,
        // because Iranian months 7 to 12 have no 31st day. This check is made each time the list
        // is drawn or asked about.
        days.setAdapter(new ArrayAdapter<String>(this, R.layout.row_layout_spinner, day) {
            @Override
            public boolean isEnabled(int position) {
                if (selectedMonth > 6) {
                    return position != 0 && position != 31;
                } else return position != 0;
            }

            // Disabled entries are drawn grey and selectable ones black, using the same isEnabled
            // rule.
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                TextView mTextView = (TextView) super.getDropDownView(position, convertView, parent);
                if (isEnabled(position)) {
                    mTextView.setTextColor(Color.BLACK);
                } else {
                    mTextView.setTextColor(Color.GRAY);
                }
                return mTextView;
            }
        });
        // If a month after the sixth is picked while day 31 is selected, the day falls back to the
        // placeholder. For example, day 31 then month 8 resets the day, and the submit check then
        // fails.
        months.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selectedMonth = position;
                if (position > 6 && days.getSelectedItemPosition() == 31)
                    days.setSelection(0);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Months only disable the placeholder; every real month stays selectable.
        months.setAdapter(new ArrayAdapter<String>(this, R.layout.row_layout_spinner, month) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                TextView mTextView = (TextView) super.getDropDownView(position, convertView, parent);
                if (isEnabled(position)) {
                    mTextView.setTextColor(Color.BLACK);
                } else {
                    mTextView.setTextColor(Color.GRAY);
                }
                return mTextView;
            }

            @Override
            public boolean isEnabled(int position) {
                return position != 0;
            }
        });
        // The year adapter likewise disables only the placeholder at position 0.
        years.setAdapter(new ArrayAdapter<String>(this, R.layout.row_layout_spinner, year) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                TextView mTextView = (TextView) super.getDropDownView(position, convertView, parent);
                if (isEnabled(position)) {
                    mTextView.setTextColor(Color.BLACK);
                } else {
                    mTextView.setTextColor(Color.GRAY);
                }
                return mTextView;
            }

            @Override
            public boolean isEnabled(int position) {
                return position != 0;
            }
        });
        // Loads the insurance spinner, either at once from the cache or after a fetch.
        getIns();
        // The login button sits in the success view and signs in with the entered code and the
        // mobile number, which the success view shows as the password.
        btn_login.setOnClickListener(view -> login(codemellitextview.getText().toString(), mobile_numtextview.getText().toString()));
        // Sets the starting mode from the intent extra: 10 characters means a national code and 12
        // means a foreign ID, which also shows an extra warning. insuranceids may still be null if
        // insurances are loading; in that case getIns applies the selection later.
        if (intent.getStringExtra("national_code") != null && intent.getStringExtra("national_code").length() == 10) {
            foreigner = false;
            codemelli.setHint("کد ملی");
            codemelli.getEditText().setFilters(new InputFilter[]{new InputFilter.LengthFilter(11)});
            ((TextView) findViewById(R.id.codemeli_warning)).setText("در صورت عدم مطابقت کد ملی با کد ملی بیمار، پذیرش صورت نخواهد گرفت.");
            if (insuranceids != null) insurances.setSelection(insuranceids.indexOf(1));
        } else if (intent.getStringExtra("national_code") != null && intent.getStringExtra("national_code").length() == 12) {
            findViewById(R.id.codemeli_warning1).setVisibility(View.VISIBLE);
            foreigner = true;
            codemelli.setHint("شناسه اتباع خارجی");
            codemelli.getEditText().setFilters(new InputFilter[]{new InputFilter.LengthFilter(12)});
            ((TextView) findViewById(R.id.codemeli_warning)).setText("در صورت عدم مطابقت شناسه اتباع خارجی با شناسه بیمار، پذیرش صورت نخواهد گرفت.");
            if (insuranceids != null) insurances.setSelection(insuranceids.indexOf(71));
        }
    }

    /**
     * Checks each character against validDigits and stops at the first one not found. Empty text
     * returns true.
     */
    boolean validateDigits(Editable s) {
        for (char c : s.toString().toCharArray()) {
            if (!validDigits.contains(String.valueOf(c))) {
                return false;
            }
        }
        return true;
    }

    @Override
    String getTAG() {
        return TAG;
    }

    /**
     * If AppController has no insurances yet, it fetches them and, when the fetch succeeds, calls
     * itself again to take the cached branch. On error it only hides the progress bar, so the form
     * content stays hidden.
     */
    public void getIns() {
        if (AppController.getInstance().insurances == null) {
            Utils.getInsurances(new AsyncResponse<Void>() {
                @Override
                public void onResponse(Void response) {
                    getIns();
                }

                @Override
                public void onErrorResponse(String error) {
                    findViewById(R.id.progressBar).setVisibility(View.GONE);
                }
            });
            return;
        }
        // Rebuilt from the cache in the model order, so spinner position, insurancenames index and
        // insuranceids index all match.
        insurancenames = new ArrayList<>();
        insuranceids = new ArrayList<>();
        for (InsuranceModel insuranceModel : AppController.getInstance().insurances) {
            insurancenames.add(insuranceModel.name);
            insuranceids.add(insuranceModel.id);
        }
        // An insurance whose name contains the word for foreign nationals can be picked only when
        // foreigner is true, and every other insurance only when it is false.
        insurances.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, insurancenames) {
            @Override
            public boolean isEnabled(int position) {
                // Foreigners may only pick foreign-national insurances, others only the rest
                if (foreigner) return insurancenames.get(position).contains("اتباع");
                else return !insurancenames.get(position).contains("اتباع");
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                TextView tv = (TextView) super.getDropDownView(position, convertView, parent);
                if (isEnabled(position)) {
                    tv.setTextColor(Color.BLACK);
                } else {
                    tv.setTextColor(Color.GRAY);
                }
                return tv;
            }
        });
        // The form content is shown only here, once the insurance spinner has an adapter.
        findViewById(R.id.progressBar).setVisibility(View.GONE);
        content.setVisibility(View.VISIBLE);
        // Repeats the default insurance choice from onCreate, which could not be applied there
        // while insuranceids was still null.
        String code = intent.getStringExtra("national_code");
        if (code != null && (code.length() == 10 || code.length() == 12)) {
            insurances.setSelection(insuranceids.indexOf(foreigner ? 71 : 1));
        }
    }

    //ثبت ثام کاربر
    public void send_data() {
        Log.d("date", Utils.convertNumberToEnglish(years.getSelectedItem().toString() + "/" + months.getSelectedItem().toString() + "/" + days.getSelectedItem().toString()));
        int val;
        if (radioGroup.getCheckedRadioButtonId() == R.id.male) {
            val = 0;
        } else {
            val = 1;
        }

        // apply writes in the background; the values are stored before the request, whatever the
        // server replies.
        SharedPreferences.Editor editor = getSharedPreferences("register", Context.MODE_PRIVATE).edit();
        editor.putString("fname", fnametextview.getText().toString());
        editor.putString("lname", lnametextview.getText().toString());
        editor.putString("father", fathernametextview.getText().toString());
        editor.putString("mobile", mobile_numtextview.getText().toString());
        editor.putString("codemelli", codemellitextview.getText().toString());
        editor.putInt("sex", val);
        editor.putString("year", years.getSelectedItem().toString());
        editor.putString("month", months.getSelectedItem().toString());
        editor.putString("day", days.getSelectedItem().toString());
        editor.putString("insur", insurtextview.getText().toString());
        editor.putInt("insurance", insurancestat);
        editor.putBoolean("isForeigner", foreigner);
        editor.apply();
        findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
        findViewById(R.id.loading).setVisibility(View.VISIBLE);
        content.setVisibility(View.GONE);
        // The reply decides the outcome: "-1" means the code is already registered and offers a
        // jump to LoginActivity, "-2" means the names do not match the code, and "-6" means the
        // SMS code is wrong. "false" just brings the form back, and any other reply counts as
        // success and shows the success view.
        Trans.RegisterClientV2(new AsyncResponse<String>() {
            @Override
            public void onResponse(String response) {
                // Every reply first restores the form, so after an error dialog the user can
                // correct fields and submit again.
                findViewById(R.id.loading).setVisibility(View.GONE);
                ((ProgressBar) findViewById(R.id.progressBar)).setVisibility(View.GONE);
                content.setVisibility(View.VISIBLE);
                switch (response) {
                    case "-1": {
                        AlertDialog.Builder alert = new AlertDialog.Builder(RegisterActivity.this)
                                .setView(R.layout.layout_dialog)
                                .setPositiveButton("ورود", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                startActivity(new Intent(RegisterActivity.this, LoginActivity.class));
                                                finish();
                                            }
                                        }
                                ).setNegativeButton("انصراف", null);
                        AlertDialog dialog = alert.create();
                        dialog.show();
                        ((TextView) dialog.findViewById(R.id.title)).setText("خطا!");
                        ((TextView) dialog.findViewById(R.id.text)).setText("کاربری با این کد ملی قبلاً ثبت شده است! جهت استفاده از اپلیکیشن می بایست با نام کاربری و رمز عبور خود که قبلاً دریافت کرده‌اید، وارد شوید.");
                        break;
                    }
                    case "-2": {
                        AlertDialog.Builder alert = new AlertDialog.Builder(RegisterActivity.this)
                                .setView(R.layout.layout_dialog)
                                .setPositiveButton("ادامه", null);
                        AlertDialog dialog = alert.create();
                        dialog.show();
                        ((TextView) dialog.findViewById(R.id.title)).setText("خطا!");
                        ((TextView) dialog.findViewById(R.id.text)).setText("کاربر محترم، نام و نام خانوادگی با کد ملی وارد شده مطابقت ندارد.");
                        break;
                    }
                    case "-6": {
                        AlertDialog.Builder alert = new AlertDialog.Builder(RegisterActivity.this)
                                .setView(R.layout.layout_dialog)
                                .setPositiveButton("ادامه", null);
                        AlertDialog dialog = alert.create();
                        dialog.show();
                        ((TextView) dialog.findViewById(R.id.title)).setText("خطا!");
                        ((TextView) dialog.findViewById(R.id.text)).setText("کد وارد شده صحیح نمی‌باشد.");
                        break;
                    }
                    case "false":
                        break;
                    default:
                        // Hiding mainLayout and showing success_view also makes onDestroy sign the
                        // user in when the screen closes.
                        mainLayout.setVisibility(View.GONE);
                        success_view.setVisibility(View.VISIBLE);
                        // The password shown is the mobile number, and the username is the
                        // national_code extra, which submit has already checked against the
                        // entered code.
                        title.setText("رمز عبور: " + mobile_numtextview.getText().toString());
                        username.setText("نام کاربری: " + intent.getStringExtra("national_code"));
                        break;
                }
            }

            @Override
            public void onErrorResponse(String error) {
                Utils.customToast(RegisterActivity.this, "عدم برقراری ارتباط اینترنتی");
                ((ProgressBar) findViewById(R.id.progressBar)).setVisibility(View.GONE);
                findViewById(R.id.loading).setVisibility(View.GONE);
                content.setVisibility(View.VISIBLE);
            }
        }, TAG, fnametextview.getText().toString(), lnametextview.getText().toString(), smscodetextview.getText().toString(), fathernametextview.getText().toString(), val, codemellitextview.getText().toString(), Utils.convertNumberToEnglish(years.getSelectedItem().toString() + "/" + months.getSelectedItem().toString() + "/" + days.getSelectedItem().toString()), mobile_numtextview.getText().toString(), insurtextview.getText().toString(), "" + insurancestat, -1, foreigner);
    }


    /**
     * Binds views and adds the listeners that need no later data. The insurance listener is
     * attached before any adapter exists; it only fires after getIns sets one.
     */
    private void references() {
        nestedScrollView = findViewById(R.id.activity_register);
        radioGroup = findViewById(R.id.sex);
        nationalityGroup = findViewById(R.id.nationality);
        days = findViewById(R.id.day);
        months = findViewById(R.id.month);
        years = findViewById(R.id.year);
        insurances = findViewById(R.id.insurance_spinner);
        insurances.setOnItemSelectedListener(insuranceListener);
        content = findViewById(R.id.register_content);
        codemelli = findViewById(R.id.edittxt_codemelli);
        smscode = findViewById(R.id.edittxt_smscode);
        mobile_num = findViewById(R.id.edittxt_mobile);
        fathername = findViewById(R.id.edittxt_fathername);
        lname = findViewById(R.id.edittxt_lname);
        fname = findViewById(R.id.edittxt_fname);
        insur = findViewById(R.id.insurnum_etxt);
        mainLayout = findViewById(R.id.mainLayout);
        success_view = findViewById(R.id.success_view);
        btn_login = findViewById(R.id.btn_login);
        codemellitextview = codemelli.getEditText();
        smscodetextview = smscode.getEditText();
        mobile_numtextview = mobile_num.getEditText();
        fathernametextview = fathername.getEditText();
        lnametextview = lname.getEditText();
        fnametextview = fname.getEditText();
        insurtextview = findViewById(R.id.edittxt_insur);
        title = findViewById(R.id.title);
        username = findViewById(R.id.title4);
        // Pressing Done on the keyboard in the insurance-number field runs the same checks as the
        // submit button. Returning false lets the default handling go on.
        insurtextview.setOnEditorActionListener((textView, i, keyEvent) -> {
            if (i == EditorInfo.IME_ACTION_DONE) {
                findViewById(R.id.btn_reg).callOnClick();
            }
            return false;
        });

        //برای برداشتن ارور برای شماره بیمه
        insurtextview.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                insur.setVisibility(View.GONE);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

    }

    /**
     * Looks up the picked id by position in insuranceids. Ids 1, 4 and 71 disable and empty the
     * insurance-number field, and any other id enables it. Any shown insurance message is cleared
     * either way.
     */
    AdapterView.OnItemSelectedListener insuranceListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            insurancestat = insuranceids.get(position);
            if (insurancestat == 1 || insurancestat == 4 || insurancestat == 71) {
                insurtextview.setEnabled(false);
                insurtextview.setText("");
            } else {
                insurtextview.setEnabled(true);
            }
            insur.setError(null);
            insur.setVisibility(View.GONE);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    /**
     * For request code 1, a first result of 0 (PERMISSION_GRANTED) submits the form. A denial, or
     * an empty result when the request was cancelled, closes the screen.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == 1) {
            if (grantResults.length > 0) {
                if (grantResults[0] == 0) {
                    send_data();
                } else {
                    finish();
                }
            } else {
                finish();
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Signs in with the national code and mobile number. "false" shows the wrong-credentials
     * toast, "-3" shows a deactivated-account dialog whose button closes the screen, and any other
     * reply is parsed as JSON.
     */
    private void login(String codemelli, String mobile) {
        Trans.login(new AsyncResponse<String>() {
            @Override
            public void onResponse(String response) {
                switch (response) {
                    case "false":
                        Utils.customToast(RegisterActivity.this, getString(R.string.username_password_incorrect));
                        break;
                    case "-3": {
                        AlertDialog.Builder alert = new AlertDialog.Builder(RegisterActivity.this)
                                .setView(R.layout.layout_dialog)
                                .setPositiveButton("بستن", (dialogInterface, i) -> finish());
                        AlertDialog dialog = alert.create();
                        dialog.show();
                        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.dialog_button_text_size));
                        ((TextView) dialog.findViewById(R.id.title)).setText("توجه!");
                        ((TextView) dialog.findViewById(R.id.text)).setText(R.string.deactive_account_error);
                        break;
                    }
                    default: {
                        try {
                            // Stores the session through Utils.logIn and greets the user with a
                            // title chosen by client_sex: true gives the female form, false the
                            // male one. It then syncs the patient and finishes. If the JSON cannot
                            // be parsed, the error is printed and the screen stays open.
                            JSONObject json = new JSONObject(response);
                            Utils.logIn(account, json);
                            String greeting = json.getBoolean("client_sex") ? "خانم" : "آقای";
                            Utils.customToast(RegisterActivity.this, greeting + " " + json.getString("client_family") + " خوش آمدید.");
                            Utils.upsertPatientToMongodb(account);

                            finish();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                }


            }

            @Override
            public void onErrorResponse(String error) {
                Utils.customToast(RegisterActivity.this, getString(R.string.network_problem));
            }
        }, TAG, codemelli, mobile);
    }

    /**
     * If registration succeeded, leaving the screen still signs the user in with the entered code
     * and mobile. The receiver is unregistered only when smsRetriever shows it was registered,
     * since unregistering a receiver that was never registered throws.
     */
    @Override
    protected void onDestroy() {
        if (success_view.getVisibility() == View.VISIBLE) {
            login(codemellitextview.getText().toString(), mobile_numtextview.getText().toString());
        }
        // The receiver is registered only when mobile confirmation is on, together with smsRetriever.
        if (smsRetriever != null)
            unregisterReceiver(smsBroadcastReceiver);
        super.onDestroy();
    }

    /**
     * Handles only request 1000, the consent screen started in onSmsReceived. A message arrives
     * only if the user allowed it and must name the app in either of its two spellings, which
     * differ only in the kaf letter.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        if (requestCode != 1000) return;
        if (resultCode == RESULT_OK && data != null) {
            String message = data.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE);
            if (message == null) return;
            if (message.contains("شفاداک") || message.contains("شفاداك")) {

                //Code For Dynamic Password Message
                if (message.contains("رمز عبور جدید") || message.contains("رمز عبور جديد")) {
                    int line = message.split("\n").length;
                }

                //Code For Activation Code Message
                if (message.contains("کد فعال سازی")) {
                    // For an activation message, the code is taken from the second line:
                    // everything except digits and dots is removed, then the dots. For example,
                    // "code: 12.34" becomes "1234". A message with fewer than two lines leaves the
                    // field untouched.
                    String[] lines = message.split("\n");
                    if (lines.length >= 2) smscodetextview.setText(lines[1].replaceAll("[^\\d.]", "").replace(".", ""));
                }

            }
        }
        // The super call is reached only for request 1000; other request codes return early before
        // it.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The intent is the consent intent from the receiver; starting it with code 1000 sends the
     * user's choice back to onActivityResult.
     */
    @Override
    public void onSmsReceived(Intent intent) {
        startActivityForResult(intent, 1000);
    }

}
