/*
 * Runs the screen for adding or editing a medicine. It collects the name, type, description, start
 * date, duration, dose times and one of four repeat modes (daily, weekly, interval or cycle),
 * stores one tbl_madicine row, and expands the schedule into tbl_time_notifi reminder rows.
 * doseTimes is the shared list of dose slots: generateTimeSlots, updateTimeSlots and
 * rebuildTimeList build it, and the insert methods read it, while radioDayType picks which save
 * path runs. A save passes through saveByRepeatMode, a mode-specific check and an insert method,
 * which calls showNextReminder to arm an exact alarm for the earliest pending reminder and then
 * finishes the screen. An edit loads the stored row into the form, saves a new row, and then
 * deletes the old one together with its reminders.
 */
package com.example.myapplication;

import android.animation.Animator;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.InsetDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.example.myapplication.adapter.EntryAdapter;
import com.example.myapplication.broadcast.BootCompletedReceiver;
import com.github.stephenvinouze.materialnumberpickercore.MaterialNumberPicker;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The launching intent must carry a "val" extra. "update" loads the medicine named by the "id"
 * extra and deletes it after a successful save. "empety" lets the first repeat selection generate
 * default dose slots. Any other value opens the form with neither behaviour. isNameAvailable also
 * reads "id" and falls back to -1 when it is absent.
 */
public class AddMedicinActivity extends AppCompatActivity {
    ImageView dailyIcon;
    ImageView weeklyIcon;
    ImageView intervalIcon;
    ImageView cycleIcon;
    TextView startDateText;
    ImageView saveIcon;
    ImageView backIcon;
    ImageView photoPreview;
    ImageView photoView;
    RelativeLayout intervalLayout;
    LinearLayout weeklyLayout;
    RelativeLayout cycleLayout;
    RelativeLayout timesLayout;
    /**
     * Static so that the static showTimePicker can reach it. bindViews reassigns it on each new
     * instance of the screen, so it always refers to the views of the instance created most
     * recently.
     */
    static RelativeLayout timePickerLayout;
    /**
     * Most database methods replace this with a new DatabaseHelper before using it, so no method
     * should rely on the instance that another method left behind.
     */
    com.example.myapplication.DatabaseHelper databaseHelper;
    EditText intervalEditText;
    TextView dayCountText;
    EditText nameEditText;
    EditText descriptionEditText;
    EditText durationEditText;
    Spinner typeSpinner;
    TextView stopDateText;
    Spinner periodSpinner;
    Spinner repeatSpinner;
    /**
     * Parallel lists filled by queueReminders, with one entry per medicine due at the next
     * reminder time, and sent whole in the alarm intent. showNextReminder replaces all four with
     * empty lists before each pass; queueReminders only appends to them and never creates them.
     */
    List<String> medicineNames, medicineDescriptions;
    /**
     * medicineIds holds tbl_madicine ids, and repeatModes holds the tbl_time_notifi row id of each
     * collected reminder, as passed to queueReminders.
     */
    List<Integer> medicineIds, repeatModes;
    /**
     * Holds an index into minuteOptions, not a minute. The apply button turns it back into the
     * displayed string before passing it to updateTimeSlots.
     */
    static MaterialNumberPicker minutePicker;
    /**
     * Holds an index into hourOptions. That array runs from 0 to 23 in steps of 1, so the index
     * equals the hour.
     */
    static MaterialNumberPicker hourPicker;
    Button applyTimePickerButton;
    Button dismissTimePickerButton;
    Spinner intervalUnitSpinner;
    CheckBox saturdayCheckBox;
    CheckBox fridayCheckBox;
    CheckBox sundayCheckBox;
    CheckBox mondayCheckBox;
    CheckBox tuesdayCheckBox;
    CheckBox wednesdayCheckBox;
    CheckBox thursdayCheckBox;
    CheckBox alarmCheckBox;
    /**
     * Selects the save path in saveByRepeatMode: 1 daily, 2 weekly, 3 interval, 4 cycle.
     */
    int radioDayType = 1;
    TextView intervalDaysText;
    TextView cycleIntervalText;
    EditText cycleCountEditText;
    EditText cycleIntervalEditText;
    EditText cycleDurationEditText;
    TextView cycleDurationText;
    Spinner cycleIntervalSpinner;
    Spinner cycleDurationSpinner;
    Button confirmImageButton;
    Button changeImageButton;
    Button cameraButton;
    Button galleryButton;
    Button cancelButton;
    TextView cycleCountText;
    /**
     * One entry per dose slot; the save methods multiply these by the day count to produce
     * reminder rows.
     */
    List<DoseTime> doseTimes = new ArrayList<DoseTime>();
    TextView summaryText;
    RelativeLayout photoPickerLayout;
    RelativeLayout photoChoiceLayout;
    RelativeLayout photoPreviewLayout;

    TextView statusText;
    Intent launchIntent;
    /**
     * All four entries are checked together before the camera, the gallery, a save or a photo
     * load. A single denial blocks the action and leads to checkPermissions. The order matters
     * only for the index-based checks that read the entries one by one.
     */
    String[] requiredPermissions = {"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE",
            "com.android.alarm.permission.SET_ALARM", "android.permission.CAMERA"};
    /**
     * onRequestPermissionsResult compares against this value, so results from any other request do
     * nothing there.
     */
    int permissionRequestCode = 100;
    /**
     * Holds the cropped image decoded in onActivityResult. confirmImageButton shows it in
     * photoPreview whenever cropBitmap is null.
     */
    Bitmap capturedBitmap;
    Bitmap cropBitmap;
    ProgressBar progressBar;
    /**
     * Scratch object for loadMedicineForEdit. Each cursor row gets a new instance, which is
     * appended to medicineRecords.
     */
    Medicine selectedMedicine;
    /**
     * medicineTypes, periodUnits and intervalLabels are assigned in onCreate and feed the spinner
     * adapters that setRepeatMode builds.
     */
    String[] medicineTypes;
    String[] periodUnits;
    String[] intervalLabels;
    /**
     * Static display strings for the hour and minute pickers, assigned in onCreate. showTimePicker
     * and the apply button both read them.
     */
    public static String[] hourOptions;
    public static String[] minuteOptions;
    /**
     * Reused for every row in rescheduleReminders; only the values of the current row matter.
     */
    MedicineAlarm reminderRecord;
    /**
     * Filled by loadMedicineForEdit. Every reader uses only element 0, so the list is expected to
     * hold exactly the medicine being edited.
     */
    List<Medicine> medicineRecords;
    TextView hintLabel;
    /**
     * Assigned at the end of onCreate and used both to cancel old alarms and to arm new ones.
     */
    AlarmManager alarmManager;
    /**
     * Holds the PendingIntent of the alarm that scheduleAlarm armed last; each new alarm
     * overwrites it.
     */
    PendingIntent pendingAlarmIntent;

    RecyclerView timeRecyclerView;
    /**
     * Rebuilt from doseTimes after every change to the list, rather than notified of the change.
     */
    EntryAdapter timeAdapter;

    /**
     * Shared by the start and stop pickers. Each open replaces it with a new dialog.
     */
    com.mohamadamin.persianmaterialdatetimepicker.date.DatePickerDialog datePickerDialog;
    int pendingAction = 0;// 1=camera, 2=gallery, 3=save
    /**
     * Holds the default first dose time of the most recent repeatSpinner selection.
     */
    String pendingTime = "";
    /**
     * The repeat mode last passed to setRepeatMode. repeatInfoButton shows the info dialog for
     * this mode.
     */
    int infoRepeatMode = 0;

    /**
     * Decides whether a repeatSpinner selection replaces doseTimes with default slots. The
     * repeatSpinner listener in setRepeatMode changes its value.
     */
    boolean isEmptyMode = false;
    /**
     * Refreshed each time a date picker opens and used as that picker's minimum date, so the user
     * cannot pick a past day.
     */
    com.mohamadamin.persianmaterialdatetimepicker.utils.PersianCalendar today;

