// Stand-in for the Persian material date-time picker library (com.mohamadamin.persianmaterialdatetimepicker): its DatePickerDialog.
package com.mohamadamin.persianmaterialdatetimepicker.date;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.mohamadamin.persianmaterialdatetimepicker.utils.PersianCalendar;

/**
 * Picks a Persian date with year, month and day wheels. Months are 0-based, as in
 * PersianCalendar. A date before the minimum date, or outside the selectable days, is moved to
 * the nearest allowed day before it is handed to the listener.
 */
public class DatePickerDialog extends DialogFragment {

    public interface OnDateSetListener {
        void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth);
    }

    private OnDateSetListener listener;
    private int year, month, day;
    private PersianCalendar minDate;
    private PersianCalendar[] selectableDays;
    private DialogInterface.OnDismissListener onDismissListener;

    public static DatePickerDialog newInstance(OnDateSetListener listener, int year, int monthOfYear, int dayOfMonth) {
        DatePickerDialog dialog = new DatePickerDialog();
        dialog.listener = listener;
        dialog.year = year;
        dialog.month = monthOfYear;
        dialog.day = dayOfMonth;
        return dialog;
    }

    public void setMinDate(PersianCalendar minDate) {
        this.minDate = minDate;
    }

    public void setSelectableDays(PersianCalendar[] selectableDays) {
        this.selectableDays = selectableDays;
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
        this.onDismissListener = onDismissListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final NumberPicker yearPicker = wheel(year - 100, year + 100, year);
        final NumberPicker monthPicker = wheel(1, 12, month + 1);
        final NumberPicker dayPicker = wheel(1, 31, day);
        LinearLayout wheels = new LinearLayout(getActivity());
        wheels.addView(dayPicker);
        wheels.addView(monthPicker);
        wheels.addView(yearPicker);
        return new AlertDialog.Builder(getActivity())
                .setView(wheels)
                .setPositiveButton("تایید", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        PersianCalendar picked = new PersianCalendar();
                        picked.setPersianDate(yearPicker.getValue(), monthPicker.getValue() - 1,
                                Math.min(dayPicker.getValue(), monthPicker.getValue() <= 6 ? 31 : 30));
                        picked = allowed(picked);
                        if (listener != null) {
                            listener.onDateSet(DatePickerDialog.this, picked.getPersianYear(),
                                    picked.getPersianMonth(), picked.getPersianDay());
                        }
                    }
                })
                .setNegativeButton("لغو", null)
                .create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (onDismissListener != null) onDismissListener.onDismiss(dialog);
    }

    private NumberPicker wheel(int min, int max, int value) {
        NumberPicker picker = new NumberPicker(getActivity());
        picker.setMinValue(min);
        picker.setMaxValue(max);
        picker.setValue(value);
        return picker;
    }

    private PersianCalendar allowed(PersianCalendar picked) {
        if (minDate != null && dayOf(picked) < dayOf(minDate)) return minDate;
        if (selectableDays == null || selectableDays.length == 0) return picked;
        PersianCalendar nearest = selectableDays[0];
        for (PersianCalendar candidate : selectableDays) {
            if (Math.abs(candidate.getTimeInMillis() - picked.getTimeInMillis())
                    < Math.abs(nearest.getTimeInMillis() - picked.getTimeInMillis())) nearest = candidate;
        }
        return nearest;
    }

    /** Orders days; not a day count. */
    private static int dayOf(PersianCalendar c) {
        return c.getPersianYear() * 400 + c.getPersianMonth() * 32 + c.getPersianDay();
    }
}
