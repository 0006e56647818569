package io.agora.chat.callkit.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.Chronometer;

import com.ralrofen.agora.R;

/**
 * A Chronometer whose countDown and format come from the app's own attributes.
 */
public class EaseCallChronometer extends Chronometer {
    public EaseCallChronometer(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The attr numbers are aapt's, so the generated R is read, not the written callkit R.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.EaseCallChronometer);
        setCountDown(a.getBoolean(R.styleable.EaseCallChronometer_countDown, false));
        String format = a.getString(R.styleable.EaseCallChronometer_format);
        if (format != null) {
            setFormat(format);
        }
        a.recycle();
    }
}
