/*
 * A collapsible text block: collapsed, it shows at most maxLines lines ending in "..." and a
 * tappable expand label. Expanded, it shows the whole text with the collapse label. setText stores
 * the string and resets the block to collapsed. Each tap on tvMore flips isOpen and calls
 * refreshText. In the collapsed case the line count comes from a StaticLayout built at tvContent's
 * measured width, and setEllipsize then rebuilds the string so the last visible line ends in
 * "...".
 */
package com.ralrofen.common.widget

import android.content.Context
import android.text.Layout
import android.text.StaticLayout
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.ralrofen.common.R
import com.ralrofen.common.util.StringUtils
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.dp
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.UIHelper

@Deprecated("defect")
class ExpandableView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    private val tvContent by bind<TextView>(R.id.content)
    private val tvMore by bind<TextView>(R.id.tvMore)
    private var strContent: String? = null
    /**
     * The attribute read in init replaces this default, falling back to 3.
     */
    private var maxLines: Int = 6
    private var expandActionSpannable: String = "more >>"
    /**
     * Empty by default, so when expanded the toggle shows no text unless collapse_action is set.
     */
    private var collapseActionSpannable: String = ""
    private var hint: String = ""
    private var isOpen: Boolean = false
    /**
     * When false, the first expand hides the toggle, so the text cannot be collapsed again.
     */
    private var collapseEnable: Boolean = true

    init {
        UIHelper.inflate(context, R.layout.view_expandable, this)
        val ta = context.obtainStyledAttributes(attrs, R.styleable.ExpandableView)
        val more = ta.getString(R.styleable.ExpandableView_expand_action)
        this.expandActionSpannable = more ?: "more >>"

        val collapse = ta.getString(R.styleable.ExpandableView_collapse_action)
        this.collapseActionSpannable = collapse ?: ""

        val h = ta.getString(R.styleable.ExpandableView_expand_hint)
        this.hint = h ?: ""

        this.maxLines = ta.getInt(R.styleable.ExpandableView_limited_max_lines, 3)
        this.collapseEnable = ta.getBoolean(R.styleable.ExpandableView_collapse_enable, true)
        val moreMarginTop = ta.getDimension(R.styleable.ExpandableView_more_marginTop, 2.dp)

        ta.recycle()
        tvContent.maxLines = maxLines
        tvContent.hint = hint
        val lp = tvMore.layoutParams as MarginLayoutParams
        lp.topMargin = moreMarginTop.toInt()
        tvMore.layoutParams = lp
        // refreshText runs before the collapseEnable check. The expanded-state bottom margin is
        // therefore computed while tvMore is still visible.
        tvMore.click {
            this.isOpen = !this.isOpen
            refreshText()
            if (this.isOpen && !collapseEnable) {
                tvMore.gone()
            }
        }
    }

    /**
     * Does not refresh the view; the new limit applies on the next refreshText.
     */
    fun setMaxLines(maxLines: Int): ExpandableView {
        this.maxLines = maxLines
        return this
    }

    fun setText(str: String) {
        this.strContent = str
        // Each new text starts collapsed. Empty text hides both the content and the toggle.
        this.isOpen = false
        if (TextUtils.isEmpty(str)) {
            this.tvContent.visibility = View.GONE
            this.tvMore.visibility = View.GONE
        } else {
            this.tvContent.visibility = View.VISIBLE
            refreshText()
        }
    }

    private fun refreshText() {
        // A null or empty string leaves the views untouched. A highlight colour of 0 makes tap
        // highlighting transparent.
        if (!TextUtils.isEmpty(strContent)) {
            tvContent.highlightColor = 0
            if (isOpen) {
                tvContent.maxLines = Integer.MAX_VALUE
                tvContent.ellipsize = null
                // Only the expanded branch passes the text through StringUtils.deleteSugar; the
                // collapsed branch shows strContent as given.
                tvContent.text = StringUtils.deleteSugar(strContent!!)
                tvMore.text = collapseActionSpannable
                (tvContent.layoutParams as ConstraintLayout.LayoutParams).setMargins(
                    (tvContent.layoutParams as? MarginLayoutParams)?.leftMargin ?: 0,
                    (tvContent.layoutParams as? MarginLayoutParams)?.topMargin ?: 0,
                    (tvContent.layoutParams as? MarginLayoutParams)?.rightMargin ?: 0,
                    if (tvMore.visibility == View.VISIBLE) 27.dp2Px() else 0
                )
            } else {
                // Deferred with post so that measuredWidth is set; before measuring it is 0 and
                // every word would wrap.
                tvContent.post {
                    val workingLayout = createWorkingLayout(strContent)
                    // Example: text that wraps to 8 lines with maxLines 3 shows the toggle and is
                    // cut to 3 lines, while text of 3 lines or fewer is shown whole.
                    if (workingLayout.lineCount > maxLines) {
                        tvMore.visible()
                        tvMore.text = expandActionSpannable
                        tvContent.maxLines = maxLines
                        tvContent.ellipsize = TextUtils.TruncateAt.END
                        tvContent.text = setEllipsize(createWorkingLayout(strContent), strContent!!)
                    } else {
                        tvMore.gone()
                        tvContent.text = strContent
                    }
                    (tvContent.layoutParams as ConstraintLayout.LayoutParams).setMargins(
                        (tvContent.layoutParams as? MarginLayoutParams)?.leftMargin ?: 0,
                        (tvContent.layoutParams as? MarginLayoutParams)?.topMargin ?: 0,
                        (tvContent.layoutParams as? MarginLayoutParams)?.rightMargin ?: 0,
                        if (tvMore.visibility == View.VISIBLE) 27.dp2Px() else 0
                    )
                }
            }
        }
    }

    //整体内容超过 maxLines 行时的省略算法
    private fun setEllipsize(layout: Layout, text: String): String {
        // 1, 找出最后一行在源字符串中的开头和结尾, 借用最后一行来显示省略号
        val lineStart = layout.getLineStart(maxLines - 1)
        // Precondition: the layout has at least maxLines lines, which the caller guarantees.
        // Example: maxLines 3, line index 2 spans chars 40 to 60; the result is text[0,40) +
        // text[40,57) + "...". A last line of 3 chars or fewer is kept whole.
        val lineEnd = layout.getLineEnd(maxLines - 1)
        var lineChars = text.subSequence(lineStart, lineEnd)
        // 2, 先缩减3个字符, 再拼接省略号
        lineChars =
            if (lineChars.length > 3) lineChars.subSequence(
                0,
                lineChars.length - 3
            ).toString() else lineChars.toString()

        // 3, 源字符串开头到最后一行开始的一段, 即为前面各行的内容
        val lineBegin = text.subSequence(0, lineStart)

        // 4, 给最后一行拼接省略号
        val newEllipsis = "..."
        // The literal is non-empty, so the ellipsis is always appended.
        val lineEnding =
            if (!TextUtils.isEmpty(newEllipsis)) TextUtils.concat(lineChars, newEllipsis) else lineChars

        // 5, 两个首尾段拼接内容
        val result = TextUtils.concat(lineBegin, lineEnding)
        return result.toString()
    }

    // 按 tvContent 当前的可用宽度构建用于测量行数的布局
    private fun createWorkingLayout(workingText: String?): Layout {
        // Wrap width is the measured width minus the compound paddings. Line spacing is taken from
        // tvMore rather than tvContent, so the count matches the display only when both views use
        // the same spacing.
        return StaticLayout.Builder.obtain(
            workingText!!, 0, workingText.length, tvContent.paint,
            tvContent.measuredWidth - tvContent.compoundPaddingStart - tvContent.compoundPaddingEnd
        ).setLineSpacing(tvMore.lineSpacingExtra, tvMore.lineSpacingMultiplier).build()
    }
}
