/*
 * ViewGroup that shows a row of overlapping circular avatars loaded with Glide from a list of
 * URLs, capped at maxNum. If the list is longer, the last avatar shown is blurred and gets a
 * 'more' marker. setUrls rebuilds every child view, onMeasure sizes the group with row wrapping
 * and subtracts the overlap, and onLayout places each child marginSize pixels over the previous
 * one. Later children get a higher translationZ, so they are drawn above earlier ones.
 */
package com.ralrofen.common.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.request.RequestOptions
import com.ralrofen.common.R
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.glideTransform.BlurTransformation

import kotlin.math.max

class PraiseLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ViewGroup(context, attrs, defStyleAttr) {

    /**
     * Holds only the URLs actually shown after setViews trims the list.
     */
    private var allUrls = mutableListOf<String>()
    private var maxNum = 10
    /**
     * Pixels by which each avatar overlaps the previous one.
     */
    private var marginSize = 12.dp2Px()

    fun setUrls(urls: List<String>) {
        allUrls.clear()
        allUrls.addAll(urls)
        setViews()
    }

    /**
     * Any value below 1 falls back to 10. It takes effect at the next setUrls, because the views
     * are not rebuilt here.
     */
    fun setMaxNum(num: Int) {
        if (num < 1) {
            maxNum = 10
        } else {
            maxNum = num
        }
    }

