/*
 * Shows and edits the signed-in user's profile: it fetches insurance types, then the user's stored
 * details, fills the form, and lets the user save changes with or without a new password. onCreate
 * binds views, wires validation watchers and builds the date spinners, then calls
 * loadInsuranceTypes. Once a list is available, that method fills the insurance spinner and calls
 * loadUserInfo. This order matters because loadUserInfo looks up the server's insurance id in
 * insurIds. The save button validates the fields, then calls ApiClient.updateProfile or
 * updateProfileWithPassword; after a password change, loginUser signs in again with the form's
 * credentials. Shared state lives in fields: insurType, the parallel insurIds and insurNames
 * lists, foreignCitizen and the account SharedPreferences.
 */
package ir.bravalia.shafadoc;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

import ir.bravalia.shafadoc.Utils.AppUtils;
import ir.bravalia.shafadoc.model.InsuranceItem;

public class ProfileActivity extends BaseActivity {

    /**
     * Inner EditTexts taken from their TextInputLayouts in bindViews; codemeliInput's layout is
     * looked up there but not kept as a field.
     */
    EditText nameInput, familyInput, fatherInput, codemeliInput, insurNumInput,
            passwordInput, passwordConfirmInput, mobileInput;
    TextInputLayout nameLayout, familyLayout, fatherLayout, insurNumLayout,
            passwordLayout, passwordConfirmLayout, mobileLayout;

    /**
     * Date spinners list formatted numbers, so a position maps to its value as index plus one for
     * day and month, and index plus 1300 for year.
     */
    AppCompatSpinner daySpinner, monthSpinner , yearSpinner,
            insuranceSpinner;
    RadioGroup sexGroup;
    String appLanguage;

    /**
     * currentYear, currentMonth and currentDay hold today's date after the JalaliDate conversion
     * in onCreate. selectedMonth is the 1-based month chosen in monthSpinner and decides which
     * days are enabled.
     */
    int currentYear , currentMonth , currentDay , selectedMonth ;
    SharedPreferences accountPrefs;
    View progressBar, contentLayout;
    CoordinatorLayout coordinatorLayout;
    View saveButton;

    /**
     * insurType is the id of the chosen insurance. insurIds and insurNames are parallel lists, so
     * an id and its name share an index, which is also the spinner position. Both stay null until
     * loadInsuranceTypes gets a list.
     */
    int insurType;
    List<String> insurNames;
    List<Integer> insurIds;

    /**
     * Set by loadUserInfo when the stored national code isn't exactly 10 characters long. It flips
     * which insurance entries are selectable and which pass the save check.
     */
    boolean foreignCitizen = false;
    /**
     * Also passed as the tag argument to both profile update calls.
     */
    @Override
    String getTag() {
        return "ProfileActivity";
    }

    /**
     * Signs in again with the national code field and the password field's text; the save handler
     * calls it after a successful password change. A network failure shows an indefinite snackbar
     * whose action retries this same login. The response decides whether the session is kept or
     * the screen closes.
     */
    private void loginUser(){
        ApiClient.login(new ResponseCallback<String>() {
            @Override
            public void onError(String b) {
                progressBar.setVisibility(View.INVISIBLE);
                AppUtils.showSnackbar(ProfileActivity.this, coordinatorLayout, getResources().getString(R.string.network_problem), Snackbar.LENGTH_INDEFINITE, "تلاش دوباره", new Callable() {
                    @Override
                    public Object call() throws Exception {
                        loginUser();

                        return null;
                    }
                });
            }

            @Override
            public void onSuccess(String a) {
                // A literal "false" body means the login was refused, so the stored state is
                // marked logged out and the screen closes.
                if(a.equals("false")){
                    AppUtils.setLoginState(ProfileActivity.this, accountPrefs, false);
                    finish();
                }
                else{
                    try {
                        JSONObject jsonObject = new JSONObject(a);
                        // Only an Active status keeps the session: the client_password key written
                        // after the password change is removed, and the returned account is saved.
                        // Any other status, a body that isn't valid JSON, or a missing
                        // client_status logs out and closes the screen.
                        if(jsonObject.getString("client_status").equals("Active")) {
                            accountPrefs.edit().remove("client_password").apply();
                            AppUtils.saveAccount(accountPrefs, jsonObject);
                        }
                        else{
                            AppUtils.setLoginState(ProfileActivity.this, accountPrefs, false);
                            finish();
                        }
                    } catch (Exception e) {
                        AppUtils.setLoginState(ProfileActivity.this, accountPrefs, false);
                        finish();
                    }
                }

            }
        }, "", codemeliInput.getText().toString(), passwordLayout.getEditText().getText().toString());
    }

