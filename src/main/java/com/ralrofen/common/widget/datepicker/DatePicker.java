package com.ralrofen.common.widget.datepicker;

import android.content.Context;
import android.widget.FrameLayout;

import java.util.Calendar;

/**
 * A birthday picker: the platform date picker held to the dates that give an age
 * between minAge and maxAge. Its month is 1-based.
 */
public class DatePicker extends FrameLayout {
    private final android.widget.DatePicker picker;
    private int minAge;
    private int maxAge;

    public DatePicker(Context context) {
        super(context);
        picker = new android.widget.DatePicker(context);
        addView(picker);
    }

    void init(int year, int month0, int day, OnDateChangeListener listener) {
        picker.init(year, month0, day, (view, y, m, d) -> {
            if (listener != null) listener.onDateChanged(this, y, m + 1, d);
        });
    }

    public int getMinAge() { return minAge; }

    /** The youngest age allowed: no birthday later than that many years ago. */
    public void setMinAge(int age) {
        minAge = age;
        picker.setMaxDate(yearsAgo(age));
    }

    public int getMaxAge() { return maxAge; }

    /** The oldest age allowed: no birthday earlier than that many years ago. */
    public void setMaxAge(int age) {
        maxAge = age;
        picker.setMinDate(yearsAgo(age));
    }

    private static long yearsAgo(int years) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.YEAR, -years);
        return calendar.getTimeInMillis();
    }

    public int getYear() { return picker.getYear(); }

    public int getMonth() { return picker.getMonth() + 1; }

    public int getDayOfMonth() { return picker.getDayOfMonth(); }

    public interface OnDateChangeListener {
        void onDateChanged(DatePicker view, int year, int month, int dayOfMonth);
    }
}
