package com.ralrofen.common.widget.datepicker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * A dialog holding a {@link DatePicker}, opened on the given date (0-based month); OK hands the
 * chosen date (1-based month) to the listener, each change goes to the change listener.
 */
public class DatePickerDialog extends AlertDialog {
    private final DatePicker datePicker;
    private DatePicker.OnDateChangeListener onDateChangeListener;

    public DatePickerDialog(Context context, int themeResId, int year, int month, int dayOfMonth,
                            OnDateSetListener listener) {
        super(context, themeResId);
        datePicker = new DatePicker(getContext());
        datePicker.init(year, month, dayOfMonth, (view, y, m, d) -> {
            if (onDateChangeListener != null) onDateChangeListener.onDateChanged(view, y, m, d);
        });
        setView(datePicker);
        setButton(DialogInterface.BUTTON_POSITIVE, context.getString(android.R.string.ok), (dialog, which) -> {
            if (listener != null) {
                listener.onDateSet(datePicker, datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
            }
        });
    }

    public DatePicker getDatePicker() { return datePicker; }

    public void setOnDateChangeListener(DatePicker.OnDateChangeListener listener) {
        onDateChangeListener = listener;
    }

    public interface OnDateSetListener {
        void onDateSet(DatePicker view, int year, int month, int dayOfMonth);
    }
}