    private fun setViews() {
        removeAllViews()
        var any = false
        // Only the first maxNum URLs are kept; 'any' marks that the list was cut.
        if (allUrls.size > maxNum) {
            any = true
            allUrls = allUrls.subList(0, maxNum)
        }
        // With 3 URLs the children get translationZ -4, -3 and -2, so each later avatar sits on
        // top.
        var z = allUrls.size + 1
        for (i in allUrls.indices) {
            val itemView: View =
                LayoutInflater.from(context).inflate(R.layout.item_praise, this, false)
            itemView.translationZ = -z.toFloat()
            val ivThumb = itemView.findViewById<ImageView>(R.id.iv)
            val glideRequest = Glide.with(ivThumb).asBitmap()
                .format(DecodeFormat.PREFER_RGB_565)
                .placeholder(R.drawable.svg_man_circle)
                .error(R.drawable.svg_man_circle)
                .load(allUrls[i])
                .apply(RequestOptions.bitmapTransform(CircleCrop()))
            // Only the last avatar shown, and only when the list was cut: with maxNum 10 and 12
            // URLs, index 9 is blurred before its circle crop and shows the 'more' overlay.
            if (any && i == maxNum - 1) {
                val transformations = mutableListOf<BitmapTransformation>()
                transformations.add(BlurTransformation(10))
                transformations.add(CircleCrop())
                glideRequest.transform(MultiTransformation(transformations))
                itemView.findViewById<View>(R.id.more).visible()
                itemView.findViewById<View>(R.id.view_circle_bg).visible()
                itemView.findViewById<ImageView>(R.id.iv).setPadding(
                    1.dp2Px(),
                    1.dp2Px(),
                    1.dp2Px(),
                    1.dp2Px()
                )
            } else {
                itemView.findViewById<View>(R.id.more).gone()
                itemView.findViewById<View>(R.id.view_circle_bg).gone()
                itemView.findViewById<ImageView>(R.id.iv).setPadding(
                    1.dp2Px(),
                    1.dp2Px(),
                    1.dp2Px(),
                    1.dp2Px()
                )
                glideRequest.transform(CircleCrop())
            }
            glideRequest.into(ivThumb)
            addView(itemView)
            --z
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val modeWidth = MeasureSpec.getMode(widthMeasureSpec)
        val sizeWidth = MeasureSpec.getSize(widthMeasureSpec)
        val modeHeight = MeasureSpec.getMode(heightMeasureSpec)
        val sizeHeight = MeasureSpec.getSize(heightMeasureSpec)
        val viewCount = childCount
        var localWidth = 0
        var localHeight = 0
        var totalLineWidth = 0
        var totalHeight = 0
        for (i in 0 until viewCount) {
            val childAt = getChildAt(i)
            measureChild(childAt, widthMeasureSpec, heightMeasureSpec)
            val layoutParams = childAt.layoutParams as MarginLayoutParams
            val currentLineWidth =
                childAt.measuredWidth + layoutParams.leftMargin + layoutParams.rightMargin
            val currentLineHeight =
                childAt.measuredHeight + layoutParams.topMargin + layoutParams.bottomMargin
            // The wrap test uses the child's full width plus margins, without the overlap; a child
            // that does not fit starts a new row, and the finished row's height is added to the
            // total.
            if ((currentLineWidth + totalLineWidth) >
                (sizeWidth - paddingLeft - paddingRight)
            ) {
                totalHeight += localHeight
                val maxWidth = Math.max(totalLineWidth, localWidth)
                localWidth = maxWidth
                localHeight = currentLineHeight
                totalLineWidth = currentLineWidth
            } else {
                totalLineWidth += currentLineWidth
                localHeight = max(localHeight, currentLineHeight)
            }
            // The last child closes the open row, so its height and width are counted.
            if (i == viewCount - 1) {
                totalHeight += localHeight
                localWidth = max(totalLineWidth, localWidth)
            }
        }
        val offset = marginSize * (viewCount - 1)
        // The overlap is subtracted once per gap even in EXACTLY mode: three 40-pixel children
        // with a 12-pixel overlap measure 120 - 24 = 96 wide.
        val width = (if (modeWidth == MeasureSpec.EXACTLY) sizeWidth else localWidth) - if (offset < 0) 0 else offset
        val height = if (modeHeight == MeasureSpec.EXACTLY) sizeHeight else totalHeight
        setMeasuredDimension(width, height)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        var viewLeft: Int
        var viewTop: Int
        var viewRight: Int
        var viewBottom: Int

        val width = width
        var lineWidth = 0
        var lineHeight = 0
        var childViews: MutableList<View> = ArrayList()
        val rows = mutableListOf<Pair<List<View>, Int>>()
        val childCount = childCount

        for (i in 0 until childCount) {
            val childView = getChildAt(i)
            val layoutParams = childView.layoutParams as MarginLayoutParams
            val childWidth = childView.measuredWidth
            val childHeight = childView.measuredHeight
            // A child that does not fit the remaining width closes the current row, together with
            // that row's height.
            if (childWidth + lineWidth + layoutParams.leftMargin + layoutParams.rightMargin > (width - paddingRight - paddingLeft)) {
                rows.add(childViews to lineHeight)
                childViews = ArrayList()
                lineHeight = (layoutParams.topMargin + childHeight + layoutParams.bottomMargin)
                lineWidth = 0
            }
            // Each child moves the next start point back by marginSize, which creates the overlap;
            // the same step is applied when placing children below.
            lineWidth += childWidth + layoutParams.leftMargin + layoutParams.rightMargin - marginSize
            lineHeight = maxOf(lineHeight, childHeight + layoutParams.topMargin + layoutParams.bottomMargin)
            childViews.add(childView)
        }
        rows.add(childViews to lineHeight)

        viewTop = paddingTop
        for ((rowViews, rowHeight) in rows) {
        viewLeft = paddingLeft
        for (v in rowViews) {
            // GONE children are skipped here but were still counted when the rows were grouped.
            if (v.visibility == GONE) {
                continue
            }
            val layoutParams = v.layoutParams as MarginLayoutParams
            val childLeft = viewLeft + layoutParams.leftMargin
            val childTop = viewTop + layoutParams.topMargin
            viewRight = childLeft + v.measuredWidth
            viewBottom = childTop + v.measuredHeight

            v.layout(childLeft, childTop, viewRight, viewBottom)
            viewLeft += v.measuredWidth + layoutParams.leftMargin + layoutParams.rightMargin - marginSize
        }
        viewTop += rowHeight
        }
    }

    /**
     * Measuring and layout cast every child's params to MarginLayoutParams, so inflating items
     * with this view as the parent must produce that type.
     */
    override fun generateLayoutParams(attrs: AttributeSet?): LayoutParams {
        return MarginLayoutParams(context, attrs)
    }

}
