/*
 * An Android screen that shows medicine reminders one day per page in a ViewPager and keeps
 * exactly one exact AlarmManager broadcast set for the next pending reminder time. Page 100 stands
 * for today. The static dayOffset and currentPage fields move together through the day buttons and
 * swipe handling, so the header date matches the page. A bottom sheet acts on the static
 * selectedMedicineId, selectedNotificationId and selectedDate. Its delete, disable-for-day and
 * done actions change the SQLite tables through DatabaseHelper, cancel the PendingIntent keyed by
 * the notification id, and then call scheduleNextAlarm. scheduleNextAlarm finds the earliest
 * pending row, gathers every row due at that same minute, and hands them to scheduleAlarm as one
 * broadcast to BootCompletedReceiver.
 */
package com.example.myapplication;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.example.myapplication.adapter.DayPagerAdapter;
import com.example.myapplication.broadcast.BootCompletedReceiver;
import com.example.myapplication.utils.DeviceUtils;
import com.example.myapplication.utils.PrefsUtils;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.mohamadamin.persianmaterialdatetimepicker.utils.PersianCalendar;

import java.io.IOException;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The static view and selection fields are shared by every instance of this class, so the static
 * showBottomSheet can run without an instance; onDestroy clears the view references only when they
 * still belong to the instance being destroyed.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Assigned in initViews and read by showBottomSheet, so showBottomSheet must not run before
     * initViews or after onDestroy has cleared them.
     */
    public static TextView txtSheetTitle;
    public static TextView btnDisableDay;
    public static TextView btnDone;
    public static DayPagerAdapter pagerAdapter;
    public static ViewPager viewPager;
    public static View overlayView;
    /**
     * Days between the shown date and today, kept in step with currentPage; for example, page 102
     * shows dayOffset 2 and page 99 shows dayOffset -1.
     */
    public static int dayOffset = 0;
    public static BottomSheetBehavior<RelativeLayout> bottomSheetBehavior;
    /**
     * The -1 and empty defaults hold until something outside this class records a selection; the
     * bottom sheet branches of Onclick only read these values.
     */
    public static int selectedMedicineId = -1;
    public static String selectedDate = new String();
    public static int selectedNotificationId = -1;
    TextView txtDay, txtDayName, txtMonthYear, btnNextDay, btnToday, btnPreviousDay, btnEdit, btnDelete;
    ImageView imgAdd;
    View dimView;
    RelativeLayout bottomSheetLayout;
    Intent medicineIntent;
    /**
     * Mirrors the pager position; 100 means today, and the day buttons step it by one alongside
     * dayOffset.
     */
    int currentPage = 0;
    /**
     * Position from the previous onPageSelected call, used to tell whether a swipe went forward or
     * backward.
     */
    private int lastPage = 0;
    /**
     * Set on the first back press and not cleared anywhere in this class, so every later press
     * finishes the activity.
     */
    boolean backPressedOnce = false;
    DatabaseHelper database;
    /**
     * The four lists are parallel: index i in each one describes the same notification row.
     * scheduleNextAlarm creates them fresh, addMedicineToAlarm fills them, and scheduleAlarm puts
     * them into the alarm intent.
     */
    List<String> names;
    List<String> descriptions;
    List<Integer> medicineIds;
    List<Integer> notificationIds;
    MedicineAlarm currentAlarm;
    AlarmManager alarmManager;
    /**
     * Set just before a programmatic page change so that onPageSelected skips its own offset
     * arithmetic; onPageSelected clears it again.
     */
    boolean pageChangedByButton = false;
    ImageView imgBatteryWarning;

    /**
     * Builds a guide dialog with a fixed message, a button that opens SettingGuideActivity, and a
     * device-settings row that passes a manufacturer or brand key to DeviceUtils.openSettings.
     */
    private void showGuideDialog(Context context) {

        View view = LayoutInflater.from(this).inflate(R.layout.dialog_guide, null);
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        view.findViewById(R.id.layout_device_settings).setVisibility(View.VISIBLE);
        Button btnOpenSettingGuide = view.findViewById(R.id.btn_setting_guide);
        TextView messageTextView = view.findViewById(R.id.txt_message);
        btnOpenSettingGuide.setVisibility(View.VISIBLE);
        btnOpenSettingGuide.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, SettingGuideActivity.class));
            }
        });
        messageTextView.setText("جهت عملکرد درست آلارم های تنظیم شده بهتر است از قسمت تنظیمات گوشی خود دستورالعمل های ذکر شده را اجرا نمایید.");
        final LinearLayout settingsRow = view.findViewById(R.id.layout_device_settings);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        ColorDrawable d = new ColorDrawable(Color.TRANSPARENT);
        // A transparent background inset by 30 px on each side leaves a see-through margin around
        // the dialog content.
        InsetDrawable inset = new InsetDrawable(d, 30, 30, 30, 30);
        dialog.getWindow().setBackgroundDrawable(inset);
        String manufacturer = Build.MANUFACTURER;
        String k;
        // Brand is checked after manufacturer, so a supported brand replaces a supported
        // manufacturer as the key; if neither is supported, the key stays empty.
        if (DeviceUtils.getInstance().isSupported(manufacturer.toLowerCase())) {
            k = manufacturer.toLowerCase();
            settingsRow.setVisibility(View.VISIBLE);
        } else {
            k = "";
        }
        String brand = Build.BRAND;
        if (DeviceUtils.getInstance().isSupported(brand.toLowerCase())) {
            k = brand.toLowerCase();
            settingsRow.setVisibility(View.VISIBLE);
        }
        // The anonymous click listener can capture only an effectively final local, so the final
        // key is copied here.
        final String k2 = k;
        settingsRow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DeviceUtils.getInstance().openSettings(v.getContext(), k2);
            }
        });
        dialog.setCancelable(true);
        dialog.setView(view);
        dialog.show();
    }

    /**
     * Below API 23 there is no battery optimization exemption to ask for, so those devices count
     * as exempt and never get the warning icon for this reason.
     */
    private boolean isIgnoringBatteryOptimizations(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        String packageName = context.getPackageName();
        if (Build.VERSION.SDK_INT >= 23) {
            return powerManager.isIgnoringBatteryOptimizations(packageName);
        }
        return true;
    }

    /**
     * The date is a slash-separated Persian y/m/d and the time is "HH:mm". For example,
     * "1402/1/15" and "08:30" split into [1402,1,15] and [08,30]. DateHolder converts the date to
     * Gregorian, and Calendar wants a 0-based month, hence the -1. Seconds and milliseconds are
     * never set, so they carry over from the moment Calendar.getInstance() was called.
     */
    private long getAlarmTimeMillis(MedicineAlarm index) {
        String[] date = index.getDate().split("/");
        String[] time = index.getTime().split(":");
        DateHolder c = new DateHolder();
        c.persianToGregorian(Integer.parseInt(date[0]), Integer.parseInt(date[1]), Integer.parseInt(date[2]));
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, c.getYear());
        cal.set(Calendar.MONTH, c.getMonth() - 1);
        cal.set(Calendar.DAY_OF_MONTH, c.getDay());
        cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time[0]));
        cal.set(Calendar.MINUTE, Integer.parseInt(time[1]));
        return cal.getTimeInMillis();
    }

    /**
     * Rebuilds the due moment from the Persian date and time text and sets an alarm only if that
     * moment is not already past; the alarm itself fires at the startTime argument. Because the
     * request code is notifId and the flag is FLAG_UPDATE_CURRENT, a second call with the same
     * notifId replaces the extras of the existing PendingIntent instead of adding another one.
     */
    private void scheduleAlarm(String startDate, String startTimeText, int medicineId, long startTime, int notifId, int count) {

        String[] date = startDate.split("/");
        String[] time = startTimeText.split(":");
        DateHolder c = new DateHolder();
        c.persianToGregorian(Integer.parseInt(date[0]), Integer.parseInt(date[1]), Integer.parseInt(date[2]));
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, c.getYear());
        cal.set(Calendar.MONTH, c.getMonth() - 1);
        cal.set(Calendar.DAY_OF_MONTH, c.getDay());
        cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time[0]));
        cal.set(Calendar.MINUTE, Integer.parseInt(time[1]));
        if (System.currentTimeMillis() <= cal.getTimeInMillis()) {
            Intent myIntent = new Intent(MainActivity.this, BootCompletedReceiver.class);
            // The lists are ArrayLists, which are Serializable. They carry every medicine due at
            // this moment, so one broadcast covers all of them.
            myIntent.putExtra("name", (Serializable) names);
            myIntent.putExtra("startDate", startDate);
            myIntent.putExtra("desc", (Serializable) descriptions);
            myIntent.putExtra("id", (Serializable) medicineIds);
            myIntent.putExtra("m_id", (Serializable) notificationIds);
            myIntent.putExtra("notifId", notifId);
            myIntent.putExtra("count", count);
            myIntent.putExtra("time", startTimeText);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(MainActivity.this, notifId, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            // RTC_WAKEUP with setExact wakes the device at that wall-clock time.
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, startTime, pendingIntent);
        }
    }

    /**
     * A title id of 0 or a log of 1 greys out the disable-day button, and a cnt of 1 greys out the
     * done button. Enabled buttons use #555555 and disabled ones #929292. The overlay then becomes
     * visible and the sheet expands.
     */
    public static void showBottomSheet(String title, int id, int cnt, int log) {
        if (id == 0 || log == 1) {
            btnDisableDay.setEnabled(false);
            btnDisableDay.setTextColor(Color.parseColor("#929292"));
        } else {
            btnDisableDay.setEnabled(true);
            btnDisableDay.setTextColor(Color.parseColor("#555555"));
        }
        if (cnt == 1) {
            btnDone.setEnabled(false);
            btnDone.setTextColor(Color.parseColor("#929292"));
        } else {
            btnDone.setEnabled(true);
            btnDone.setTextColor(Color.parseColor("#555555"));
        }
        txtSheetTitle.setText(title);
        overlayView.setVisibility(View.VISIBLE);
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    /**
     * Dispatches on the clicked view id. Every branch that moves the pager sets
     * pageChangedByButton first, so onPageSelected does not step dayOffset a second time.
     */
    public void Onclick(View view) {
        int id = view.getId();
        // Example: from today (page 100, offset 0), next day gives offset 1 and page 101, so the
        // today button shows; pressing previous day from there returns to page 100 and hides it.
        if (id == R.id.btn_next_day) {
            pageChangedByButton = true;
            showDate(CalendarUtils.getDate(++dayOffset, null));
            viewPager.setCurrentItem(++currentPage, true);
            if (currentPage == 100) {
                btnToday.setVisibility(View.INVISIBLE);
            } else {
                btnToday.setVisibility(View.VISIBLE);
            }
        } else
        if (id == R.id.btn_today) {
            pageChangedByButton = true;
            dayOffset = 0;
            showDate(CalendarUtils.getDate(dayOffset, null));
            btnToday.setVisibility(View.INVISIBLE);
            viewPager.setCurrentItem(100, true);
            currentPage = 100;
        } else
        if (id == R.id.btn_previous_day) {
            pageChangedByButton = true;
            showDate(CalendarUtils.getDate(--dayOffset, null));
            viewPager.setCurrentItem(--currentPage, true);
            if (currentPage == 100) {
                btnToday.setVisibility(View.INVISIBLE);
            } else {
                btnToday.setVisibility(View.VISIBLE);
            }
        } else
        if (id == R.id.img_add) {
            medicineIntent = new Intent(this, AddMedicinActivity.class);
            medicineIntent.putExtra("val", "empety");
            startActivity(medicineIntent);
        } else
        if (id == R.id.btn_delete) {
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            overlayView.setVisibility(View.GONE);
            Thread thread = new Thread(new Runnable() {
                public void run() {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            deleteMedicine(selectedMedicineId);
                        }
                    });
                }
            });
            thread.start();
        } else
        if (id == R.id.btn_edit) {
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            overlayView.setVisibility(View.GONE);
            Thread thread = new Thread(new Runnable() {
                public void run() {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            medicineIntent = new Intent(MainActivity.this, AddMedicinActivity.class);
                            medicineIntent.putExtra("val", "update");
                            medicineIntent.putExtra("id", selectedMedicineId);
                            medicineIntent.putExtra("date_n", selectedDate);
                            startActivity(medicineIntent);
                        }
                    });
                }
            });
            thread.start();
        } else
        if (id == R.id.view_overlay) {
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            overlayView.setVisibility(View.GONE);
        } else
        if (id == R.id.btn_disable_day) {
            // Setting the same adapter again rebuilds the pages so they re-read the changed rows.
            // setCurrentItem then restores the page and fires onPageSelected, which the flag makes
            // skip its arithmetic.
            disableNotificationForDay(selectedNotificationId, selectedDate);
            pageChangedByButton = true;
            viewPager.setAdapter(pagerAdapter);
            viewPager.setCurrentItem(currentPage);
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            overlayView.setVisibility(View.GONE);
        } else
        if (id == R.id.btn_done) {
            markAsDone(selectedNotificationId);
            pageChangedByButton = true;
            viewPager.setAdapter(pagerAdapter);
            viewPager.setCurrentItem(currentPage);
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            overlayView.setVisibility(View.GONE);
        } else
        if (id == R.id.img_battery_warning) {
            startActivity(new Intent(this, SettingGuideActivity.class));
        }
    }

    /**
     * R.id.view_overlay is looked up twice, once into dimView and once into the static
     * overlayView. The battery warning icon appears when the app is not exempt from battery
     * optimization, or when DeviceUtils supports the device's manufacturer or brand.
     */
    public void initViews() {
        viewPager = findViewById(R.id.view_pager);
        txtSheetTitle = findViewById(R.id.txt_sheet_title);
        btnDone = findViewById(R.id.btn_done);
        imgAdd = findViewById(R.id.img_add);
        dimView = findViewById(R.id.view_overlay);
        bottomSheetLayout = findViewById(R.id.layout_bottom_sheet);
        overlayView = findViewById(R.id.view_overlay);
        txtDay = findViewById(R.id.txt_day);
        txtDayName = findViewById(R.id.txt_day_name);
        txtMonthYear = findViewById(R.id.txt_month_year);
        imgBatteryWarning = findViewById(R.id.img_battery_warning);
        btnNextDay = findViewById(R.id.btn_next_day);
        btnToday = findViewById(R.id.btn_today);
        btnPreviousDay = findViewById(R.id.btn_previous_day);
        bottomSheetBehavior = BottomSheetBehavior.from(bottomSheetLayout);
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        btnDisableDay = findViewById(R.id.btn_disable_day);
        btnEdit = findViewById(R.id.btn_edit);
        btnDelete = findViewById(R.id.btn_delete);
        if (!isIgnoringBatteryOptimizations(this))
            imgBatteryWarning.setVisibility(View.VISIBLE);
        if ((DeviceUtils.getInstance().isSupported(Build.MANUFACTURER.toLowerCase())) || (DeviceUtils.getInstance().isSupported(Build.BRAND.toLowerCase())))
            imgBatteryWarning.setVisibility(View.VISIBLE);
    }

    /**
     * Uses a local helper, not the database field, only to run createDatabase; an IOException is
     * printed and startup continues.
     */
    public void initDatabase() {
        DatabaseHelper database = new DatabaseHelper(this);
        try {
            database.createDatabase();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes the medicine row, then its rows in tbl_time_notifi by m_id. Only when both deletes
     * succeed does it show a toast, cancel the alarm keyed by selectedNotificationId and
     * reschedule. The pager refreshes whenever the first delete succeeds. Any exception shows an
     * error toast, and the helper is closed in every case.
     */
    public void deleteMedicine(int mad_id) {
        DatabaseHelper database = null;
        try {
            database = new DatabaseHelper(MainActivity.this);
            if (database.deleteWhere("tbl_madicine", "id", mad_id)) {
                if (database.deleteWhere("tbl_time_notifi", "m_id", mad_id)) {
                    Toast.makeText(MainActivity.this, " حذف شد. ", Toast.LENGTH_SHORT).show();
                    pagerAdapter.notifyDataSetChanged();
                    if (alarmManager != null) {
                        AlarmManager systemAlarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                        Intent intent = new Intent(getApplicationContext(), BootCompletedReceiver.class);
                        // Cancelling matches on the component and request code, not on extras, so
                        // a bare intent matches the one set in scheduleAlarm with the same
                        // notification id.
                        PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), selectedNotificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                        systemAlarmManager.cancel(pendingIntent);
                    } else {
                        Intent intent = new Intent(getApplicationContext(), BootCompletedReceiver.class);
                        PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), selectedNotificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                        alarmManager.cancel(pendingIntent);
                    }
                    scheduleNextAlarm();
                }
                pageChangedByButton = true;
                viewPager.setAdapter(pagerAdapter);
                viewPager.setCurrentItem(currentPage);
            }
        } catch (Exception ignored) {
            Toast.makeText(MainActivity.this, " خطایی رخ داد!. ", Toast.LENGTH_SHORT).show();
        } finally {
            if (database != null) database.close();
        }
    }

    /**
     * Cancels the broadcast for this notification id first, then sets status 0 on its row for the
     * given date. The next-alarm queries accept only status 1, so the rescheduling on success
     * skips that row.
     */
    public void disableNotificationForDay(int id, String date_en) {
        DatabaseHelper database = null;
        try {
            if (alarmManager != null) {
                AlarmManager systemAlarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                Intent intent = new Intent(getApplicationContext(), BootCompletedReceiver.class);
                PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                systemAlarmManager.cancel(pendingIntent);
            } else {
                Intent intent = new Intent(getApplicationContext(), BootCompletedReceiver.class);
                PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                alarmManager.cancel(pendingIntent);
            }
            database = new DatabaseHelper(MainActivity.this);
            ContentValues values = new ContentValues();
            values.put("status", 0);
            if (database.updateForDate(values, "tbl_time_notifi", id, date_en)) {
                Toast.makeText(MainActivity.this, " اعلان برای این روز غیر فعال شد. ", Toast.LENGTH_SHORT).show();
                scheduleNextAlarm();
            } else {
                Toast.makeText(MainActivity.this, " خطایی رخ داد ", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ignored) {
            Toast.makeText(MainActivity.this, " خطا رخ داد! ", Toast.LENGTH_SHORT).show();
        } finally {
            if (database != null) database.close();
        }
    }

    /**
     * Sets stat to 1 on the notification row. The next-alarm queries accept only stat 0, so after
     * the cancel and reschedule this reminder cannot be chosen again.
     */
    public void markAsDone(int id) {
        DatabaseHelper database = null;
        try {
            database = new DatabaseHelper(MainActivity.this);
            ContentValues values = new ContentValues();
            values.put("stat", 1);
            if (database.updateById(values, "tbl_time_notifi", id)) {
                Toast.makeText(MainActivity.this, "انجام شد", Toast.LENGTH_SHORT).show();
                if (alarmManager != null) {
                    AlarmManager systemAlarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                    Intent intent = new Intent(getApplicationContext(), BootCompletedReceiver.class);
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    systemAlarmManager.cancel(pendingIntent);
                } else {
                    Intent intent = new Intent(getApplicationContext(), BootCompletedReceiver.class);
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    alarmManager.cancel(pendingIntent);
                }
                scheduleNextAlarm();
            } else {
                Toast.makeText(MainActivity.this, " خطایی رخ داد ", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ignored) {
            Toast.makeText(MainActivity.this, " خطا رخ داد! ", Toast.LENGTH_SHORT).show();
        } finally {
            if (database != null) database.close();
        }
    }

    /**
     * Finds the single earliest pending reminder, due later today or on a later day, with stat 0
     * and status 1. The formats yyyy-MM-dd and HH:mm:ss match SQLite date() and time(), so the
     * text comparisons order correctly. For example, with the time now at 07:59:30, a row due
     * today at 08:00 qualifies; at 08:00:10 it does not. The lists are reset first because
     * addMedicineToAlarm appends to them and compares their size with the batch count.
     */
    public void scheduleNextAlarm() {
        names = new ArrayList<>();
        descriptions = new ArrayList<>();
        medicineIds = new ArrayList<>();
        notificationIds = new ArrayList<>();
        String currentDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        String currentTime = new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date());
        // Stored in the field because scheduleAlarmsAt queries through it; it is closed only after
        // that loop has finished.
        database = new DatabaseHelper(this);
        Cursor cursor = database.runQuery("select * from tbl_time_notifi where ((date(date_en)=='" + currentDate + "' and time(tim_n)>='" + currentTime + "') or date(date_en)>'" + currentDate + "') and stat==0 " + "and status==1 ORDER BY date(date_en),time(tim_n) LIMIT 1");
        while (cursor.moveToNext()) {
            // Column 6 holds date_en and column 2 holds tim_n, matching the column order that
            // scheduleAlarmsAt reads.
            scheduleAlarmsAt(cursor.getString(6), cursor.getString(2));
        }
        cursor.close();
        database.close();
    }

    /**
     * Writes the day of month, weekday name and month-year text from a PersianCalendar into the
     * header, so initViews must have run first.
     */
    public void showDate(PersianCalendar dateHolder) {
        String dayOfMonth = DateFormatter.format(String.valueOf(dateHolder.getPersianDay()));
        txtDay.setText(dayOfMonth);
        String dayName = DateFormatter.format(String.valueOf(dateHolder.getPersianWeekDayName()));
        txtDayName.setText(dayName);
        String monthAndYear;
        if (dateHolder.getPersianMonth() == 1) {
            monthAndYear = DateFormatter.format("اردیبهشت" + " " + dateHolder.getPersianYear());
        } else {
            monthAndYear = DateFormatter.format(dateHolder.getPersianMonthName() + " " + dateHolder.getPersianYear());
        }
        txtMonthYear.setText(monthAndYear);
    }

    /**
     * Reads every pending row due at exactly this date and time. For each row it cancels any
     * broadcast already keyed by that row's id, then passes the row on with the total row count.
     */
    public void scheduleAlarmsAt(String date_nest, String opt) {
        Cursor cursor = database.runQuery("select * from tbl_time_notifi where (date(date_en)==date('" + date_nest + "') and time(tim_n)==time('" + opt + "'))and stat==0 " + "and status==1 ORDER BY date(date_en),time(tim_n)");
        while (cursor.moveToNext()) {
            currentAlarm = new MedicineAlarm();
            currentAlarm.setId(cursor.getInt(0));
            currentAlarm.setMedicineId(cursor.getInt(1));
            currentAlarm.setTime(cursor.getString(2));
            currentAlarm.setDate(cursor.getString(3));
            currentAlarm.setStat(cursor.getInt(4));
            currentAlarm.setStatus(cursor.getInt(5));
            currentAlarm.setDateEn(cursor.getString(6));

            if (alarmManager != null) {
                AlarmManager systemAlarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                Intent intent = new Intent(getApplicationContext(), BootCompletedReceiver.class);
                PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), currentAlarm.id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                systemAlarmManager.cancel(pendingIntent);
            }
            // cursor.getCount() is the batch size. With three medicines due at 08:00 the count is
            // 3, and the alarm is set on the third row, using that row's id as the request code
            // and with all three names in the lists.
            addMedicineToAlarm(cursor.getInt(0), currentAlarm.medicineId, currentAlarm.getDate(), currentAlarm.getTime(), getAlarmTimeMillis(currentAlarm), cursor.getCount());
        }
        cursor.close();
    }

    @Override
    public void onBackPressed() {
        if (backPressedOnce) {
            super.onBackPressed();
        } else {
            Toast.makeText(MainActivity.this, "برای خروج دوباره کلیک کنید.", Toast.LENGTH_SHORT).show();
            backPressedOnce = !backPressedOnce;
        }
    }

    /**
     * Order matters: initViews must run before showDate and setupViewPager, which use its views.
     * alarmManager is assigned last, so the three action methods must not run before onCreate
     * finishes.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        initDatabase();
        initViews();
        dayOffset = 0;
        showDate(CalendarUtils.getDate(dayOffset, null));
        setupViewPager();
        alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        // The guide appears on each creation until the "showGuideDialog" preference is true;
        // nothing in this class writes that preference.
        if (!PrefsUtils.getBoolean(this, "showGuideDialog", false))
            showGuideDialog(this);
    }

    @Override
    protected void onDestroy() {
        // If another instance has since reassigned viewPager, this comparison fails and that
        // instance's static references are left in place.
        if (viewPager == findViewById(R.id.view_pager)) {
            txtSheetTitle = null;
            btnDisableDay = null;
            btnDone = null;
            pagerAdapter = null;
            viewPager = null;
            overlayView = null;
        }
        super.onDestroy();
    }

    /**
     * Rebuilds the pager after returning from another screen, such as the add and edit activity,
     * so the pages show current data, and moves to page 100.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        setupViewPager();
    }

    /**
     * Looks up the medicine by id and appends its name, description and ids to the shared lists.
     * The size check relies on scheduleNextAlarm having emptied the lists before this batch
     * started.
     */
    public void addMedicineToAlarm(int nestId, int id, String date_nest, String opt, long startTime, int count) {
        DatabaseHelper database = new DatabaseHelper(this);
        int num = id;
        Cursor cursor = database.runQuery("select * from tbl_madicine where id=" + num);
        while (cursor.moveToNext()) {
            names.add(cursor.getString(cursor.getColumnIndex("name")));
            descriptions.add(cursor.getString(cursor.getColumnIndex("des")));
            notificationIds.add(nestId);
            medicineIds.add(num);
            if (count == names.size()) // if reached the end..
                scheduleAlarm(date_nest, opt, num, startTime, nestId, count);
        }
        cursor.close();
        database.close();
    }

    public void setupViewPager() {
        pagerAdapter = new DayPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        // page 100 is today
        currentPage = 100;
        lastPage = 100;
        viewPager.setCurrentItem(currentPage);
        // ViewPager raises any limit below 1 to 1, so neighbouring pages are still built.
        viewPager.setOffscreenPageLimit(0);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }
            @Override
            public void onPageSelected(int position) {
                // Handles only swipes. Page 100 resets everything to today; otherwise the
                // direction against lastPage steps dayOffset and currentPage by exactly one. For
                // example, a swipe from 100 to 99 gives offset -1, page 99, and shows the today
                // button.
                if (!pageChangedByButton) {
                    if (position == 100) {
                        dayOffset = 0;
                        btnToday.setVisibility(View.INVISIBLE);
                        showDate(CalendarUtils.getDate(dayOffset, null));
                        currentPage = 100;
                    } else if (lastPage < position) {
                        showDate(CalendarUtils.getDate(++dayOffset, null));
                        currentPage++;
                        PersianCalendar c = CalendarUtils.getToday();
                        if (currentPage == 100) {
                            btnToday.setVisibility(View.INVISIBLE);
                        } else {
                            btnToday.setVisibility(View.VISIBLE);
                        }
                    } else if (lastPage > position) {
                        showDate(CalendarUtils.getDate(--dayOffset, null));
                        currentPage--;
                        PersianCalendar c = CalendarUtils.getToday();
                        if (currentPage == 100) {
                            btnToday.setVisibility(View.INVISIBLE);
                        } else {
                            btnToday.setVisibility(View.VISIBLE);
                        }
                    }
                }
                // Cleared on every selection, so the flag suppresses only the one page change that
                // followed the button press.
                pageChangedByButton = false;
                lastPage = position;
            }
            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }
}
