/*
 * Arms the next medicine reminder without showing anything, using the same query chain
 * AlarmService uses. scheduleNextAlarms finds the earliest pending row, scheduleForDateTime
 * gathers all pending rows at that date and time, loadMedicine fills the shared parallel lists,
 * and scheduleAlarm registers one exact broadcast to BootCompletedReceiver. Every onStartCommand
 * and onTaskRemoved call reruns the chain. Unlike AlarmService's version, the alarm intent here
 * carries no "time" extra.
 */
package com.example.myapplication.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.IBinder;

import com.example.myapplication.DatabaseHelper;
import com.example.myapplication.DateHolder;
import com.example.myapplication.MedicineAlarm;
import com.example.myapplication.broadcast.BootCompletedReceiver;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class RescheduleAlarmsService extends Service {

    /**
     * Set in onStartCommand; scheduleAlarm dereferences it, so scheduling depends on a start
     * command having run first.
     */
    AlarmManager alarmManager;

    DatabaseHelper dbHelper;

    /**
     * Parallel lists: ids holds tbl_madicine ids and medicineIds holds tbl_time_notifi row ids,
     * one index per reminder.
     */
    List<String> names;
    List<String> descriptions;
    List<Integer> ids;
    List<Integer> medicineIds;

    /**
     * Splits the stored date on "/" and the time on ":", converts the date through DateHolder, and
     * returns epoch milliseconds with the seconds cleared. For "08:30", the hour is 8 and the
     * minute is 30.
     */
    private long computeTriggerMillis(MedicineAlarm medicineAlarm) {
        String[] parts = medicineAlarm.getDate().split("/");

        String[] timeParts = medicineAlarm.getTime().split(":");

        DateHolder dateHolder = new DateHolder();
        dateHolder.persianToGregorian(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));

        Calendar pickerCalendar = Calendar.getInstance();
        pickerCalendar.set(Calendar.YEAR, dateHolder.getYear());
        // DateHolder months start at 1 while Calendar.MONTH starts at 0.
        pickerCalendar.set(Calendar.MONTH, dateHolder.getMonth() - 1);
        pickerCalendar.set(Calendar.DAY_OF_MONTH, dateHolder.getDay());
        pickerCalendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(timeParts[0]));
        pickerCalendar.set(Calendar.MINUTE, Integer.parseInt(timeParts[1]));
        pickerCalendar.set(Calendar.SECOND, 0);
        pickerCalendar.set(Calendar.MILLISECOND, 0);

        return pickerCalendar.getTimeInMillis();
    }

    /**
     * Skips the alarm when the parsed moment is already past. The comparison keeps the current
     * second because only hour and minute are set. The alarm fires at timeInMillis, not at the
     * recomputed value.
     */
    private void scheduleAlarm(String date, String time, int medicineId,
                               long timeInMillis, Context context,int m_id_,int count) {
        String[] parts = date.split("/");
        String[] timeParts = time.split(":");

        DateHolder dateHolder = new DateHolder();
        dateHolder.persianToGregorian(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));

        Calendar pickerCalendar = Calendar.getInstance();
        pickerCalendar.set(Calendar.YEAR, dateHolder.getYear());
        pickerCalendar.set(Calendar.MONTH, dateHolder.getMonth() - 1);
        pickerCalendar.set(Calendar.DAY_OF_MONTH, dateHolder.getDay());
        pickerCalendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(timeParts[0]));
        pickerCalendar.set(Calendar.MINUTE, Integer.parseInt(timeParts[1]));

        if (System.currentTimeMillis() > pickerCalendar.getTimeInMillis()) return;

        Intent intent = new Intent(context, BootCompletedReceiver.class);

        intent.putExtra("name", (Serializable) names);
        intent.putExtra("startDate", date);
        intent.putExtra("desc", (Serializable) descriptions);
        intent.putExtra("id", (Serializable) ids);
        intent.putExtra("m_id", (Serializable) medicineIds);
        intent.putExtra("count",count);


        // The time row id is the request code, matching the cancel in scheduleForDateTime.
        // FLAG_UPDATE_CURRENT swaps in the new lists when a PendingIntent for that row already
        // exists.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, m_id_,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);

        alarmManager.setExact(AlarmManager.RTC_WAKEUP,timeInMillis,pendingIntent);
    }
    /**
     * For each pending row at the exact date and time, this cancels any earlier broadcast for that
     * row id and passes the total row count to loadMedicine, so a single alarm is set once all
     * rows are loaded.
     */
    private void scheduleForDateTime(String day, String time, Context context) {
        Cursor c = dbHelper.rawQuery("select * from tbl_time_notifi " + "" +
                "where (date(date_en)==date('" + day + "') and time(tim_n)==time('" + time + "'))" +
                "and status==1 and stat==0 " +
                "ORDER BY date(date_en),time(tim_n)");

        while (c.moveToNext()) {

            MedicineAlarm medicineAlarm = new MedicineAlarm();
            medicineAlarm.setId(c.getInt(0));
            medicineAlarm.setMedicineId(c.getInt(1));
            medicineAlarm.setTime(c.getString(2));
            medicineAlarm.setDate(c.getString(3));
            medicineAlarm.setStatus(c.getInt(4));
            medicineAlarm.setStat(c.getInt(5));
            medicineAlarm.setDateEn(c.getString(6));

            if(alarmManager != null) {
                // The local variable shadows the field; the field's null check only gates the
                // cancel.
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

                Intent intent = new Intent(context, BootCompletedReceiver.class);

                PendingIntent fpi = PendingIntent.getBroadcast(context, c.getInt(0), intent, PendingIntent.FLAG_UPDATE_CURRENT);

                alarmManager.cancel(fpi);
            }

            loadMedicine(c.getInt(0),medicineAlarm.getMedicineId(),medicineAlarm.getDate(),
                    medicineAlarm.getTime(),computeTriggerMillis(medicineAlarm),context,c.getCount());
        }
        c.close();
    }

    /**
     * The lists are reset first because loadMedicine appends to them and compares their size with
     * the row count. Only the single earliest pending row is read from this query.
     */
    public void scheduleNextAlarms(Context context) {

        names = new ArrayList<>();
        descriptions = new ArrayList<>();
        ids = new ArrayList<>();
        medicineIds = new ArrayList<>();

        String dateNow = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        // Locale.US keeps ASCII digits for the string comparisons in the SQL below.
        String timeNow = new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date());

        dbHelper = new DatabaseHelper(context);

        String query = "select * from tbl_time_notifi " + "" +
                "where ((date(date_en)=='" + dateNow + "' and time(tim_n)>='" + timeNow + "') or " +
                "date(date_en)>'" + dateNow + "') and " +
                "status==1 and stat==0 " +
                "ORDER BY date(date_en),time(tim_n) LIMIT 1";
        Cursor c1 = dbHelper.rawQuery(query);

        while (c1.moveToNext()) {
            scheduleForDateTime(c1.getString(6), c1.getString(2), context);
        }
        c1.close();
        dbHelper.close();

    }


    /**
     * m_id is the time row id and id is the medicine id. The alarm is scheduled when the list size
     * equals cont: with three rows, only the third call schedules.
     */
    public void loadMedicine(int m_id,int id,String startDate,String time,long triggerMillis,Context context,int cont) {

        DatabaseHelper dbHelper = new DatabaseHelper(context);

        Cursor c = dbHelper.rawQuery("select * from tbl_madicine where id=" + id);

        while (c.moveToNext()) {
            names.add(c.getString(c.getColumnIndex("name")));
            descriptions.add(c.getString(c.getColumnIndex("des")));
            medicineIds.add(m_id);
            ids.add(id);


            if (cont == names.size()) {

                scheduleAlarm(startDate,time,id,triggerMillis,context,m_id,cont);

            }
        }
        c.close();
        dbHelper.close();
    }


    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // Assigned before scheduleNextAlarms, which reaches scheduleAlarm and needs this field.
        alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        scheduleNextAlarms(this);
        // A sticky restart delivers a null intent, which this method ignores, so it simply
        // reschedules.
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        scheduleNextAlarms(this);

        super.onTaskRemoved(rootIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
