// Stand-in for shizhefei ViewPagerIndicator's RecyclerIndicatorView (not served): same behaviour as the
// FixedIndicatorView stand-in (a row of item views), without the RecyclerView scrolling.
package com.shizhefei.view.indicator;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;

public class RecyclerIndicatorView extends FixedIndicatorView {
    public RecyclerIndicatorView(Context context) { super(context); }

    public RecyclerIndicatorView(Context context, AttributeSet attrs) { super(context, attrs); }

    public RecyclerIndicatorView(Context context, AttributeSet attrs, int defStyleAttr) { super(context, attrs, defStyleAttr); }

    /** The real view is a RecyclerView and takes the app's item spacing; here the row's items get it as dividers. */
    public void addLinearItemDecoration(boolean isHorizontal, int space, boolean includeStart, boolean includeEnd) {
        GradientDrawable gap = new GradientDrawable();
        gap.setSize(isHorizontal ? space : 0, isHorizontal ? 0 : space);
        setDividerDrawable(gap);
        setShowDividers(SHOW_DIVIDER_MIDDLE | (includeStart ? SHOW_DIVIDER_BEGINNING : 0) | (includeEnd ? SHOW_DIVIDER_END : 0));
    }
}
