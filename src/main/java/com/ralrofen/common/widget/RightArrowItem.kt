/*
 * Builds a row from a layout resource and configures it from XML attributes: a title, a subtitle
 * shown beside an arrow, an optional icon, a separate new marker and a background color. The
 * constructor inflates the layout into this view, reads each attribute from the TypedArray and
 * then recycles it. After that, callers change the row through setters that act directly on the
 * child views bound by id. hideArrowIcon hides or shows the arrow and, at the same time, switches
 * the subtitle between the sub and main theme text colors.
 */
package com.ralrofen.common.widget

import android.content.Context
import android.text.SpannableStringBuilder
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import com.ralrofen.common.R
import com.ralrofen.common.extend.addEndImage
import com.ralrofen.libs.BaseApplication
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.UIHelper
import com.ralrofen.libs.widget.ThemeImageView

class RightArrowItem @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : ConstraintLayout(context, attrs, defStyleAttr) {
    private val constraintBack: ConstraintLayout by bind(R.id.constraint_back)
    private val title: TextView by bind(R.id.title)
    private val icon: TextView by bind(R.id.icon)
    private val tvNew: TextView by bind(R.id.tvNew)
    private val arrowTitleView: TextView by bind(R.id.arrow_title)
    private val arrow: ThemeImageView by bind(R.id.arrow)

    init {
        // The layout must be inflated before any bound child view is touched below, because those
        // views are bound by id from this layout.
        UIHelper.inflate(context, R.layout.view_right_arrow_item, this)
        val t = context.obtainStyledAttributes(attrs, R.styleable.RightArrowItem)

        title.text = t.getString(R.styleable.RightArrowItem_ra_title_text)
        arrowTitleView.hint = t.getString(R.styleable.RightArrowItem_ra_hint_text)
        // maxLines defaults to 1 when the attribute is absent, so the title stays on one line
        // unless the XML asks for more.
        val maxLine = t.getInteger(R.styleable.RightArrowItem_ra_title_text_line, 1)
        title.maxLines = maxLine

        val showGold = t.getBoolean(R.styleable.RightArrowItem_ra_showGold, false)
        val showNew = t.getBoolean(R.styleable.RightArrowItem_ra_showNew, false)
        // getDimension already converts the XML value, for example 16sp, into pixels, so the size
        // is applied as COMPLEX_UNIT_PX to avoid scaling it twice. The 0 default keeps the
        // layout's own text size.
        val titleSize = t.getDimension(R.styleable.RightArrowItem_ra_title_text_size, 0f)
        if (titleSize > 0) {
            title.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleSize)
        }
        val subLineCount = t.getInteger(R.styleable.RightArrowItem_ra_sub_title_text_lines, 1)
        arrowTitleView.maxLines = subLineCount
        // With the -1 default and the >0 check, an absent or non-positive size leaves the layout's
        // subtitle size in place.
        val subTitleSize = t.getDimension(R.styleable.RightArrowItem_ra_sub_title_text_size, -1f)
        if (subTitleSize > 0) {
            arrowTitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, subTitleSize)
        }
        // Falls back to the white color resource when no background color is given.
        val backColor = t.getColor(R.styleable.RightArrowItem_ra_back_color, color(R.color.white))
        constraintBack.setBackgroundColor(backColor)
        //是否显示右上角图标
        if (showGold) {
            icon.visible()
        } else {
            icon.gone()
        }
        if (showNew) {
            tvNew.visible()
        } else {
            tvNew.gone()
        }
        // Every attribute read has to happen above this line, because the TypedArray must not be
        // used once it is recycled.
        t.recycle()


    }

    /**
     * Returns the shown text, not the hint, so it gives an empty string while only the
     * ra_hint_text hint is visible.
     */
    var arrowTitle: String
        get() = arrowTitleView.text.toString()
        set(title) {
            this.arrowTitleView.text = title
        }


    fun setTitleFontBold() {
        title.typeface = ResourcesCompat.getFont(BaseApplication.gContext, com.ralrofen.libs.R.font.mm_hind_bold)
    }

    fun setTitleFontRegular() {
        title.typeface = ResourcesCompat.getFont(BaseApplication.gContext, com.ralrofen.libs.R.font.mm_hind_medium)
    }

    fun setTitleFontMedium() {
        title.typeface = ResourcesCompat.getFont(BaseApplication.gContext, com.ralrofen.libs.R.font.mm_hind_medium)
    }

    fun setTitle(title: String) {
        this.title.text = title
    }

    fun setTitle(title: SpannableStringBuilder) {
        this.title.text = title
    }

    /**
     * Applies the same visibility rule as the ra_showGold attribute in the constructor.
     */
    fun needGold(showGold: Boolean) {
        if (showGold) {
            icon.visible()
        } else {
            icon.gone()
        }
    }

    /**
     * The separate tvNew view is hidden on every call. The marker is set on the title as an end
     * image when showNew is true, and taken off when it is false.
     */
    fun showNew(showNew: Boolean) {
        tvNew.visible(false)
        if (showNew) {
            //右上角新图标
            title.addEndImage(R.drawable.icon_new_tip, isPadding = true)
        } else {
            title.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
        }
    }

    /**
     * INVISIBLE, unlike gone, keeps the arrow's space in the layout. The subtitle color follows
     * the arrow: text_sub_theme when the arrow is hidden and text_theme when it is shown.
     */
    fun hideArrowIcon(hide: Boolean) {
        if (hide) {
            arrow.visibility = View.INVISIBLE
            arrowTitleView.setTextColor(color(R.color.text_sub_theme))
        } else {
            arrow.visible()
            arrowTitleView.setTextColor(color(R.color.text_theme))
        }
    }

}
