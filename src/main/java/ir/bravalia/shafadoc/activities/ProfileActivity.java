/*
 * Lets a signed-in user view and edit their profile. onCreate binds the views, fills the day,
 * month and year spinners with Iranian-calendar values and calls getIns. getIns fills the
 * insurance spinner and only then calls getData, which loads the user's record into the form and
 * into the "account" preferences. The save button validates the form and sends it through
 * Trans.setUserInfo, or through setUserInfoWithPass when a password is typed; a successful
 * password save is followed by login() to refresh the stored session. Tapping the avatar offers
 * gallery or camera, and the picked image is shown at once, downscaled, rotated by its EXIF tag,
 * encoded and uploaded.
 */
package ir.bravalia.shafadoc.activities;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.normal.TedPermission;

import de.hdodenhof.circleimageview.CircleImageView;

import ir.bravalia.shafadoc.Models.InsuranceModel;
import ir.bravalia.shafadoc.R;
import ir.bravalia.shafadoc.Utils.ConvertDate;
import ir.bravalia.shafadoc.Utils.Utils;
import ir.bravalia.shafadoc.interfaces.AsyncResponse;
import ir.bravalia.shafadoc.network.Trans;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most fields are written by the anonymous listeners and network callbacks and read again by later
 * ones. The order onCreate, then reference, then getIns, then getData decides when each field
 * becomes usable.
 */
public class ProfileActivity extends BaseActivity {

    /**
     * Request codes passed to startActivityForResult. onActivityResult matches them to tell a
     * camera capture from a gallery pick.
     */
    private static final int REQUEST_CAMERA  = 1001;
    private static final int REQUEST_GALLERY = 1002;
    /**
     * Target bound in pixels for both width and height in decodeScaledBitmap. Sampling goes in
     * powers of two, so a decoded image can end up well below this bound.
     */
    private static final int MAX_AVATAR_SIZE = 800;
    /**
     * Used as the log tag and passed to the Trans calls of this screen.
     */
    private static final String TAG = "ProfileActivity";