    /**
     * Reached whenever the camera, the gallery, a save or a photo load finds a permission missing.
     * Both branches end in requestPermissions; the rationale dialog only adds an explanation
     * first. Its cancel button leaves pendingAction as the caller set it, so a later grant still
     * replays that action.
     */
    private void checkPermissions() {
        // Shows the explanation dialog if the system reports a rationale for any of the four
        // permissions; otherwise it requests them directly.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, requiredPermissions[0])
                || ActivityCompat.shouldShowRequestPermissionRationale(this, requiredPermissions[1])
                || ActivityCompat.shouldShowRequestPermissionRationale(this, requiredPermissions[2])
                || ActivityCompat.shouldShowRequestPermissionRationale(this, requiredPermissions[3])) {
            new AlertDialog.Builder(this)
                    .setTitle("درخواست مجوز")
                    .setMessage("برای دسترسی به دوربین و اعلان گوشی باید مجوز را تایید کنید")
                    .setPositiveButton("تایید", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            requestPermissions();
                        }
                    })
                    .setNegativeButton("لغو", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .create().show();
        } else {
            requestPermissions();
        }
    }

    /**
     * Compresses the preview bitmap to the path from getImageFilePath, which is named after the
     * newest tbl_madicine id, so this must run after the insert. With no image in photoPreview the
     * call throws, and the outer catch skips the write.
     */
    private void saveImageToFile() {
        try {
            // Both casts happen on this line. A drawable that is not a BitmapDrawable also throws,
            // and the outer catch skips it without a message.
            if (((BitmapDrawable) photoPreview.getDrawable()).getBitmap() != null) {
                Bitmap imgBitmap = ((BitmapDrawable) photoPreview.getDrawable()).getBitmap();
                FileOutputStream os;
                try {
                    // getImageFilePath creates the folder if it is missing and names the file
                    // after the newest tbl_madicine id. A failed open only shows a toast, and the
                    // stream serves this single compress call.
                    os = new FileOutputStream(getImageFilePath());
                    // The bytes written are PNG even though the path ends in .jpg.
                    // BitmapFactory.decodeFile in loadMedicineForEdit detects the format from the
                    // data, so the file still loads. PNG is lossless, so the quality argument has
                    // no effect.
                    imgBitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    Toast.makeText(this, "ذخیره سازی عکس ناموفق بود!", Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * Converts a reminder's "y/m/d" Persian date and "H:mm" time to epoch milliseconds in the
     * default time zone.
     */
    private long reminderTimeMillis(com.example.myapplication.MedicineAlarm alarm) {
        // The date must split into three parts and the time into at least two. A malformed row
        // throws here, and rescheduleReminders has no catch around this call.
        String[] dateParts = alarm.getDate().split("/");
        String[] timeParts = alarm.getTime().split(":");
        // DateHolder converts in place: after persianToGregorian, its getters return the Gregorian
        // year, month and day.
        DateHolder dh = new DateHolder();
        dh.persianToGregorian(Integer.parseInt(dateParts[0]),
                Integer.parseInt(dateParts[1]),
                Integer.parseInt(dateParts[2]));

        // Only year, month, day, hour and minute are set, so seconds and milliseconds keep the
        // values of the moment this runs.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, dh.getYear());
        // Calendar.MONTH is zero-based.
        calendar.set(Calendar.MONTH, dh.getMonth() - 1);
        calendar.set(Calendar.DAY_OF_MONTH, dh.getDay());
        calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(timeParts[0]));
        calendar.set(Calendar.MINUTE, Integer.parseInt(timeParts[1]));
        return calendar.getTimeInMillis();
    }

    /**
     * Converts the reminder's date and time and arms an exact wake-up alarm for
     * BootCompletedReceiver, carrying the collected medicine lists.
     */
    private void scheduleAlarm(String date_n, String time, int medicineId, long tim_n, int notifId, int lenth) {
        // date_n is the Persian y/m/d date of the reminder row and time is its H:mm. Both are
        // parsed the same way as in reminderTimeMillis.
        String[] myDate = date_n.split("/");
        String[] myTime = time.split(":");
        DateHolder dateHolder = new DateHolder();
        dateHolder.persianToGregorian(
                Integer.parseInt(myDate[0]),
                Integer.parseInt(myDate[1]),
                Integer.parseInt(myDate[2]));

        Calendar readyToRemaindDate = Calendar.getInstance();
        readyToRemaindDate.set(Calendar.YEAR, dateHolder.getYear());
        readyToRemaindDate.set(Calendar.MONTH, dateHolder.getMonth() - 1);
        readyToRemaindDate.set(Calendar.DAY_OF_MONTH, dateHolder.getDay());
        readyToRemaindDate.set(Calendar.HOUR_OF_DAY, Integer.parseInt(myTime[0]));
        readyToRemaindDate.set(Calendar.MINUTE, Integer.parseInt(myTime[1]));

        // Only reminders that are still in the future get an alarm
        long millis = System.currentTimeMillis();
        if (millis <= readyToRemaindDate.getTimeInMillis()) {
            // One broadcast carries every medicine collected for this date and time. The four
            // lists travel as Serializable extras, and "count" tells the receiver how many entries
            // each one holds.
            Intent intent = new Intent(this, BootCompletedReceiver.class);
            intent.putExtra("name", (Serializable) medicineNames);
            // The Persian date string of the reminder, sent under the "startDate" key.
            intent.putExtra("startDate", date_n);
            intent.putExtra("desc", (Serializable) medicineDescriptions);
            intent.putExtra("id", (Serializable) medicineIds);
            intent.putExtra("m_id", (Serializable) repeatModes);
            // notifId is the tbl_time_notifi row id of the reminder that completed the lists,
            // which is the last row of the rescheduleReminders cursor.
            intent.putExtra("notifId", notifId);
            intent.putExtra("count", lenth);
            intent.putExtra("time", time);
            // The request code is notifId, so a later alarm built with the same id updates this
            // PendingIntent's extras (FLAG_UPDATE_CURRENT) instead of adding a second one. Extras
            // are not part of PendingIntent identity, which is why rescheduleReminders can cancel
            // it with a bare intent and the same code.
            pendingAlarmIntent = PendingIntent.getBroadcast(this, notifId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            // The future check above uses the time rebuilt from date_n and time, while the alarm
            // fires at tim_n. rescheduleReminders derives both from the same reminder row, so they
            // agree.
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, tim_n, pendingAlarmIntent);
        }
    }

    /**
     * Only modes 1 to 4 show a dialog; any other value shows nothing.
     */
    private void showDosageInfo(int repeatMode) {
        // Each case passes the same text resource for all six rows, so the four dialogs differ
        // only in their icon.
        switch (repeatMode) {
            case 1:
                createInfoDialog(R.drawable.ic_daily_info,
                        R.string.mode_info_text, R.string.mode_info_text, R.string.mode_info_text,
                        R.string.mode_info_text, R.string.mode_info_text, R.string.mode_info_text).show();
                break;
            case 2:
                createInfoDialog(R.drawable.ic_weekly_info,
                        R.string.mode_info_text, R.string.mode_info_text, R.string.mode_info_text,
                        R.string.mode_info_text, R.string.mode_info_text, R.string.mode_info_text).show();
                break;
            case 3:
                createInfoDialog(R.drawable.ic_interval_info,
                        R.string.mode_info_text, R.string.mode_info_text, R.string.mode_info_text,
                        R.string.mode_info_text, R.string.mode_info_text, R.string.mode_info_text).show();
                break;
            case 4:
                createInfoDialog(R.drawable.ic_cycle_info,
                        R.string.mode_info_text, R.string.mode_info_text, R.string.mode_info_text,
                        R.string.mode_info_text, R.string.mode_info_text, R.string.mode_info_text).show();
                break;
        }
    }

    /**
     * Uses the static views and option arrays set by bindViews and onCreate, so it works only
     * after those have run. The picker values are indexes into hourOptions and minuteOptions.
     */
    public static void showTimePicker() {
        // The range and labels are reset on every open. The maximum is the array length minus 1,
        // so each index from 0 to the maximum has exactly one label.
        minutePicker.setMinValue(0);
        minutePicker.setMaxValue(minuteOptions.length - 1);
        minutePicker.setDisplayedValues(minuteOptions);
        // Wrapping lets the wheel roll from the last label back to the first, for example from 23
        // to 00 on the hour wheel.
        minutePicker.setWrapSelectorWheel(true);
        hourPicker.setMinValue(0);
        hourPicker.setMaxValue(hourOptions.length - 1);
        hourPicker.setDisplayedValues(hourOptions);
        hourPicker.setWrapSelectorWheel(true);
        // The layout is shown at alpha 0 and then animated upward, which fades it in.
        timePickerLayout.setVisibility(View.VISIBLE);
        timePickerLayout.setAlpha(0.0f);
        // animate() returns the same ViewPropertyAnimator each time, and its listener stays
        // attached until replaced. Every fade therefore installs its own listener; otherwise a
        // fade-out's listener would hide the layout at the end of a fade-in.
        timePickerLayout.animate().alpha(2.0f).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The end handler leaves visibility alone, so the overlay stays up until apply,
                // cancel or back hides it.
                timePickerLayout.clearAnimation();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    /**
     * 7 becomes "07"; two-digit values are returned unchanged.
     */
    private String padTwoDigits(int number) {
        String value = String.valueOf(number);
        if (value.length() == 1) {
            value = "0" + value;
        }
        return value;
    }

    /**
     * Adds days to a "y/m/d" Persian date by converting to Gregorian, shifting, and converting
     * back. The result is unpadded (month 5 is written "5"). An empty baseDate passes zeros to
     * persianToGregorian.
     */
    private String addDaysToDate(int days, String baseDate) {
        int year = 0;
        int month = 0;
        int day = 0;
        if (baseDate.length() > 0) {
            // Each part is read with Integer.parseInt, which accepts both ASCII and Persian
            // digits, so callers may pass the date in either form.
            String[] dateParts = baseDate.split("/");
            year = Integer.parseInt(dateParts[0]);
            month = Integer.parseInt(dateParts[1]);
            day = Integer.parseInt(dateParts[2]);
        }

        DateHolder holder = new DateHolder();
        holder.persianToGregorian(year, month, day);

        // getInstance starts at the current time. The three sets below replace only the date, and
        // the hour set further down replaces the hour.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, holder.getYear());
        calendar.set(Calendar.MONTH, holder.getMonth() - 1);
        calendar.set(Calendar.DAY_OF_MONTH, holder.getDay());
        // Calendar is lenient by default, so an hour of days*24 rolls forward. For example, days 3
        // sets hour 72, which lands three days later at hour 0. Only the date is read back, so the
        // leftover minutes do not matter.
        calendar.set(Calendar.HOUR_OF_DAY, days * 24);

        // getTimeInMillis turns the overflowing hour into a real instant, and the copy then reads
        // the normalized year, month and day from it.
        Calendar updatedCalendar = Calendar.getInstance();
        updatedCalendar.setTimeInMillis(calendar.getTimeInMillis());

        // Calendar.MONTH is zero-based, hence the +1 before converting back. DATE is the same
        // field as DAY_OF_MONTH.
        holder.gregorianToPersian(updatedCalendar.get(Calendar.YEAR),
                updatedCalendar.get(Calendar.MONTH) + 1,
                updatedCalendar.get(Calendar.DATE));

        // For example, the last day of a 30-day Persian month plus 1 gives the first day of the
        // next month, written with no zero padding, such as "y/7/1".
        return holder.getYear() + "/" + holder.getMonth() + "/" + holder.getDay();
    }

    /**
     * Builds the dialog but does not show it; callers call show(). Row 1 takes headerRes and rows
     * 2 to 6 take body1Res to body5Res, and each row is checked on its own for an empty string.
     */
    private AlertDialog createInfoDialog(int iconRes, int headerRes,
                                         int body1Res, int body2Res,
                                         int body3Res, int body4Res, int body5Res) {
        // Inflated without a parent, so the layout gets its size from the dialog window once
        // setView attaches it.
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_info, null);
        ((ImageView) dialogView.findViewById(R.id.dialogIcon))
                .setImageDrawable(getResources().getDrawable(iconRes));
        TextView headerTextView = (TextView) dialogView.findViewById(R.id.dialogLine1);
        TextView body1TextView = (TextView) dialogView.findViewById(R.id.dialogLine2);
        TextView body2TextView = (TextView) dialogView.findViewById(R.id.dialogLine3);
        TextView body3TextView = (TextView) dialogView.findViewById(R.id.dialogLine4);
        TextView body4TextView = (TextView) dialogView.findViewById(R.id.dialogLine5);
        TextView body5TextView = (TextView) dialogView.findViewById(R.id.dialogLine6);

        // A row whose string resource is empty is hidden.
        if (getString(headerRes).length() == 0) dialogView.findViewById(R.id.dialogRow1).setVisibility(View.GONE);
        if (getString(body1Res).length() == 0) dialogView.findViewById(R.id.dialogRow2).setVisibility(View.GONE);
        if (getString(body2Res).length() == 0) dialogView.findViewById(R.id.dialogRow3).setVisibility(View.GONE);
        if (getString(body3Res).length() == 0) dialogView.findViewById(R.id.dialogRow4).setVisibility(View.GONE);
        if (getString(body4Res).length() == 0) dialogView.findViewById(R.id.dialogRow5).setVisibility(View.GONE);
        if (getString(body5Res).length() == 0) dialogView.findViewById(R.id.dialogRow6).setVisibility(View.GONE);

        // Hidden rows still receive their text; only the row containers are hidden.
        headerTextView.setText(headerRes);
        body1TextView.setText(body1Res);
        body2TextView.setText(body2Res);
        body3TextView.setText(body3Res);
        body4TextView.setText(body4Res);
        body5TextView.setText(body5Res);

        AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        ColorDrawable colorDrawable = new ColorDrawable(0);
        // Transparent background inset 30 pixels on each side, so the dialog content does not
        // touch the window edges.
        InsetDrawable insetDrawable = new InsetDrawable(colorDrawable, 30, 30, 30, 30);
        dialog.getWindow().setBackgroundDrawable(insetDrawable);
        // Cancelable, so the back key closes the dialog.
        dialog.setCancelable(true);
        dialog.setView(dialogView);
        return dialog;
    }

    /**
     * Registers the notification channel with id notifyAlarm; the name and description are the two
     * strings below.
     */
    private void createNotificationChannel2() {
        // NotificationChannel exists only from API 26 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = "AlarmReminder";
            String description = "channel for reminder reserve times";
            // High importance lets notifications on this channel make a sound and appear as
            // heads-up alerts.
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel("notifyAlarm", name, importance);
            channel.setDescription(description);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Returns the image path for the medicine inserted most recently. saveImageToFile uses this
     * method, and loadMedicineForEdit builds the same path from a known id, so the two must keep
     * the same folder and naming.
     */
    private String getImageFilePath() {
        // The folder sits in the root of shared external storage and is created on first use.
        File imagesFolder = new File(Environment.getExternalStorageDirectory().getPath(), "bravalia");
        if (!imagesFolder.exists()) {
            imagesFolder.mkdirs();
        }

        // If the id query fails, imageId stays 0 and the file is named 0.jpg.
        int imageId = 0;
        try {
            // Only the first row in descending order is read, which is the highest id.
            Cursor c = databaseHelper.query("SELECT id FROM tbl_madicine ORDER BY id DESC LIMIT 1");
            c.moveToFirst();
            imageId = c.getInt(0);
            databaseHelper.close();
        } catch (Exception e) {

        }
        return (imagesFolder.getAbsolutePath()) + "/" + imageId + ".jpg";
    }

    /**
     * Sends all four permissions in one request. The outcome arrives in onRequestPermissionsResult
     * under permissionRequestCode.
     */
    private void requestPermissions() {

        ActivityCompat.requestPermissions(this, requiredPermissions, permissionRequestCode);
    }

    /**
     * Fills the repeat option, duration, period unit, stop date and dose list from
     * medicineRecords.get(0). loadMedicineForEdit calls it after setRepeatMode, so each spinner
     * already has the adapter whose positions are matched here.
     */
    public void populateForm() {
        /* Load existing medicine data into UI fields for editing */
        for (int i = 0; i < 6; i++) {
            if (intervalLabels[i].equals(medicineRecords.get(0).repeatType)) {
                repeatSpinner.setSelection(i);
            }
        }

        // Writing the duration fires its watcher, which recomputes stopDateText using the unit
        // periodSpinner shows at this moment. The stored stop date, set two steps below, then
        // replaces that result.
        durationEditText.setText(DigitConverter.toPersianDigits(String.valueOf(medicineRecords.get(0).dayLength)));
        // Positions follow periodUnits: 0 day, 1 month, 2 year. A stored value that matches none
        // keeps the current selection.
        for (int p = 0; p < periodUnits.length; p++) {
            if (periodUnits[p].equals(medicineRecords.get(0).periodType)) {
                periodSpinner.setSelection(p);
            }
        }
        // stopDate is stored with ASCII digits, and dateToPersian converts it for display.
        stopDateText.setText(DigitConverter.dateToPersian(medicineRecords.get(0).stopDate));

        // Runs last so that the list shows the times restored from repettime.
        rebuildTimeList();
    }

    /**
     * Replaces doseTimes with the entries parsed from medicineRecords.get(0).repeatTime and
     * rebinds the list. Each entry needs at least three ';' parts, or the parse throws and the
     * fallback runs.
     */
    public void rebuildTimeList() {
        doseTimes = new ArrayList<>();
        String[] singleLists;
        String[] splitResult;
        try {
            // Every restored dose gets the start date, or today's date when none is set.
            singleLists = medicineRecords.get(0).repeatTime.split(",");
            for (int i = 0; i < singleLists.length; i++) {
                // The parts are time, count and type, in the order the insert methods write them.
                splitResult = singleLists[i].split(";");
                DoseTime doseTime = new DoseTime();
                // The time is kept as stored, with ASCII digits and an unpadded hour such as 7:00.
                doseTime.time = splitResult[0];
                doseTime.count = splitResult[1];
                doseTime.type = splitResult[2];
                if (startDateText.getText().toString().length() > 0) {
                    // dateToEnglish converts the Persian digits of the displayed start date, so
                    // every dose date uses ASCII digits, the form the insert methods split and
                    // parse.
                    String convertedDate = DigitConverter.dateToEnglish(startDateText.getText().toString());
                    doseTime.date = convertedDate;
                } else {
                    com.mohamadamin.persianmaterialdatetimepicker.utils.PersianCalendar today = CalendarUtils.today();
                    // getPersianMonth is zero-based, hence the +1. The same correction appears
                    // wherever this class builds today's date.
                    doseTime.date = today.getPersianYear() + "/" + (today.getPersianMonth() + 1) + "/" + today.getPersianDay();
                }
                doseTimes.add(doseTime);
            }
        } catch (Exception e) {
            // Fallback that reads the whole field as a single entry.
            String[] splitResult2 = medicineRecords.get(0).repeatTime.split(";");
            DoseTime doseTime = new DoseTime();
            doseTime.time = splitResult2[0];
            doseTime.count = splitResult2[1];
            doseTime.type = splitResult2[2];

            if (startDateText.getText().toString().length() > 0) {
                String convertedDate2 = DigitConverter.dateToEnglish(startDateText.getText().toString());
                doseTime.date = convertedDate2;
            } else {
                com.mohamadamin.persianmaterialdatetimepicker.utils.PersianCalendar today2 = CalendarUtils.today();
                doseTime.date = today2.getPersianYear() + "/" + (today2.getPersianMonth() + 1) + "/" + today2.getPersianDay();
            }
            doseTimes.add(doseTime);
        }
        // A fresh layout manager and adapter are installed on every call. doseTimes was replaced
        // with a new list above, and the previous adapter still holds the old list, so notifying
        // it would show stale rows.
        timeRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        timeAdapter = new EntryAdapter(this, doseTimes);
        timeRecyclerView.setAdapter(timeAdapter);
        timeRecyclerView.setItemAnimator(new DefaultItemAnimator());
        // No recycled views of type 0 are kept, so each row gets a fresh view holder.
        timeRecyclerView.getRecycledViewPool().setMaxRecycledViews(0, 0);
    }

    /**
     * Re-arms every pending reminder (status 1, stat 0) at exactly this date and time. englishDate
     * must be yyyy-MM-dd and time must be HH:mm to match how date_en and tim_n are stored.
     */
    public void rescheduleReminders(String englishDate, String time) {
        // Both values come from the row that showNextReminder found, so at least that row matches.
        // Any other pending row stored with the same date_en and tim_n matches too, and all of
        // them go into one alarm.
        Cursor remindersCursor = databaseHelper.query(
                "select * from tbl_time_notifi where "
                        + "(date(date_en)==date('" + englishDate
                        + "') and time(tim_n)==time('" + time + "'))and status==1 and stat==0 ORDER BY date(date_en),time(tim_n)");
        if (remindersCursor != null) {
            while (remindersCursor.moveToNext()) {
                // A new MedicineAlarm per row. Columns are read by position: 0 id, 1 medicine id,
                // 2 time, 3 Persian date, 4 status, 5 stat and 6 Gregorian date.
                reminderRecord = new com.example.myapplication.MedicineAlarm();
                reminderRecord.setId(remindersCursor.getInt(0));
                reminderRecord.setMedicineId(remindersCursor.getInt(1));
                reminderRecord.setTime(remindersCursor.getString(2));
                reminderRecord.setDate(remindersCursor.getString(3));
                reminderRecord.setStatus(remindersCursor.getInt(4));
                reminderRecord.setStat(remindersCursor.getInt(5));
                reminderRecord.setDateEn(remindersCursor.getString(6));

                // The getSystemService call inside returns the same system service, so the field
                // keeps an equivalent value. The cancel removes any alarm armed earlier under this
                // row's id.
                if (alarmManager != null) {
                    alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
                    Intent intent = new Intent(getApplicationContext(), BootCompletedReceiver.class);
                    // For cancel to find the earlier alarm, only the target component and the
                    // request code have to match; the extras set in scheduleAlarm are ignored in
                    // that match.
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), reminderRecord.id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    alarmManager.cancel(pendingIntent);
                }
                // The row id goes in as repeatModeId. Through queueReminders it also becomes the
                // request code of the alarm this pass arms.
                queueReminders(
                        remindersCursor.getInt(0),
                        reminderRecord.medicineId,
                        reminderRecord.getDate(),
                        reminderRecord.getTime(),
                        reminderTimeMillis(reminderRecord),
                        remindersCursor.getCount()
                );
            }
        }
    }

    /**
     * Replaces doseTimes with count evenly spaced slots that start at initialTime. Each slot has
     * count "1", the given type, and the start date (or today). initialTime must contain a colon:
     * the length check only guards the picker update, and the parse below still needs both parts.
     */
    public void generateTimeSlots(int index, String type, String initialTime) {
        String[] splitResult = null;
        // The pickers hold indexes. The hour index equals the hour, and every default from
        // repeatSpinner has minute 00, which is index 0 of minuteOptions.
        if (initialTime.length() > 0) {
            splitResult = initialTime.split(":");
            int minute = Integer.parseInt(splitResult[1]);
            int hour = Integer.parseInt(splitResult[0]);
            minutePicker.setValue(minute);
            hourPicker.setValue(hour);
        }
        // Maps spinner position to slots per day. Positions 0 to 3 give 1 to 4 slots, 4 gives 6
        // and 5 gives 8, matching the order of intervalLabels.
        int count = index + 1;
        if (index == 4) {
            count++;
        }
        if (index == 5) {
            count+=2;
        }
        // The list is cleared in place, so the current adapter sees an empty list until the new
        // adapter is set below.
        doseTimes.clear();

        splitResult = initialTime.split(":");
        // The gap between slots is 24/count hours. For example, position 4 starting at 3:00 has a
        // step of 4 and gives 3, 7, 11, 15, 19 and 23; position 5 from 2:00 with a step of 3 ends
        // at 23.
        int step = 24 / count;
        // For example, position 2 starting at 7:00 has a step of 8 and gives 7:00, 15:00 and
        // 23:00. Position 0 starting at 11:00 has a step of 24 and gives a single slot.
        int hour = Integer.parseInt(splitResult[0]);
        for (int i = 0; i < count; i++) {
            DoseTime doseTime = new DoseTime();
            // Once the walk passes 24 it is held at 24 and written as 23:59, so slots never roll
            // into the next day. With the defaults from repeatSpinner the last slot is 23:00, and
            // this never triggers.
            if(hour == 24){
                hour = 23;
                splitResult[1] = "59";
            }
            // Times are written unpadded, for example 7:00. The insert methods pad them with
            // padTwoDigits when they write tim_n.
            doseTime.time = hour + ":" + splitResult[1];
            doseTime.type = type;
            doseTime.count = "1";
            // All generated slots share one date; only updateTimeSlots moves later slots to the
            // next day.
            if (startDateText.getText().toString().length() > 0) {
                String convertedDate3 = DigitConverter.dateToEnglish(startDateText.getText().toString());
                doseTime.date = convertedDate3;
            } else {
                com.mohamadamin.persianmaterialdatetimepicker.utils.PersianCalendar today3 = CalendarUtils.today();
                doseTime.date = today3.getPersianYear() + "/" + (today3.getPersianMonth() + 1) + "/" + today3.getPersianDay();
            }
            doseTimes.add(doseTime);
            hour += step;
            if(hour > 24)
                hour = 24;
        }
        timeRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        timeAdapter = new EntryAdapter(this, doseTimes);
        timeRecyclerView.setAdapter(timeAdapter);
        timeRecyclerView.setItemAnimator(new DefaultItemAnimator());
        timeRecyclerView.getRecycledViewPool().setMaxRecycledViews(0, 0);
    }

    /**
     * Recomputes the time and date of every existing slot from a new first time and keeps the
     * number of slots. The time picker's apply button and the start date picker both call it.
     */
    public void updateTimeSlots(String selectedHour, String selectedMinute) {
        String baseDate;
        // baseDate has ASCII digits when it comes from startDateText and is unpadded in both
        // branches. addDaysToDate accepts either form when it advances the date.
        if (startDateText.getText().toString().length() > 0) {
            String convertedDate4 = DigitConverter.dateToEnglish(startDateText.getText().toString());
            baseDate = convertedDate4;
        } else {
            com.mohamadamin.persianmaterialdatetimepicker.utils.PersianCalendar today4 = CalendarUtils.today();
            baseDate = today4.getPersianYear() + "/" + (today4.getPersianMonth() + 1) + "/" + today4.getPersianDay();
        }

        // The hour and minute may arrive as Persian digits from hourOptions and minuteOptions.
        // Integer.parseInt accepts them because Character.digit recognizes every Unicode decimal
        // digit.
        int minute = Integer.parseInt(selectedMinute);
        // Keeps the number of slots and respaces them from the picked time. For example, three
        // slots picked at 22:30 get a step of 8: 22:30 on the start date, then 6:30 and 14:30 on
        // the following day. The list must not be empty, or the division throws.
        int step = 24 / doseTimes.size();
        int hour = Integer.parseInt(selectedHour);

        for (int i = 0; i < doseTimes.size(); i++) {
            // hourOptions end at 23, and the wrap below brings the hour back under 24, so this
            // clamp applies only if a caller passes 24 itself.
            if(hour == 24)
            {
                hour = 23;
                minute = 59;
            }
            String hourString = String.valueOf(hour);
            // Only hour 0 is padded, so 7 becomes "7:05". Minutes always come out as two digits.
            if (hour == 0) {
                hourString = "00";
            }
            String minuteString = String.valueOf(minute);
            if (minute == 0) {
                minuteString = "00";
            } else if (minute < 10) {
                minuteString = "0" + minuteString;
            }
            // setTime and setDate change the existing DoseTime objects, so counts and types
            // already entered in the list are kept.
            doseTimes.get(i).setTime(hourString + ":" + minuteString);

            doseTimes.get(i).setDate(baseDate);

            hour += step;

            if (hour >= 24) {
                hour -= 24;
                // Every slot after the wrap gets the start date plus one day. At most one wrap can
                // happen, because step times size is at most 24 and the first hour is below 24.
                baseDate = addDaysToDate(1, baseDate);
            }
        }
        timeRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        timeAdapter = new EntryAdapter(this, doseTimes);
        timeRecyclerView.setAdapter(timeAdapter);
        timeRecyclerView.setItemAnimator(new DefaultItemAnimator());
        timeRecyclerView.getRecycledViewPool().setMaxRecycledViews(0, 0);
    }

    /**
     * Opens the Persian date picker at today, with today as the minimum. Choosing a date writes it
     * with Persian digits, respaces the dose slots onto it, and recomputes the stop date when a
     * duration is set.
     */
    public void showStartDatePicker() {
        today = CalendarUtils.today();
        datePickerDialog = com.mohamadamin.persianmaterialdatetimepicker.date.DatePickerDialog.newInstance(new com.mohamadamin.persianmaterialdatetimepicker.date.DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(com.mohamadamin.persianmaterialdatetimepicker.date.DatePickerDialog view, int year, int monthOfYear,
                          int dayOfMonth) {

                // monthOfYear is zero-based, hence the +1. The parts are written unpadded.
                String date_n = DigitConverter.toPersianDigits(String.valueOf(year)) + "/" + DigitConverter.toPersianDigits(String.valueOf(monthOfYear + 1));
                date_n = date_n + "/" + DigitConverter.toPersianDigits(String.valueOf(dayOfMonth));

                startDateText.setText(date_n);
                // Respaces the slots from the first dose time so their dates follow the new start
                // date; doseTimes must not be empty.
                updateTimeSlots(
                        doseTimes.get(0).time.split(":")[0],
                        doseTimes.get(0).time.split(":")[1]);
                // This check keeps computeDurationDays from parsing an empty field.
                if (!durationEditText.getText().toString().equals("")) {
                    String endDate = CalendarUtils.addDays(computeDurationDays(), startDateText.getText().toString());
                    stopDateText.setText(endDate);
                }
                view.setMinDate(today);
            }

        }, today.getPersianYear(), today.getPersianMonth(), today.getPersianDay());

        datePickerDialog.setMinDate(today);
        datePickerDialog.show(getFragmentManager(), "tpd");
    }

    /**
     * Lets the user pick an end date and turns it into a duration in periodSpinner's unit. The
     * stop date shown afterwards is derived from that duration rather than copied from the pick.
     */
    public void showStopDatePicker() {
        today = CalendarUtils.today();

        datePickerDialog = com.mohamadamin.persianmaterialdatetimepicker.date.DatePickerDialog.newInstance(new com.mohamadamin.persianmaterialdatetimepicker.date.DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(com.mohamadamin.persianmaterialdatetimepicker.date.DatePickerDialog view, int year, int monthOfYear,
                          int dayOfMonth) {
                DateHolder dateHolder = new DateHolder();
                // The picked Persian date and the start date are both converted to Gregorian y/m/d
                // strings before CalendarUtils measures the gap between them.
                dateHolder.persianToGregorian(year, monthOfYear + 1, dayOfMonth);
                String selectedDate = dateHolder.getYear() + "/" + dateHolder.getMonth() + "/" + dateHolder.getDay();
                String startDate;
                // Without a start date, today becomes the start date.
                if (startDateText.getText().toString().equals("")) {
                    com.mohamadamin.persianmaterialdatetimepicker.utils.PersianCalendar currentDate = CalendarUtils.today();
                    // The start date is displayed with Persian digits, while the Gregorian string
                    // for the calculation is built from the same values.
                    startDateText.setText(DigitConverter.dateToPersian
                           (currentDate.getPersianYear() + "/" + (currentDate.getPersianMonth() + 1) + "/" + currentDate.getPersianDay()));
                    dateHolder.persianToGregorian(currentDate.getPersianYear(), currentDate.getPersianMonth() + 1, currentDate.getPersianDay());
                    startDate = dateHolder.getYear() + "/" + dateHolder.getMonth() + "/" + dateHolder.getDay();
                } else {
                    String[] startDateParts = startDateText.getText().toString().split("/");
                    // Integer.parseInt reads the Persian digits of the displayed start date
                    // directly.
                    dateHolder.persianToGregorian(Integer.parseInt(startDateParts[0]), Integer.parseInt(startDateParts[1]), Integer.parseInt(startDateParts[2]));
                    startDate = dateHolder.getYear() + "/" + dateHolder.getMonth() + "/" + dateHolder.getDay();
                }
                // Duration is filled in the unit chosen in periodSpinner. Writing durationEditText
                // fires its watcher, which recomputes stopDateText from the duration instead of
                // showing the picked day directly.
                if (periodSpinner.getSelectedItemPosition() == 0) {
                    durationEditText.setText(DigitConverter.toPersianDigits(CalendarUtils.daysBetween(startDate, selectedDate)));
                } else if(periodSpinner.getSelectedItemPosition() == 1) {
                    durationEditText.setText(DigitConverter.toPersianDigits(CalendarUtils.monthsBetween(startDate, selectedDate)));
                }else{
                    durationEditText.setText(DigitConverter.toPersianDigits(CalendarUtils.yearsBetween(startDate, selectedDate)));
                }
                datePickerDialog.setMinDate(today);
            }

        }, today.getPersianYear(), today.getPersianMonth(), today.getPersianDay());

        datePickerDialog.setMinDate(today);
        datePickerDialog.show(getFragmentManager(), "tpd");
    }

    /**
     * Only checks boxes and never clears them. Tokens that match no case, including empty ones,
     * are ignored.
     */
    public void checkWeekdays(String s) {
        String[] days = s.split(",");
        for (int i = 0; i < days.length; i++) {
            // Matching is exact, so a token with surrounding spaces matches no case.
            switch (days[i]) {
                case "یک":
                    sundayCheckBox.setChecked(true);
                    break;
                case "دو":
                    mondayCheckBox.setChecked(true);
                    break;
                case "سه":
                    tuesdayCheckBox.setChecked(true);
                    break;
                case "چهار":
                    wednesdayCheckBox.setChecked(true);
                    break;
                case "پنج":
                    thursdayCheckBox.setChecked(true);
                    break;
                case "ج":
                    fridayCheckBox.setChecked(true);
                    break;
                case "ش":
                    saturdayCheckBox.setChecked(true);
                    break;
            }
        }
    }

    /**
     * Builds a comma-separated list of the checked days, ordered from sundayCheckBox to
     * saturdayCheckBox. checkWeekdays reads the same tokens.
     */
    public String buildWeekdayNames() {
        String weekdayString = new String();
        for (int i = 1; i < 8; i++) {
            if (isWeekdayChecked(i)) {
                switch (i) {
                    case 1:
                        if (weekdayString == null) {
                            weekdayString = "یک";
                        } else {
                            weekdayString += ",یک";
                        }
                        break;
                    case 2:
                        if (weekdayString == null) {
                            weekdayString = "دو";
                        } else {
                            weekdayString += ",دو";
                        }
                        break;
                    case 3:
                        if (weekdayString == null) {
                            weekdayString = "سه";
                        } else {
                            weekdayString += ",سه";
                        }
                        break;
                    case 4:
                        if (weekdayString == null) {
                            weekdayString = "چهار";
                        } else {
                            weekdayString += ",چهار";
                        }
                        break;
                    case 5:
                        if (weekdayString == null) {
                            weekdayString = "پنج";
                        } else {
                            weekdayString += ",پنج";
                        }
                        break;
                    case 6:
                        if (weekdayString == null) {
                            weekdayString = "ج";
                        } else {
                            weekdayString += ",ج";
                        }
                        break;
                    case 7:
                        if (weekdayString == null) {
                            weekdayString = "ش";
                        } else {
                            weekdayString += ",ش";
                        }
                        break;
                }
            }
        }
        return weekdayString;
    }

    /**
     * Returns true as soon as any of the seven boxes is checked. saveWeekly relies on it, since
     * without a checked day insertWeekly would write no reminder rows.
     */
    public boolean hasWeekdaySelected() {
        if (saturdayCheckBox.isChecked())
            return true;
        if (fridayCheckBox.isChecked())
            return true;
        if (sundayCheckBox.isChecked())
            return true;
        if (mondayCheckBox.isChecked())
            return true;
        if (tuesdayCheckBox.isChecked())
            return true;
        if (wednesdayCheckBox.isChecked())
            return true;
        if (thursdayCheckBox.isChecked())
            return true;
        return false;
    }

    /**
     * Collects one medicine per call into the four shared lists and schedules a single alarm only
     * once the list size reaches lenth, which is the row count of the reminder cursor in
     * rescheduleReminders. With three medicines due at the same date and time, the first two calls
     * only collect and the third schedules one alarm that carries all three names. The lists must
     * already exist; showNextReminder creates them fresh before each pass. repeatModeId receives
     * the tbl_time_notifi row id, and that id becomes the alarm's request code.
     */
    public void queueReminders(int repeatModeId, int medicineId, String date_n, String time, long tim_n, int lenth) {
        Cursor cursor2;
        // Opens its own helper, replacing the shared field, and closes it at the end of each call.
        databaseHelper = new com.example.myapplication.DatabaseHelper(this);
        cursor2 = databaseHelper.query("select * from tbl_madicine where id=" + medicineId);
        if (cursor2 != null) {
            // Each row found adds one entry to all four lists, which keeps them the same length
            // and aligned by index.
            while (cursor2.moveToNext()) {
                medicineNames.add(cursor2.getString(cursor2.getColumnIndex("name")));
                medicineDescriptions.add(cursor2.getString(cursor2.getColumnIndex("des")));
                repeatModes.add(repeatModeId);
                medicineIds.add(medicineId);
                // The comparison runs after every append, so the alarm is armed the moment the
                // last expected medicine is added.
                if (lenth == medicineNames.size()) {
                    scheduleAlarm(date_n, time, medicineId, tim_n, repeatModeId, lenth);
                }
            }
        }
        databaseHelper.close();
    }

    /**
     * Loads one tbl_madicine row into the form. The id must exist, since every step after the
     * query reads medicineRecords.get(0).
     */
    public void loadMedicineForEdit(int medicineId, String date) {
        Cursor c;
        // A fresh list, so a second load does not keep rows from an earlier one.
        medicineRecords = new ArrayList<>();
        selectedMedicine = new Medicine();
        databaseHelper = new com.example.myapplication.DatabaseHelper(this);
        c = databaseHelper.query("select * from tbl_madicine where id=" + medicineId);
        // Columns are read by name, so their order in the table does not matter here.
        while (c.moveToNext()) {
            selectedMedicine = new Medicine();
            selectedMedicine.id = c.getInt(c.getColumnIndex("id"));
            selectedMedicine.name = c.getString(c.getColumnIndex("name"));
            selectedMedicine.description = c.getString(c.getColumnIndex("des"));
            selectedMedicine.type = c.getString(c.getColumnIndex("type"));
            selectedMedicine.startDate = c.getString(c.getColumnIndex("startDate"));
            selectedMedicine.stopDate = c.getString(c.getColumnIndex("stopDate"));
            selectedMedicine.dayLength = c.getInt(c.getColumnIndex("daylenth"));
            selectedMedicine.repeatType = c.getString(c.getColumnIndex("repettype"));
            selectedMedicine.repeatTime = c.getString(c.getColumnIndex("repettime"));
            // radioday holds the repeat mode, 1 to 4, which drives setRepeatMode and the switch
            // below.
            selectedMedicine.radioDay = c.getInt(c.getColumnIndex("radioday"));
            // DMYtype holds the periodUnits label shown in periodSpinner.
            selectedMedicine.periodType = c.getString(c.getColumnIndex("DMYtype"));
            selectedMedicine.dayName = c.getString(c.getColumnIndex("dayname"));
            selectedMedicine.baze = c.getString(c.getColumnIndex("baze"));
            selectedMedicine.dore = c.getString(c.getColumnIndex("dore"));
            medicineRecords.add(selectedMedicine);
        }
        databaseHelper.close();
        // The photo is read only when all four permissions are granted. Otherwise the permission
        // prompt is shown and no image appears.
        if (ContextCompat.checkSelfPermission(this, requiredPermissions[0]) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, requiredPermissions[1]) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, requiredPermissions[2]) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, requiredPermissions[3]) == PackageManager.PERMISSION_GRANTED
        ) {
            try {
                // Looks for <id>.jpg in the bravalia folder, the same name that saveImageToFile
                // writes through getImageFilePath.
                String imagePath = Environment.getExternalStorageDirectory() + "/bravalia/" + medicineId + ".jpg";
                File imageFile = new File(imagePath);
                if (imageFile.exists()) {
                    // ARGB_8888 asks the decoder for full 32-bit colour.
                    BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
                    bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    Bitmap bitmap = BitmapFactory.decodeFile(imagePath, bitmapOptions);
                    photoPreview.setVisibility(View.VISIBLE);
                    photoPreview.setImageBitmap(bitmap);
                }
            } catch (Exception e) {

            }
        } else {
            // pendingAction is still 0 at this point, so a grant replays nothing, and the photo
            // does not load until the screen is opened again.
            checkPermissions();
        }
        // setRepeatMode must run before the per-mode fields are filled, because it installs the
        // adapters of intervalUnitSpinner and the cycle spinners whose selections are set below.
        setRepeatMode(medicineRecords.get(0).radioDay);

        nameEditText.setText(medicineRecords.get(0).name);
        for (int m = 0; m < medicineTypes.length; m++) {
            if (medicineTypes[m].equals(medicineRecords.get(0).type)) {
                typeSpinner.setSelection(m);
            }
        }
        descriptionEditText.setText(medicineRecords.get(0).description);
        // Set before the switch because populateForm ends in rebuildTimeList, which dates every
        // restored dose from startDateText.
        startDateText.setText(DigitConverter.dateToPersian(medicineRecords.get(0).startDate));
        // Copied from the record so that the save goes through the same mode-specific path.
        radioDayType = medicineRecords.get(0).radioDay;
        String[] intervalParts;
        switch (medicineRecords.get(0).radioDay) {
            case 1:
                populateForm();
                break;
            case 2:
                checkWeekdays(medicineRecords.get(0).dayName);
                populateForm();
                break;
            case 3:
                // baze holds "count,unit" as written by insertInterval.
                intervalParts = medicineRecords.get(0).baze.split(",");
                intervalEditText.setText(DigitConverter.toPersianDigits(intervalParts[0]));
                for (int u = 0; u < periodUnits.length; u++) {
                    if (periodUnits[u].equals(intervalParts[1])) {
                        intervalUnitSpinner.setSelection(u);
                    }
                }
                // Set directly as well, because the intervalEditText watcher leaves the label
                // unchanged for values over 99.
                intervalDaysText.setText(DigitConverter.toPersianDigits(intervalParts[0]));
                populateForm();
                break;
            case 4:
                String[] cycleParts = medicineRecords.get(0).dore.split(",");
                populateForm();
                cycleCountEditText.setText(DigitConverter.toPersianDigits(cycleParts[0]));
                cycleCountText.setText(DigitConverter.toPersianDigits(cycleParts[0]));
                cycleIntervalEditText.setText(DigitConverter.toPersianDigits(cycleParts[1]));
                cycleIntervalText.setText(DigitConverter.toPersianDigits(cycleParts[1]));
                // Both cycle spinners received the same periodAdapter in setRepeatMode(4), so
                // their positions follow periodUnits.
                for (int u = 0; u < periodUnits.length; u++) {
                    if (periodUnits[u].equals(cycleParts[2])) {
                        cycleIntervalSpinner.setSelection(u);
                    }
                }
                cycleDurationEditText.setText(DigitConverter.toPersianDigits(cycleParts[3]));
                cycleDurationText.setText(DigitConverter.toPersianDigits(cycleParts[3]));
                for (int u = 0; u < periodUnits.length; u++) {
                    if (periodUnits[u].equals(cycleParts[4])) {
                        cycleDurationSpinner.setSelection(u);
                    }
                }
                break;
        }
    }

    /**
     * Installs the input listeners. onCreate calls this once, after bindViews and before any
     * record is loaded, so loaded values pass through the same watchers as typed ones.
     */
    public void setupTextWatchers() {
        intervalEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Integer.parseInt reads ASCII or Persian digits, and the mirror label always
                // shows Persian digits.
                if (s.length() != 0) {
                    int length = Integer.parseInt(s.toString());
                    // Values above 99 leave the mirror text unchanged.
                    if (length <= 99) {
                        intervalDaysText.setText(DigitConverter.toPersianDigits(s.toString()));
                    }
                } else {
                    // Clearing the field clears the mirror label as well.
                    intervalDaysText.setText("");
                }
            }
        });
        intervalEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // A hardware 0 key is consumed anywhere in the field, not only as the first digit.
                // Soft keyboards are not required to send key events, so zeros typed on them pass
                // through.
                if (keyCode == KeyEvent.KEYCODE_0) {
                    Toast.makeText(AddMedicinActivity.this, "مدت زمان مصرف دارو باید بیشتر از 0 باشد", Toast.LENGTH_SHORT).show();
                    return true;
                }
                return false;
            }
        });
        durationEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Unlike the interval watcher, this one works in onTextChanged. The setText calls
                // inside change other views only, so it does not re-enter itself.
                if (s.length() != 0) {
                    int length = Integer.parseInt(s.toString());
                    // Up to 9999, the duration fills an empty start date with today and recomputes
                    // the stop date from computeDurationDays. Larger values change nothing.
                    if (length <= 9999) {
                        if (startDateText.getText().toString().length() == 0) {
                            com.mohamadamin.persianmaterialdatetimepicker.utils.PersianCalendar date_now = CalendarUtils.today();
                            startDateText.setText(DigitConverter.dateToPersian(
                                    date_now.getPersianYear() + "/" + (date_now.getPersianMonth() + 1) + "/" + date_now.getPersianDay()));
                        }
                        dayCountText.setText(DigitConverter.toPersianDigits(s.toString()));
                        // For example, 10 in day mode gives a stop date ten days after the start
                        // date. In month mode, the extra days from computeDurationDays are
                        // included.
                        String endDate = CalendarUtils.addDays(computeDurationDays(), startDateText.getText().toString());
                        stopDateText.setText(endDate);
                    }
                } else {
                    dayCountText.setText("");

                    // The placeholder text replaces the stop date when the duration is cleared.
                    stopDateText.setText("تاریخ پایان");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        durationEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int key, KeyEvent event) {
                // Zeros entered through a soft keyboard are caught only by the equals("0") check
                // in the insert methods.
                if (key == KeyEvent.KEYCODE_0) {
                    Toast.makeText(com.example.myapplication.AddMedicinActivity.this, "مدت زمان مصرف دارو باید بیشتر از 0 باشد", Toast.LENGTH_SHORT).show();
                    return true;
                }
                return false;
            }
        });

        // The cycle fields only mirror their values into labels; insertCycle reads the edit texts
        // directly when saving.
        cycleDurationEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() != 0) {
                    int length = Integer.parseInt(s.toString());
                    if (length <= 99) {
                        cycleDurationText.setText(DigitConverter.toPersianDigits(s.toString()));
                    }
                } else {
                    cycleDurationText.setText("");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        cycleDurationEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_0) {
                    Toast.makeText(AddMedicinActivity.this, "مدت زمان مصرف دارو باید بیشتر از 0 باشد", Toast.LENGTH_SHORT).show();
                    return true;
                }
                return false;
            }
        });

        // Mirrors the number of cycles. As with the other cycle fields, values over 99 leave the
        // label unchanged.
        cycleCountEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() != 0) {
                    int length = Integer.parseInt(s.toString());
                    if (length <= 99) {
                        cycleCountText.setText(DigitConverter.toPersianDigits(s.toString()));
                    }
                } else {
                    cycleCountText.setText("");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        cycleCountEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_0) {
                    Toast.makeText(AddMedicinActivity.this, "مدت زمان مصرف دارو باید بیشتر از 0 باشد", Toast.LENGTH_SHORT).show();
                    return true;
                }
                return false;
            }
        });

        cycleIntervalEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() != 0) {
                    int length = Integer.parseInt(s.toString());
                    if (length <= 99) {
                        cycleIntervalText.setText(DigitConverter.toPersianDigits(s.toString()));
                    }
                } else {
                    cycleIntervalText.setText("");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        cycleIntervalEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_0) {
                    Toast.makeText(AddMedicinActivity.this, "مدت زمان مصرف دارو باید بیشتر از 0 باشد", Toast.LENGTH_SHORT).show();
                    return true;
                }
                return false;
            }
        });

        // The stop date is chosen through this picker, which turns the pick into a duration. A tap
        // on the start date goes through onclick instead.
        stopDateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showStopDatePicker();
            }
        });
    }

    /**
     * Runs the save path for radioDayType. On invalid input each path shows a toast and returns
     * without finishing the screen, so the edit cleanup below is skipped.
     */
    public void saveByRepeatMode() {
        if (radioDayType == 1) {
            saveDaily();
        } else if (radioDayType == 2) {
            saveWeekly();
        } else if (radioDayType == 3) {
            saveInterval();
        } else if (radioDayType == 4) {
            saveCycle();
        }
        // Only a save that passed every check inserts the record and calls finish(). The old record
        // of an edit is removed only then, and the image is saved under the newest tbl_madicine id,
        // which belongs to the record just inserted.
        if (isFinishing()) {
            // For an edit, the old id comes from the launching intent, and -1 is used if that
            // extra is missing.
            if (launchIntent.getStringExtra("val").equals("update")) {
                deleteMedicine(launchIntent.getIntExtra("id", -1));
            }
            saveImageToFile();
        }
    }

    /**
     * Must run before anything touches the views, including the static pickers used by
     * showTimePicker.
     */
    public void bindViews() {
        // All ids come from activity_add_medicin, which onCreate sets just before calling this
        // method.
        minutePicker=findViewById(R.id.minutePicker);
        hourPicker=findViewById(R.id.hourPicker);
        timePickerLayout=findViewById(R.id.timePickerLayout);
        dismissTimePickerButton=findViewById(R.id.timePickerCancel);
        applyTimePickerButton=findViewById(R.id.timePickerApply);
        dailyIcon=findViewById(R.id.dailyIcon);
        progressBar=findViewById(R.id.progressBar);
        cancelButton=findViewById(R.id.cancelButton);
        confirmImageButton=findViewById(R.id.confirmImageButton);
        changeImageButton=findViewById(R.id.changeImageButton);
        galleryButton=findViewById(R.id.galleryButton);
        cameraButton=findViewById(R.id.cameraButton);
        photoPreviewLayout=findViewById(R.id.photoPreviewLayout);
        photoChoiceLayout=findViewById(R.id.photoChoiceLayout);
        photoPickerLayout=findViewById(R.id.photoPickerLayout);
        photoView=findViewById(R.id.photoView);
        cycleCountText=findViewById(R.id.cycleCountText);
        cycleDurationText=findViewById(R.id.cycleDurationText);
        cycleIntervalText=findViewById(R.id.cycleIntervalText);
        intervalDaysText=findViewById(R.id.intervalDaysText);
        backIcon=findViewById(R.id.backIcon);
        weeklyIcon=findViewById(R.id.weeklyIcon);
        intervalIcon=findViewById(R.id.intervalIcon);
        cycleIcon=findViewById(R.id.cycleIcon);
        startDateText=findViewById(R.id.startDateText);
        alarmCheckBox=findViewById(R.id.alarmCheckBox);
        saveIcon=findViewById(R.id.saveIcon);
        intervalEditText=findViewById(R.id.intervalEditText);
        dayCountText=findViewById(R.id.dayCountText);
        typeSpinner=findViewById(R.id.typeSpinner);
        periodSpinner=findViewById(R.id.periodSpinner);
        intervalUnitSpinner=findViewById(R.id.intervalUnitSpinner);
        cycleIntervalSpinner=findViewById(R.id.cycleIntervalSpinner);
        cycleDurationSpinner=findViewById(R.id.cycleDurationSpinner);
        repeatSpinner=findViewById(R.id.repeatSpinner);
        photoPreview=findViewById(R.id.photoPreview);
        intervalLayout=findViewById(R.id.intervalLayout);
        weeklyLayout=findViewById(R.id.weeklyLayout);
        cycleLayout=findViewById(R.id.cycleLayout);
        timesLayout=findViewById(R.id.timesLayout);
        nameEditText=findViewById(R.id.nameEditText);
        descriptionEditText=findViewById(R.id.descriptionEditText);
        durationEditText=findViewById(R.id.durationEditText);
        stopDateText=findViewById(R.id.stopDateText);
        cycleCountEditText=findViewById(R.id.cycleCountEditText);
        cycleIntervalEditText=findViewById(R.id.cycleIntervalEditText);
        cycleDurationEditText=findViewById(R.id.cycleDurationEditText);
        summaryText=findViewById(R.id.summaryText);
        statusText=findViewById(R.id.statusText);
        saturdayCheckBox=findViewById(R.id.saturdayCheckBox);
        sundayCheckBox=findViewById(R.id.sundayCheckBox);
        mondayCheckBox=findViewById(R.id.mondayCheckBox);
        tuesdayCheckBox=findViewById(R.id.tuesdayCheckBox);
        wednesdayCheckBox=findViewById(R.id.wednesdayCheckBox);
        thursdayCheckBox=findViewById(R.id.thursdayCheckBox);
        fridayCheckBox=findViewById(R.id.fridayCheckBox);
        hintLabel=findViewById(R.id.hintLabel);
        timeRecyclerView=findViewById(R.id.timeRecyclerView);
    }

    /**
     * saveByRepeatMode calls this with the id from the launching intent after an edit has saved
     * its replacement. Any exception shows a generic toast.
     */
    public void deleteMedicine(int medicineId) {
        try {
            databaseHelper = new com.example.myapplication.DatabaseHelper(this);
            // Reminder rows are removed only when the medicine row was deleted. showNextReminder
            // then re-arms whatever reminder is now next.
            boolean b = databaseHelper.delete("tbl_madicine", "id", medicineId);
            if (b) {
                databaseHelper.delete("tbl_time_notifi", "m_id", medicineId);
                // The helper is closed before showNextReminder, which opens its own.
                databaseHelper.close();
                showNextReminder();
            }
        } catch (Exception e) {
            Toast.makeText(this, " خطایی رخ داد!. ", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Finds the earliest pending reminder from now on and re-arms every reminder due at that same
     * date and time.
     */
    public void showNextReminder() {
        // The lists are fresh for every pass, so names that queueReminders collected for an
        // earlier time slot never end up in the next alarm.
        medicineNames = new ArrayList<>();
        medicineDescriptions = new ArrayList<>();
        medicineIds = new ArrayList<>();
        repeatModes = new ArrayList<>();
        // Locale.US keeps the digits ASCII, matching the stored date_en and tim_n text.
        String date_n = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        // HH:mm:ss includes seconds, while stored times are HH:mm, which time() reads as HH:mm:00.
        // At 08:30:15, a reminder stored as 08:30 compares as 08:30:00 and no longer counts as
        // pending.
        String tim_n = new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date());
        databaseHelper = new com.example.myapplication.DatabaseHelper(this);
        // date_en and tim_n must be stored zero-padded (yyyy-MM-dd and HH:mm), as the insert
        // methods do with padTwoDigits. SQLite's date() and time() return NULL for unpadded text,
        // and these comparisons are plain string comparisons. LIMIT 1 keeps only the earliest
        // pending reminder, so the loop runs at most once.
        Cursor nextCursor = databaseHelper.query("select * from tbl_time_notifi where ((date(date_en)=='" + date_n + "' and time(tim_n)>='" + tim_n + "') or date(date_en)>'" + date_n + "') and status==1 and stat==0 ORDER BY date(date_en),time(tim_n) LIMIT 1");
        // The row's Gregorian date and time go to rescheduleReminders, which fetches every pending
        // reminder at that moment.
        while (nextCursor.moveToNext()) {
            rescheduleReminders(
                    nextCursor.getString(6),
                    nextCursor.getString(2)
            );
        }
        nextCursor.close();
        databaseHelper.close();
    }

    /**
     * Turns durationEditText plus the periodSpinner unit into a day count, with 365 days per year.
     * An empty field throws NumberFormatException, so every caller checks for text first.
     */
    public int computeDurationDays() {
        // Day mode returns the number as typed; for example, 2 in year mode gives 730.
        int durationDays = Integer.parseInt(durationEditText.getText().toString());
        // 0 = Daily, 1 = Monthly, 2 = Yearly
        if (periodSpinner.getSelectedItemPosition() == 1) {
            durationDays *= 30;
            // This is the month count again, which caps the extra days at one per month.
            int extraWeekDays = Integer.parseInt(durationEditText.getText().toString());
            // In month mode each month counts 30 days, and one extra day is added per month for up
            // to 7 minus the start month. Examples: 2 months from month 3 gives 60 + 2 = 62; 5
            // months from month 4 gives 150 + 3 = 153; from month 7 on nothing is added.
            int remainingDays = 7 - Integer.parseInt(startDateText.getText().toString().split("/")[1]);
            for (int day = 1; day <= remainingDays; day++) {
                if (day <= extraWeekDays)
                    durationDays++;
            }
        } else if (periodSpinner.getSelectedItemPosition() == 2) {
            durationDays *= 365;
        }
        return durationDays;
    }

    /**
     * Maps 1 to 7 onto the seven checkboxes; any other value counts as unchecked.
     */
    public boolean isWeekdayChecked(int dayIndex) {
        switch (dayIndex) {
            case 1:
                return sundayCheckBox.isChecked();
            case 2:
                return mondayCheckBox.isChecked();
            case 3:
                return tuesdayCheckBox.isChecked();
            case 4:
                return wednesdayCheckBox.isChecked();
            case 5:
                return thursdayCheckBox.isChecked();
            case 6:
                return fridayCheckBox.isChecked();
            case 7:
                return saturdayCheckBox.isChecked();
            default:
                return false;
        }
    }

    /**
     * Checks run in order: name, then duration, then that no other medicine has the same name and
     * first dose time. Each failure shows its own toast and writes nothing; only a full pass
     * reaches insertDaily.
     */
    public void saveDaily() {
        try {
            if (!nameEditText.getText().toString().equals("")) {
                if (!durationEditText.getText().toString().equals("")) {
                    // doseTimes.get(0) throws on an empty list, and the catch below turns that
                    // into the generic error toast.
                    if (isNameAvailable(nameEditText.getText().toString(), doseTimes.get(0).getTime())) {
                        Toast.makeText(this, "در حال ذخیره", Toast.LENGTH_SHORT).show();
                        insertDaily();
                    } else {
                        Toast.makeText(this, " داروی" +
                                " با این نام و زمان ثبت شده است", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(this, "لطفا مدت زمان مصرف را وارد کنید", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(this, "لطفا نام دارو را وارد کنید", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            // This catch also receives any exception thrown inside insertDaily.
            Toast.makeText(this, " خطایی رخ داد! ", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Uses the same order of checks as saveDaily, plus a check that at least one weekday is
     * ticked.
     */
    public void saveWeekly() {
        try {
            if (!nameEditText.getText().toString().equals("")) {
                if (!durationEditText.getText().toString().equals("")) {
                    if (hasWeekdaySelected()) {
                        if (isNameAvailable(nameEditText.getText().toString(), doseTimes.get(0).getTime())) {
                            Toast.makeText(this, "در حال ذخیره", Toast.LENGTH_SHORT).show();
                            insertWeekly();
                        } else {
                            Toast.makeText(this, " داروی" +
                                    " با این نام و زمان ثبت شده است", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(this, "لطفا روزهای مصرف را مشخص کنید", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(this, "لطفا مدت زمان مصرف را وترد کنید", Toast.LENGTH_SHORT).show();
                }

            } else {
                Toast.makeText(this, "لطفا نام دارو را وارد کنید", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Toast.makeText(this, "ooooo", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Dispatches on request code. Camera and gallery results go on to the crop screen, and the
     * crop result fills the photo preview.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reset so that confirmImageButton falls back to capturedBitmap unless a new crop result
        // sets cropBitmap.
        cropBitmap = null;
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1: // photo taken with the camera
                if (resultCode == RESULT_OK) {
                    com.mikelau.croperino.Croperino.runCropImage(com.mikelau.croperino.CroperinoFileUtil.getTempFile(), this, true, 1, 1, 0, 0);
                }
                break;
            case 2: // image picked from the gallery
                if (resultCode == RESULT_OK) {
                    // The picked image is copied into the library's temp file first, so the crop
                    // call below reads the same file as the camera path.
                    com.mikelau.croperino.CroperinoFileUtil.newGalleryFile(data, this);
                    com.mikelau.croperino.Croperino.runCropImage(com.mikelau.croperino.CroperinoFileUtil.getTempFile(), this, true, 1, 1, 0, 0);
                }
                break;
            case 3: // cropped image
                if (resultCode == RESULT_OK) {
                    // The crop result is read back from the temp file rather than from the data
                    // intent.
                    Uri resultUri = Uri.fromFile(com.mikelau.croperino.CroperinoFileUtil.getTempFile());
                    photoView.setImageURI(resultUri);
                    try {
                        // If decoding fails, capturedBitmap keeps its earlier value, and
                        // confirmImageButton would then show that value.
                        capturedBitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), resultUri);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // Switches the picker overlay from the choice panel to the preview panel.
                    photoChoiceLayout.setVisibility(View.GONE);
                    photoPreviewLayout.setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open photo or time picker overlay, and leaves the screen only when
        // neither overlay is visible.
        if (photoPickerLayout.getVisibility() != View.VISIBLE && timePickerLayout.getVisibility() != View.VISIBLE) {
            super.onBackPressed();
            finish();
        } else {
            // Both overlays are hidden at once, without animation.
            photoPickerLayout.setVisibility(View.GONE);
            timePickerLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The order of steps matters: views are bound first, then the picker labels and input watchers
     * are set up, then the spinner labels that setRepeatMode needs, and only then is an existing
     * record loaded, so restored values pass through the watchers.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_medicin);
        bindViews();
        // These are the values shown by the pickers, but the picker value itself is an index.
        // Minutes therefore come in 5-minute steps (index 3 shows 15), and hours run from 0 to 23.
        minuteOptions = new String[]{"۰۰", "۵", "۱۰", "۱۵", "۲۰", "۲۵", "۳۰", "۳۵",
                "۴۰", "۴۵", "۵۰", "۵۵"};
        hourOptions = new String[]{"۰۰", "۱", "۲", "۳", "۴", "۵", "۶", "۷",
                "۸", "۹", "۱۰", "۱۱", "۱۲", "۱۳", "۱۴", "۱۵", "۱۶", "۱۷", "۱۸", "۱۹",
                "۲۰", "۲۱", "۲۲", "۲۳"};
        setupTextWatchers();
        launchIntent = getIntent();
        // These look up the same views as nameEditText and descriptionEditText and cap typing at
        // 50 characters each.
        EditText medicineNameEditText = (EditText) findViewById(R.id.nameEditText);
        EditText medicineDescriptionEditText = (EditText) findViewById(R.id.descriptionEditText);
        medicineNameEditText.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(50)
        });
        medicineDescriptionEditText.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(50)
        });

        // These arrays must exist before setRepeatMode, which builds the spinner adapters from
        // them. Stored records contain these exact strings, so changing a label breaks the
        // matching in populateForm and loadMedicineForEdit.
        medicineTypes = new String[]{"قرص", "شربت"};
        periodUnits = new String[]{"روز", "ماه", "سال"};
        intervalLabels = new String[]{
                "۱ بار در روز",
                "۲ بار در روز",
                "۳ \u200cبار (هر۸ساعت) در روز",
                "۴ بار (هر۶ساعت) در روز",
                "۶ بار (هر۴ساعت) در روز",
                "۸ بار (هر۳ساعت) در روز"
        };

        // setRepeatMode(1) runs once before any edit load. periodSpinner only receives its adapter
        // in mode 1, so this gives it one in every mode.
        setRepeatMode(1);
        // The launching intent must carry a "val" extra; without one this line throws.
        isEmptyMode = launchIntent.getStringExtra("val").equals("empety");
        if (launchIntent.getStringExtra("val").equals("update")) {
            loadMedicineForEdit(launchIntent.getIntExtra("id", -1), launchIntent.getStringExtra("date_n"));
        }
        // Creating a channel with an id that already exists does not add a second one, so running
        // this on every start leaves a single channel.
        createNotificationChannel2();
        // alarmManager is assigned after the edit load. rescheduleReminders only cancels old
        // alarms while it is non-null.
        alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results for any other request code are only passed to super.
        if (requestCode == permissionRequestCode) {
            // An empty result array means the request was interrupted, and that counts as denied.
            boolean allGranted = grantResults.length > 0;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
            }
            if (allGranted) {
                Toast.makeText(this, "مجوزها تایید شدند", Toast.LENGTH_SHORT).show();
                // Replays the action that triggered the request. pendingAction is set by
                // openCamera, openGallery and the save button.
                if (pendingAction == 1) {
                    openCamera();
                } else if (pendingAction == 2) {
                    openGallery();
                } else if (pendingAction == 3) {
                    saveByRepeatMode();
                }
            } else {
                Toast.makeText(this, "مجوزها تایید نشدند", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Click handler for the screen's views, dispatched by view id.
     */
    public void onclick(View view) {
        int itemId = view.getId();
        if (itemId == R.id.backIcon) {
            onBackPressed();
        } else if (itemId == R.id.timePickerApply) {
            // The fade-out starts from full opacity, and the listener hides the layout when it
            // ends.
            timePickerLayout.setAlpha(1.0f);
            timePickerLayout.animate().alpha(0.0f).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    timePickerLayout.clearAnimation();
                    timePickerLayout.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            // Passes the displayed strings rather than the indexes; updateTimeSlots parses their
            // Persian digits.
            updateTimeSlots(hourOptions[hourPicker.getValue()],
                    minuteOptions[minutePicker.getValue()]);
        } else if (itemId == R.id.timePickerCancel || itemId == R.id.timePickerLayout) {
            // Cancel, or a tap on the dimmed layout, closes the picker without changing the slots.
            timePickerLayout.setAlpha(1.0f);
            timePickerLayout.animate().alpha(0.0f).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    timePickerLayout.clearAnimation();
                    timePickerLayout.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
        } else if (itemId == R.id.dailyIcon) {
            radioDayType = 1;
            setRepeatMode(1);
        } else if (itemId == R.id.weeklyIcon) {
            radioDayType = 2;
            setRepeatMode(2);
        } else if (itemId == R.id.intervalIcon) {
            radioDayType = 3;
            setRepeatMode(3);
        } else if (itemId == R.id.cycleIcon) {
            radioDayType = 4;
            setRepeatMode(4);
        } else if (itemId == R.id.startDateText) {
            showStartDatePicker();
        } else if (itemId == R.id.saveIcon) {
            if (ContextCompat.checkSelfPermission(this, requiredPermissions[0]) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(this, requiredPermissions[1]) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(this, requiredPermissions[2]) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(this, requiredPermissions[3]) == PackageManager.PERMISSION_GRANTED
            ) {
                // Editing saves a new record under a new id, then removes the old record and its
                // reminders; the image is saved under that new id.
                saveByRepeatMode();
            } else {
                pendingAction = 3;
                checkPermissions();
            }
        } else if (itemId == R.id.hintLabel) {
            // If an image is already set, the picker opens on the preview instead of the camera
            // and gallery choice.
            if (photoPreview.getDrawable() != null) {
                photoPickerLayout.setVisibility(View.VISIBLE);
                photoPreviewLayout.setVisibility(View.VISIBLE);
                photoChoiceLayout.setVisibility(View.GONE);
            } else {
                photoPickerLayout.setVisibility(View.VISIBLE);
            }
            // Fades the photo overlay in from alpha 0; its end listener leaves it visible.
            photoPickerLayout.setAlpha(0.0f);
            photoPickerLayout.animate().alpha(2.0f).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    photoPickerLayout.clearAnimation();
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
        } else if (itemId == R.id.cancelButton || itemId == R.id.photoPickerLayout) {
            // A tap on the overlay background closes it the same way as the cancel button.
            photoPickerLayout.setAlpha(1.0f);
            photoPickerLayout.animate().alpha(0.0f).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    photoPickerLayout.clearAnimation();
                    photoPickerLayout.setVisibility(View.GONE);
                    // After closing, the panels are reset so that the next open starts on the
                    // camera and gallery choice, unless photoPreview already has an image.
                    photoPreviewLayout.setVisibility(View.GONE);
                    photoChoiceLayout.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
        } else if (itemId == R.id.changeImageButton) {
            // Returns to the choice panel so that a new image can be taken or picked; the preview
            // panel stays hidden until the next crop result.
            photoChoiceLayout.setVisibility(View.VISIBLE);
            photoPreviewLayout.setVisibility(View.GONE);
            photoChoiceLayout.setAlpha(0.0f);
            photoChoiceLayout.animate().alpha(2.0f).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    photoChoiceLayout.clearAnimation();
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
        } else if (itemId == R.id.confirmImageButton) {
            // cropBitmap is reset on every activity result, so this branch shows capturedBitmap
            // from the last crop. A null capturedBitmap clears the preview.
            if (cropBitmap == null) {
                photoPreview.setVisibility(View.VISIBLE);
                photoPreview.setImageBitmap(capturedBitmap);
            } else {
                try {
                    photoPreview.setVisibility(View.VISIBLE);
                    // Glide sets the image asynchronously, after this method has returned.
                    Glide.with(this).asBitmap().load(cropBitmap).into(photoPreview);
                } catch (Exception e) {

                }
            }
            photoPickerLayout.setAlpha(1.0f);
            photoPickerLayout.animate().alpha(0.0f).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    photoPickerLayout.clearAnimation();
                    photoPickerLayout.setVisibility(View.GONE);
                    photoPreviewLayout.setVisibility(View.GONE);
                    photoChoiceLayout.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
        } else if (itemId == R.id.cameraButton) {
            openCamera();
        } else if (itemId == R.id.galleryButton) {
            openGallery();
        } else if (itemId == R.id.nameEditText) {
            // The cursor is shown only once the field has been tapped.
            nameEditText.setCursorVisible(true);
        } else if (itemId == R.id.descriptionEditText) {
            descriptionEditText.setCursorVisible(true);
        } else if (itemId == R.id.statusText) {
            // Every row of this dialog uses the same string resource.
            createInfoDialog(R.drawable.ic_info, R.string.info_text, R.string.info_text,
                    R.string.info_text, R.string.info_text, R.string.info_text, R.string.info_text).show();
        } else if (itemId == R.id.detailInfoButton) {
            // Rows 1 and 6 share info_text, and rows 2 to 5 each use their own resource.
            createInfoDialog(R.drawable.ic_detail_info, R.string.info_text, R.string.info_line2,
                    R.string.info_line3, R.string.info_line4, R.string.info_line5, R.string.info_text).show();
        } else if (itemId == R.id.repeatInfoButton) {
            // Shows the dialog for the mode passed to setRepeatMode most recently.
            showDosageInfo(infoRepeatMode);
        }
    }

    /**
     * Checks the name, duration and interval text, then the name and first time. A zero interval
     * passes here and is rejected inside insertInterval.
     */
    public void saveInterval() {
        try {
            if (!nameEditText.getText().toString().equals("")) {
                if (!durationEditText.getText().toString().equals("")) {
                    if (!intervalEditText.getText().toString().equals("")) {
                        if (isNameAvailable(nameEditText.getText().toString(), doseTimes.get(0).getTime())) {
                            Toast.makeText(this, "در حال ذخیره", Toast.LENGTH_SHORT).show();
                            insertInterval();
                        } else {
                            Toast.makeText(this, " داروی" +
                                    " با این نام و زمان ثبت شده است", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(this, "لطفا فاصله بین مصرف را وارد کنید", Toast.LENGTH_SHORT).show();
                    }

                } else {
                    Toast.makeText(this, "لطفا مدت زمان مصرف را وارد کنید", Toast.LENGTH_SHORT).show();
                }

            } else {
                Toast.makeText(this, "لطفا نام دارو را وارد کنید", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Toast.makeText(this, "خطا در ذخیره سازی", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Checks the name and the three cycle fields, then the name and first time. durationEditText
     * is not checked in this mode.
     */
    public void saveCycle() {
        try {

            if (!nameEditText.getText().toString().equals("")) {
                if (!cycleIntervalEditText.getText().toString().equals("")) {

                    if (!cycleDurationEditText.getText().toString().equals("")) {
                        if (!cycleCountEditText.getText().toString().equals("")) {
                            if (isNameAvailable(nameEditText.getText().toString(), doseTimes.get(0).getTime())) {
                                Toast.makeText(this, "در حال ذخیره", Toast.LENGTH_SHORT).show();
                                insertCycle();
                            } else {
                                Toast.makeText(this, "داروی" +
                                        " با این ناموزمان ثبت شده است", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(this, "لطفا تعداد روه\u200cای مصرف را وارد کنید", Toast.LENGTH_SHORT).show();
                        }

                    } else {
                        Toast.makeText(this, "لطفا فاصیه بین دوره\u200cی مصرف را وارد کنید", Toast.LENGTH_SHORT).show();
                    }

                } else {
                    Toast.makeText(this, "لطفا مدت زمان دوره را وارد کنید", Toast.LENGTH_SHORT).show();
                }

            } else {
                Toast.makeText(this, "لطفا نام دارو را وارد کنید", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Toast.makeText(this, "خطا 4", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Writes the medicine row and reads its id back. It then writes one reminder row per day of
     * the duration for every dose, re-arms the next alarm, and finishes the screen.
     */
    public void insertDaily() {
        databaseHelper = new com.example.myapplication.DatabaseHelper(this);
        ContentValues contentValues = new ContentValues();
        // Repeats the 50-character limit that onCreate sets with LengthFilter.
        if (nameEditText.getText().toString().length() <= 50 && descriptionEditText.getText().toString().length() <= 50) {
            contentValues.put("name", nameEditText.getText().toString());
            contentValues.put("des", descriptionEditText.getText().toString());
            contentValues.put("type", typeSpinner.getSelectedItem().toString());
            // An empty start date is filled with today and written back to the view, because
            // computeDurationDays and the loops below read startDateText.
            if (startDateText.getText().toString().equals("")) {
                com.mohamadamin.persianmaterialdatetimepicker.utils.PersianCalendar now = CalendarUtils.today();
                startDateText.setText(DigitConverter.dateToPersian(
                        now.getPersianYear() + "/" + (now.getPersianMonth() + 1) + "/" + now.getPersianDay()));
            }

            // Stored with ASCII digits; loadMedicineForEdit converts it back for display.
            String startDate = DigitConverter.dateToEnglish(startDateText.getText().toString());
            contentValues.put("startDate", startDate);
            // Only the exact text "0" reaches this check; the 0-key listeners see hardware key
            // events only.
            if (durationEditText.getText().toString().equals("0")) {
                Toast.makeText(this, "مدت زمان یادآوری دارو نمی تواند صفر باشد", Toast.LENGTH_SHORT).show();
                return;
            }
            // daylenth keeps the number in the unit chosen in periodSpinner, not the day count
            // computed below.
            contentValues.put("daylenth", DigitConverter.numberToEnglish(durationEditText.getText().toString()));
            contentValues.put("stopDate", DigitConverter.dateToEnglish(stopDateText.getText().toString()));
            // repettype stores the intervalLabels text, and populateForm finds the spinner
            // position by matching it.
            contentValues.put("repettype", repeatSpinner.getSelectedItem().toString());
            String repetTime = new String();
            for (int d = 0; d < doseTimes.size(); d++) {
                // A zero count on any dose stops the whole save before any row is written.
                if (doseTimes.get(d).count.equals("0")) {
                    Toast.makeText(this, "تعداد قرص نمی تواند صفر باشد", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The first entry has no leading comma, and every later entry is prefixed with
                // one.
                if (d == 0) {
                    repetTime = DigitConverter
                            .timeToEnglish(doseTimes.get(d).time) + ";"
                            + doseTimes.get(d).count + ";"
                            + doseTimes.get(d).type;
                } else {
                    repetTime += "," + DigitConverter
                            .timeToEnglish(doseTimes.get(d).time) + ";"
                            + doseTimes.get(d).count + ";"
                            + doseTimes.get(d).type;
                }
            }
            // repettime holds "time;count;type" entries joined by commas. rebuildTimeList and
            // isNameAvailable both parse this layout.
            contentValues.put("repettime", repetTime);
            // radioday records the repeat mode, so an edit reopens in the same mode.
            contentValues.put("radioday", radioDayType);
            contentValues.put("DMYtype", periodSpinner.getSelectedItem().toString());
            databaseHelper.insert("tbl_madicine", contentValues);
            databaseHelper.close();
            // The new medicine's id is read back as the highest id in the table. The reminder rows
            // and the image file name both rely on this, so nothing else may insert into
            // tbl_madicine in between.
            Cursor cursor = databaseHelper.query("SELECT id FROM tbl_madicine ORDER BY id DESC LIMIT 1");
            cursor.moveToFirst();
            int id_medi = cursor.getInt(0);
            databaseHelper.close();
            int durationDays = computeDurationDays();
            // Inserts durationDays × doseTimes.size() rows. For example, 10 days with 3 doses
            // writes 30 rows to tbl_time_notifi.
            for (int i = 0; i < durationDays; i++) {
                DigitConverter.dateToEnglish(CalendarUtils.addDays(i, startDateText.getText().toString()));
                for (int j = 0; j < doseTimes.size(); j++) {
                    contentValues = new ContentValues();
                    // The time is split again for every day; padTwoDigits then turns 7:00 into
                    // 07:00 for tim_n.
                    String[] timeParts = doseTimes.get(j).time.split(":");
                    // Day 0 uses each dose's own date, which updateTimeSlots may already have
                    // moved a day ahead for slots past midnight. Later days add i to that date, so
                    // a wrapped slot stays one day ahead throughout.
                    if (i == 0) {
                        DateHolder dateHolder = new DateHolder();
                        String[] dateParts = doseTimes.get(j).getDate().split("/");
                        dateHolder.persianToGregorian(Integer.parseInt(dateParts[0]), Integer.parseInt(dateParts[1]), Integer.parseInt(dateParts[2]));

                        contentValues.put("m_id", id_medi);
                        contentValues.put("tim_n", padTwoDigits(Integer.parseInt(timeParts[0])) + ":" + padTwoDigits(Integer.parseInt(timeParts[1])));
                        // dete_n keeps each dose's own date string as the slot methods built it,
                        // with ASCII digits and no padding.
                        contentValues.put("dete_n", doseTimes.get(j).getDate());
                        // date_en is Gregorian and zero-padded so SQLite's date() can read it;
                        // dete_n keeps the Persian date string.
                        contentValues.put("date_en", dateHolder.getYear() + "-" + padTwoDigits(dateHolder.getMonth()) + "-" + padTwoDigits(dateHolder.getDay()));
                    } else {
                        DateHolder dateHolder = new DateHolder();
                        // addDaysToDate parses Persian or ASCII digits alike and returns an
                        // unpadded ASCII string. That string is split for the Gregorian conversion
                        // and also stored as dete_n.
                        String[] dateParts = addDaysToDate(i, DigitConverter.dateToPersian(doseTimes.get(j).getDate())).split("/");
                        dateHolder.persianToGregorian(Integer.parseInt(dateParts[0]), Integer.parseInt(dateParts[1]), Integer.parseInt(dateParts[2]));

                        contentValues.put("m_id", id_medi);
                        contentValues.put("tim_n", padTwoDigits(Integer.parseInt(timeParts[0])) + ":" + padTwoDigits(Integer.parseInt(timeParts[1])));
                        contentValues.put("dete_n", addDaysToDate(i, DigitConverter.dateToPersian(doseTimes.get(j).getDate())));
                        contentValues.put("date_en", dateHolder.getYear() + "-" + padTwoDigits(dateHolder.getMonth()) + "-" + padTwoDigits(dateHolder.getDay()));
                    }
                    databaseHelper.insert("tbl_time_notifi", contentValues);
                }
            }
            databaseHelper.close();
            Toast.makeText(this, "اطلاعات با موفقیت ذخیره شد", Toast.LENGTH_SHORT).show();
            // Runs after all rows exist, so the new medicine's first reminder is among the
            // candidates.
            showNextReminder();
            // finish() marks the activity as finishing, which saveByRepeatMode checks before it
            // runs the edit cleanup and the image save.
            finish();

        } else {
            Toast.makeText(this, "نام و توضیحات دارو نمی تواند بیشتر از 50 کاراکتر باشد", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Follows the same layout as insertDaily, adds the dayname column, and writes reminder rows
     * only on ticked weekdays.
     */
    public void insertWeekly() {
        int id_medi = 0;
        databaseHelper = new com.example.myapplication.DatabaseHelper(this);
        ContentValues contentValues = new ContentValues();
        if (nameEditText.getText().toString().length() <= 50 && descriptionEditText.getText().toString().length() <= 50) {
            contentValues.put("name", nameEditText.getText().toString());
            contentValues.put("des", descriptionEditText.getText().toString());
            contentValues.put("type", typeSpinner.getSelectedItem().toString());

            if (startDateText.getText().toString().equals("")) {
                com.mohamadamin.persianmaterialdatetimepicker.utils.PersianCalendar now = CalendarUtils.today();
                startDateText.setText(DigitConverter.dateToPersian(
                        now.getPersianYear() + "/" + (now.getPersianMonth() + 1) + "/" + now.getPersianDay()));
            }

            String startDate = DigitConverter.dateToEnglish(startDateText.getText().toString());
            contentValues.put("startDate", startDate);
            if (durationEditText.getText().toString().equals("0")) {
                Toast.makeText(this, "مدت زمان یادآوری دارو نمی تواند صفر باشد", Toast.LENGTH_SHORT).show();
                return;
            }
            contentValues.put("daylenth", DigitConverter.numberToEnglish(durationEditText.getText().toString()));
            String stopDate = DigitConverter.dateToEnglish(stopDateText.getText().toString());
            contentValues.put("stopDate", stopDate);
            contentValues.put("repettype", repeatSpinner.getSelectedItem().toString());
            String repetTime = new String();
            for (int d = 0; d < doseTimes.size(); d++) {
                if (d == 0) {
                    repetTime = DigitConverter
                            .timeToEnglish(doseTimes.get(d).time) + ";"
                            + doseTimes.get(d).count + ";"
                            + doseTimes.get(d).type;
                } else {
                    repetTime += "," + DigitConverter
                            .timeToEnglish(doseTimes.get(d).time) + ";"
                            + DigitConverter.toPersianDigits(doseTimes.get(d).count) + ";"
                            + doseTimes.get(d).type;
                }
            }
            contentValues.put("repettime", repetTime);
            contentValues.put("radioday", radioDayType);
            contentValues.put("DMYtype", periodSpinner.getSelectedItem().toString());
            // dayname is rebuilt from the checkboxes; checkWeekdays reads it back when editing.
            contentValues.put("dayname", buildWeekdayNames());
            databaseHelper.insert("tbl_madicine", contentValues);
            databaseHelper.close();
            Cursor cursor = databaseHelper.query("SELECT id FROM tbl_madicine ORDER BY id DESC LIMIT 1");
            cursor.moveToFirst();
            id_medi = cursor.getInt(0);
            databaseHelper.close();
            int durationDays = computeDurationDays();
            for (int i = 0; i < durationDays; i++) {
                // The weekday is taken from the start date plus i, while each row's date comes
                // from that dose's own date plus i.
                com.mohamadamin.persianmaterialdatetimepicker.utils.PersianCalendar date = CalendarUtils.calendarAfterDays(i, startDateText.getText().toString());
                String gDate = date.getPersianYear() + "/" + (date.getPersianMonth() + 1) + "/" + date.getPersianDay();
                int dayOfWeek = date.get(Calendar.DAY_OF_WEEK);
                for (int j = 0; j < doseTimes.size(); j++) {
                    DateHolder dateHolder = new DateHolder();
                    String[] timeParts = doseTimes.get(j).time.split(":");
                    // dayOfWeek goes straight into isWeekdayChecked. That method's numbering runs
                    // 1 to 7 from sundayCheckBox to saturdayCheckBox, the same order as
                    // Calendar.DAY_OF_WEEK (SUNDAY = 1, SATURDAY = 7). Rows are written only for
                    // checked days.
                    if (isWeekdayChecked(dayOfWeek)) {
                        contentValues = new ContentValues();
                        if (i == 0) {
                            String[] dateParts = doseTimes.get(j).getDate().split("/");
                            dateHolder.persianToGregorian(Integer.parseInt(dateParts[0]), Integer.parseInt(dateParts[1]), Integer.parseInt(dateParts[2]));

                            contentValues.put("m_id", id_medi);
                            contentValues.put("tim_n", padTwoDigits(Integer.parseInt(timeParts[0])) + ":" + padTwoDigits(Integer.parseInt(timeParts[1])));
                            contentValues.put("dete_n", doseTimes.get(j).getDate());
                            contentValues.put("date_en", dateHolder.getYear() + "-" + padTwoDigits(dateHolder.getMonth()) + "-" + padTwoDigits(dateHolder.getDay()));
                        } else {
                            String[] dateParts = addDaysToDate(i, DigitConverter.dateToPersian(doseTimes.get(j).getDate())).split("/");
                            dateHolder.persianToGregorian(Integer.parseInt(dateParts[0]), Integer.parseInt(dateParts[1]), Integer.parseInt(dateParts[2]));

                            contentValues.put("m_id", id_medi);
                            contentValues.put("tim_n", padTwoDigits(Integer.parseInt(timeParts[0])) + ":" + padTwoDigits(Integer.parseInt(timeParts[1])));
                            contentValues.put("dete_n", addDaysToDate(i, DigitConverter.dateToPersian(doseTimes.get(j).getDate())));
                            contentValues.put("date_en", dateHolder.getYear() + "-" + padTwoDigits(dateHolder.getMonth()) + "-" + padTwoDigits(dateHolder.getDay()));
                        }
                        // For example, a 10-day duration starting on a Sunday with only Monday
                        // ticked writes rows on days 1 and 8, once for each dose.
                        databaseHelper.insert("tbl_time_notifi", contentValues);
                    }
                }
            }
            databaseHelper.close();
            Toast.makeText(this, "اطلاعات با موفقیت ذخیره شد", Toast.LENGTH_SHORT).show();
            showNextReminder();
            finish();

        } else {
            Toast.makeText(this, "تام و توضیحات دارو نمی تواند بیشتر از 50 کاراکتر باشد", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Follows the same layout as insertDaily, adds baze, and writes reminder rows only every
     * intervalStep days from the start.
     */
    public void insertInterval() {
        int id_medi = 0;
        databaseHelper = new com.example.myapplication.DatabaseHelper(this);
        ContentValues contentValues = new ContentValues();
        if (nameEditText.getText().toString().length() <= 50 && descriptionEditText.getText().toString().length() <= 50) {
            contentValues.put("name", nameEditText.getText().toString());
            contentValues.put("des", descriptionEditText.getText().toString());
            contentValues.put("type", typeSpinner.getSelectedItem().toString());

            if (startDateText.getText().toString().equals("")) {
                com.mohamadamin.persianmaterialdatetimepicker.utils.PersianCalendar now = CalendarUtils.today();
                startDateText.setText(DigitConverter.dateToPersian(
                        now.getPersianYear() + "/" + (now.getPersianMonth() + 1) + "/" + now.getPersianDay()));
            }

            String startDate = DigitConverter.dateToEnglish(startDateText.getText().toString());
            contentValues.put("startDate", startDate);
            if (durationEditText.getText().toString().equals("0")) {
                Toast.makeText(this, "مدت زمان یادآوری دارو نمی تواند صفر باشد", Toast.LENGTH_SHORT).show();
                return;
            }
            contentValues.put("daylenth", DigitConverter.numberToEnglish(durationEditText.getText().toString()));
            String stopDate = DigitConverter.dateToEnglish(stopDateText.getText().toString());
            contentValues.put("stopDate", stopDate);
            contentValues.put("repettype", repeatSpinner.getSelectedItem().toString());
            String repetTime = new String();
            for (int d = 0; d < doseTimes.size(); d++) {
                if (d == 0) {
                    repetTime = DigitConverter
                            .timeToEnglish(doseTimes.get(d).time) + ";"
                            + doseTimes.get(d).count + ";"
                            + doseTimes.get(d).type;
                } else {
                    repetTime += "," + DigitConverter
                            .timeToEnglish(doseTimes.get(d).time) + ";"
                            + doseTimes.get(d).count + ";"
                            + doseTimes.get(d).type;
                }
            }
            // A soft keyboard's 0 passes the key listener; a zero step would never advance the
            // reminder loop below.
            if (Integer.parseInt(intervalEditText.getText().toString()) == 0) {
                Toast.makeText(this, "مدت زمان مصرف دارو باید بیشتر از 0 باشد", Toast.LENGTH_SHORT).show();
                return;
            }
            // Stored with ASCII digits through numberToEnglish, followed by the unit label.
            String bazePeriodDuration = intervalEditText.getText().toString();
            String bazePeriodUnit = intervalUnitSpinner.getSelectedItem().toString();
            contentValues.put("repettime", repetTime);
            contentValues.put("baze", DigitConverter.numberToEnglish(bazePeriodDuration) + "," + bazePeriodUnit);
            contentValues.put("radioday", radioDayType);
            contentValues.put("DMYtype", periodSpinner.getSelectedItem().toString());
            databaseHelper.insert("tbl_madicine", contentValues);
            databaseHelper.close();
            Cursor cursor = databaseHelper.query("SELECT id FROM tbl_madicine ORDER BY id DESC LIMIT 1");
            cursor.moveToFirst();
            id_medi = cursor.getInt(0);
            databaseHelper.close();
            // The interval unit uses the same 30 and 365 day factors as computeDurationDays, but
            // without the extra month days.
            int intervalStep = Integer.parseInt(intervalEditText.getText().toString());
            if (intervalUnitSpinner.getSelectedItemPosition() == 1) {
                intervalStep *= 30;
            } else if (intervalUnitSpinner.getSelectedItemPosition() == 2) {
                intervalStep *= 365;
            }
            int totalDays = computeDurationDays();
            // intervalStep is at least 1, as checked above. For example, every 2 days
            // over 7 days inserts reminders on days 0, 2, 4 and 6.
            for (int i = 0; i < totalDays; i += intervalStep) {
                DigitConverter.dateToEnglish(CalendarUtils.addDays(i, startDateText.getText().toString()));
                for (int j = 0; j < doseTimes.size(); j++) {
                    DateHolder dateHolder = new DateHolder();
                    String[] timeParts = doseTimes.get(j).time.split(":");
                    contentValues = new ContentValues();
                    // Only the first step uses each dose's own date directly; later steps add i
                    // days to it.
                    if (i == 0) {
                        String[] dateParts = doseTimes.get(j).getDate().split("/");
                        dateHolder.persianToGregorian(Integer.parseInt(dateParts[0]), Integer.parseInt(dateParts[1]), Integer.parseInt(dateParts[2]));

                        contentValues.put("m_id", id_medi);
                        contentValues.put("tim_n", padTwoDigits(Integer.parseInt(timeParts[0])) + ":" + padTwoDigits(Integer.parseInt(timeParts[1])));
                        contentValues.put("dete_n", doseTimes.get(j).getDate());
                        contentValues.put("date_en", dateHolder.getYear() + "-" + padTwoDigits(dateHolder.getMonth()) + "-" + padTwoDigits(dateHolder.getDay()));
                    } else {
                        String[] dateParts = addDaysToDate(i, DigitConverter.dateToPersian(doseTimes.get(j).getDate())).split("/");
                        dateHolder.persianToGregorian(Integer.parseInt(dateParts[0]), Integer.parseInt(dateParts[1]), Integer.parseInt(dateParts[2]));

                        contentValues.put("m_id", id_medi);
                        contentValues.put("tim_n", padTwoDigits(Integer.parseInt(timeParts[0])) + ":" + padTwoDigits(Integer.parseInt(timeParts[1])));
                        contentValues.put("dete_n", addDaysToDate(i, DigitConverter.dateToPersian(doseTimes.get(j).getDate())));
                        contentValues.put("date_en", dateHolder.getYear() + "-" + padTwoDigits(dateHolder.getMonth()) + "-" + padTwoDigits(dateHolder.getDay()));
                    }
                    databaseHelper.insert("tbl_time_notifi", contentValues);
                }
            }
            databaseHelper.close();
            Toast.makeText(this, "اطلاعات با موفقیت ذخیره شد", Toast.LENGTH_SHORT).show();
            showNextReminder();
            finish();

        } else {
            Toast.makeText(this, "تام و توضیحات دارو نمی تواند بیشتر از 50 کاراکتر باشد", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Writes the medicine row with its dore settings, then the reminder rows for each cycle: a run
     * of dose days followed by a gap.
     */
    public void insertCycle() {
        int id_medi = 0;
        databaseHelper = new com.example.myapplication.DatabaseHelper(this);
        ContentValues contentValues = new ContentValues();
        if (nameEditText.getText().toString().length() <= 50 && descriptionEditText.getText().toString().length() <= 50) {
            contentValues.put("name", nameEditText.getText().toString());
            contentValues.put("des", descriptionEditText.getText().toString());
            contentValues.put("type", typeSpinner.getSelectedItem().toString());

            if (startDateText.getText().toString().equals("")) {
                com.mohamadamin.persianmaterialdatetimepicker.utils.PersianCalendar now =CalendarUtils.today();
                startDateText.setText(DigitConverter.dateToPersian(
                        now.getPersianYear() + "/" + (now.getPersianMonth() + 1) + "/" + now.getPersianDay()));
            }

            String startDate = DigitConverter.dateToEnglish(startDateText.getText().toString());
            contentValues.put("startDate", startDate);
            if (durationEditText.getText().toString().equals("0")) {
                Toast.makeText(this, "مدت زمان یادآوری دارو نمی تواند صفر باشد", Toast.LENGTH_SHORT).show();
                return;
            }
            contentValues.put("daylenth", DigitConverter.numberToEnglish(durationEditText.getText().toString()));
            // Read before any insert, so a non-numeric field throws before the medicine row is
            // written.
            int intervalNumber = Integer.parseInt(cycleIntervalEditText.getText().toString());
            if (cycleIntervalSpinner.getSelectedItemPosition() == 1) {
                intervalNumber *= 30;
            } else if (cycleIntervalSpinner.getSelectedItemPosition() == 2) {
                intervalNumber *= 365;
            }

            // In cycle mode stopDate is stored equal to the start date.
            contentValues.put("stopDate", startDate);
            contentValues.put("repettype", repeatSpinner.getSelectedItem().toString());
            String repetTime = new String();
            for (int d = 0; d < doseTimes.size(); d++) {
                if (d == 0) {
                    repetTime = DigitConverter
                            .timeToEnglish(doseTimes.get(d).time) + ";"
                            + doseTimes.get(d).count + ";"
                            + doseTimes.get(d).type;
                } else {
                    repetTime += "," + DigitConverter
                            .timeToEnglish(doseTimes.get(d).time) + ";"
                            + doseTimes.get(d).count + ";"
                            + doseTimes.get(d).type;
                }
            }
            contentValues.put("repettime", repetTime);
            contentValues.put("radioday", radioDayType);
            // Stored in dore as count,interval,intervalUnit,duration,durationUnit.
            // loadMedicineForEdit reads cycleParts[0] to [4] in this same order.
            String baze = DigitConverter.numberToEnglish(cycleCountEditText.getText().toString()) + ","
                    + DigitConverter.numberToEnglish(cycleIntervalEditText.getText().toString()) + ","
                    + cycleIntervalSpinner.getSelectedItem().toString() + ","
                    + DigitConverter.numberToEnglish(cycleDurationEditText.getText().toString()) + ","
                    + cycleDurationSpinner.getSelectedItem().toString();
            contentValues.put("dore", baze);
            databaseHelper.insert("tbl_madicine", contentValues);
            databaseHelper.close();
            Cursor cursor = databaseHelper.query("SELECT id FROM tbl_madicine ORDER BY id DESC LIMIT 1");
            cursor.moveToFirst();
            id_medi = cursor.getInt(0);
            databaseHelper.close();
            // durationNumber is the gap after each run, in days.
            int durationNumber = Integer.parseInt(cycleDurationEditText.getText().toString());
            if (cycleDurationSpinner.getSelectedItemPosition() == 1) {
                durationNumber *= 30;
            } else if (cycleDurationSpinner.getSelectedItemPosition() == 2) {
                durationNumber *= 365;
            }
            // occurrenceCount is the number of runs.
            int occurrenceCount = Integer.parseInt(cycleCountEditText.getText().toString());
            int dayCounter = 0;
            // The cycle interval field gives the number of consecutive days with doses, and the
            // cycle duration field gives the number of days skipped after them. For example, count
            // 3, interval 5 days and duration 2 days inserts days 0-4, 7-11 and 14-18.
            for (int occurrence = 0; occurrence < occurrenceCount; occurrence++) {
                for (int day = 0; day < intervalNumber; day++) {
                    DigitConverter.dateToEnglish(CalendarUtils.addDays(dayCounter, startDateText.getText().toString()));
                    dayCounter++;
                    // Each run writes intervalNumber times doseTimes.size() rows; with two doses,
                    // the example above writes 3 × 5 × 2 = 30 rows. timesLayout is hidden in this
                    // mode, but doseTimes still holds the slots from repeatSpinner, and each one
                    // gets a row.
                    for (int j = 0; j < doseTimes.size(); j++) {
                        DateHolder dateHolder = new DateHolder();
                        String[] timeParts = doseTimes.get(j).time.split(":");
                        // dayCounter has already been incremented, so dayCounter - 1 is the
                        // current day. Day 0 goes through addDaysToDate with 0 and keeps the
                        // dose's own date.
                        String[] dateParts = addDaysToDate(dayCounter - 1, DigitConverter.dateToPersian(doseTimes.get(j).getDate())).split("/");
                        dateHolder.persianToGregorian(Integer.parseInt(dateParts[0]), Integer.parseInt(dateParts[1]), Integer.parseInt(dateParts[2]));
                        contentValues = new ContentValues();
                        contentValues.put("m_id", id_medi);
                        contentValues.put("tim_n", padTwoDigits(Integer.parseInt(timeParts[0])) + ":" + padTwoDigits(Integer.parseInt(timeParts[1])));
                        contentValues.put("dete_n", addDaysToDate(dayCounter - 1, DigitConverter.dateToPersian(doseTimes.get(j).getDate())));
                        contentValues.put("date_en", dateHolder.getYear() + "-" + padTwoDigits(dateHolder.getMonth()) + "-" + padTwoDigits(dateHolder.getDay()));
                        databaseHelper.insert("tbl_time_notifi", contentValues);
                    }
                }
                // The gap is added after every run, including the last, where it changes nothing
                // because the loop then ends.
                dayCounter += durationNumber;
            }
            databaseHelper.close();
            Toast.makeText(this, "اطلاعات با موفقیت ذخیره شد", Toast.LENGTH_SHORT).show();
            showNextReminder();
            finish();

        } else {
            Toast.makeText(this, "نام و توضیحات دارو نمی تواند بیشتر از 50 کاراکتر باشد", Toast.LENGTH_SHORT).show();
        }
    }

    public boolean isNameAvailable(String medicineName, String time) {
        try {
            // For a new medicine the id extra is absent, so -1 is bound and no row is excluded.
            databaseHelper = new com.example.myapplication.DatabaseHelper(this);
            // The record being edited is left out, as the save replaces it.
            Cursor cursor = databaseHelper.rawQuery("select repettime from tbl_madicine where name=? and id!=?",
                    medicineName, String.valueOf(launchIntent.getIntExtra("id", -1)));
            // Rejects only when another medicine with this exact name exists and the first time in its
            // repettime equals time. Only the first matching row is checked, and any error counts
            // as available.
            if (cursor.moveToFirst() && cursor.getString(cursor.getColumnIndex("repettime")).split(",")[0].split(";")[0].equals(time)) {
                return false;
            }
        } catch (Exception e) {

        }
        return true;
    }

    /**
     * Opens the camera through the cropping library once every permission is granted; otherwise it
     * records pendingAction 1 and asks for permissions.
     */
    public void openCamera() {
        try {
            if (ContextCompat.checkSelfPermission(this, requiredPermissions[0]) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(this, requiredPermissions[1]) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(this, requiredPermissions[2]) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(this, requiredPermissions[3]) == PackageManager.PERMISSION_GRANTED
            ) {
                // The file name includes the current time in milliseconds, so each capture gets
                // its own name.
                new com.mikelau.croperino.CroperinoConfig("IMG_" + System.currentTimeMillis() + ".jpg",
                        "/MikeLau/Pictures", "/sdcard/Pictures");
                com.mikelau.croperino.CroperinoFileUtil.verifyStoragePermissions(this);
                com.mikelau.croperino.CroperinoFileUtil.setupDirectory(this);
            } else {
                // Remembered so that onRequestPermissionsResult can open the camera once access is
                // granted.
                pendingAction = 1;
                checkPermissions();
                return;
            }
        } catch (ActivityNotFoundException anfe) {
            // This catch covers only the first block; prepareCamera has its own catch below.
            Toast.makeText(this, "دستگاه شما از دوربین پشتیبانی نمیکند.", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            // The capture result returns through onActivityResult.
            com.mikelau.croperino.Croperino.prepareCamera(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Works like openCamera but opens the gallery picker, without a catch around the library
     * calls.
     */
    public void openGallery() {
        if (ContextCompat.checkSelfPermission(this, requiredPermissions[0]) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, requiredPermissions[1]) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, requiredPermissions[2]) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, requiredPermissions[3]) == PackageManager.PERMISSION_GRANTED
        ) {
            new com.mikelau.croperino.CroperinoConfig("IMG_" + System.currentTimeMillis() + ".jpg",
                    "/MikeLau/Pictures", "/sdcard/Pictures");
            com.mikelau.croperino.CroperinoFileUtil.verifyStoragePermissions(this);
            com.mikelau.croperino.CroperinoFileUtil.setupDirectory(this);
            com.mikelau.croperino.Croperino.prepareGallery(this);
        } else {
            // Remembered so that onRequestPermissionsResult can open the gallery once access is
            // granted.
            pendingAction = 2;
            checkPermissions();
        }
    }


    /**
     * Rebuilds the spinner adapters and shows the layout for mode 1 daily, 2 weekly, 3 interval or
     * 4 cycle. infoRepeatMode follows the mode for the info button, while radioDayType is set by
     * the callers.
     */
    public void setRepeatMode(int repeatMode) {
        infoRepeatMode = repeatMode;
        // Adapters are rebuilt on every call from medicineTypes, intervalLabels and periodUnits,
        // which onCreate must have set.
        ArrayAdapter<String> typeAdapter = new ArrayAdapter<>(this, R.layout.spinner_item, medicineTypes);
        typeAdapter.setDropDownViewResource(R.layout.spinner_item);
        ArrayAdapter<String> repeatAdapter = new ArrayAdapter<>(this, R.layout.spinner_item, intervalLabels);
        repeatAdapter.setDropDownViewResource(R.layout.spinner_item);
        ArrayAdapter<String> periodAdapter = new ArrayAdapter<>(this, R.layout.spinner_item, periodUnits);
        periodAdapter.setDropDownViewResource(R.layout.spinner_item);

        typeSpinner.setAdapter(typeAdapter);
        // Installing a new adapter resets the spinner to its first item.
        repeatSpinner.setAdapter(repeatAdapter);
        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A type change applies to every dose, and the list adapter is rebuilt to show it.
                for (int d = 0; d < doseTimes.size(); d++) {
                    doseTimes.get(d).setType(typeSpinner.getSelectedItem().toString());
                }
                timeRecyclerView.setLayoutManager(new LinearLayoutManager(AddMedicinActivity.this));
                timeAdapter = new EntryAdapter(AddMedicinActivity.this, doseTimes);
                timeRecyclerView.setAdapter(timeAdapter);
                timeRecyclerView.setItemAnimator(new DefaultItemAnimator());
                timeRecyclerView.getRecycledViewPool().setMaxRecycledViews(0, 0);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        repeatSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Default first dose time for each repeat option; generateTimeSlots spaces the
                // remaining slots from it.
                String timeSlot = null;
                // Positions 0 and 1 start at 11:00, then 7:00, 5:00, 3:00 and 2:00 follow. With
                // the spacing in generateTimeSlots, each option's last slot lands at 23:00.
                switch (position) {
                    case 0:
                        timeSlot = "11:00";
                        break;
                    case 1:
                        timeSlot = "11:00";
                        break;
                    case 2:
                        timeSlot = "7:00";
                        break;
                    case 3:
                        timeSlot = "5:00";
                        break;
                    case 4:
                        timeSlot = "3:00";
                        break;
                    case 5:
                        timeSlot = "2:00";
                        break;
                }
                pendingTime = timeSlot;
                // isEmptyMode is false when the screen opens for an update. The first selection
                // callback after loading therefore leaves the times restored by rebuildTimeList in
                // place. The flag then turns true, and every later pick regenerates the default
                // slots. In "empety" mode the first callback already generates them.
                if (isEmptyMode) {
                    generateTimeSlots(position, typeSpinner.getSelectedItem().toString(), timeSlot);
                }
                isEmptyMode = true;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Each case sets the radio icons and shows only the layouts that mode uses.
        switch (repeatMode) {
            case 1:
                dailyIcon.setImageResource(R.drawable.ic_radio_checked);
                weeklyIcon.setImageResource(R.drawable.ic_radio_unchecked);
                intervalIcon.setImageResource(R.drawable.ic_radio_unchecked);
                cycleIcon.setImageResource(R.drawable.ic_radio_unchecked);
                timesLayout.setVisibility(View.VISIBLE);
                weeklyLayout.setVisibility(View.GONE);
                intervalLayout.setVisibility(View.GONE);
                cycleLayout.setVisibility(View.GONE);
                periodSpinner.setAdapter(periodAdapter);
                periodSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // Setting the same text fires durationEditText's watcher, which recomputes
                        // the day count and stop date with the new unit.
                        if (durationEditText.getText().toString().length() != 0) {
                            durationEditText.setText(durationEditText.getText().toString());
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
                break;
            case 2:
                dailyIcon.setImageResource(R.drawable.ic_radio_unchecked);
                weeklyIcon.setImageResource(R.drawable.ic_radio_checked);
                intervalIcon.setImageResource(R.drawable.ic_radio_unchecked);
                cycleIcon.setImageResource(R.drawable.ic_radio_unchecked);
                weeklyLayout.setVisibility(View.VISIBLE);
                timesLayout.setVisibility(View.VISIBLE);
                intervalLayout.setVisibility(View.GONE);
                cycleLayout.setVisibility(View.GONE);
                break;
            case 3:
                dailyIcon.setImageResource(R.drawable.ic_radio_unchecked);
                weeklyIcon.setImageResource(R.drawable.ic_radio_unchecked);
                intervalIcon.setImageResource(R.drawable.ic_radio_checked);
                cycleIcon.setImageResource(R.drawable.ic_radio_unchecked);
                timesLayout.setVisibility(View.VISIBLE);
                intervalLayout.setVisibility(View.VISIBLE);
                weeklyLayout.setVisibility(View.GONE);
                cycleLayout.setVisibility(View.GONE);
                // intervalUnitSpinner shares periodAdapter, so its positions match periodUnits.
                // Its listener does nothing, and insertInterval reads the position when saving.
                intervalUnitSpinner.setAdapter(periodAdapter);
                intervalUnitSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
                break;
            case 4:
                dailyIcon.setImageResource(R.drawable.ic_radio_unchecked);
                weeklyIcon.setImageResource(R.drawable.ic_radio_unchecked);
                intervalIcon.setImageResource(R.drawable.ic_radio_unchecked);
                cycleIcon.setImageResource(R.drawable.ic_radio_checked);
                // timesLayout is hidden here, but insertCycle still saves the dose list.
                cycleLayout.setVisibility(View.VISIBLE);
                intervalLayout.setVisibility(View.GONE);
                weeklyLayout.setVisibility(View.GONE);
                timesLayout.setVisibility(View.GONE);
                // Both cycle spinners share one adapter instance, and their empty listeners leave
                // the values to be read at save time.
                cycleDurationSpinner.setAdapter(periodAdapter);
                cycleDurationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
                cycleIntervalSpinner.setAdapter(periodAdapter);
                cycleIntervalSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
                break;
        }
    }
}
