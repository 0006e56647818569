/*
 * Builds a row with a title, an optional custom icon and a Switch, configured from XML attributes
 * and then driven through setters. When rc_showGold is set and the current user from UserManager
 * is not gold, a premium image is added to the end of the title. Otherwise the title text is set
 * again and tv_gold is gone. titleString holds the plain title so that needGold can restore it,
 * and setArrowTitle updates both. Clicks on the switch and on the title reach one listener, and a
 * title click flips the switch first.
 */
package com.ralrofen.common.widget

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import com.ralrofen.common.R
import com.ralrofen.common.extend.addEndImage
import com.ralrofen.common.manager.UserManager
import com.ralrofen.libs.BaseApplication
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.UIHelper

class RightCheckItem @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : ConstraintLayout(context, attrs, defStyleAttr) {
    private val title: TextView by bind(R.id.title)
    private val icon: ImageView by bind(R.id.icon)
    private val tvGold: ImageView by bind(R.id.tv_gold)
    private val checkButton: Switch by bind(R.id.checkbox)
    private var titleString: String = ""

    init {
        UIHelper.inflate(context, R.layout.view_right_check_item, this)
        val t = context.obtainStyledAttributes(attrs, R.styleable.RightCheckItem)

        // Kept apart from the TextView text, with an empty string in place of a missing attribute,
        // so needGold can restore the plain title.
        titleString = t.getString(R.styleable.RightCheckItem_rc_title_text) ?: ""

        title.text = t.getString(R.styleable.RightCheckItem_rc_title_text)
        val titleSize = t.getDimension(R.styleable.RightCheckItem_rc_title_text_size, 0f)
        if (titleSize > 0) {
            title.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleSize)
        }
        // -1 marks an absent font reference, so only a real resource id replaces the layout's
        // typeface.
        val fontId = t.getResourceId(R.styleable.RightCheckItem_rc_font_family, -1)
        if (fontId != -1) {
            title.typeface = ResourcesCompat.getFont(BaseApplication.gContext, fontId)
        }

        val showGold = t.getBoolean(R.styleable.RightCheckItem_rc_showGold, false)
        // The user is looked up only when showGold is set. A null user is treated like a gold user
        // and gets no premium image.
        val user = if (showGold) UserManager.instance.user else null
        if (user != null && !user.isGold()) {
            title.addEndImage(R.drawable.overall_ic_premium)
        } else {
            title.text = t.getString(R.styleable.RightCheckItem_rc_title_text)
            tvGold.gone()
        }
        val iconImage = t.getResourceId(R.styleable.RightCheckItem_rc_custom_icon, -1)
        if (iconImage != -1) {
            icon.setImageResource(iconImage)
            icon.visible()
        } else {
            icon.gone()
        }
        val iconWidth = t.getDimension(R.styleable.RightCheckItem_rc_icon_width, 0f)
        val iconHeight = t.getDimension(R.styleable.RightCheckItem_rc_icon_height, 0f)

        // The size is applied only when the icon is shown and both dimensions are positive. For
        // example, a width of 24dp with no height leaves the layout's size unchanged.
        if (icon.visibility == View.VISIBLE && iconWidth > 0 && iconHeight > 0) {
            icon.layoutParams.width = iconWidth.toInt()
            icon.layoutParams.height = iconHeight.toInt()
        }
        t.recycle()


    }

    /**
     * A Switch toggles itself before its click listener runs, and the title path flips it by hand,
     * so in both paths the listener sees the new checked state. Calling this again replaces both
     * earlier listeners.
     */
    fun addCheckListener(listener: View.OnClickListener) {
        checkButton.setOnClickListener {
            listener.onClick(it)
        }
        title.setOnClickListener {
            // Toggles through isChecked, which writes to the switch.
            isChecked = !checkButton.isChecked
            listener.onClick(it)
        }
    }

    var isChecked: Boolean
        get() = checkButton.isChecked
        set(value) {
            checkButton.isChecked = value
        }

    fun setArrowTitle(title: String) {
        this.titleString = title
        this.title.text = title
    }

    val titleView: TextView get() = title

    fun setTitleFont(typeface: Typeface) {
        title.typeface = typeface
    }

    fun setTitleColor(color: Int) {
        title.setTextColor(color)
    }

    fun getIconView() = icon

    val checkView: Switch get() = checkButton

    /**
     * Applies the constructor's gold rule at runtime, using titleString in place of the attribute
     * text.
     */
    fun needGold(showGold: Boolean) {
        val user = if (showGold) UserManager.instance.user else null
        if (user != null && !user.isGold()) {
            title.addEndImage(R.drawable.overall_ic_premium)
        } else {
            title.text = titleString
            tvGold.gone()
        }
    }

}