    /**
     * Parallel to insuranceids: entry i of one list belongs to entry i of the other, and both
     * follow the insurance spinner's positions.
     */
    List<String> insurancenames;
    List<Integer> insuranceids;
    /**
     * Holds an insurance id, not a spinner position. The save handler turns it back into a
     * position with insuranceids.indexOf before it checks the name.
     */
    int insurancestat;
    /**
     * Whitelist of allowed characters, read from R.string.app_lan. validateDigits rejects any text
     * holding a character not found in it.
     */
    String validDigits;
    int selectedDay;
    /**
     * One-based month picked in the month spinner. The day adapter reads it to decide whether the
     * 31st entry can be chosen.
     */
    int selectedMonth;
    int selectedYear;
    /**
     * At first these hold the Gregorian date from Calendar. onCreate then overwrites them with the
     * Iranian values from ConvertDate, and currentYear sets the last entry of the year spinner.
     */
    int currentYear;
    int currentMonth;
    int currentDay;
    /**
     * Stays false until getData reads a client_codemeli whose length is not 10. Both the insurance
     * adapter's isEnabled and the save check depend on it.
     */
    boolean isForeigner = false;
    View progressBar;
    View content;
    TextInputLayout fname;
    TextInputLayout lname;
    TextInputLayout fathername;
    TextInputLayout password;
    TextInputLayout password_confirm;
    TextInputLayout mobile_num;
    TextView insur;
    EditText insurtextview;
    EditText passwordtextview;
    EditText password_confirmtextview;
    EditText fathernametextview;
    EditText fnametextview;
    EditText lnametextview;
    EditText codemelitextview;
    EditText mobile_numtextview;
    RadioGroup radioGroup;
    AppCompatSpinner months;
    AppCompatSpinner years;
    AppCompatSpinner days;
    AppCompatSpinner insurances;
    CoordinatorLayout coordinatorLayout;
    View saveBtn;
    CircleImageView avatarImage;
    /**
     * Private "account" preferences. getData writes the profile here, uploadProfileImage reads
     * codemeli from it, and the password save path writes client_password here.
     */
    SharedPreferences account;
    /**
     * Content URI of the file the camera writes into. It is kept in a field because a capture
     * started with EXTRA_OUTPUT returns no image URI in its result Intent.
     */
    Uri cameraImageUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("ویرایش پروفایل");
        setSupportActionBar(toolbar);
        // Loaded before any field is edited, because the TextWatchers and the save handler call
        // validateDigits against it.
        validDigits = getResources().getString(R.string.app_lan);
        // Must run before the listener below, since saveBtn and every input view are only assigned
        // inside reference().
        reference();
        account = getSharedPreferences("account", Context.MODE_PRIVATE);
        saveBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The male radio button maps to 0 and anything else to 1. getData mirrors this by
                // checking male when client_sex is false.
                int gender;
                if (radioGroup.getCheckedRadioButtonId() == R.id.male)
                    gender = 0;
                else
                    gender = 1;
                // Set to 0 by any failed check. The request is sent only if it is still 1 after
                // all checks, so every invalid field shows its error in the same tap.
                int stat = 1;
                // The isEmpty test is needed because validateDigits returns true for an empty
                // string.
                if (fnametextview.getText().toString().isEmpty() || !validateDigits(fnametextview.getText())) {
                    fname.setError("نام نامعتبر است.");
                    stat = 0;
                } else {
                    fname.setErrorEnabled(false);
                }
                if (lnametextview.getText().toString().isEmpty() || !validateDigits(lnametextview.getText())) {
                    // Focus moves to the last-name field only if the first name passed; the
                    // first-name check itself never requests focus.
                    if (stat != 0)
                        lname.requestFocus();
                    stat = 0;
                    lname.setError("نام خانوادگی نامعتبر است.");
                } else {
                    lname.setErrorEnabled(false);
                }
                if (fathernametextview.getText().toString().isEmpty() || !validateDigits(fathernametextview.getText())) {
                    if (stat != 0)
                        fathername.requestFocus();
                    stat = 0;
                    fathername.setError("نام پدر نامعتبر است.");
                } else {
                    fathername.setErrorEnabled(false);
                }
                // Turns the stored insurance id back into a list position so that the matching
                // name can be read from insurancenames.
                int index = insuranceids.indexOf(insurancestat);
                // Same rule as the insurance adapter's isEnabled: a user marked as foreign must
                // pick a name containing the marker word, and any other user must pick one without
                // it. A mismatch stops the save with a toast.
                if (isForeigner) {
                    if (!insurancenames.get(index).contains("اتباع")) {
                        Utils.customToast(ProfileActivity.this, "لطفا بیمه را تغییر دهید");
                        stat = 0;
                    }
                } else {
                    if (insurancenames.get(index).contains("اتباع")) {
                        Utils.customToast(ProfileActivity.this, "لطفا بیمه را تغییر دهید");
                        stat = 0;
                    }
                }
                // Only the length is checked, so any text of 11 or more characters passes.
                if (mobile_numtextview.getText().toString().length() < 11) {
                    stat = 0;
                    mobile_num.setError("شماره تلفن همراه نادرست است.");
                } else {
                    mobile_num.setErrorEnabled(false);
                }
                if (stat != 0) {
                    // An empty password field means the profile is saved without a password change
                    // through setUserInfo. Otherwise the password path below runs, with its own
                    // length and match checks.
                    if (passwordtextview.getText().toString().isEmpty()) {
                        // The form is hidden behind the progress view while the request runs. Both
                        // callbacks swap the two views back.
                        progressBar.setVisibility(View.VISIBLE);
                        content.setVisibility(View.GONE);
                        Trans.setUserInfo(new AsyncResponse<String>() {
                             @Override
                             public void onResponse(String response) {
                                 progressBar.setVisibility(View.GONE);
                                 content.setVisibility(View.VISIBLE);
                                 AlertDialog.Builder builder = new AlertDialog.Builder(ProfileActivity.this);
                                 // The dialog is built from a layout that holds title and text
                                 // views. getButton and findViewById are called only after show(),
                                 // once the dialog's views exist.
                                 builder.setView(R.layout.layout_dialog);
                                 builder.setPositiveButton("ادامه", null);
                                 AlertDialog dialog = builder.create();
                                 dialog.show();
                                 Button b = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                                 b.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.dialog_button_text_size));
                                 TextView title = dialog.findViewById(R.id.title);
                                 TextView text = dialog.findViewById(R.id.text);

                                 // The server answers with a plain string. "-1" shows the
                                 // repetitive-username message, "true" means success, and any
                                 // other value shows a generic error.
                                 switch (response) {
                                     case "-1":
                                         title.setText("خطا!");
                                         text.setText(getResources().getString(R.string.repetitive_username));
                                         break;
                                     case "true":
                                         title.setText("با موفقیت ثبت گردید!");
                                         text.setVisibility(View.GONE);
                                         // Reloads the profile after a successful save so the form
                                         // and the stored preferences match what the server now
                                         // holds.
                                         ProfileActivity.this.getData();
                                         break;
                                     default:
                                         title.setText("خطا!");
                                         text.setText("خطایی در روند ثبت اطلاعات رخ داده است!");
                                 }
                             }

                             @Override
                             public void onErrorResponse(String error) {
                                 content.setVisibility(View.VISIBLE);
                                 progressBar.setVisibility(View.GONE);
                                 // The retry action calls saveBtn.callOnClick(), so the whole
                                 // validation runs again on the current field values before
                                 // anything is resent.
                                 Utils.customSnackBarForServerError(ProfileActivity.this, coordinatorLayout, error, Snackbar.LENGTH_LONG, "سعی مجدد", new Callable() {
                                     @Override
                                     public Object call() throws Exception {
                                         saveBtn.callOnClick();
                                         return null;
                                     }
                                 });
                             }
                         }, TAG, codemelitextview.getText().toString(), fnametextview.getText().toString(), lnametextview.getText().toString(), fathernametextview.getText().toString(), insurtextview.getText()
                                .toString(), Utils.convertNumberToEnglish(years.getSelectedItem().toString() + "/" + months.getSelectedItem().toString() + "/" + days.getSelectedItem().toString()), insurancestat + "", mobile_numtextview.getText().toString(), gender, -1);
                    } else {
                        // The password must have at least 6 characters and must equal the
                        // confirmation field; each failure shows its error on the confirmation
                        // field only.
                        if (!(passwordtextview.getText().length() < 6)) {
                            if (passwordtextview.getText().toString().equals(password_confirmtextview.getText().toString())) {
                                // When the confirmation layout has exactly two children, the
                                // second child is hidden on success and shown again on either
                                // error below.
                                if (password_confirm.getChildCount() == 2)
                                    password_confirm.getChildAt(1).setVisibility(View.GONE);
                                progressBar.setVisibility(View.VISIBLE);
                                content.setVisibility(View.GONE);
                                Trans.setUserInfoWithPass(new AsyncResponse<String>() {
                                    @Override
                                    public void onResponse(String response) {
                                        progressBar.setVisibility(View.GONE);
                                        content.setVisibility(View.VISIBLE);

                                        AlertDialog.Builder builder = new AlertDialog.Builder(ProfileActivity.this);
                                        builder.setView(R.layout.layout_dialog);
                                        builder.setPositiveButton("ادامه", null);
                                        AlertDialog dialog = builder.create();
                                        dialog.show();
                                        Button b = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                                        b.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.dialog_button_text_size));
                                        TextView title = dialog.findViewById(R.id.title);
                                        TextView text = dialog.findViewById(R.id.text);
                                        switch (response) {
                                            case "-1":
                                                title.setText("خطا!");
                                                text.setText(getResources().getString(R.string.repetitive_username));
                                                break;
                                            case "true":
                                                title.setText("با موفقیت ثبت گردید!");
                                                text.setVisibility(View.GONE);
                                                // The new password is stored before login() runs.
                                                // login() removes it again once the account turns
                                                // out to be Active.
                                                SharedPreferences.Editor editor = account.edit();
                                                editor.putString("client_password", passwordtextview.getText().toString());
                                                editor.apply();
                                                // Runs only after a successful password change, so
                                                // the session data is fetched again with the new
                                                // credentials.
                                                login();
                                                break;
                                            default:
                                                title.setText("خطا!");
                                                text.setText("خطایی در روند ثبت اطلاعات رخ داده است!");
                                        }
                                    }

                                    @Override
                                    public void onErrorResponse(String error) {
                                        content.setVisibility(View.VISIBLE);
                                        progressBar.setVisibility(View.GONE);
                                        Utils.customSnackBarForServerError(ProfileActivity.this, coordinatorLayout, error, Snackbar.LENGTH_LONG, "سعی مجدد", new Callable() {
                                            @Override
                                            public Object call() throws Exception {
                                                saveBtn.callOnClick();
                                                return null;
                                            }
                                        });
                                    }
                                }, TAG, codemelitextview.getText().toString(), passwordtextview.getText().toString(), fnametextview.getText().toString(), lnametextview.getText().toString(), fathernametextview.getText().toString(), insurtextview.getText()
                                        .toString(), Utils.convertNumberToEnglish(years.getSelectedItem().toString() + "/" + months.getSelectedItem().toString() + "/" + days.getSelectedItem().toString()), insurancestat + "", mobile_numtextview.getText().toString(), gender, -1);
                            } else {
                                // Passwords differ: the second child of the confirmation layout is
                                // shown again and the mismatch error is set on that layout.
                                if (password_confirm.getChildCount() == 2)
                                    password_confirm.getChildAt(1).setVisibility(View.VISIBLE);
                                password_confirm.setError(
                                        "تایید رمز عبور با رمز عبور همخوانی ندارد.");
                            }
                        } else {
                            // Password shorter than 6 characters: same display steps as the
                            // mismatch case, but with the length message.
                            if (password_confirm.getChildCount() == 2)
                                password_confirm.getChildAt(1).setVisibility(View.VISIBLE);
                            password_confirm.setError(
                                    "تعداد کاراکترهای رمز عبور نمی\u200cتواند کمتر از ۶ باشد.");
                        }

                    }
                }
            }
        });
        // Each name field clears its error while the user types and sets it again in
        // afterTextChanged if the new text fails validateDigits. The user gets feedback per
        // keystroke, and the save check still runs on its own.
        fnametextview.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {

                fname.setErrorEnabled(false);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!validateDigits(s))
                    fname.setError("نام نامعتبر است.");
            }
        });
        lnametextview.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {

                // Unlike the other two name watchers, this one clears the error with
                // setError(null) and also hides the layout's second child when there are exactly
                // two.
                lname.setError(null);
                if (lname.getChildCount() == 2)
                    lname.getChildAt(1).setVisibility(View.GONE);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!validateDigits(s))
                    lname.setError("نام خانوادگی نامعتبر است.");
            }
        });
        fathernametextview.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {

                fathername.setErrorEnabled(false);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!validateDigits(s))
                    fathername.setError("نام پدر نامعتبر است.");
            }
        });
        // The spinner lists hold Persian-digit labels made by Utils.convertNumberToPersian. A
        // spinner position plus one gives the day or month number; for years, the position plus
        // 1300 gives the year.
        List<String> yearitems = new ArrayList<>();
        List<String> monthitems = new ArrayList<>();
        List<String> dayitems = new ArrayList<>();
        // Always 31 day entries, from 1 to 31. Day 31 is position 30, which the day adapter
        // disables for later months.
        for (int i = 1; i < 31 + 1; i++)
            dayitems.add(Utils.convertNumberToPersian(i));
        for (int i = 1; i < 13; i++)
            monthitems.add(Utils.convertNumberToPersian(i));
        Calendar calendar = Calendar.getInstance();
        currentYear = calendar.get(Calendar.YEAR);
        // Calendar.MONTH counts from zero, so 1 is added before the Gregorian date is given to
        // ConvertDate.
        currentMonth = calendar.get(Calendar.MONTH) + 1;
        currentDay = calendar.get(Calendar.DAY_OF_MONTH);
        // The Gregorian date becomes an Iranian-calendar date here. Only the converted values are
        // used after this point.
        ConvertDate convertDate = new ConvertDate(currentYear, currentMonth, currentDay);
        currentYear = convertDate.getIranianYear();
        currentMonth = convertDate.getIranianMonth();
        currentDay = convertDate.getIranianDay();
        // Years run from 1300 up to and including the current Iranian year. getData relies on this
        // start when it selects a year with the year minus 1300.
        for (int i = 1300; i < currentYear + 1; i++)
            yearitems.add(Utils.convertNumberToPersian(i));
        // isEnabled blocks position 30 (day 31) while selectedMonth is above 6. getDropDownView
        // greys the same entries, so the disabled one looks disabled in the open list.
        days.setAdapter(new ArrayAdapter<String>(this, R.layout.row_layout_spinner, dayitems) {
            @Override
            public boolean isEnabled(int position) {
                // Months after the sixth have no 31st day
                if (selectedMonth > 6) {
                    return position != 30;
                } else {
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
        });
        // Keeps selectedMonth in step with the month spinner. The listener is set before the
        // adapter, so it also fires for the first selection.
        months.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selectedMonth = position + 1;
                // For example, with day 31 (position 30) selected and month 7 chosen, the day
                // moves to 30 (position 29), because the day adapter makes position 30 impossible
                // to pick for that month.
                if (selectedMonth > 6 && days.getSelectedItemPosition() == 30)
                    days.setSelection(29);

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }


        });
        // Every month is enabled, so every entry is drawn black. The override keeps the same
        // colouring code as the day adapter.
        months.setAdapter(new ArrayAdapter<String>(this, R.layout.row_layout_spinner, monthitems) {
            @Override
            public boolean isEnabled(int position) {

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
        });
        // The year list needs no disabled entries, so a plain adapter is used.
        years.setAdapter(new ArrayAdapter(this, R.layout.row_layout_spinner, yearitems));

        // Starts the loading chain: getIns fills the insurance lists and then calls getData. The
        // form fills only after both have finished.
        getIns();
    }

    /**
     * Offers the two avatar sources. Item 0 opens the gallery and any other item opens the camera.
     */
    private void showImageSourceDialog() {
        String[] options = {"از گالری", "از دوربین"};
        new AlertDialog.Builder(this, R.style.AlertDialogCustom)
                .setTitle("تغییر تصویر پروفایل")
                .setItems(options, (dialog, which) -> {
                    if (which == 0) {
                        openGallery();
                    } else {
                        openCamera();
                    }
                })
                .show();
    }

    private void openGallery() {
        // ACTION_GET_CONTENT with an image type and CATEGORY_OPENABLE asks for an image that can
        // be opened as a stream. decodeScaledBitmap needs this because it opens the URI three
        // times.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(Intent.createChooser(intent, "انتخاب تصویر"), REQUEST_GALLERY);
    }

    /**
     * The capture Intent is built only inside onPermissionGranted, after TedPermission confirms
     * the CAMERA permission. A denial only shows a toast.
     */
    private void openCamera() {
        PermissionListener permissionlistener = new PermissionListener() {

            @Override
            public void onPermissionGranted() {
                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // Every capture writes to the same file in the app's external pictures folder and
                // replaces the previous photo. This is why setProfileImage turns off Glide's
                // caches.
                File photoFile = new File(
                        getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                        "profile_photo.jpg");
                // The authority must equal the package name plus ".provider" as declared for the
                // FileProvider. Otherwise getUriForFile throws and no capture starts.
                cameraImageUri = FileProvider.getUriForFile(
                        ProfileActivity.this,
                        getPackageName() + ".provider",
                        photoFile);
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
                startActivityForResult(cameraIntent, REQUEST_CAMERA);
            }


            @Override
            public void onPermissionDenied(List<String> deniedPermissions) {
                Toast.makeText(ProfileActivity.this, "دسترسی به دوربین رد شد",
                        Toast.LENGTH_SHORT).show();
            }

        };
        TedPermission.create()
                .setPermissionListener(permissionlistener)
                .setDeniedMessage("لطفا از قسمت تنظیمات، دسترسی به دوربین را فعال کنید")
                .setPermissions(Manifest.permission.CAMERA)
                .check();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored, so the avatar and the server image stay
        // unchanged.
        if (resultCode != RESULT_OK) return;

        // A camera result carries no URI of its own, so the URI saved in openCamera is used. A
        // gallery result must supply its URI in data.getData().
        if (requestCode == REQUEST_CAMERA && cameraImageUri != null) {
            setProfileImage(cameraImageUri);
        } else if (requestCode == REQUEST_GALLERY && data != null && data.getData() != null) {
            setProfileImage(data.getData());
        }
    }

    /**
     * The local image is shown at once, before the upload finishes. Caches are skipped so that a
     * replaced file or a reused URI is loaded again instead of showing a stale picture.
     */
    private void setProfileImage(Uri imageUri) {
        Glide.with(this)
                .load(imageUri)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .into(avatarImage);
        uploadProfileImage(imageUri);
    }

    private void uploadProfileImage(Uri imageUri) {
        // codemeli is written to preferences by getData. If no profile has loaded yet, it is empty
        // and the upload stops with a toast.
        String codeMeli = account.getString("codemeli", "");
        if (codeMeli.isEmpty()) {
            Toast.makeText(this, "کد ملی یافت نشد", Toast.LENGTH_SHORT).show();
            return;
        }

        String base64;
        try {
            // Returns null when the stream cannot be decoded into a bitmap; that case gets its own
            // error toast.
            Bitmap bitmap = decodeScaledBitmap(imageUri, MAX_AVATAR_SIZE);
            if (bitmap == null) {
                Toast.makeText(this, "خطا در خواندن تصویر", Toast.LENGTH_SHORT).show();
                return;
            }
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The bitmap is encoded as a JPEG at quality 80. It is recycled right after, because
            // only the compressed bytes are needed from then on.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos);
            bitmap.recycle();
            // NO_WRAP leaves out line breaks, so the Base64 text is sent as one continuous string.
            base64 = Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);
        } catch (Exception | OutOfMemoryError e) {
            Log.e(TAG, "uploadProfileImage: error preparing image", e);
            Toast.makeText(this, "خطا در پردازش تصویر", Toast.LENGTH_SHORT).show();
            return;
        }

        Trans.uploadClientImage(new AsyncResponse<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, "uploadClientImage: response = " + response);
                boolean isSuccess = false;
                String message = null;
                String data = null;
                try {
                    // Error is read after Message, so if both are present the Error text wins. If
                    // parsing fails, isSuccess stays false and the failure snackbar shows its
                    // default text.
                    JSONObject jsonObject = new JSONObject(response);
                    isSuccess = jsonObject.optBoolean("IsSuccess", false);
                    if (!jsonObject.isNull("Message")) message = jsonObject.optString("Message");
                    if (!jsonObject.isNull("Error")) message = jsonObject.optString("Error");
                    if (!jsonObject.isNull("Data")) data = jsonObject.optString("Data");
                } catch (JSONException e) {
                    Log.e(TAG, "uploadClientImage: unexpected response", e);
                }

                if (isSuccess) {
                    // The Data field is passed to Utils.profileImageUrl. Only a non-null result
                    // replaces the local preview and is stored as profile_image.
                    String imageUrl = Utils.profileImageUrl(data);
                    if (imageUrl != null) {
                        Glide.with(getApplicationContext())
                                .load(imageUrl)
                                .diskCacheStrategy(DiskCacheStrategy.NONE)
                                .skipMemoryCache(true)
                                .into(avatarImage);
                        account.edit().putString("profile_image", imageUrl).apply();
                    }
                    Toast.makeText(ProfileActivity.this,
                            message != null ? message : "تصویر پروفایل بروزرسانی شد",
                            Toast.LENGTH_SHORT).show();
                } else {
                    Utils.customSnackBar(ProfileActivity.this, coordinatorLayout,
                            message != null ? message : "بروزرسانی تصویر انجام نشد",
                            Snackbar.LENGTH_LONG);
                }
            }

            @Override
            public void onErrorResponse(String error) {
                Utils.customSnackBar(ProfileActivity.this, coordinatorLayout, error, Snackbar.LENGTH_LONG);
            }
        }, TAG, codeMeli, base64);
    }

    /**
     * Reads the image in two passes. The first reads only the bounds, and the second decodes with
     * a sample size picked from those bounds. Each stream is closed before the next one opens, and
     * the result goes on to applyExifOrientation.
     */
    private Bitmap decodeScaledBitmap(Uri uri, int max) throws Exception {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        InputStream in = getContentResolver().openInputStream(uri);
        BitmapFactory.decodeStream(in, null, bounds);
        if (in != null) in.close();

        // The sample size doubles until both sides fit within max. For a 4000x3000 image and max
        // 800: 4000/2=2000, 4000/4=1000, 4000/8=500, so the sample is 8 and the bitmap is about
        // 500x375.
        int sample = 1;
        while (bounds.outWidth / sample > max || bounds.outHeight / sample > max) sample *= 2;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        in = getContentResolver().openInputStream(uri);
        Bitmap bmp = BitmapFactory.decodeStream(in, null, options);
        if (in != null) in.close();

        return applyExifOrientation(uri, bmp);
    }

    /**
     * Opens the URI a third time to read the EXIF orientation tag. It builds a matrix that rotates
     * or mirrors the bitmap into upright form and returns null if it was given null.
     */
    private Bitmap applyExifOrientation(Uri uri, Bitmap bitmap) throws Exception {
        if (bitmap == null) return null;
        int orientation = ExifInterface.ORIENTATION_NORMAL;
        InputStream in = getContentResolver().openInputStream(uri);
        if (in != null) {
            ExifInterface exif = new ExifInterface(in);
            orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            in.close();
        }
        Matrix matrix = new Matrix();
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.setRotate(90);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.setRotate(180);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.setRotate(270);
                break;
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                matrix.setScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                matrix.setScale(1, -1);
                break;
            // Transpose and transverse combine a rotation with a horizontal mirror. Because
            // postScale applies after the rotation, the mirror acts on the already rotated image.
            case ExifInterface.ORIENTATION_TRANSPOSE:
                matrix.setRotate(90);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                matrix.setRotate(270);
                matrix.postScale(-1, 1);
                break;
            // Normal, undefined or unknown orientations return the bitmap unchanged, with no copy
            // made.
            default:
                return bitmap;
        }
        // The filter flag smooths the pixels while the matrix is applied. The original is recycled
        // only when createBitmap actually returned a new object.
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        if (rotated != bitmap) bitmap.recycle();
        return rotated;
    }

    /**
     * Returns true only if every character of the text appears somewhere in validDigits. An empty
     * text has no characters and so passes, which is why callers also test isEmpty.
     */
    boolean validateDigits(Editable editable) {
        char[] chars = editable.toString().toCharArray();
        for (char key : chars) {
            if (!validDigits.contains(String.valueOf(key)))
                return false;
        }
        return true;
    }

    private void login() {
        // Sends an empty tag, the codemeli field and the password field's text. The reply is
        // "false", or a JSON object whose client_status decides whether the session is kept.
        Trans.login(new AsyncResponse<String>() {
            @Override
            public void onResponse(String response) {
                // A "false" reply, a status other than Active, or a reply that cannot be parsed
                // all log the user out through Utils.logOut and close this screen.
                if (response.equals("false")) {
                    Utils.logOut(ProfileActivity.this, account, false);
                    finish();
                    return;
                }
                try {
                    JSONObject object = new JSONObject(response);
                    if (object.getString("client_status").equals("Active")) {
                        // On an Active account the client_password stored by the save path is
                        // removed before Utils.logIn writes the returned session data.
                        account.edit().remove("client_password").apply();
                        Utils.logIn(account, object);
                    } else {
                        Utils.logOut(ProfileActivity.this, account, false);
                        finish();
                    }
                } catch (Exception e) {
                    Utils.logOut(ProfileActivity.this, account, false);
                    finish();
                }
            }

            @Override
            public void onErrorResponse(String error) {
                // A network failure keeps the user logged in and shows an indefinite snackbar
                // whose action calls login() again.
                progressBar.setVisibility(View.INVISIBLE);
                Utils.customSnackBarForServerError(ProfileActivity.this, coordinatorLayout, error, Snackbar.LENGTH_INDEFINITE, "تلاش دوباره", new Callable() {
                    @Override
                    public Object call() throws Exception {
                        login();
                        return null;
                    }
                });
            }
        }, "", codemelitextview.getText().toString(), password.getEditText().getText().toString());
    }

    @Override
    String getTAG() {
        return TAG;
    }

    /**
     * Utils.getInsurances either returns the list or returns null and later calls onResponse.
     * onResponse calls getIns again, so the list is built on that second pass. Only a pass with a
     * list sets up the spinner and calls getData, so insuranceids is filled before getData reads
     * it.
     */
    public void getIns() {
        List<InsuranceModel> allIns = Utils.getInsurances(new AsyncResponse<Void>() {
            @Override
            public void onResponse(Void response) {
                getIns();
            }

            @Override
            public void onErrorResponse(String error) {
                progressBar.setVisibility(View.INVISIBLE);
                Utils.customSnackBarForServerError(ProfileActivity.this, coordinatorLayout, error, Snackbar.LENGTH_INDEFINITE, "تلاش دوباره", new Callable() {
                    @Override
                    public Object call() throws Exception {
                        getIns();
                        return null;
                    }
                });
            }
        });
        if (allIns != null) {
            // The lists are created once and then appended to by each pass that receives a list.
            if (insuranceids == null) {
                insuranceids = new ArrayList<>();
                insurancenames = new ArrayList<>();
            }
            for (final InsuranceModel insurancemodel : allIns) {
                insurancenames.add(insurancemodel.name);
                insuranceids.add(insurancemodel.id);
            }
            insurances.setAdapter(new ArrayAdapter<String>(ProfileActivity.this, android.R.layout.simple_spinner_item, insurancenames) {


                // A user marked as foreign may pick only names containing the marker word, and
                // other users only names without it. Because isForeigner is read on each call, the
                // rule follows the latest value set by getData.
                @Override
                public boolean isEnabled(int position) {
                    if (isForeigner) {
                        return insurancenames.get(position)
                                .contains("اتباع");
                    } else {
                        return !insurancenames.get(position)
                                .contains("اتباع");
                    }
                }

                @Override
                public View getDropDownView(int position, View convertView, ViewGroup parent) {
                    View mView = super.getDropDownView(position, convertView, parent);
                    TextView mTextView = (TextView) mView;
                    if (!isEnabled(position)) {
                        mTextView.setTextColor(Color.GRAY);
                    } else {
                        mTextView.setTextColor(Color.BLACK);
                    }
                    return mView;
                }
            });
            insurances.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Maps the spinner position to the insurance id. Ids 1, 4 and 71 disable and
                    // clear the insurance number field, and every other id enables it.
                    insurancestat = insuranceids.get(position);
                    if (insurancestat == 1 || insurancestat == 4 || insurancestat == 71) {
                        insurtextview.setEnabled(false);
                        insurtextview.setText("");
                    } else {
                        insurtextview.setEnabled(true);
                    }
                    insur.setVisibility(View.GONE);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            // Called only after the adapter and listener are in place, so getData can select the
            // user's insurance by position.
            getData();
        }
    }

    /**
     * Fetches the user's record, fills every form field and copies the values into the "account"
     * preferences. A parse failure or a network error offers a retry that calls getData again.
     */
    public void getData() {
        Trans.getUserInfo(new AsyncResponse<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("getUserInfo", response);
                progressBar.setVisibility(View.GONE);
                content.setVisibility(View.VISIBLE);
                try {
                    JSONObject object = new JSONObject(response);
                    // A null ProfileImageUrl is passed on as null. The avatar is replaced only if
                    // Utils.profileImageUrl returns a non-null URL.
                    String imageUrl = Utils.profileImageUrl(
                            object.isNull("ProfileImageUrl") ? null : object.optString("ProfileImageUrl"));
                    if (imageUrl != null) {
                        Glide.with(getApplicationContext())
                                .load(imageUrl)
                                .diskCacheStrategy(DiskCacheStrategy.NONE)
                                .skipMemoryCache(true)
                                .into(avatarImage);
                    }
                    fnametextview.setText(object.getString("client_name"));
                    lnametextview.setText(object.getString("client_family"));
                    fathernametextview.setText(object.getString("client_father"));
                    codemelitextview.setText(object.getString("client_codemeli"));
                    // The insurance is applied only if its id is in the loaded list. Here only ids
                    // 1 and 4 disable the number field; the spinner listener also disables it for
                    // 71.
                    if (insuranceids.contains(object.getInt("client_insur"))) {
                        insurancestat = object.getInt("client_insur");
                        if (insurancestat == 1 || insurancestat == 4) {
                            insurtextview.setEnabled(false);
                            insurtextview.setText("");
                        } else {
                            insurtextview.setEnabled(true);
                        }
                        insurances.setSelection(insuranceids.indexOf(insurancestat));
                    }
                    // Runs after the enable check above, so the stored insurance number is written
                    // into the field even when that field was just cleared and disabled.
                    insurtextview.setText(object.getString("client_insur_num"));
                    mobile_numtextview.setText(object.getString("client_mobile"));

                    // client_birthdate is parsed by fixed positions: characters 0-3 are the year,
                    // 5-6 the month and 8-9 the day, so "1990-05-17" gives 1990, 5 and 17 before
                    // the Iranian conversion.
                    String birthdate = object.getString("client_birthdate");
                    ConvertDate convertDate = new ConvertDate(Integer.parseInt(birthdate.substring(0, 4)), Integer.parseInt(birthdate.substring(5, 7)), Integer.parseInt(birthdate.substring(8, 10)));
                    // Day and month become zero-based positions. For example, Iranian day 17
                    // selects position 16, and the bounds checks skip values past the last entry.
                    if (convertDate.getIranianDay() - 1 < 31)
                        days.setSelection(convertDate.getIranianDay() - 1);
                    if (convertDate.getIranianMonth() - 1 < 13)
                        months.setSelection(convertDate.getIranianMonth() - 1);
                    // The position is the year minus 1300, matching the year list's first entry;
                    // for example, 1369 selects position 69.
                    years.setSelection(convertDate.getIranianYear() - 1300);
                    if (!object.getBoolean("client_sex")) {
                        RadioButton male_radio = (RadioButton) ProfileActivity.this.findViewById(R.id.male);
                        male_radio.setChecked(true);
                    } else {
                        RadioButton female_radio = (RadioButton) ProfileActivity.this.findViewById(R.id.female);
                        female_radio.setChecked(true);
                    }
                    // Every profile field is mirrored into preferences, including codemeli, which
                    // uploadProfileImage later needs. profile_image may be stored as null when
                    // there is no image URL.
                    SharedPreferences.Editor editor = account.edit();
                    editor.putBoolean("logged", true);

                    editor.putLong("id", object.getLong("id"));
                    editor.putString("name", object.getString("client_name"));
                    editor.putString("family", object.getString("client_family"));
                    editor.putString("father", object.getString("client_father"));
                    editor.putString("codemeli", object.getString("client_codemeli"));
                    editor.putString("mobile", object.getString("client_mobile"));
                    editor.putString("status", object.getString("client_status"));
                    editor.putString("birthdate", object.getString("client_birthdate"));

                    editor.putInt("insur", object.getInt("client_insur"));
                    editor.putString("insur_num", object.getString("client_insur_num"));
                    editor.putInt("insur_box", object.optInt("client_insur_box", -1));
                    editor.putBoolean("sex", object.getBoolean("client_sex"));
                    editor.putString("profile_image", imageUrl);
                    editor.apply();

                    // Set only after the form is filled. A client_codemeli of any length other
                    // than 10 marks the user as foreign for the insurance rules.
                    isForeigner = (object.getString("client_codemeli").length() != 10);


                } catch (JSONException e) {
                    // A reply that is not the expected JSON, or lacks a required key, shows the
                    // network-problem text with a retry that calls getData.
                    progressBar.setVisibility(View.GONE);
                    Utils.customSnackBar(ProfileActivity.this, coordinatorLayout, getResources().getString(R.string.network_problem), Snackbar.LENGTH_LONG, "سعی مجدد", new Callable() {
                        @Override
                        public Object call() throws Exception {
                            getData();
                            return null;
                        }
                    });
                }

            }

            @Override
            public void onErrorResponse(String error) {
                progressBar.setVisibility(View.GONE);
                Utils.customSnackBarForServerError(ProfileActivity.this, coordinatorLayout, error, Snackbar.LENGTH_LONG, "سعی مجدد", new Callable() {
                    @Override
                    public Object call() throws Exception {
                        getData();
                        return null;
                    }
                });
            }
        }, TAG);
    }





    /**
     * Binds every view used by the listeners and sets up the password fields, the insurance number
     * field and the avatar tap. onCreate calls it before attaching any listener.
     */
    public void reference() {
        days = findViewById(R.id.day);
        months = findViewById(R.id.month);
        years = findViewById(R.id.year);
        fname = findViewById(R.id.name);
        lname = findViewById(R.id.family);
        fathername = findViewById(R.id.father);
        insur = findViewById(R.id.insur);
        insurtextview = findViewById(R.id.edittxt_insur);
        insurances = findViewById(R.id.insurance_spinner);
        radioGroup = findViewById(R.id.sex);
        mobile_num = findViewById(R.id.mobile_num);
        password = findViewById(R.id.password);
        password_confirm = findViewById(R.id.password_confirm);
        progressBar = findViewById(R.id.progressBar);
        content = findViewById(R.id.content);
        password_confirmtextview = password_confirm.getEditText();
        fnametextview = fname.getEditText();
        lnametextview = lname.getEditText();
        fathernametextview = fathername.getEditText();
        TextInputLayout codemeli = findViewById(R.id.codemeli);
        codemelitextview = codemeli.getEditText();
        passwordtextview = password.getEditText();
        mobile_numtextview = mobile_num.getEditText();
        // The input type holds only the no-suggestions flag, and the transformation masks the
        // typed characters. The same setup is applied to the confirmation field.
        passwordtextview.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        passwordtextview.setTransformationMethod(PasswordTransformationMethod.getInstance());
        password_confirmtextview.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        password_confirmtextview.setTransformationMethod(PasswordTransformationMethod.getInstance());
        // A NullPointerException thrown while enabling the visibility toggles is caught and
        // dropped, so the rest of the setup still runs.
        try {
            password.setPasswordVisibilityToggleEnabled(true);
            password_confirm.setPasswordVisibilityToggleEnabled(true);
        } catch (NullPointerException e) {

        }
        insurtextview.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's Done action on the insurance number submits the form as if the
                // save button were tapped. Returning false lets the default editor handling run as
                // well.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    saveBtn.callOnClick();
                }
                return false;
            }
        });
        // Any edit to the insurance number hides the insur view; picking an insurance in the
        // spinner hides it too.
        insurtextview.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                insur.setVisibility(View.GONE);
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                insur.setVisibility(View.GONE);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        coordinatorLayout = findViewById(R.id.coordinatorlayout);
        saveBtn = findViewById(R.id.save_btn);
        avatarImage = findViewById(R.id.avatar);
        View avatarContainer = findViewById(R.id.avatar_container);
        // The whole avatar container, not only the image, opens the choice between gallery and
        // camera.
        avatarContainer.setOnClickListener(v -> showImageSourceDialog());
    }



}
