/*
 * Shows one stored medicine's schedule in a window that is full width and only as tall as its
 * content. onCreate binds the views, reads an optional selected time and a medicine id from the
 * launching intent, and loadMedicine reads that row from the database. The row's radioDay value
 * picks the visible layout sections and decides how its base, period or day-name strings are split
 * into views. repeatTimes, a comma list of time;dose;form items, fills the dose list. An image
 * named after the id is read from external storage only when both storage permissions are granted;
 * otherwise a permission request starts, and a toast reports its result.
 */
package com.example.myapplication;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.myapplication.adapter.EntryAdapter;

import java.util.ArrayList;
import java.util.List;

public class ShowdataActivity extends AppCompatActivity {
List<Medicine> medicines;
ImageView imgaftab1, imgaftab2, imgaftab3, imgaftab4;
CheckBox ch_saturday, ch_sunday, ch_monday, ch_tusday, ch_wednesday, ch_thursday, ch_friday;
    LinearLayout rel1;
    RelativeLayout rel2;
    RelativeLayout rel3;
    RelativeLayout rel4;
    TextView txt_render_date, info_daily_dayLength, info_daily_details_days;
    /**
     * Stays empty unless the intent carries a time; show_entries_alarm compares it with each
     * entry's time.
     */
    String selected_time = "";
    /**
     * Set to the loaded medicine's radioDay when a row is found; otherwise it keeps 1.
     */
    int last_ebtekhab_aftab = 1;
    /**
     * Entries are appended here by show_entries_alarm.
     */
    List<DoseTime> list = new ArrayList<>();
    EntryAdapter entryAdapter;
    Medicine my_medicin;
    TextView txt_info, txtName, txtBaseTime, txtrenderdate, info_days, txt_time_alarm, txtFinalDate, info_draft, img_renew_day;
    Intent intent;
    Button btn_close;
    TextView txt_daily_dose, img_aftab1_type, info_period_hours, txt_desc;
    ImageView image_drug;
    DatabaseHelper databaseHelper;
    RecyclerView recyclerView;

    private void onCloseClicked(View view) {
        finish();
    }


