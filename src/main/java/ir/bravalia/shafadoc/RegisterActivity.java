/*
 * Collects a new user's registration details, checks them on the device and sends them to the
 * server. onCreate binds the views and wires text watchers that clear or raise field errors as the
 * user types. It also fills the Jalali day, month and year spinners and calls populateInsurance,
 * which loads insurance categories if needed before showing the form. The register button runs a
 * validation pass that marks every bad field but focuses only the first. When all fields pass,
 * submitRegistration saves the form to shared preferences, posts it, and routes on the server's
 * reply; isForeigner, selectedMonth and selectedInsurance are shared by the listeners, adapters
 * and validation pass.
 */
package ir.bravalia.shafadoc;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.core.widget.NestedScrollView;

import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import ir.bravalia.shafadoc.Utils.AppUtils;
import ir.bravalia.shafadoc.Utils.JalaliDate;
import ir.bravalia.shafadoc.model.InsuranceItem;

public class RegisterActivity extends BaseActivity {

    NestedScrollView scrollView;
    TextInputLayout firstNameLayout, lastNameLayout, fatherNameLayout, nationalCodeLayout, mobileLayout, insurLayout;
    EditText firstNameEdit, lastNameEdit, fatherNameEdit, nationalCodeEdit, mobileEdit, insurEdit;

    AppCompatSpinner yearSpinner, monthSpinner, dayspinner, insuranceSpinner;
    /**
     * Positions in the month and day spinners, where 0 is the placeholder, so selectedMonth 7
     * means the seventh month; selectedMonth is read by the day adapter and by the validation
     * pass.
     */
    int selectedMonth, selectedDay;
    /**
     * Each list starts with a placeholder label at index 0, so a spinner position equals the
     * number shown at it.
     */
    List<String> yearItems = new ArrayList<>(), monthItems = new ArrayList<>(), dayItems = new ArrayList<>();

    LinearLayout contentLayout;
    RadioGroup sex, nationality;

    /**
     * Parallel lists filled by populateInsurance: the title at index i belongs to the code at
     * index i. selectedInsurance holds a code, not a spinner position.
     */
    List<String> insuranceTitles;
    List<Integer> insuranceCodes;
    int selectedInsurance;

    /**
     * Set by the nationality radio group; it switches the national-code rules, the hint, and which
     * insurance entries can be picked.
     */
    boolean isForeigner = false;

    /**
     * Holds a string resource that isValidName treats as the set of allowed name characters.
     */
    String appLanguage;
    /**
     * Hold today's date in the Jalali calendar once onCreate has converted it; the year is the
     * last entry of the year spinner.
     */
    int jalaliYear, jalaliMonth, jalaliDay;


    /**
     * Tag passed to ApiClient.registerUser with each request.
     */
    @Override
    String getLogTag() {
        return "RegisterActivity";
    }

