/*
 * A ScrollView whose height is capped by the maxHeight attribute; with no positive cap it measures
 * like a plain ScrollView.
 */
package com.ralrofen.common.view

import android.content.Context
import android.util.AttributeSet
import android.widget.ScrollView
import com.ralrofen.common.R

class MaxHeightScrollView : ScrollView {

    /**
     * 0 means no cap. The single-argument constructor never reads attributes, so the cap stays
     * off.
     */
    private var mMaxHeight = 0

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initialize(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(
        context, attrs, defStyle
    ) {
        initialize(context, attrs)
    }

    private fun initialize(context: Context, attrs: AttributeSet) {
        context.obtainStyledAttributes(attrs, R.styleable.MaxHeightScrollView).also {
            // getLayoutDimension also accepts match_parent and wrap_content. These are negative
            // values, so they turn the cap off.
            mMaxHeight = it.getLayoutDimension(
                R.styleable.MaxHeightScrollView_maxHeight, mMaxHeight
            )
        }.recycle()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The parent's height spec is replaced outright. With a 300px cap, 200px of content
        // measures 200 and 800px measures 300.
        super.onMeasure(
            widthMeasureSpec,
            if (mMaxHeight > 0) MeasureSpec.makeMeasureSpec(
                mMaxHeight, MeasureSpec.AT_MOST
            ) else heightMeasureSpec
        )
    }
}
