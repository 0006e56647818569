// Stand-in for shizhefei ViewPagerIndicator's FixedIndicatorView (not served): a horizontal row of the
// adapter's item views; a tap or setCurrentItem selects one and tells the listeners. No scroll bar drawing.
package com.shizhefei.view.indicator;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.shizhefei.view.indicator.slidebar.ScrollBar;

public class FixedIndicatorView extends LinearLayout implements Indicator {
    private IndicatorAdapter adapter;
    private OnItemSelectedListener onItemSelectedListener;
    private OnTransitionListener onTransitionListener;
    private OnIndicatorItemClickListener onIndicatorItemClickListener;
    private ScrollBar scrollBar;
    private int currentItem;
    private int preSelectItem = -1;
    private final Runnable observer = this::rebuild;

    public FixedIndicatorView(Context context) { this(context, null); }

    public FixedIndicatorView(Context context, AttributeSet attrs) { this(context, attrs, 0); }

    public FixedIndicatorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(HORIZONTAL);
    }

    @Override
    public void setAdapter(IndicatorAdapter adapter) {
        if (this.adapter != null) this.adapter.unregisterObserver(observer);
        this.adapter = adapter;
        if (adapter != null) adapter.registerObserver(observer);
        rebuild();
    }

    public IndicatorAdapter getAdapter() { return adapter; }

    @Override
    public IndicatorAdapter getIndicatorAdapter() { return adapter; }

    private void rebuild() {
        removeAllViews();
        if (adapter == null) return;
        int count = adapter.getCount();
        for (int i = 0; i < count; i++) {
            final int position = i;
            View item = adapter.getView(i, null, this);
            LayoutParams lp = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
            addView(item, lp);
            item.setOnClickListener(v -> {
                if (onIndicatorItemClickListener != null && onIndicatorItemClickListener.onItemClick(v, position)) return;
                setCurrentItem(position);
            });
        }
        if (currentItem >= count) currentItem = count > 0 ? count - 1 : 0;
        notifyTransitions();
    }

    private void notifyTransitions() {
        if (onTransitionListener == null) return;
        for (int i = 0; i < getChildCount(); i++) {
            View v = getChildAt(i);
            v.setSelected(i == currentItem);
            onTransitionListener.onTransition(v, i, i == currentItem ? 1f : 0f);
        }
    }

    @Override
    public void setOnItemSelectListener(OnItemSelectedListener listener) { onItemSelectedListener = listener; }

    public OnItemSelectedListener getOnItemSelectListener() { return onItemSelectedListener; }

    @Override
    public void setOnTransitionListener(OnTransitionListener listener) { onTransitionListener = listener; notifyTransitions(); }

    public OnTransitionListener getOnTransitionListener() { return onTransitionListener; }

    @Override
    public void setOnIndicatorItemClickListener(OnIndicatorItemClickListener listener) { onIndicatorItemClickListener = listener; }

    @Override
    public void setScrollBar(ScrollBar scrollBar) { this.scrollBar = scrollBar; }

    public ScrollBar getScrollBar() { return scrollBar; }

    @Override
    public void setCurrentItem(int item) { setCurrentItem(item, true); }

    /**
     * The anim flag is ignored in this stub, and the selection and listener call still happen; the
     * library uses the flag to animate its scroll bar over to the new tab.
     */
    @Override
    public void setCurrentItem(int item, boolean anim) {
        int count = adapter == null ? 0 : adapter.getCount();
        if (count == 0) { currentItem = item; return; }
        if (item < 0) item = 0;
        if (item >= count) item = count - 1;
        preSelectItem = currentItem;
        currentItem = item;
        notifyTransitions();
        if (onItemSelectedListener != null) onItemSelectedListener.onItemSelected(getItemView(item), item, preSelectItem);
    }

    @Override
    public int getCurrentItem() { return currentItem; }

    @Override
    public int getPreSelectItem() { return preSelectItem; }

    @Override
    public View getItemView(int item) { return item >= 0 && item < getChildCount() ? getChildAt(item) : null; }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // No scroll bar is drawn; the selection follows the pager's page selection (told here, the listeners would set
        // the pager back to the page its first layout reports).
    }

    @Override
    public void onPageScrollStateChanged(int state) { }
}
