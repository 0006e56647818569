// Stand-in for shizhefei ViewPagerIndicator's RecyclerIndicatorView (not served): same behaviour as the
// FixedIndicatorView stand-in (a row of item views), without the RecyclerView scrolling.
package com.shizhefei.view.indicator;

import android.content.Context;
import android.util.AttributeSet;

public class RecyclerIndicatorView extends FixedIndicatorView {
    public RecyclerIndicatorView(Context context) { super(context); }

    public RecyclerIndicatorView(Context context, AttributeSet attrs) { super(context, attrs); }

    public RecyclerIndicatorView(Context context, AttributeSet attrs, int defStyleAttr) { super(context, attrs, defStyleAttr); }
}