    /**
     * Used by index: entries 0 and 1 gate the image load, and all three are requested together.
     */
    String[] permissionsRequired = new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            "com.android.alarm.permission.SET_ALARM"
    };
    /**
     * Request code that onRequestPermissionsResult checks to recognize the result of this request.
     */
    int PERMISSION_CALLBACK_CONSTANT = 100;

    private void requestPermissions() {
        ActivityCompat.requestPermissions(this, permissionsRequired, PERMISSION_CALLBACK_CONSTANT);
    }

    private void showPermissionDialog() {
        // The rationale dialog appears only when the system reports that one of the permissions
        // was declined before; otherwise the request goes out at once.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissionsRequired[0]) ||
                ActivityCompat.shouldShowRequestPermissionRationale(this, permissionsRequired[1]) ||
                ActivityCompat.shouldShowRequestPermissionRationale(this, permissionsRequired[2])) {
            // نمایش دیالوگ یا راهنمایی برای دریافت مجوز از کاربر
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("درخواست مجوز")
                    .setMessage("برای دسترسی به دوربین و اعلان گوشی باید مجوز را تایید کنید")
                    .setPositiveButton("تایید", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            requestPermissions();
                        }
                    })
                    .setNegativeButton("لغو", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .create()
                    .show();
        } else {
            // درخواست مجوز از کاربر
            requestPermissions();
        }
    }


    /**
     * Must run after setContentView and before loadMedicine, because every later method writes
     * into these fields.
     */
    public void bindViews() {

        imgaftab1 = (ImageView) findViewById(R.id.aftab1);
        imgaftab2 = (ImageView) findViewById(R.id.aftab2);
        imgaftab3 = (ImageView) findViewById(R.id.aftab3);
        imgaftab4 = (ImageView) findViewById(R.id.aftab4);
        txt_render_date = (TextView) findViewById(R.id.showtxtrenderdate);
        txtrenderdate = (TextView) findViewById(R.id.txtrenderdate);

        txt_info = (TextView) findViewById(R.id.txtdesc);
        img_aftab1_type = (TextView) findViewById(R.id.img_aftab1_type);
        txt_time_alarm = (TextView) findViewById(R.id.txt_time_alarm);
        txt_daily_dose = (TextView) findViewById(R.id.txt_daily_dose);
        info_period_hours = findViewById(R.id.info_period_hours);
        info_daily_dayLength = findViewById(R.id.info_daily_dayLength);
        image_drug = findViewById(R.id.img_drug);
        btn_close = findViewById(R.id.btn_close);
        rel2 = (RelativeLayout) findViewById(R.id.rel2);
        rel1 = (LinearLayout) findViewById(R.id.rel1);
        rel3 = (RelativeLayout) findViewById(R.id.rel3);
        rel4 = (RelativeLayout) findViewById(R.id.rel4);
        txtName = (TextView) findViewById(R.id.txt_name);
        txt_desc = (TextView) findViewById(R.id.txt_desc);
        txtBaseTime = (TextView) findViewById(R.id.txt_base_time);
        txtFinalDate = findViewById(R.id.txt_final_date);
        info_draft = findViewById(R.id.info_draft);
        info_days = findViewById(R.id.info_days);
        info_daily_details_days = findViewById(R.id.info_daily_details_days);
        ch_saturday = (CheckBox) findViewById(R.id.ch_saturday);
        ch_sunday = (CheckBox) findViewById(R.id.ch_sunday);
        ch_monday = (CheckBox) findViewById(R.id.ch_monday);
        ch_tusday = (CheckBox) findViewById(R.id.ch_tusday);
        ch_wednesday = (CheckBox) findViewById(R.id.ch_wednesday);
        ch_thursday = (CheckBox) findViewById(R.id.ch_thursday);
        ch_friday = (CheckBox) findViewById(R.id.ch_friday);
        recyclerView = findViewById(R.id.my_recycler_view);
        img_renew_day = findViewById(R.id.img_renew_day);
        btn_close.setOnClickListener(view -> onCloseClicked(view));
    }


    // نوبت‌ها با کاما جدا شده‌اند و هر نوبت به شکل زمان;مقدار;شکل دارو است
    public String parseEntries(String times_info) {
        String[] str;
        // Each comma item adds one DoseTime to the shared list, and each item needs at least three
        // ;-parts; the return value is the dose of the last item, so "08:00;1;x,20:00;2;y" returns
        // "2".
        String[] str2 = times_info.split(",");
        String text;
        str = str2[0].split(";");
        for (int i = 0; i < str2.length; i++) {
            text = str2[i];
            str = text.split(";");
            DoseTime doseTime = new DoseTime();
            doseTime.time = str[0];
            doseTime.dose = str[1];
            doseTime.form = str[2];
            list.add(doseTime);
        }
        return str[1];
    }

    /**
     * Values 1 to 4 mark one of four icons dark and choose the sections: 1 shows rel4 only, 2
     * shows rel1 and rel4, 3 shows rel2 and rel4, and 4 shows rel3 only; any other value changes
     * nothing.
     */
    public void updateLayoutForType(int t) {

        int ebtekhab_aftab = t;
        switch (ebtekhab_aftab) {

            case 1:
                imgaftab1.setImageResource(R.drawable.ic_black_aftab);
                imgaftab2.setImageResource(R.drawable.ic_white_aftab);
                imgaftab3.setImageResource(R.drawable.ic_white_aftab);
                imgaftab4.setImageResource(R.drawable.ic_white_aftab);
                rel4.setVisibility(View.VISIBLE);
                rel1.setVisibility(View.GONE);
                rel2.setVisibility(View.GONE);
                rel3.setVisibility(View.GONE);
                break;
            case 2:
                imgaftab1.setImageResource(R.drawable.ic_white_aftab);
                imgaftab2.setImageResource(R.drawable.ic_black_aftab);
                imgaftab3.setImageResource(R.drawable.ic_white_aftab);
                imgaftab4.setImageResource(R.drawable.ic_white_aftab);
                rel1.setVisibility(View.VISIBLE);
                rel4.setVisibility(View.VISIBLE);
                rel2.setVisibility(View.GONE);
                rel3.setVisibility(View.GONE);
                break;
            case 3:
                imgaftab1.setImageResource(R.drawable.ic_white_aftab);
                imgaftab2.setImageResource(R.drawable.ic_white_aftab);
                imgaftab3.setImageResource(R.drawable.ic_black_aftab);
                imgaftab4.setImageResource(R.drawable.ic_white_aftab);
                rel4.setVisibility(View.VISIBLE);
                rel2.setVisibility(View.VISIBLE);
                rel1.setVisibility(View.GONE);
                rel3.setVisibility(View.GONE);
                break;
            case 4:
                imgaftab1.setImageResource(R.drawable.ic_white_aftab);
                imgaftab2.setImageResource(R.drawable.ic_white_aftab);
                imgaftab3.setImageResource(R.drawable.ic_white_aftab);
                imgaftab4.setImageResource(R.drawable.ic_black_aftab);
                rel3.setVisibility(View.VISIBLE);
                rel1.setVisibility(View.GONE);
                rel2.setVisibility(View.GONE);
                rel4.setVisibility(View.GONE);
                break;

        }

    }

    /**
     * Used for types 1 to 3; through show_entry it replaces the dose list adapter that
     * show_entries_alarm set earlier.
     */
    public void show_month(){
        info_daily_dayLength.setText(my_medicin.repeatType);
        show_entry();
        txtBaseTime.setText(DateFormatter.render_date_details(String.valueOf(my_medicin.daylength)));
        img_aftab1_type.setText(my_medicin.dmyType);
        txtFinalDate.setText(DateFormatter.formatDate(my_medicin.stopDate));
    }
    public void show_entry() {
        String[] str;
        List<DoseTime> blist = new ArrayList<>();
        try {
            String text;
            // If an item has fewer than three parts, the catch reads the whole string as one item
            // and keeps the entries added before the failure; for example "08:00;1;x,20:00" adds
            // 08:00/1/x, fails on the second item, then adds time 08:00, dose 1 and form
            // "x,20:00".
            String[] str2 = my_medicin.repeatTimes.split(",");


            for (int i = 0; i < str2.length; i++) {
                text = str2[i];
                str = text.split(";");
                DoseTime doseTime = new DoseTime();
                doseTime.time = str[0];
                doseTime.dose = str[1];
                doseTime.form = str[2];
                blist.add(doseTime);
            }
        } catch (Exception e) {
            String[] str2 = my_medicin.repeatTimes.split(";");
            DoseTime doseTime = new DoseTime();
            doseTime.time = str2[0];
            doseTime.dose = str2[1];
            doseTime.form = str2[2];
            blist.add(doseTime);
        }
        // The list and adapter are created fresh on each call, so repeated calls never stack rows.
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        entryAdapter = new EntryAdapter(this, blist);
        recyclerView.setAdapter(entryAdapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
    }
    public void show_entries_alarm(String repeatTimes) {
        String[] str;
        // Unlike show_entry, this appends to the field list, so calling it twice would show each
        // entry twice.
        String[] str2 = repeatTimes.split(",");
        String text;
        for (int i = 0; i < str2.length; i++) {
            text = str2[i];
            str = text.split(";");
            DoseTime doseTime = new DoseTime();
            String time = str[0];
            doseTime.time = time;
            doseTime.dose = str[1];
            doseTime.form = str[2];
            // Only an item whose time equals the intent's time rewrites txt_info; if several
            // match, the last one wins, and if none match, txt_info keeps the text loadMedicine
            // set.
            if (selected_time.equals(time)) {
                // Items in this one form get a spoon unit between the dose and the medicine type;
                // all other forms show the dose followed directly by the type.
                if (doseTime.form.equals("شربت")) {
                    txt_info.setText(" نحوه مصرف دارو: " + doseTime.dose + " قاشق " + my_medicin.type + "\n" + my_medicin.repeatType + " ");
                } else {
                    txt_info.setText(" نحوه مصرف دارو: " + doseTime.dose + " " + my_medicin.type + "\n" + my_medicin.repeatType + " ");
                }
            }
            list.add(doseTime);
        }


        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        entryAdapter = new EntryAdapter(this, list);
        recyclerView.setAdapter(entryAdapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
    }

    public void render_boxes(String dayNames) {
        // Boxes are only ever checked, never cleared; tokens that match no case, including ones
        // with extra spaces after a comma, are ignored.
        String[] str2 = dayNames.split(",");
        String text;
        for (int i = 0; i < str2.length; i++) {
            text = str2[i];

            switch (text) {
                case "ج":
                    ch_friday.setChecked(true);
                    break;
                case "ش":
                    ch_saturday.setChecked(true);
                    break;
                case "دو":
                    ch_monday.setChecked(true);
                    break;
                case "سه":
                    ch_tusday.setChecked(true);
                    break;
                case "یک":
                    ch_sunday.setChecked(true);
                    break;
                case "پنج":
                    ch_thursday.setChecked(true);
                    break;
                case "چهار":
                    ch_wednesday.setChecked(true);
                    break;
            }
        }
    }

    /**
     * Builds a Medicine from the first row with this id, so medicines holds at most one entry, and
     * the display blocks below run only when it is non-empty; when no row matches, every view
     * keeps its layout default.
     */
    public void loadMedicine(int id) {

        databaseHelper = new DatabaseHelper(this);
        medicines = new ArrayList<>();
        my_medicin = new Medicine();
        databaseHelper = new DatabaseHelper(this);
        String sqlQuery = "select * from tbl_madicine where id=" + id;
        Cursor cursor = databaseHelper.query(sqlQuery);
        // The column names must match the table exactly, since getColumnIndex returns -1 for an
        // unknown name and the getters cannot read that index.
        if (cursor.moveToFirst()) {
            my_medicin = new Medicine();
            my_medicin.id = cursor.getInt(cursor.getColumnIndex("id"));
            my_medicin.name = cursor.getString(cursor.getColumnIndex("name"));
            my_medicin.description = cursor.getString(cursor.getColumnIndex("des"));
            my_medicin.type = cursor.getString(cursor.getColumnIndex("type"));
            my_medicin.startDate = cursor.getString(cursor.getColumnIndex("startDate"));
            my_medicin.stopDate = cursor.getString(cursor.getColumnIndex("stopDate"));
            my_medicin.daylength = cursor.getInt(cursor.getColumnIndex("daylenth"));
            my_medicin.repeatType = cursor.getString(cursor.getColumnIndex("repettype"));
            my_medicin.repeatTimes = cursor.getString(cursor.getColumnIndex("repettime"));
            my_medicin.radioDay = cursor.getInt(cursor.getColumnIndex("radioday"));
            my_medicin.dmyType = cursor.getString(cursor.getColumnIndex("DMYtype"));
            my_medicin.dayName = cursor.getString(cursor.getColumnIndex("dayname"));
            my_medicin.base = cursor.getString(cursor.getColumnIndex("baze"));
            my_medicin.period = cursor.getString(cursor.getColumnIndex("dore"));
            medicines.add(my_medicin);
        }
        // Cursor and helper are closed before any UI work, so the later code reads only the copied
        // Medicine fields.
        cursor.close();
        databaseHelper.close();

        // The image needs both storage permissions; the alarm permission is not checked here, only
        // requested along with the others.
        if ((ContextCompat.checkSelfPermission(ShowdataActivity.this, permissionsRequired[0]) == PackageManager.PERMISSION_GRANTED)
                && (ContextCompat.checkSelfPermission(ShowdataActivity.this, permissionsRequired[1]) == PackageManager.PERMISSION_GRANTED)) {
            try {
                // For id 5 this is "<external storage>/bravalia/5.jpg". A missing or unreadable
                // file makes decodeFile return null, leaving the view empty.
                String filePath = Environment.getExternalStorageDirectory() + "/bravalia/" + id + ".jpg";
                BitmapFactory.Options options=new BitmapFactory.Options();
                options.inPreferredConfig= Bitmap.Config.ARGB_8888;
                Bitmap bitmap= BitmapFactory.decodeFile(filePath,options);
                image_drug.setImageBitmap(bitmap);
            } catch (Exception ignored) {

            }
        } else {
            showPermissionDialog();
        }

        if (medicines.size() > 0) {
            txtName.setText(medicines.get(0).name);
            // Sets a first description line; show_entries_alarm below can overwrite it when the
            // selected time matches an entry.
            txt_info.setText(" نوع دارو: " + medicines.get(0).type + "    " + medicines.get(0).repeatType + " ");
            txt_desc.setText(medicines.get(0).description);
            txt_render_date.setText(DateFormatter.formatDate(medicines.get(0).startDate));
            updateLayoutForType(medicines.get(0).radioDay);
            // Kept in sync with the type just applied to the layout.
            last_ebtekhab_aftab = medicines.get(0).radioDay;

        }

        if (medicines.size() > 0) {
            img_aftab1_type.setText(medicines.get(0).dmyType);
            info_daily_dayLength.setText(medicines.get(0).repeatType);
            // Fills the list and may replace the txt_info text set above; for types 1 to 3,
            // show_month later swaps in its own adapter.
            show_entries_alarm(medicines.get(0).repeatTimes);

            String str = medicines.get(0).repeatTimes;
            for (int i = 0; i < medicines.get(0).repeatTimes.length(); i++) {
            }


            // Type 3 expects base as two comma parts, date first and then time, and type 4 expects
            // period with at least five comma parts; type 4 skips show_month, so the list built by
            // show_entries_alarm stays visible.
            switch (medicines.get(0).radioDay) {
                case 1:
                    show_month();
                    break;
                case 2:
                    render_boxes(medicines.get(0).dayName);
                    show_month();
                    break;
                case 3:
                    // For base "d,t", word3[0] is d, shown as a rendered date, and word3[1] is t,
                    // shown as the alarm time.
                    String[] word3 = medicines.get(0).base.split(",");
                    txt_time_alarm.setText(word3[1]);
                    txtrenderdate.setText(DateFormatter.render_date_details(word3[0]));
                    show_month();
                    break;
                case 4:
                    // Parts 0, 1 and 3 pass through DateFormatter.render_date_details, while parts
                    // 2 and 4 are shown as stored.
                    String[] word4 = medicines.get(0).period.split(",");
                    info_draft.setText(DateFormatter.render_date_details(word4[0]));
                    info_days.setText(DateFormatter.render_date_details(word4[1]));
                    txt_daily_dose.setText(word4[2]);
                    info_daily_details_days.setText(DateFormatter.render_date_details(word4[3]));
                    info_period_hours.setText(word4[4]);
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_show_data);
        bindViews();
        intent = getIntent();
        // getStringExtra returns null for a missing key; selected_time then stays empty, and no
        // entry matches it.
        if (intent.getStringExtra("time") != null) {
            selected_time = intent.getStringExtra("time");
        }
        // -1 when the launching intent has no id extra.
        int m_id = intent.getIntExtra("m_id", -1);
        loadMedicine(m_id);
        // Runs after the content is set, making the window full width and only as tall as its
        // content.
        this.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);


    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == PERMISSION_CALLBACK_CONSTANT) {
            // بررسی مجوزهای داده شده توسط کاربر
            boolean allPermissionsGranted = grantResults.length > 0;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    allPermissionsGranted = false;
                    break;
                }
            }

            if (allPermissionsGranted) {
                Toast.makeText(this, "مجوزها تایید شدند", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, "مجوزها تایید نشدند", Toast.LENGTH_SHORT).show();
            }
        }
    }


}