    private void bindViews() {
        scrollView = findViewById(R.id.activity_register);

        sex = findViewById(R.id.sex);
        nationality = findViewById(R.id.nationality);
        dayspinner = findViewById(R.id.day);
        monthSpinner = findViewById(R.id.month);
        yearSpinner = findViewById(R.id.year);
        insuranceSpinner = findViewById(R.id.insurance_spinner);
        // The listener field is already assigned here, since field initialisers run before
        // onCreate.
        insuranceSpinner.setOnItemSelectedListener(insuranceSelectedListener);

        contentLayout = findViewById(R.id.register_content);

        nationalCodeLayout = findViewById(R.id.edittxt_codemelli);
        mobileLayout = findViewById(R.id.edittxt_mobile);
        fatherNameLayout = findViewById(R.id.edittxt_fathername);
        lastNameLayout = findViewById(R.id.edittxt_lname);
        firstNameLayout = findViewById(R.id.edittxt_fname);
        insurLayout = findViewById(R.id.edittxt_insur);

        // Errors and hints are set on the TextInputLayouts, while text is read from and watched on
        // these inner edit texts.
        nationalCodeEdit = nationalCodeLayout.getEditText();
        mobileEdit = mobileLayout.getEditText();
        fatherNameEdit = fatherNameLayout.getEditText();
        lastNameEdit = lastNameLayout.getEditText();
        firstNameEdit = firstNameLayout.getEditText();
        insurEdit = insurLayout.getEditText();
        insurEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // 6 is the value of EditorInfo.IME_ACTION_DONE, so pressing Done in the
                // insurance-number field acts as a tap on the register button. Returning false
                // lets the keyboard's default handling run as well.
                if (actionId == 6) {
                    findViewById(R.id.btn_reg).callOnClick();
                }
                return false;
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        appLanguage = getResources().getString(R.string.app_lan);
        // Keeps a touch outside the window from finishing the activity, so a half-filled form is
        // not lost; the window is then sized to full width and content height.
        setFinishOnTouchOutside(false);
        bindViews();
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        findViewById(R.id.btn_reg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isValid drops to false at the first failed check. Later failures still show
                // their errors but request focus only while isValid is true, so the earliest bad
                // field gets focus.
                boolean isValid = true;
                // The isEmpty test is needed because isValidName returns true for an empty string.
                if (!firstNameEdit.getText().toString().isEmpty() && isValidName(firstNameEdit.getText())) {
                    firstNameLayout.setErrorEnabled(false);
                } else {
                    firstNameLayout.requestFocus();
                    firstNameEdit.requestFocus();
                    isValid = false;
                    firstNameLayout.setError("نام نامعتبر است.");
                }
                if (!lastNameEdit.getText().toString().isEmpty() && isValidName(lastNameEdit.getText())) {
                    lastNameLayout.setErrorEnabled(false);
                } else {
                    if (isValid) {
                        lastNameLayout.requestFocus();
                        isValid = false;
                    }
                    lastNameLayout.setError("نام خانوادگی نامعتبر است.");
                }


                if (!fatherNameEdit.getText().toString().isEmpty() && isValidName(fatherNameEdit.getText())) {
                    fatherNameLayout.setErrorEnabled(false);
                } else {
                    if (isValid) {
                        fatherNameLayout.requestFocus();
                        isValid = false;
                    }
                    fatherNameLayout.setError("نام پدر نامعتبر است.");
                }
                // A foreign ID must be exactly 12 characters, matching the 12-character input
                // filter set by the nationality listener. A national code is instead checked by
                // AppUtils.isValidNationalCode.
                if (isForeigner) {
                    if (nationalCodeEdit.getText().toString().length() == 12) {
                        nationalCodeLayout.setErrorEnabled(false);
                    } else {
                        nationalCodeLayout.setError("کد اتباع خارجی نامعتبر است.");
                        if (isValid) {
                            nationalCodeLayout.requestFocus();
                            isValid = false;
                        }
                    }
                } else {
                    if (AppUtils.isValidNationalCode(nationalCodeEdit.getText().toString())) {
                        nationalCodeLayout.setErrorEnabled(false);
                    } else {
                        nationalCodeLayout.setError("کد ملی نامعتبر است.");
                        if (isValid) {
                            nationalCodeLayout.requestFocus();
                            isValid = false;
                        }
                    }
                }
                // Only the length is checked: any 11 characters pass.
                if (mobileEdit.getText().length() != 11) {
                    mobileLayout.setError("شماره تلفن همراه نادرست است.");
                    if (isValid) {
                        mobileLayout.requestFocus();
                        isValid = false;
                    }
                } else {
                    mobileLayout.setErrorEnabled(false);
                }
                // these insurance types need no insurance number
                if (selectedInsurance == 1 || selectedInsurance == 4 || selectedInsurance == 71) {
                    insurLayout.setErrorEnabled(false);
                } else if (insurEdit.getText().toString().isEmpty()) {
                    insurLayout.setError("شماره بیمه را وارد کنید.");
                    if (isValid) {
                        insurLayout.requestFocus();
                        isValid = false;
                    }
                } else {
                    insurLayout.setErrorEnabled(false);
                }


                // Position 0 is the placeholder. Position 31 is also rejected for months 7 to 12,
                // because the day adapter only stops 31 from being picked and cannot undo a day
                // already chosen. Example: day 31 then month 8 gives selectedMonth 8, so this
                // branch turns the day red.
                if (dayspinner.getSelectedItemPosition() == 0 || (selectedMonth > 6 && dayspinner.getSelectedItemPosition() == 31)) {
                    ((TextView) dayspinner.getSelectedView()).setTextColor(Color.RED);
                    if (isValid) {
                        isValid = false;

                    }
                }
                // Spinners have no error label, so the selected item's text turns red instead, and
                // no focus is requested.
                if (monthSpinner.getSelectedItemPosition() == 0) {
                    ((TextView) monthSpinner.getSelectedView()).setTextColor(Color.RED);
                    if (isValid) {
                        isValid = false;

                    }
                }
                if (yearSpinner.getSelectedItemPosition() == 0) {
                    ((TextView) yearSpinner.getSelectedView()).setTextColor(Color.RED);
                    if (isValid) {
                        isValid = false;

                    }
                }

                if (isValid) {
                    submitRegistration();
                } else {
                    // Scrolls back to the top so the user sees the first errors.
                    scrollView.smoothScrollTo(0, 0);
                }

            }
        });

        // Typing in any field clears its error. The name watchers raise it again in
        // afterTextChanged when the new text holds a disallowed character, so name errors update
        // live. Errors on national code, mobile and insurance number wait for the next register
        // tap.
        nationalCodeEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                nationalCodeLayout.setErrorEnabled(false);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        mobileEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mobileLayout.setErrorEnabled(false);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        firstNameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                firstNameLayout.setErrorEnabled(false);

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!isValidName(s)) {
                    firstNameLayout.setError("نام نامعتبر است.");
                }
            }
        });
        lastNameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                lastNameLayout.setErrorEnabled(false);
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!isValidName(s)) {
                    lastNameLayout.setError("نام خانوادگی نامعتبر است.");
                }
            }
        });
        fatherNameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                fatherNameLayout.setErrorEnabled(false);

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!isValidName(s)) {
                    fatherNameLayout.setError("نام پدر نامعتبر است.");
                }
            }
        });
        insurEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                insurLayout.setErrorEnabled(false);

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        nationality.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Switching nationality also moves the insurance spinner to code 71 for foreigners
                // or code 1 otherwise. This fires insuranceSelectedListener, which empties and
                // disables the insurance-number field, since neither code needs a number.
                isForeigner = checkedId == R.id.foreign;
                if (isForeigner) {
                    nationalCodeLayout.setHint("شناسه اتباع خارجی");
                    // The length limit is 12 for a foreign ID and 11 otherwise.
                    nationalCodeLayout.getEditText().setFilters(new InputFilter[]{new InputFilter.LengthFilter(12)});
                    ((TextView) findViewById(R.id.codemeli_warning)).setText("در صورت عدم مطابقت شناسه اتباع خارجی با شناسه بیمار، پذیرش صورت نخواهد گرفت.");
                    insuranceSpinner.setSelection(insuranceCodes.indexOf(71));
                } else {
                    nationalCodeLayout.setHint("کد ملی");
                    nationalCodeLayout.getEditText().setFilters(new InputFilter[]{new InputFilter.LengthFilter(11)});
                    ((TextView) findViewById(R.id.codemeli_warning)).setText("در صورت عدم مطابقت کد ملی با کد ملی بیمار، پذیرش صورت نخواهد گرفت.");
                    insuranceSpinner.setSelection(insuranceCodes.indexOf(1));
                }
            }
        });

        dayItems.add("روز");
        monthItems.add("ماه");
        yearItems.add("سال");

        // Days 1 to 31 and months 1 to 12 follow the placeholder, each formatted by
        // AppUtils.formatNumber.
        for (int i = 1; i < 32; i++) {
            dayItems.add(AppUtils.formatNumber(i));
        }

        for (int i = 1; i < 13; i++) {
            monthItems.add(AppUtils.formatNumber(i));
        }

        // Calendar gives a Gregorian date with a 0-based month, hence the +1. The three fields are
        // then overwritten with the year, month and day that JalaliDate returns for that date.
        Calendar calendar = Calendar.getInstance();
        jalaliYear = calendar.get(Calendar.YEAR);
        jalaliMonth = calendar.get(Calendar.MONTH) + 1;
        jalaliDay = calendar.get(Calendar.DAY_OF_MONTH);

        JalaliDate shamsi = new JalaliDate(jalaliYear, jalaliMonth, jalaliDay);

        jalaliYear = shamsi.getYear();
        jalaliMonth = shamsi.getMonth();
        jalaliDay = shamsi.getDay();

        // The year list runs from 1300 up to and including the current Jalali year, so position 1
        // is 1300 and position n is 1299 + n.
        for (int i = 1300; i <= jalaliYear; i++) {
            yearItems.add(AppUtils.formatNumber(i));
        }

        dayspinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selectedDay = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // A disabled position cannot be picked from the drop-down, and getDropDownView greys
        // disabled rows. isEnabled reads selectedMonth at call time, so which days are allowed
        // follows the month currently chosen.
        dayspinner.setAdapter(new ArrayAdapter<String>(this, R.layout.row_layout_spinner, dayItems) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                TextView textView = (TextView) super.getDropDownView(position, convertView, parent);
                if (isEnabled(position)) {
                    textView.setTextColor(Color.BLACK);
                } else {
                    textView.setTextColor(Color.GRAY);
                }
                return textView;
            }

            @Override
            public boolean isEnabled(int position) {
                // Position 0 is the placeholder and is never selectable.
                boolean output = position != 0;
                // months after the sixth have no 31st day
                if (selectedMonth > 6) {
                    output = output && position != 31;
                }
                return output;
            }
        });

        monthSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Stored for the day adapter and the validation pass.
                selectedMonth = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        monthSpinner.setAdapter(new ArrayAdapter<String>(this, R.layout.row_layout_spinner, monthItems) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                TextView textView = (TextView) super.getDropDownView(position, convertView, parent);
                if (isEnabled(position)) {
                    textView.setTextColor(Color.BLACK);
                } else {
                    textView.setTextColor(Color.GRAY);
                }
                return textView;
            }

            @Override
            public boolean isEnabled(int position) {
                return position != 0;
            }
        });
        // The year spinner has no selection listener: the validation pass reads its position
        // directly, and submitRegistration reads its item text.
        yearSpinner.setAdapter(new ArrayAdapter<String>(this, R.layout.row_layout_spinner, yearItems) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                TextView textView = (TextView) super.getDropDownView(position, convertView, parent);
                if (isEnabled(position)) {
                    textView.setTextColor(Color.BLACK);
                } else {
                    textView.setTextColor(Color.GRAY);
                }
                return textView;
            }

            @Override
            public boolean isEnabled(int position) {
                return position != 0;
            }
        });
        populateInsurance();
    }


    /**
     * If AppController has no categories yet, this loads them and calls itself again on success,
     * taking the else branch that time. On failure only the progress bar is hidden, so the form
     * stays hidden.
     */
    public void populateInsurance() {
        if (AppController.getInstance().categories == null) {
            AppUtils.loadCategories(new ResponseCallback<Void>() {
                @Override
                public void onSuccess(Void responseValue) {
                    populateInsurance();
                }

                @Override
                public void onFailure(String warning) {
                    findViewById(R.id.progressBar).setVisibility(View.GONE);
                }
            });
        } else {
            insuranceTitles = new ArrayList<>();
            insuranceCodes = new ArrayList<>();
            // Titles and codes are built side by side from the same items so their indices line
            // up.
            for (InsuranceItem item : AppController.getInstance().categories) {
                insuranceTitles.add(item.title);
                insuranceCodes.add(item.id);
            }

            insuranceSpinner.setAdapter(new ArrayAdapter<String>(RegisterActivity.this, android.R.layout.simple_spinner_item, insuranceTitles) {
                @Override
                public View getDropDownView(int position, View convertView, ViewGroup parent) {
                    TextView textView = (TextView) super.getDropDownView(position, convertView, parent);
                    if (isEnabled(position)) {
                        textView.setTextColor(Color.BLACK);
                    } else {
                        textView.setTextColor(Color.GRAY);
                    }
                    return textView;
                }

                @Override
                public boolean isEnabled(int position) {
                    // Entries whose title contains a fixed word can be picked only by foreigners,
                    // and all other entries only by non-foreigners. The word is matched literally,
                    // so a change to a title in the categories changes which group it belongs to.
                    if (isForeigner) {
                        return insuranceTitles.get(position).contains("اتباع");
                    } else {
                        return !insuranceTitles.get(position).contains("اتباع");
                    }
                }
            });
            // The form is revealed only once the insurance list is ready.
            findViewById(R.id.progressBar).setVisibility(View.GONE);
            contentLayout.setVisibility(View.VISIBLE);
        }
    }

    public void submitRegistration() {

        // The date is the three spinner texts joined as year/month/day and passed through
        // AppUtils.formatDate; the same string is built again for the request.
        Log.d("date", AppUtils.formatDate(yearSpinner.getSelectedItem().toString() + "/" + monthSpinner.getSelectedItem().toString() + "/" + dayspinner.getSelectedItem().toString()));
        // Any checked button other than male, including none, maps to 1.
        int sexNum = sex.getCheckedRadioButtonId() == R.id.male ? 0 : 1;
        // The form is stored in the register preferences before the request is sent. apply writes
        // asynchronously, and the values stay whatever the server answers.
        SharedPreferences.Editor editor = getSharedPreferences("register", MODE_PRIVATE).edit();

        editor.putString("fname", firstNameEdit.getText().toString());
        editor.putString("lname", lastNameEdit.getText().toString());
        editor.putString("father", fatherNameEdit.getText().toString());
        editor.putString("mobile", mobileEdit.getText().toString());
        editor.putString("codemelli", nationalCodeEdit.getText().toString());
        editor.putInt("sex", sexNum);
        editor.putString("year", yearSpinner.getSelectedItem().toString());
        editor.putString("month", monthSpinner.getSelectedItem().toString());
        editor.putString("day", dayspinner.getSelectedItem().toString());
        editor.putString("insur", insurEdit.getText().toString());
        editor.putInt("insurance", selectedInsurance);
        editor.putBoolean("isForeigner", isForeigner);
        editor.apply();

        // The form is hidden and the loader shown until one of the callbacks restores them.
        findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
        findViewById(R.id.loading).setVisibility(View.VISIBLE);
        contentLayout.setVisibility(View.GONE);
        ApiClient.registerUser(new ResponseCallback<String>() {
            @Override
            public void onSuccess(String responseValue) {
                findViewById(R.id.loading).setVisibility(View.GONE);
                ((ProgressBar) findViewById(R.id.progressBar)).setVisibility(View.GONE);
                contentLayout.setVisibility(View.VISIBLE);

                // The reply is matched as a string. -1 reports that the national code is already
                // registered and offers to open LoginActivity, and -2 reports that the names do
                // not match the code. false only restores the form, and any other value opens
                // ConfirmActivity with the national code and phone number.
                switch (responseValue) {
                    case "-1":
                        AlertDialog.Builder builder = new AlertDialog.Builder(RegisterActivity.this);
                        builder.setView(R.layout.layout_dialog);
                        builder.setPositiveButton("ورود", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                startActivity(new Intent(RegisterActivity.this, LoginActivity.class));
                                finish();
                            }
                        });
                        builder.setNegativeButton("انصراف", null);
                        AlertDialog d = builder.create();
                        // The dialog's custom views exist only after show(), so the title and text
                        // are set afterwards.
                        d.show();

                        ((TextView) d.findViewById(R.id.title)).setText("خطا!");
                        ((TextView) d.findViewById(R.id.text)).setText("کاربری با این کد ملی قبلاً ثبت شده است! جهت استفاده از اپلیکیشن می بایست با نام کاربری و رمز عبور خود که قبلاً دریافت کرده‌اید، وارد شوید.");
                        break;
                    case "-2":
                        builder = new AlertDialog.Builder(RegisterActivity.this);
                        builder.setView(R.layout.layout_dialog);
                        builder.setPositiveButton("ادامه", null);
                        d = builder.create();
                        d.show();

                        ((TextView) d.findViewById(R.id.title)).setText("خطا!");
                        ((TextView) d.findViewById(R.id.text)).setText("کاربر محترم، نام و نام خانوادگی با کد ملی وارد شده مطابقت ندارد.");
                        break;
                    case "false":
                        break;
                    default:
                        // This activity is finished, so Back from the confirmation screen does not
                        // return to the form.
                        Intent intent = new Intent(getApplicationContext(), ConfirmActivity.class);
                        intent.putExtra("codemelli", nationalCodeEdit.getText().toString());
                        intent.putExtra("phonenumber", mobileEdit.getText().toString());
                        startActivity(intent);
                        finish();

                        break;
                }
            }

            @Override
            public void onFailure(String warning) {
                // Every failure is reported as a connection problem, whatever the warning says,
                // and the form comes back with its input intact.
                AppUtils.showMessage(RegisterActivity.this, "عدم برقراری ارتباط اینترنتی");
                ((ProgressBar) findViewById(R.id.progressBar)).setVisibility(View.GONE);
                findViewById(R.id.loading).setVisibility(View.GONE);
                contentLayout.setVisibility(View.VISIBLE);
            }
        }, getLogTag(), firstNameEdit.getText().toString(),
                lastNameEdit.getText().toString(),
                fatherNameEdit.getText().toString(),
                sexNum,
                nationalCodeEdit.getText().toString(),
                AppUtils.formatDate(yearSpinner.getSelectedItem().toString() + "/" + monthSpinner.getSelectedItem().toString() + "/" + dayspinner.getSelectedItem().toString()),
                mobileEdit.getText().toString(),
                insurEdit.getText().toString(),
                selectedInsurance + "", -1, isForeigner
        );
    }

    /**
     * Returns false at the first character not found in the appLanguage string, and true for an
     * empty name. Example: if the resource holds no space, a name with a space fails.
     */
    boolean isValidName(Editable name) {
        for (char c : name.toString().toCharArray()) {
            if (!appLanguage.contains(String.valueOf(c))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Request code 1 retries submitRegistration when the first permission is granted and
        // closes the activity otherwise; other codes go only to the superclass.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    submitRegistration();
                } else {
                    finish();
                }
                break;
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Maps the chosen position to its code through insuranceCodes. Codes 1, 4 and 71 need no
     * number, so the field is disabled and emptied; any other code enables it.
     */
    AdapterView.OnItemSelectedListener insuranceSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            selectedInsurance = insuranceCodes.get(position);
            if (selectedInsurance == 1 || selectedInsurance == 4 || selectedInsurance == 71) {
                insurEdit.setEnabled(false);
                insurEdit.setText("");
            } else {
                insurEdit.setEnabled(true);
            }
            // Clears any error, then hides the layout's second child whenever the layout has
            // exactly two children.
            insurLayout.setError(null);
            if (insurLayout.getChildCount() == 2) {
                insurLayout.getChildAt(1).setVisibility(View.GONE);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };
}
