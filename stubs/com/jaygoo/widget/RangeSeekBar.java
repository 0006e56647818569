// Stand-in for com.jaygoo.widget.RangeSeekBar (not served): a range between min and max with a left
// and a right value; setting the progress reports it to the listener as not from the user.
package com.jaygoo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class RangeSeekBar extends View {
    private float min = 0f, max = 100f, left = 0f, right = 100f;
    private int steps;
    private float minInterval;
    private String indicatorFormat;
    private OnRangeChangedListener listener;

    public RangeSeekBar(Context context) { this(context, null); }

    public RangeSeekBar(Context context, AttributeSet attrs) { super(context, attrs); }

    public void setRange(float min, float max) {
        this.min = min; this.max = max;
        setProgress(left, right);
    }

    public void setSteps(int steps) { this.steps = steps; }

    public float getMinInterval() { return minInterval; }

    public void setIndicatorTextDecimalFormat(String format) { indicatorFormat = format; }

    public void setOnRangeChangedListener(OnRangeChangedListener listener) { this.listener = listener; }

    public void setProgress(float value) { setProgress(value, right); }

    public void setProgress(float leftValue, float rightValue) {
        left = Math.max(min, Math.min(leftValue, max));
        right = Math.max(left, Math.min(rightValue, max));
        if (listener != null) listener.onRangeChanged(this, left, right, false);
    }
}