    /**
     * Fetches the user's record and copies it into the form and the account preferences. The
     * insurance part depends on insurIds having been filled first. A network failure hides the
     * progress bar and offers a retry that calls this method again.
     */
    public void loadUserInfo(){
        ApiClient.getUserInfo(new ResponseCallback<String>() {
            @Override
            public void onError(String b) {
                progressBar.setVisibility(View.GONE);
                AppUtils.showSnackbar(ProfileActivity.this, coordinatorLayout, getResources().getString(R.string.network_problem), Snackbar.LENGTH_LONG, "سعی مجدد", new Callable() {
                    @Override
                    public Object call() throws Exception {
                        loadUserInfo();
                        return null;
                    }
                });
            }

            @Override
            public void onSuccess(String a) {
                Log.d("getUserInfo", a);
                progressBar.setVisibility(View.GONE);
                // Content stays hidden until the first successful response arrives.
                contentLayout.setVisibility(View.VISIBLE);
                try {
                    JSONObject jsonObject = new JSONObject(a);
                    nameInput.setText(jsonObject.getString("client_name"));
                    familyInput.setText(jsonObject.getString("client_family"));
                    fatherInput.setText(jsonObject.getString("client_father"));
                    codemeliInput.setText(jsonObject.getString("client_codemeli"));
                    // The server's insurance id is applied only if it is one of the loaded ids;
                    // otherwise insurType and the spinner keep their current values. Ids 1 and 4
                    // disable and clear the insurance number field.
                    if(insurIds.contains(jsonObject.getInt("client_insur"))) {
                        insurType = jsonObject.getInt("client_insur");
                        if(insurType == 1 || insurType == 4){
                            insurNumInput.setEnabled(false);
                            insurNumInput.setText("");
                        }
                        else{
                            insurNumInput.setEnabled(true);
                        }
                        // indexOf gives the spinner position because insurIds was filled in the
                        // same order as the adapter's names.
                        insuranceSpinner.setSelection(insurIds.indexOf(insurType));
                    }
                    insurNumInput.setText(jsonObject.getString("client_insur_num"));
                    mobileInput.setText(jsonObject.getString("client_mobile"));
                    // client_birthdate needs at least ten characters: the year in characters 0–3,
                    // the month in 5–6 and the day in 8–9. A shorter or non-numeric value throws
                    // StringIndexOutOfBoundsException or NumberFormatException. Neither is a
                    // JSONException, so the handler below doesn't see them.
                    String date = jsonObject.getString("client_birthdate");
                    ir.bravalia.shafadoc.Utils.JalaliDate jalaliDate = new ir.bravalia.shafadoc.Utils.JalaliDate(Integer.parseInt(date.substring(0, 4))
                            , Integer.parseInt(date.substring(5, 7))
                            , Integer.parseInt(date.substring(8, 10)));
                    // Spinner positions are the value minus one; for example, day 15 selects
                    // position 14, and a day above 31 leaves the day spinner unchanged.
                    if (jalaliDate.getDay() - 1 < 31) {
                        daySpinner.setSelection(jalaliDate.getDay() - 1);
                    }
                    if (jalaliDate.getMonth() - 1 < 13) {
                        monthSpinner.setSelection(jalaliDate.getMonth() - 1);
                    }
                    // The year list built in onCreate starts at 1300, so a year of 1300 plus k
                    // selects position k.
                    yearSpinner.setSelection(jalaliDate.getYear() - 1300);

                    // false checks male and true checks female, matching the 0 or 1 sex value the
                    // save handler sends.
                    if (!jsonObject.getBoolean("client_sex")) {
                        ((RadioButton) findViewById(R.id.male)).setChecked(true);
                    } else {
                        ((RadioButton) findViewById(R.id.female)).setChecked(true);
                    }
                    // Mirrors the response into the account preferences. Every key except
                    // insur_box uses a throwing getter, so a missing field raises JSONException
                    // before apply and nothing is written. insur_box falls back to -1 when absent.
                    SharedPreferences.Editor editor = accountPrefs.edit();
                    editor.putBoolean("logged", true);
                    editor.putLong("id", jsonObject.getLong("id"));
                    editor.putString("name", jsonObject.getString("client_name"));
                    editor.putString("family", jsonObject.getString("client_family"));
                    editor.putString("father", jsonObject.getString("client_father"));
                    editor.putString("codemeli", jsonObject.getString("client_codemeli"));
                    editor.putString("mobile", jsonObject.getString("client_mobile"));
                    editor.putString("status", jsonObject.getString("client_status"));
                    editor.putString("birthdate", jsonObject.getString("client_birthdate"));
                    editor.putInt("insur", jsonObject.getInt("client_insur"));
                    editor.putString("insur_num", jsonObject.getString("client_insur_num"));
                    editor.putInt("insur_box", jsonObject.optInt("client_insur_box", -1));
                    editor.putBoolean("sex", jsonObject.getBoolean("client_sex"));

                    editor.apply();

                    // The insurance adapter reads this flag each time it checks or draws an entry,
                    // so the new value takes effect from the next dropdown or save.
                    foreignCitizen = jsonObject.getString("client_codemeli").length() != 10;

                } catch (JSONException e) {
                    // Reached when the body isn't valid JSON or lacks a required key. By this
                    // point the form may be partly filled and the content already visible.
                    progressBar.setVisibility(View.GONE);
                    AppUtils.showSnackbar(ProfileActivity.this, coordinatorLayout, getResources().getString(R.string.network_problem), Snackbar.LENGTH_LONG, "سعی مجدد", new Callable() {
                        @Override
                        public Object call() throws Exception {
                            loadUserInfo();
                            return null;
                        }
                    });
                }
            }
        }, "ProfileActivity");
    }

