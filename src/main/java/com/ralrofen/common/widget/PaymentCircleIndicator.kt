/*
 * Banner page indicator that draws one circle per page in a row, all in the selected color, with
 * the current page filled and the others drawn as 2-pixel outlines. onMeasure sizes the view to
 * fit the row, and onDraw places the circles left to right using the same widths and spacing.
 */
package com.ralrofen.common.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet

import com.youth.banner.indicator.BaseIndicator

class PaymentCircleIndicator @JvmOverloads constructor(
    context: Context?,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : BaseIndicator(context, attrs, defStyleAttr) {

    /**
     * Integer halves: a width of 15 gives a radius of 7. Both radii are recomputed in onMeasure,
     * so later changes to the config take effect.
     */
    private var mNormalRadius = config.normalWidth / 2
    private var mSelectedRadius = config.selectedWidth / 2
    private var maxRadius = 0

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val indicatorSize = config.indicatorSize
        // With one page or none, nothing is drawn and the base measurement stays.
        if (indicatorSize <= 1) {
            return
        }
        mNormalRadius = config.normalWidth / 2
        mSelectedRadius = config.selectedWidth / 2
        maxRadius = Math.max(mSelectedRadius, mNormalRadius)
        // Three pages, spacing 10, selected width 20 and normal width 12 give 2*10 + 20 + 2*12 =
        // 64 wide and 20 high.
        val measuredWidth =
            (indicatorSize - 1) * config.indicatorSpace + config.selectedWidth + (indicatorSize - 1) * config.normalWidth
        val measuredHeight = Math.max(config.normalWidth, config.selectedWidth)
        setMeasuredDimension(measuredWidth, measuredHeight)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val indicatorSize = config.indicatorSize
        if (indicatorSize <= 1) {
            return
        }
        var left = 0f
        for (i in 0 until indicatorSize) {
            if (config.currentPosition == i) {
                mPaint!!.style = Paint.Style.FILL
                mPaint.strokeWidth = 0f
            } else {
                mPaint!!.style = Paint.Style.STROKE
                mPaint.strokeWidth = 2f
            }
            mPaint.isAntiAlias = true
            mPaint.color = config.selectedColor
            val width =
                if (config.currentPosition == i) config.selectedWidth.toFloat() else config.normalWidth.toFloat()
            val radius =
                if (config.currentPosition == i) mSelectedRadius.toFloat() else mNormalRadius.toFloat()
            // Every circle is centred vertically on the larger radius, and the radius is reduced
            // by 1 so the 2-pixel stroke, which straddles the outline, stays within the dot's
            // width.
            canvas.drawCircle(left + radius, maxRadius.toFloat(), radius - 1f, mPaint)
            // Advances by the full width of this dot, selected or normal, plus the spacing.
            left += width + config.indicatorSpace
        }
    }

}
