package com.ralrofen.discover.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A filter row that shows the chosen value; a tap opens the caller's picker. While its options
 * load it shows a progress spinner in place of the value.
 */
public class FilterSpinner extends LinearLayout {
    private final TextView tvContent;
    private final ProgressBar pbLoading;

    public FilterSpinner(Context context) {
        this(context, null);
    }

    public FilterSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER_VERTICAL);
        tvContent = new TextView(context);
        addView(tvContent, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        pbLoading = new ProgressBar(context);
        pbLoading.setVisibility(View.GONE);
        addView(pbLoading, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public String getContent() {
        return tvContent.getText().toString();
    }

    public void setContent(String content) {
        tvContent.setText(content);
    }

    public void setIsLoading(boolean loading) {
        pbLoading.setVisibility(loading ? View.VISIBLE : View.GONE);
        tvContent.setVisibility(loading ? View.GONE : View.VISIBLE);
    }
}