    /**
     * Gets the insurance list from AppUtils.getInsuranceList. When that call returns a non-null
     * list, the id and name lists and the spinner are filled at once and user info is loaded.
     * Otherwise nothing more happens here until the callback reports success or failure.
     */
    public void loadInsuranceTypes(){
        List<InsuranceItem> insurList = AppUtils.getInsuranceList(new ResponseCallback<Void>() {
            @Override
            public void onError(String b) {
                progressBar.setVisibility(View.INVISIBLE);
                AppUtils.showSnackbar(ProfileActivity.this, coordinatorLayout, getResources().getString(R.string.network_problem), Snackbar.LENGTH_INDEFINITE, "تلاش دوباره", new Callable() {
                    @Override
                    public Object call() throws Exception {
                        loadInsuranceTypes();
                        return null;
                    }
                });
            }

            @Override
            public void onSuccess(Void a) {
                // Runs this method again after a successful fetch, so the list is read from
                // getInsuranceList's return value on that pass.
                loadInsuranceTypes();
            }
        });

        if (insurList != null) {
            // The lists are created only on first use; on later calls, items are appended to the
            // existing lists.
            if(insurIds == null) {
                insurIds = new ArrayList<>();
                insurNames = new ArrayList<>();
            }
            for (InsuranceItem item: insurList) {
                insurNames.add(item.name );
                insurIds.add(item.id);
            }
            // Entries whose name contains the marker text are enabled only when foreignCitizen is
            // set, and all other entries only when it isn't. Disabled entries are drawn grey in
            // the dropdown and enabled ones black.
            insuranceSpinner.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, insurNames){
                @Override
                public View getDropDownView(
                        int position, View convertView, ViewGroup parent) {
                    View view = super.getDropDownView(position, convertView, parent);
                    TextView tv = (TextView) view;
                    if(!isEnabled(position)){
                        // Set the disable item text color
                        tv.setTextColor(Color.GRAY);
                    }
                    else {
                        tv.setTextColor(Color.BLACK);
                    }
                    return view;
                }
                @Override
                public boolean isEnabled(int position) {
                    if(foreignCitizen){
                        return insurNames.get(position).contains("اتباع");
                    }
                    else{
                        return !insurNames.get(position).contains("اتباع");
                    }
                }
            });
            insuranceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                    // Ids 1, 4 and 71 take no insurance number, so the field is disabled and
                    // cleared. Choosing any entry also clears the previous error and hides the
                    // layout's second child when it has exactly two.
                    insurType = insurIds.get(position);
                    if(insurType == 1 || insurType == 4  || insurType == 71){
                        insurNumInput.setEnabled(false);
                        insurNumInput.setText("");
                    }
                    else{
                        insurNumInput.setEnabled(true);
                    }
                    insurNumLayout.setError(null);
                    if(insurNumLayout.getChildCount() == 2) {
                        insurNumLayout.getChildAt(1).setVisibility(View.GONE);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
            // User details are loaded only after the spinner and id lists exist, since
            // loadUserInfo reads insurIds.
            loadUserInfo();
        }
    }

    /**
     * Must run before anything touches the view fields; onCreate calls it right after
     * setContentView.
     */
    public void bindViews(){
        daySpinner = findViewById(R.id.day);
        monthSpinner = findViewById(R.id.month);
        yearSpinner = findViewById(R.id.year);
        nameLayout = findViewById(R.id.name);
        familyLayout = findViewById(R.id.family);
        fatherLayout = findViewById(R.id.father);
        insurNumLayout = findViewById(R.id.edittxt_insur);
        insuranceSpinner = findViewById(R.id.insurance_spinner);
        sexGroup = findViewById(R.id.sex);
        mobileLayout = findViewById(R.id.mobile_num);
        passwordLayout = findViewById(R.id.password);
        passwordConfirmLayout = findViewById(R.id.password_confirm);
        progressBar = findViewById(R.id.progressBar);
        contentLayout = findViewById(R.id.content);

        passwordConfirmInput = passwordConfirmLayout.getEditText();
        nameInput = nameLayout.getEditText();
        familyInput = familyLayout.getEditText();
        fatherInput = fatherLayout.getEditText();
        codemeliInput = ((TextInputLayout) findViewById(R.id.codemeli)).getEditText();

        insurNumInput = insurNumLayout.getEditText();
        passwordInput = passwordLayout.getEditText();
        mobileInput = mobileLayout.getEditText();

        // The input type is replaced with only the no-suggestions flag, and the transformation
        // method masks the typed characters.
        passwordInput.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());

        passwordConfirmInput.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        passwordConfirmInput.setTransformationMethod(PasswordTransformationMethod.getInstance());


        // The toggle setters are wrapped so that a NullPointerException from them doesn't stop the
        // screen from loading.
        try {
            passwordLayout.setPasswordVisibilityToggleEnabled(true);
            passwordConfirmLayout.setPasswordVisibilityToggleEnabled(true);
        } catch (NullPointerException ignored) {

        }

        // Pressing Done on the insurance number runs the same handler as the save button.
        // Returning false lets the keyboard's default Done handling continue.
        insurNumInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                if (i == EditorInfo.IME_ACTION_DONE) {
                    saveButton.callOnClick();
                }
                return false;
            }
        });
        // saveButton is looked up last, but it is only used from listeners, which run after
        // bindViews returns.
        coordinatorLayout = findViewById(R.id.coordinatorlayout);
        saveButton = findViewById(R.id.save_btn);
    }

    /**
     * Returns true when every character of the text appears somewhere in the app_lan string
     * resource. Empty text passes, so callers check for emptiness separately. Each character costs
     * a substring search of that resource.
     */
    boolean isAllowedText(Editable editable){
        for (char c: editable.toString().toCharArray()) {
            if(!appLanguage.contains(String.valueOf(c))) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        Toolbar toolbar = findViewById(R.id.toolbar);

        toolbar.setTitle("ویرایش پروفایل");
        setSupportActionBar(toolbar);

        // The set of allowed characters used by isAllowedText; it must be loaded before any text
        // watcher can fire.
        appLanguage = getResources().getString(R.string.app_lan);

        bindViews();

        // Needed by the loginUser and loadUserInfo callbacks, which only run after network
        // requests started later in this method.
        accountPrefs = getSharedPreferences("account", Context.MODE_PRIVATE);

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 0 when the male button is checked and 1 otherwise, including when no button is
                // checked.
                int sex = 0;
                if(sexGroup.getCheckedRadioButtonId() == R.id.male){
                    sex = 0;
                }
                else{
                    sex = 1;
                }

                // Every check runs even after one fails, so each bad field shows its own error;
                // valid only records whether any check failed. Family and father take focus only
                // when no earlier check has failed.
                boolean valid = true;
                if(nameInput.getText().toString().isEmpty() || !isAllowedText(nameInput.getText()) ){
                    nameLayout.setError("نام نامعتبر است.");
                    valid = false;

                }
                else{
                    nameLayout.setErrorEnabled(false);
                }
                if(familyInput.getText().toString().isEmpty() || !isAllowedText(familyInput.getText())){
                    if(valid) {
                        familyLayout.requestFocus();
                    }
                    familyLayout.setError("نام خانوادگی نامعتبر است.");
                    valid = false;
                }
                else{
                    familyLayout.setErrorEnabled(false);
                }

                if(fatherInput.getText().toString().isEmpty() || !isAllowedText(fatherInput.getText()) ){
                    if(valid) {
                        fatherLayout.requestFocus();
                    }
                    fatherLayout.setError("نام پدر نامعتبر است.");
                    valid = false;
                }
                else{
                    fatherLayout.setErrorEnabled(false);
                }

                // Ids 1, 4 and 71 skip the insurance number check.
                if (insurType == 1 || insurType == 4 || insurType == 71) {
                    insurNumLayout.setErrorEnabled(false);
                } else {
                    if (insurNumInput.getText().toString().isEmpty()) {
                        insurNumLayout.setError("شماره بیمه را وارد کنید.");
                        valid = false;
                    }
                    else{
                        insurNumLayout.setErrorEnabled(false);
                    }
                }
                // Finds the position of the current insurType. The name there must contain the
                // marker text exactly when foreignCitizen is set; otherwise a message asks the
                // user to change the insurance.
                int index = insurIds.indexOf(insurType);

                if(foreignCitizen) {
                    if (!insurNames.get(index).contains("اتباع")) {
                        AppUtils.showMessage(ProfileActivity.this, "لطفا بیمه را تغییر دهید");
                        valid = false;
                    }
                }
                else{
                    if (insurNames.get(index).contains("اتباع")) {
                        AppUtils.showMessage(ProfileActivity.this, "لطفا بیمه را تغییر دهید");
                        valid = false;
                    }
                }

                // Only the length is checked: fewer than 11 characters fails, and any longer value
                // passes.
                if(mobileInput.getText().toString().length() < 11){
                    mobileLayout.setError("شماره تلفن همراه نادرست است.");
                    valid = false;
                }
                else{
                    mobileLayout.setErrorEnabled(false);
                }

                // An empty password field means a plain profile update. Otherwise the password
                // must be at least 6 characters and equal its confirmation before
                // updateProfileWithPassword is called. If either password check fails, an error
                // shows and nothing is sent.
                if(valid){
                    if(passwordInput.getText().toString().isEmpty()) {
                        // Content is hidden while the request runs and shown again in both
                        // callbacks.
                        progressBar.setVisibility(View.VISIBLE);
                        contentLayout.setVisibility(View.GONE);

                        // The birthdate is sent as AppUtils.convertDate of the year, month and day
                        // spinner texts joined with slashes, and insurType is sent as a string.
                        ApiClient.updateProfile(new ResponseCallback<String>() {
                            @Override
                            public void onError(String b) {
                                contentLayout.setVisibility(View.VISIBLE);
                                progressBar.setVisibility(View.GONE);
                                AppUtils.showSnackbar(ProfileActivity.this, coordinatorLayout, getResources().getString(R.string.network_problem), Snackbar.LENGTH_LONG, "سعی مجدد", new Callable() {
                                    @Override
                                    public Object call() throws Exception {
                                        // Retry clicks save again, so all validation reruns on the
                                        // current field values.
                                        saveButton.callOnClick();
                                        return null;
                                    }
                                });
                            }

                            @Override
                            public void onSuccess(String a) {
                                progressBar.setVisibility(View.GONE);
                                contentLayout.setVisibility(View.VISIBLE);
                                AlertDialog.Builder builder = new AlertDialog.Builder(ProfileActivity.this);
                                builder.setView(R.layout.layout_dialog)
                                        .setPositiveButton("ادامه", null);
                                AlertDialog dialog = builder.create();
                                dialog.show();
                                // The dialog's button exists only after show(), so its text size
                                // is set after the dialog is displayed.
                                dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                                        .setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.dialog_button_text_size));
                                TextView title = dialog.findViewById(R.id.title);
                                TextView message = dialog.findViewById(R.id.text);
                                // "true" means the save succeeded and the form is reloaded from
                                // the server. "-1" shows the repeated-username message, and any
                                // other body shows a generic error.
                                switch (a){
                                    case "true":
                                        title.setText("با موفقیت ثبت گردید!");
                                        message.setVisibility(View.GONE);
                                        loadUserInfo();
                                        break;

                                    case "-1":
                                        title.setText("خطا!");
                                        message.setText(getResources().getString(R.string.repetitive_username));
                                        break;
                                    default:
                                        title.setText("خطا!");
                                        message.setText("خطایی در روند ثبت اطلاعات رخ داده است!");
                                        break;
                                }
                            }
                        }, getTag(), codemeliInput.getText().toString(), nameInput.getText().toString(), familyInput.getText().toString(),
                                fatherInput.getText().toString(), insurNumInput.getText().toString(),
                                AppUtils.convertDate(yearSpinner.getSelectedItem().toString() + "/" + monthSpinner.getSelectedItem().toString() + "/" + daySpinner.getSelectedItem().toString()),
                                "" +insurType,
                                mobileInput.getText().toString(),
                                sex, -1);
                    }
                    else if(passwordInput.getText().length() < 6) {
                        // When the layout has exactly two children, the second is made visible
                        // before the error is set; the matching-password branch hides it again.
                        if (passwordConfirmLayout.getChildCount() == 2) {
                            passwordConfirmLayout.getChildAt(1).setVisibility(View.VISIBLE);
                        }
                        passwordConfirmLayout.setError("تعداد کاراکترهای رمز عبور نمی\u200cتواند کمتر از ۶ باشد.");
                    }
                    else{
                        if(passwordInput.getText().toString().equals(passwordConfirmInput.getText().toString())) {
                            if (passwordConfirmLayout.getChildCount() == 2) {
                                passwordConfirmLayout.getChildAt(1).setVisibility(View.GONE);
                            }
                            progressBar.setVisibility(View.VISIBLE);
                            contentLayout.setVisibility(View.GONE);

                            ApiClient.updateProfileWithPassword(new ResponseCallback<String>() {
                                @Override
                                public void onError(String b) {
                                    contentLayout.setVisibility(View.VISIBLE);
                                    progressBar.setVisibility(View.GONE);
                                    AppUtils.showSnackbar(ProfileActivity.this, coordinatorLayout, getResources().getString(R.string.network_problem), Snackbar.LENGTH_LONG, "سعی مجدد", new Callable() {
                                        @Override
                                        public Object call() throws Exception {
                                            saveButton.callOnClick();
                                            return null;
                                        }
                                    });
                                }

                                @Override
                                public void onSuccess(String a) {
                                    progressBar.setVisibility(View.GONE);
                                    contentLayout.setVisibility(View.VISIBLE);
                                    AlertDialog.Builder builder = new AlertDialog.Builder(ProfileActivity.this);
                                    builder.setView(R.layout.layout_dialog)
                                            .setPositiveButton("ادامه", null);
                                    AlertDialog dialog = builder.create();
                                    dialog.show();
                                    dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                                            .setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.dialog_button_text_size));
                                    TextView title = dialog.findViewById(R.id.title);
                                    TextView message = dialog.findViewById(R.id.text);
                                    switch (a){
                                        case "true":
                                            title.setText("با موفقیت ثبت گردید!");
                                            message.setVisibility(View.GONE);
                                            // The new password is stored before loginUser runs.
                                            // loginUser reads its credentials from the form fields
                                            // and removes this key once the account comes back
                                            // Active.
                                            SharedPreferences.Editor editor = accountPrefs.edit();
                                            editor.putString("client_password", passwordInput.getText().toString());
                                            editor.apply();
                                            loginUser();
                                            break;

                                        case "-1":
                                            title.setText("خطا!");
                                            message.setText(getResources().getString(R.string.repetitive_username));
                                            break;
                                        default:
                                            title.setText("خطا!");
                                            message.setText("خطایی در روند ثبت اطلاعات رخ داده است!");
                                            break;
                                    }
                                }
                            }, getTag(), codemeliInput.getText().toString(), passwordInput.getText().toString(),nameInput.getText().toString(), familyInput.getText().toString(),
                                    fatherInput.getText().toString(), insurNumInput.getText().toString(),
                                    AppUtils.convertDate(yearSpinner.getSelectedItem().toString() + "/" + monthSpinner.getSelectedItem().toString() + "/" + daySpinner.getSelectedItem().toString()),
                                    "" +insurType,
                                    mobileInput.getText().toString(),
                                    sex, -1);

                        }
                        else{
                            if (passwordConfirmLayout.getChildCount() == 2) {
                                passwordConfirmLayout.getChildAt(1).setVisibility(View.VISIBLE);
                            }
                            passwordConfirmLayout.setError("تایید رمز عبور با رمز عبور همخوانی ندارد.");
                        }
                    }

                }

            }
        });

        // Any edit clears the name error, then afterTextChanged sets it again if a character falls
        // outside app_lan. Empty text shows no error here because isAllowedText accepts it.
        nameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                nameLayout.setErrorEnabled(false);
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if(!isAllowedText(editable)) {
                    nameLayout.setError("نام نامعتبر است.");
                }
            }
        });
        familyInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // The family watcher clears the error with setError(null) and hides the layout's
                // second child, whereas the name and father watchers disable the error instead.
                familyLayout.setError(null);
                if (familyLayout.getChildCount() == 2) {
                    familyLayout.getChildAt(1).setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if(!isAllowedText(editable)) {
                    familyLayout.setError("نام خانوادگی نامعتبر است.");
                }
            }
        });
        fatherInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                fatherLayout.setErrorEnabled(false);
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if(!isAllowedText(editable)) {
                    fatherLayout.setError("نام پدر نامعتبر است.");
                }
            }
        });

        List<String> years = new ArrayList<>();
        List<String> months = new ArrayList<>();
        List<String> days = new ArrayList<>();

        // Days 1–31 and months 1–12, so each spinner position is its value minus one.
        for (int i = 1; i < 32; i++) {
            days.add(AppUtils.formatNumber(i));
        }
        for (int i = 1; i < 13; i++) {
            months.add(AppUtils.formatNumber(i));
        }
        // Calendar.MONTH is zero-based, hence the +1. The date is then passed to JalaliDate, and
        // the fields are overwritten with its year, month and day.
        Calendar cal = Calendar.getInstance();
        currentYear = cal.get(Calendar.YEAR);
        currentMonth = cal.get(Calendar.MONTH) + 1;
        currentDay = cal.get(Calendar.DAY_OF_MONTH);

        ir.bravalia.shafadoc.Utils.JalaliDate todayJalali = new ir.bravalia.shafadoc.Utils.JalaliDate(currentYear, currentMonth, currentDay);
        currentYear = todayJalali.getYear();
        currentMonth = todayJalali.getMonth();
        currentDay = todayJalali.getDay();

        // Years run from 1300 up to the converted current year, inclusive.
        for (int i = 1300; i <= currentYear; i++) {
            years.add(AppUtils.formatNumber(i));
        }

        ArrayAdapter<String> dayAdapter = new ArrayAdapter<String>(this, R.layout.row_layout_spinner, days) {
            @Override
            public boolean isEnabled(int position) {
                // Position 30 is day 31. It is disabled, and drawn grey in the dropdown, while the
                // selected month is 7 or later.
                if(selectedMonth > 6 && position == 30){
                    return false;
                }
                else{
                    return true;
                }
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View mView = super.getDropDownView(position, convertView, parent);
                TextView mTextView = (TextView) mView;
                if (isEnabled(position)) {
                    mTextView.setTextColor(Color.BLACK);
                } else {
                    mTextView.setTextColor(Color.GRAY);
                }
                return mView;
            }
        };
        daySpinner.setAdapter(dayAdapter);

        monthSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Spinner positions are zero-based, so selectedMonth ranges from 1 to 12.
                selectedMonth = i+1;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // All months are enabled; the override keeps the same black-or-grey drawing as the day
        // adapter.
        ArrayAdapter<String> monthAdapter = new ArrayAdapter<String>(this, R.layout.row_layout_spinner, months){
            @Override
            public boolean isEnabled(int position){
                return true;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View mView = super.getDropDownView(position, convertView, parent);
                TextView mTextView = (TextView) mView;
                if (isEnabled(position)) {
                    mTextView.setTextColor(Color.BLACK);
                } else {
                    mTextView.setTextColor(Color.GRAY);
                }
                return mView;
            }
        };
        monthSpinner.setAdapter(monthAdapter);

        ArrayAdapter<String> yearAdapter = new ArrayAdapter<String>(this, R.layout.row_layout_spinner, years);
        yearSpinner.setAdapter(yearAdapter);
        // Starts the load chain: insurance types first, then user info.
        loadInsuranceTypes();
    }

}
