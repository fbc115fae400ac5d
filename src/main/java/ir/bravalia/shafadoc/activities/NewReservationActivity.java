/*
 * Runs the booking screen for one appointment slot. It reads the slot from the launching intent,
 * makes the user pick a patient through UserSelectionActivity, and can change the insurance
 * through EditInsuranceActivity. Picking a patient starts a chain: getPaymentMode loads insurances
 * if needed and the payment mode, then getNodeProtocol fills the rule texts and enables the
 * reserve button. Reserving either opens the online payment page in a Custom Tab and finishes, or
 * calls Trans.reserve and shows a result dialog. For slots whose ft_type is "IsAttached",
 * reserving is blocked until a file chosen through selectPhotos passes getTokenHeaderRequest and
 * uploadFile and the server reply counts as success.
 */
package ir.bravalia.shafadoc.activities;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.transition.Transition;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.app.ActivityCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.normal.TedPermission;

import de.hdodenhof.circleimageview.CircleImageView;

import ir.bravalia.shafadoc.Models.InsuranceModel;
import ir.bravalia.shafadoc.R;
import ir.bravalia.shafadoc.Utils.FileUtils;
import ir.bravalia.shafadoc.Utils.Utils;
import ir.bravalia.shafadoc.application.AppController;
import ir.bravalia.shafadoc.imagePicker.TedBottomPicker;
import ir.bravalia.shafadoc.imagePicker.TedBottomSheetDialogFragment;
import ir.bravalia.shafadoc.interfaces.AsyncResponse;
import ir.bravalia.shafadoc.interfaces.UploadProgressListener;
import ir.bravalia.shafadoc.network.Trans;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the chosen patient, insurance, payment mode and upload state as fields. The network
 * callbacks and activity results update these fields, and later steps read them.
 */
public class NewReservationActivity extends BaseActivity {

    private static final String TAG = "NewReservationActivity";
    /**
     * Id of the chosen patient; 0 means none is chosen yet, and onActivityResult finishes the
     * screen while it stays 0.
     */
    long userId = 0;
    /**
     * Matched against InsuranceModel.id in getNodeProtocol to show the insurance name; it becomes
     * -1 when the edit screen returns no "insuranceId".
     */
    int insuranceId = 0;
    String insuranceNumber = "", date, time;
    /**
     * onlinePayment comes from the server's "paymentMode" being "Online", insuranceExcluded from
     * "CExI", and isForeigner from the patient's "codemeli" length not being 10.
     */
    boolean onlinePayment, insuranceExcluded, isForeigner;
    /**
     * progressBar is reset to 0 on each file pick, and my_progressBar is shown from the token
     * request until the upload reply arrives.
     */
    ProgressBar progressBar, my_progressBar;
    String userName;
    /**
     * Time of the successful reservation, used to take the elapsed time off the waiting period
     * before the reserved-times list opens.
     */
    long reservedTimeMillis = 0;
    TextView ruleTextView, protocolTextView, uploadTv;
    long nodeId;
    long ftId;
    int type;
    /**
     * Waiting period in minutes, since it is multiplied by 1000 * 60 to get milliseconds; it
     * defaults to 1 when the intent lacks it.
     */
    float reservationWaitingTime;
    Uri selectedPdf;
    private Uri selectedUri;
    /**
     * Receives the Base64 text of the picked file, either the raw PDF bytes or a re-encoded JPEG.
     */
    String encodedPdf = "";
    private Bitmap bitmap;
    String AsyncResponse = "";
    String ft_type = "";
    private RequestManager requestManager;
    /**
     * Gates the reserve button; it starts true and only becomes false for "IsAttached" slots or
     * after a failed upload.
     */
    Boolean uploaded = true;
    String ft_description = "";
    /**
     * Camera and storage permissions kept as a field; the permission checks below build their own
     * arrays instead.
     */
    String[] PERMISSIONS = {
            Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    String caption = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_reservation);

        // Applies the bottom system bar inset before any view lookups below.
        Utils.applyBottomSystemBarInset(this);

