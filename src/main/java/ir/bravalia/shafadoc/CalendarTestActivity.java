/*
 * Test screen whose select button builds an object from the Persian material date-time picker
 * library's date package and shows it, with this activity as listener. The click handler creates a
 * fresh i.b_2 instance and passes its w, r and p results to date.b_2.r. It then hands over a
 * 31-entry array and shows the result; the q callback does nothing with the values it receives.
 */
package ir.bravalia.shafadoc;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Calendar;

public class CalendarTestActivity extends AppCompatActivity
        implements com.mohamadamin.persianmaterialdatetimepicker.date.b_2.d_2 {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calendar_test);

        findViewById(R.id.selectBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                com.mohamadamin.persianmaterialdatetimepicker.i.b_2 now = new com.mohamadamin.persianmaterialdatetimepicker.i.b_2();
                com.mohamadamin.persianmaterialdatetimepicker.date.b_2 from_dpd = com.mohamadamin.persianmaterialdatetimepicker.date.b_2.r(CalendarTestActivity.this, now.w(), now.r(), now.p());


                // Element i gets its own new instance with f called on Calendar.DAY_OF_MONTH and
                // i, so the values passed run from 0 to 30.
                com.mohamadamin.persianmaterialdatetimepicker.i.b_2 oneDay[] = new com.mohamadamin.persianmaterialdatetimepicker.i.b_2[31];

                for (int i = 0; i < 31; i++) {
                    com.mohamadamin.persianmaterialdatetimepicker.i.b_2 oneMonth = new com.mohamadamin.persianmaterialdatetimepicker.i.b_2();
                    oneMonth.f(Calendar.DAY_OF_MONTH, i);
                    oneDay[i] = oneMonth;
                }

                from_dpd.u(oneDay);
                // Shown through getFragmentManager() under the tag "FromPickerDialog".
                from_dpd.show(getFragmentManager(), "FromPickerDialog");
            }
        });
    }


    /**
     * Empty body, so the year, month and day delivered here are dropped.
     */
    @Override
    public void q(com.mohamadamin.persianmaterialdatetimepicker.date.b_2 view, int year, int monthOfYear, int dayOfMonth) {

    }
}