        // Assumes the launcher always passes extras; a missing bundle would throw on the next
        // line.
        Bundle bundle = getIntent().getExtras();
        String name = bundle.getString("name");
        String centerName = bundle.getString("nodeName");
        String avatarUrl = bundle.getString("avatar");
        date = bundle.getString("date");
        time = bundle.getString("time");
        nodeId = bundle.getLong("nodeId");
        ftId = bundle.getLong("ftId");
        type = bundle.getInt("type", 0);
        ft_description = bundle.getString("description", "");
        // ft_type is only handled when the extra is present; otherwise uploaded stays true and the
        // upload section keeps its layout visibility.
        if (bundle.getString("ft_type") != null) {
            Button reserveButton = findViewById(R.id.reserveButton);
            ft_type = bundle.getString("ft_type");
            // Picks the reserve button label for the three consultation kinds; any other ft_type
            // keeps the layout's label.
            if (ft_type.equals("voice_adv"))
                reserveButton.setText("رزرو مشاوره تلفنی");
            else if (ft_type.equals("video_adv"))
                reserveButton.setText("رزرو مشاوره تصویری");
            else if (ft_type.equals("text_adv"))
                reserveButton.setText("رزرو مشاوره متنی");
            // Only "IsAttached" slots need a file, so only they start with uploaded false and show
            // the upload section.
            if (ft_type.equals("IsAttached")) {
                uploaded = false;
                findViewById(R.id.uploadParent).setVisibility(View.VISIBLE);
            } else {
                uploaded = true;
                findViewById(R.id.uploadParent).setVisibility(View.GONE);
            }
        }
        // The default of 1 makes the wait one minute when the caller sends no value.
        reservationWaitingTime = bundle.getFloat("reservationWaitingTime", 1);

        ruleTextView = findViewById(R.id.rulesTextView);
        protocolTextView = findViewById(R.id.protocolTextView);
        ((TextView) findViewById(R.id.name_txt)).setText(name);
        ((TextView) findViewById(R.id.node_txt)).setText(centerName);
        ((TextView) findViewById(R.id.date_text)).setText("تاریخ: " + date);
        ((TextView) findViewById(R.id.time_text)).setText("ساعت: " + time);

        requestManager = Glide.with(this);
        // Built as HTML so the bold label renders through Html.fromHtml; an empty or null
        // description hides the view.
        String description = "";
        if (ft_description != null && !ft_description.isEmpty()) {
            // Digits in the description are converted to Persian digits before display.
            description += "<b>توضیحات: </b>" + Utils.convertNumberToPersian(ft_description);
        }
        if (!description.isEmpty()) {
            ((TextView) findViewById(R.id.reserve_times_description)).setText(Html.fromHtml(description));
            ((TextView) findViewById(R.id.reserve_times_description)).setVisibility(View.VISIBLE);
        } else {
            ((TextView) findViewById(R.id.reserve_times_description)).setVisibility(View.GONE);
        }
        uploadTv = (TextView) findViewById(R.id.uploadTv);
        progressBar = findViewById(R.id.linear_progress_bar);
        my_progressBar = findViewById(R.id.my_progressBar);

        CircleImageView doctorImage = findViewById(R.id.avatar);

        Glide.with(this)
                .load(avatarUrl)
                .centerCrop().into(doctorImage);

        // Opens patient selection only after the shared-element enter animation ends, so the new
        // screen does not cut the animation short.
        getWindow().getSharedElementEnterTransition().addListener(new Transition.TransitionListener() {
            @Override
            public void onTransitionStart(Transition transition) {
            }

            @Override
            public void onTransitionEnd(Transition transition) {
                // The listener removes itself so a later transition on this window cannot open the
                // patient picker again.
                getWindow().getSharedElementEnterTransition().removeListener(this);
                // Request code 0 is handled in onActivityResult, which stores the patient and
                // starts getPaymentMode.
                startActivityForResult(new Intent(NewReservationActivity.this, UserSelectionActivity.class), 0);
            }

            @Override
            public void onTransitionCancel(Transition transition) {
            }

            @Override
            public void onTransitionPause(Transition transition) {
            }

            @Override
            public void onTransitionResume(Transition transition) {
            }
        });

        // Reopens patient selection with the same request code 0, so a new choice reloads the
        // payment mode.
        findViewById(R.id.changeUserButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivityForResult(new Intent(NewReservationActivity.this, UserSelectionActivity.class), 0);
            }
        });

        findViewById(R.id.changeInsuranceButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends the current patient and insurance so the edit screen starts from them; the
                // result comes back under request code 2.
                startActivityForResult(new Intent(NewReservationActivity.this, EditInsuranceActivity.class)
                        .putExtra("userId", userId)
                        .putExtra("insuranceId", insuranceId)
                        .putExtra("insuranceNum", insuranceNumber)
                        .putExtra("isForeigner", isForeigner), 2);
            }
        });

        ((CheckBox) findViewById(R.id.ruleCheckBox)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            // Enables the reserve button only while the rules box is ticked.
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                if (checked)
                    NewReservationActivity.this.findViewById(R.id.reserveButton).setEnabled(true);
                else
                    NewReservationActivity.this.findViewById(R.id.reserveButton).setEnabled(false);
            }
        });

        findViewById(R.id.showRulesButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NewReservationActivity.this.findViewById(R.id.rulesLayout).setVisibility(View.VISIBLE);
                NewReservationActivity.this.findViewById(R.id.showRulesButton).setVisibility(View.GONE);
            }
        });

        findViewById(R.id.showFullRulesButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Integer.MAX_VALUE marks the expanded state, so a tap collapses to 5 lines and
                // shows the down arrow; otherwise it expands and shows the up arrow.
                if (NewReservationActivity.this.ruleTextView.getMaxLines() == Integer.MAX_VALUE) {
                    NewReservationActivity.this.ruleTextView.setMaxLines(5);
                    ((TextView) NewReservationActivity.this.findViewById(R.id.showFullRulesButton)).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_down, 0);
                    ((TextView) NewReservationActivity.this.findViewById(R.id.showFullRulesButton)).setText("بیشتر");
                } else {
                    NewReservationActivity.this.ruleTextView.setMaxLines(Integer.MAX_VALUE);
                    ((TextView) NewReservationActivity.this.findViewById(R.id.showFullRulesButton)).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_up, 0);
                    ((TextView) NewReservationActivity.this.findViewById(R.id.showFullRulesButton)).setText("بستن");
                }
            }
        });

        findViewById(R.id.showFullProtocolButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same expand and collapse toggle as the rules text, applied to the center's
                // protocol text.
                if (NewReservationActivity.this.protocolTextView.getMaxLines() == Integer.MAX_VALUE) {
                    NewReservationActivity.this.protocolTextView.setMaxLines(5);
                    ((TextView) NewReservationActivity.this.findViewById(R.id.showFullProtocolButton)).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_down, 0);
                    ((TextView) NewReservationActivity.this.findViewById(R.id.showFullProtocolButton)).setText("بیشتر");
                } else {
                    NewReservationActivity.this.protocolTextView.setMaxLines(Integer.MAX_VALUE);
                    ((TextView) NewReservationActivity.this.findViewById(R.id.showFullProtocolButton)).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_up, 0);
                    ((TextView) NewReservationActivity.this.findViewById(R.id.showFullProtocolButton)).setText("بستن");
                }
            }
        });

        findViewById(R.id.reserveButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // For slots that need an attachment, this stays false until an upload
                // succeeds.
                if (uploaded) {
                    // Disabled first so a second tap cannot send another payment or reservation
                    // while one is running; failure paths turn it back on.
                    NewReservationActivity.this.findViewById(R.id.reserveButton).setEnabled(false);
                    if (onlinePayment) {
                        // Online payment leaves this screen for the payment page; the reservation
                        // itself is not made here.
                        purchase(ftId, userId);
                    } else {
                        // Swaps the content for the spinner until Trans.reserve answers.
                        NewReservationActivity.this.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
                        NewReservationActivity.this.findViewById(R.id.content).setVisibility(View.GONE);
                        // The reply must be a JSON object whose "return" boolean tells whether the
                        // reservation was made.
                        Trans.reserve(new AsyncResponse<String>() {
                            @Override
                            public void onResponse(String result) {
                                NewReservationActivity.this.findViewById(R.id.progressBar).setVisibility(View.GONE);
                                NewReservationActivity.this.findViewById(R.id.content).setVisibility(View.VISIBLE);
                                try {
                                    JSONObject jsonObject = new JSONObject(result);
                                    if (jsonObject.getBoolean("return")) {

                                        // Stored so the wait computed on the positive button can
                                        // subtract the time the user spent on the dialog.
                                        reservedTimeMillis = System.currentTimeMillis();
                                        // Marks in the "preferences" store that a reservation was
                                        // made.
                                        getSharedPreferences("preferences", MODE_PRIVATE)
                                                .edit().putBoolean("reserved", true).apply();

                                        AlertDialog.Builder builder = new AlertDialog.Builder(NewReservationActivity.this);
                                        builder.setView(R.layout.layout_dialog);
                                        builder.setPositiveButton("مشاهده لیست رزرو", null);
                                        // "Continue" closes this screen with RESULT_OK.
                                        builder.setNeutralButton("ادامه", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                setResult(RESULT_OK);
                                                finish();
                                            }
                                        });
                                        // Runs on every dismissal of the success dialog, including
                                        // after "Continue", and brings MainActivity forward with
                                        // FLAG_ACTIVITY_CLEAR_TOP.
                                        builder.setOnDismissListener((dialogInterface -> {
                                            setResult(RESULT_OK);
                                            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            startActivity(intent);
                                        }));
                                        AlertDialog alertDialog = builder.create();
                                        alertDialog.show();
                                        // Set after show() on the button itself, so a tap runs
                                        // only this code and does not close the dialog on its own.
                                        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                long currentTime = System.currentTimeMillis();
                                                startActivity(new Intent(NewReservationActivity.this, ProgressActivity.class)
                                                        .putExtra("message", "نوبت شما در حال آماده سازی است، لطفا چند لحظه صبر کنید.")
                                                        .putExtra("length", (long) (reservationWaitingTime * 1000 * 60) - (currentTime - reservedTimeMillis)));
                                                // Once the wait is over, closes this screen and
                                                // opens the reserved-times list for the chosen
                                                // patient.
                                                Runnable runnable = new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        setResult(RESULT_OK);
                                                        finish();
                                                        Intent intent = new Intent(NewReservationActivity.this, ReservedTimesActivity.class);
                                                        intent.putExtra("userId", userId);
                                                        intent.putExtra("name", userName);
                                                        startActivity(intent);
                                                    }
                                                };
                                                Handler handler = new Handler();
                                                // Uses the same remaining-wait sum as the
                                                // ProgressActivity length; a negative value makes
                                                // the handler run the runnable as soon as it can.
                                                handler.postDelayed(runnable, (long) (reservationWaitingTime * 1000 * 60 - (currentTime - reservedTimeMillis)));
                                            }
                                        });

                                        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.dialog_button_text_size));
                                        alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.dialog_button_text_size));

                                        ((TextView) alertDialog.findViewById(R.id.title)).setText("توجه!");
                                        TextView textView = alertDialog.findViewById(R.id.text);

                                        // The success text's first character is replaced below by
                                        // the check mark image.
                                        SpannableString spannableString = new SpannableString(getResources().getString(R.string.successful_reserve_message));
                                        Drawable drawable = getResources().getDrawable(R.drawable.check_mark_green);
                                        // The drawable is sized to a square one text line high so
                                        // it fits the line.
                                        int height = textView.getLineHeight();
                                        drawable.setBounds(0, 0, height, height);
                                        // Draws the check mark aligned with the text line instead of the default baseline
                                        final ImageSpan span = new ImageSpan(drawable) {
                                            @Override
                                            public void draw(@NonNull Canvas canvas, CharSequence text, int start,
                                                             int end, float x, int top, int y, int bottom, @NonNull Paint paint) {
                                                Drawable d = getDrawable();
                                                canvas.save();
                                                // Places the drawable's bottom on the line bottom,
                                                // then lifts it by half the font descent; e.g.
                                                // bottom 60, drawable bottom 40 and descent 8 give
                                                // 20 - 4 = 16.
                                                int transY = bottom - d.getBounds().bottom;
                                                transY -= paint.getFontMetricsInt().descent / 2;

                                                canvas.translate(x, transY);
                                                d.draw(canvas);
                                                canvas.restore();
                                            }
                                        };
                                        // Covers only the first character, span 0 to 1, with the
                                        // image.
                                        spannableString.setSpan(span, 0, 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                                        textView.setText(spannableString);
                                    } else {
                                        // A "return" of false lets the user try again and shows
                                        // the failure text.
                                        NewReservationActivity.this.findViewById(R.id.reserveButton).setEnabled(true);
                                        AlertDialog.Builder builder = new AlertDialog.Builder(NewReservationActivity.this);
                                        builder.setView(R.layout.layout_dialog);
                                        builder.setPositiveButton("ادامه", null);
                                        AlertDialog alertDialog = builder.create();
                                        alertDialog.show();

                                        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.dialog_button_text_size));

                                        ((TextView) alertDialog.findViewById(R.id.title)).setText("خطا!");
                                        ((TextView) alertDialog.findViewById(R.id.text)).setText(getResources().getString(R.string.unsuccessful_reserve));
                                    }
                                } catch (JSONException e) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(NewReservationActivity.this);
                                    builder.setView(R.layout.layout_dialog);
                                    builder.setPositiveButton("ادامه", null);
                                    AlertDialog alertDialog = builder.create();
                                    alertDialog.show();

                                    alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.dialog_button_text_size));

                                    ((TextView) alertDialog.findViewById(R.id.title)).setText("اخطار");
                                    TextView textView = alertDialog.findViewById(R.id.text);
                                    // When the reply is not JSON, any text other than a bare
                                    // "true" or "false" is shown to the user as is; those two get
                                    // a general message.
                                    if (!(result.equals("false")) && !(result.equals("true")))
                                        textView.setText(result);
                                    else
                                        textView.setText("مشکلی در روند رزرو رخ داده است لطفا دقایقی دیگر مجدد امتحان کنید");
                                }
                            }

                            @Override
                            public void onErrorResponse(String error) {
                                // A network error restores the content and re-enables the button
                                // without showing a dialog.
                                NewReservationActivity.this.findViewById(R.id.progressBar).setVisibility(View.GONE);
                                NewReservationActivity.this.findViewById(R.id.content).setVisibility(View.VISIBLE);
                                NewReservationActivity.this.findViewById(R.id.reserveButton).setEnabled(true);
                            }
                        }, TAG, ftId, userId);
                    }
                } else
                    Utils.customSnackBar(NewReservationActivity.this, findViewById(R.id.coordinatorLayout), "لطفا فایل مورد نظر را انتخاب کنید", BaseTransientBottomBar.LENGTH_LONG);
            }
        });
        // Asks for storage permissions with request code 1000 if either is missing;
        // onRequestPermissionsResult then opens the picker.
        findViewById(R.id.select_file_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isStoragePermissionGranted())
                    ActivityCompat.requestPermissions(NewReservationActivity.this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 1000);
                else
                    selectPhotos();
            }
        });
    }

    /**
     * Runs the image picker after TedPermission confirms write access. The picked URI goes through
     * getTokenHeaderRequest and uploadFile to the server.
     */
    private void selectPhotos() {
        checkPermission(new PermissionListener() {
            @Override
            public void onPermissionGranted() {
                // The sheet peeks at half the screen height and marks the previous pick as
                // selected.
                TedBottomPicker.with(NewReservationActivity.this)
                        .setPeekHeight(getResources().getDisplayMetrics().heightPixels / 2)
                        .setSelectedUri(selectedUri)
                        .show(new TedBottomSheetDialogFragment.OnImageSelectedListener() {
                    @Override
                    public void onImageSelected(final Uri uri, String caption) {
                        selectedUri = uri;
                        progressBar.setProgress(0);
                        // The name after the last slash is shown as the file name, e.g.
                        // "/storage/docs/scan.jpg" gives "scan.jpg".
                        final String path = uri.getPath();
                        if (path.length() > 0) {
                            int slashIndex = path.lastIndexOf("/");
                            uploadTv.setVisibility(View.VISIBLE);
                            uploadTv.setText(path.substring(slashIndex + 1));
                        }
                        long fileSizeLong = new File(path).length();
                        int fileSize = Integer.parseInt(String.valueOf(fileSizeLong / 1024));
                        // Starts the upload chain: first a token request, then uploadFile with the
                        // token.
                        getTokenHeaderRequest(selectedUri, caption);
                    }
                });
            }

            @Override
            public void onPermissionDenied(List<String> deniedPermissions) {
                // Lists the denied permission names in the toast.
                Toast.makeText(NewReservationActivity.this, "مجوز لازم صادر نشده است\n" + deniedPermissions.toString(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    String getTAG() {
        return TAG;
    }

    /**
     * Hides the content and disables reserving while the payment mode loads. If the insurance list
     * is not cached yet, it loads that list first and then calls itself again.
     */
    private void getPaymentMode() {
        findViewById(R.id.reserveButton).setEnabled(false);
        findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
        findViewById(R.id.content).setVisibility(View.GONE);
        if (AppController.getInstance().insurances == null) {
            Utils.getInsurances(new AsyncResponse<Void>() {
                @Override
                public void onResponse(Void result) {
                    // Calls itself again, now with the list cached, so the payment mode request
                    // goes out once.
                    getPaymentMode();
                }

                @Override
                public void onErrorResponse(String error) {
                    NewReservationActivity.this.findViewById(R.id.progressBar).setVisibility(View.GONE);
                }
            });
            // Stops here so no payment request is sent before the insurance list exists.
            return;
        }
        Trans.getPaymentMode(new AsyncResponse<String>() {
            @Override
            public void onResponse(String result) {
                Log.d("getPaymentMode", result);
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    insuranceExcluded = jsonObject.getBoolean("CExI");
                    onlinePayment = jsonObject.getString("paymentMode").equals("Online");
                    // The protocol request is chained here, so the rules and the enabled button
                    // only appear after the payment mode is known.
                    getNodeProtocol();
                } catch (JSONException e) {
                }
            }

            @Override
            public void onErrorResponse(String error) {
                NewReservationActivity.this.findViewById(R.id.progressBar).setVisibility(View.GONE);
                NewReservationActivity.this.findViewById(R.id.content).setVisibility(View.VISIBLE);
            }
        }, TAG, nodeId, userId);
    }

    /**
     * Fetches the center's protocol as a JSON array and shows its "fild_value" entries as a
     * numbered HTML list under a bold heading. It then sets the fixed rules text, enables
     * reserving, and shows the chosen insurance name.
     */
    private void getNodeProtocol() {
        Trans.getNodeProtocol(new AsyncResponse<String>() {
            @Override
            public void onResponse(String result) {
                Log.d("response", result);
                try {
                    JSONArray jsonArray = new JSONArray(result);
                    if (jsonArray.length() > 0) {
                        StringBuilder builder = new StringBuilder();
                        builder.append("<b>قوانین مرکز درمانی:</b>").append("<br>");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            // Numbers start at 1, and each entry ends with "<br>".
                            builder.append(i + 1).append(") ").append((jsonArray.getJSONObject(i)).getString("fild_value")).append("<br>");
                        }
                        // Removes the last four characters, the final "<br>"; e.g. two items end
                        // with "2) b" and not "2) b<br>".
                        builder.delete(builder.length() - 4, builder.length());
                        protocolTextView.setText(Html.fromHtml(builder.toString()));
                    } else {
                        // An empty array hides both the protocol text and its expand button.
                        protocolTextView.setVisibility(View.GONE);
                        findViewById(R.id.showFullProtocolButton).setVisibility(View.GONE);
                    }

                    ruleTextView.setText(Html.fromHtml("<b>" + "قوانین شفاداک:</b><br>" +
                            "قبل از رزرو وقت معاینه، موارد زیر را به دقت مطالعه فرمایید:<br>" +
                            "۱) ضروری است رزرو اینترنتی صرفاً با مشخصات و اطلاعات بیمار انجام شود. لذا هنگام ثبت " +
                            "مشخصات کاربری دقت شود که اطلاعات دفترچه بیمه متعلق به خود بیمار باشد.<br>" +
                            "۲) <font color='#ee4836'> در صورت مغایرت مشخصات ثبت شده، نوبت رزرو شده لغو و مبلغ پرداخت شده" +
                            " قابل عودت نخواهد بود.</font><br>" +
                            "۳) در صورت اجازه\u200cی لغو نوبت از طرف مرکز درمانی یا بیمارستان، امکان لغو نوبت" +
                            "<font color='#ee4836'> تا ۱ روز قبل</font> از زمان مراجعه امکان\u200cپذیر است. در" +
                            " صورت تمایل به لغو نوبت می\u200cتوانید از قسمت «رزروهای من» اقدام نمایید.<br>" +
                            "۴) توجه فرمایید در صورت<font color='#ee4836'> لغو</font> رزرو <font color='#ee4836'>از طرف" +
                            " کاربر، ۲۰% از مبلغ پرداخت شده کسر</font> و مابقی مبلغ به حساب کاربر عودت داده خواهد شد. " +
                            "مدت زمان بازگشت وجه تابع مقررات بانکی (بین ۲۴ تا ۷۲ ساعت) است.<br>" +
                            "۵) در صورت لغو نوبت از سوی مرکز درمانی، به شماره موبایل ثبت شده در حساب کاربری پیامک ارسال" +
                            " خواهد شد.<br>" +
                            "۶) رزرو نوبت در این مرکز درمانی به منزله داشتن نوبت ملاقات با پزشک در تاریخ مورد نظر است " +
                            "و شماره\u200cی نوبت در موقع مراجعه مشخص خواهد شد.<br>" +
                            "۷) در صورت رزرو نوبت و <font color='#ee4836'>عدم مراجعه بیش از ۲ بار، حساب کاربر مسدود</font> خواهد شد."));
                    // Reserving is enabled only once every load step has finished.
                    findViewById(R.id.reserveButton).setEnabled(true);
                    NewReservationActivity.this.findViewById(R.id.progressBar).setVisibility(View.GONE);
                    NewReservationActivity.this.findViewById(R.id.content).setVisibility(View.VISIBLE);
                    // The insurance-exclusion notice is only shown or hidden for online payment;
                    // otherwise it keeps its current visibility.
                    if (onlinePayment) {
                        ((TextView) NewReservationActivity.this.findViewById(R.id.insurance_support_excluded)).setVisibility(insuranceExcluded ? View.VISIBLE : View.GONE);
                    }
                    String insurance = "";
                    // Finds the name for insuranceId; the last match wins, and no match shows an
                    // empty name.
                    for (InsuranceModel i : AppController.getInstance().insurances) {
                        if (i.id == insuranceId)
                            insurance = i.name;
                    }
                    ((TextView) NewReservationActivity.this.findViewById(R.id.insurance_support_text)).setText("بیمه: " + insurance);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onErrorResponse(String error) {
                NewReservationActivity.this.findViewById(R.id.progressBar).setVisibility(View.GONE);
                NewReservationActivity.this.findViewById(R.id.content).setVisibility(View.VISIBLE);
            }
        }, TAG, nodeId);
    }

    /**
     * Opens the payment page for this slot and patient in a Custom Tab with the app colors and a
     * referrer naming this package.
     */
    public void purchase(long ftId, long uId) {
        try {
            CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
            builder.setToolbarColor(this.getResources().getColor(R.color.colorPrimary));
            builder.setShowTitle(true);
            builder.enableUrlBarHiding();
            builder.setSecondaryToolbarColor(this.getResources().getColor(R.color.colorPrimaryDark));
            CustomTabsIntent customTabsIntent = builder.build();
            customTabsIntent.intent.putExtra(Intent.EXTRA_REFERRER, Uri.parse("android-app://" + getPackageName()));
            // NEW_TASK is needed because the tab is launched from the application context and not
            // from this activity.
            customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            customTabsIntent.launchUrl(getApplicationContext(), Uri.parse("https://clinic-booking.example//fa/mobilePayment/" + ftId + "/" + uId));
            // The screen closes with RESULT_OK as soon as the tab opens, without waiting for the
            // payment outcome.
            setResult(RESULT_OK);
            finish();
        } catch (ActivityNotFoundException e) {
            // Reached when no app on the device can show web pages.
            Utils.customToast(this, "انجام عملیات پرداخت بدلیل عدم وجود امکان مرور وب در دستگاه شما امکان پذیر نیست.");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 0 is patient selection. A chosen patient loads the payment mode, and a cancel
        // closes the screen only if no patient was chosen before.
        if (requestCode == 0) {
            if (resultCode == RESULT_OK) {
                userId = data.getLongExtra("id", 0);
                insuranceId = data.getIntExtra("insuranceId", 0);
                insuranceNumber = data.getStringExtra("insuranceNumber");
                userName = data.getStringExtra("name");
                // A national code of exactly 10 characters marks a citizen; any other length sets
                // isForeigner.
                isForeigner = data.getStringExtra("codemeli").length() != 10;
                ((TextView) findViewById(R.id.userNameTextView)).setText("نام کاربر: " + userName);
                // A returned id of 0 means no usable patient, so the screen closes.
                if (userId == 0)
                    finish();
                else
                    getPaymentMode();
            } else if (userId == 0)
                finish();
        } else if (requestCode == 2) {
            // Code 2 is the insurance edit; on success the payment mode reloads, since insurance
            // can change the "CExI" answer.
            if (resultCode == RESULT_OK) {
                insuranceId = data.getIntExtra("insuranceId", -1);
                insuranceNumber = data.getStringExtra("insuranceNumber");
                getPaymentMode();
            }
        }
    }

    /**
     * Resolves the URI to a file path and stores the file as Base64 in encodedPdf. A path
     * containing "pdf" keeps its raw bytes, and any other path is decoded as an image and
     * re-encoded as JPEG at quality 100. It then sends the path, caption and token to
     * Trans.UploadFile on a new thread.
     */
    private void uploadFile(Uri fileUri, final String headerToken, final String caption) {
        FileUtils fileUtils = new FileUtils(NewReservationActivity.this);
        String path = fileUtils.getPath(fileUri);
        if (path != null && path.contains("pdf")) {
            try {
                InputStream inputStream = getContentResolver().openInputStream(fileUri);
                ByteArrayOutputStream pdfOut = new ByteArrayOutputStream();
                // Copies the stream in 8 KB chunks until read returns -1 at end of stream.
                byte[] buffer = new byte[8192];
                int read;
                try {
                    while ((read = inputStream.read(buffer)) != -1)
                        pdfOut.write(buffer, 0, read);
                } finally {
                    // Closes the input stream even when a read fails.
                    inputStream.close();
                }
                encodedPdf = Base64.encodeToString(pdfOut.toByteArray(), Base64.DEFAULT);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else if (path != null) {
            try {
                bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), fileUri);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                byte[] imageBytes = baos.toByteArray();
                encodedPdf = Base64.encodeToString(imageBytes, Base64.DEFAULT);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            Toast.makeText(this, "فایلی انتخاب نشده است.", Toast.LENGTH_LONG).show();
        }
        // The upload call runs off the UI thread; each callback switches back with runOnUiThread
        // before touching views or uploaded.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Double quotes are stripped from the token, e.g. "abc" in quotes becomes abc.
                    Trans.UploadFile(ftId, userId, headerToken.replace("\"", ""), path, caption, new AsyncResponse<String>() {
                        @Override
                        public void onResponse(String result) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Only a reply containing "200" or "201" unlocks reserving.
                                    uploaded = result.contains("200") || result.contains("201");
                                    my_progressBar.setVisibility(View.GONE);
                                    // Success is judged by the response text containing "200" or
                                    // "201". Any other text is shown as an error and leaves
                                    // uploaded false.
                                    if (result.contains("200") || result.contains("201"))
                                        Utils.customSuccessSnackBar(NewReservationActivity.this, findViewById(R.id.coordinatorLayout), "فایل آپلود شد.", BaseTransientBottomBar.LENGTH_LONG);
                                    else {
                                        Utils.customSnackBar(NewReservationActivity.this, findViewById(R.id.coordinatorLayout),
                                                "خطایی رخ داده است. مجدد امتحان کنید", BaseTransientBottomBar.LENGTH_LONG);
                                    }
                                }
                            });
                        }

                        @Override
                        public void onErrorResponse(final String error) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // A failed upload blocks reserving again until a later upload
                                    // succeeds.
                                    uploaded = false;
                                    my_progressBar.setVisibility(View.GONE);
                                    // The retry action reruns the whole token and upload chain for
                                    // the same file.
                                    Utils.customSnackBarForServerError(NewReservationActivity.this, findViewById(R.id.coordinatorLayout), error, BaseTransientBottomBar.LENGTH_INDEFINITE, "تلاش دوباره", new Callable() {
                                        @Override
                                        public Object call() throws Exception {
                                            if (fileUri != null)
                                                getTokenHeaderRequest(fileUri, caption);
                                            return null;
                                        }
                                    });
                                }
                            });
                        }
                    }, new UploadProgressListener() {
                        @Override
                        public void onStartProgress(Boolean started) {
                        }

                        @Override
                        public void onProgress(int progress) {
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * True only when both storage read and write permissions are granted.
     */
    public boolean isStoragePermissionGranted() {
        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            Log.v(TAG, "Permission is granted");
            return true;
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // Only the first grant result is checked, which is write access in the order requested
            // on the file button.
            case 1000: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    selectPhotos();
                else
                    Toast.makeText(this, "لطفا مجوز خواسته شده را صادر کنید...", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Shows the upload spinner and asks the server for a token; on success it hands the token to
     * uploadFile. On failure a lasting snackbar offers a retry with the same file and caption.
     */
    private void getTokenHeaderRequest(final Uri path, final String caption) {
        my_progressBar.setVisibility(View.VISIBLE);
        Trans.getTokenHeader(NewReservationActivity.this, new AsyncResponse<String>() {
            @Override
            public void onResponse(String result) {
                String tokenHeader = result.toString();
                uploadFile(path, tokenHeader, caption);
            }

            @Override
            public void onErrorResponse(String error) {
                my_progressBar.setVisibility(View.GONE);
                Utils.customSnackBar(NewReservationActivity.this, findViewById(R.id.coordinatorLayout),
                        "خطای سروری رخ داده است", BaseTransientBottomBar.LENGTH_INDEFINITE,
                        "تلاش دوباره", new Callable() {
                            @Override
                            public Object call() throws Exception {
                                if (path != null)
                                    getTokenHeaderRequest(path, caption);
                                return null;
                            }
                        });
            }
        }, TAG);
    }

    /**
     * Asks TedPermission for write access only; the listener opens the picker if granted or lists
     * the denied permissions.
     */
    private void checkPermission(PermissionListener permissionListener) {
        TedPermission.create()
                .setPermissionListener(permissionListener)
                .setDeniedMessage("لطفا از قسمت تنظیمات مجوز دوربین را فعال کنید در غیر اینصورت نمی توانید از این امکانات استفاده کنید")
                .setPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .check();
    }
}
