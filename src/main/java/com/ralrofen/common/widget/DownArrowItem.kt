/*
 * A labelled form row with a title, an optional premium tag and either a read-only value text or
 * an editable input, ending in a right-hand view that is an arrow icon or an underlined text. The
 * constructor reads the DownArrowItem attributes once, sets up the child views and then calls
 * initViewType. The public setters change single parts afterwards. rightView, isInputMode and
 * textHint are shared state: the mode switch, the loading toggle and the arrow-hiding toggle all
 * show or hide whichever view rightView points at.
 */
package com.ralrofen.common.widget

import android.content.Context
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat

import com.ralrofen.common.R
import com.ralrofen.libs.BaseApplication
import com.ralrofen.libs.extend.Otherwise
import com.ralrofen.libs.extend.WithData
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.UIHelper
import com.ralrofen.libs.widget.ThemeImageView

class DownArrowItem @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {
    private val llContent by bind<LinearLayout>(R.id.ll_content)
    private val title by bind<TextView>(R.id.title)
    private val tvPremium by bind<TextView>(R.id.tag_premium)
    private val arrowTitle by bind<TextView>(R.id.arrow_title)
    private val arrow by bind<ThemeImageView>(R.id.arrow)
    private val loading by bind<ProgressBar>(R.id.pb_loading)
    private val input by bind<EditText>(R.id.edit_content)
    private val tvUpdate by bind<TextView>(R.id.tv_update)
    private val clRoot by bind<View>(R.id.clRoot)

    /**
     * Changed only by setIsShowTitle and read nowhere else; title visibility itself is applied
     * directly.
     */
    private var isShowTitle: Boolean = true
    private var textHint: String? = ""
    private var textHintColor: Int
    /**
     * Points at tvUpdate when da_right_text is non-blank and at arrow otherwise. It is fixed in
     * init, so later visibility toggles act on whichever view was chosen there.
     */
    private var rightView: View? = null
    private var textContent: String = ""
    private var isInputMode: Boolean = false
    private var needPaddingHorizontal: Boolean = true

    /**
     * Inflation comes first because every later step reads or writes the child views.
     */
    init {
        UIHelper.inflate(context, R.layout.view_down_arrow_item, this)
        val ta = context.obtainStyledAttributes(attrs, R.styleable.DownArrowItem)


        val defRes = R.drawable.bg_down_arrow_shape
        val bg = ta.getResourceId(R.styleable.DownArrowItem_da_background, defRes)
        // When the attribute is absent or names the default shape, the content row keeps the
        // background set by the layout.
        if (bg != defRes) llContent.setBackgroundResource(bg)

        val allCaps = ta.getBoolean(R.styleable.DownArrowItem_da_title_uppercase, true)
        title.isAllCaps = allCaps
        title.text = ta.getString(R.styleable.DownArrowItem_da_title_text)

        isShowTitle = ta.getBoolean(R.styleable.DownArrowItem_da_show_title, true)
        textHint = ta.getString(R.styleable.DownArrowItem_da_hint_text)
        // If the attribute is unset, the fallback is arrowTitle's own current hint colour, so the
        // colour stays unchanged.
        textHintColor = ta.getColor(
            R.styleable.DownArrowItem_da_hint_text_color,
            arrowTitle.currentHintTextColor
        )

        // -1 means no font attribute, and the title keeps the layout's typeface.
        val font = ta.getResourceId(R.styleable.DownArrowItem_da_font, -1)
        if (font != -1) {
            title.typeface = ResourcesCompat.getFont(BaseApplication.gContext, font)
        }

        // Only the top margin has a non-zero default. With no attributes the title gets margins
        // (0, 24dp, 0, 0).
        val marginTop = ta.getDimensionPixelSize(R.styleable.DownArrowItem_da_margin_top, 24.dp2Px())

        val marginBottom =
            ta.getDimensionPixelSize(R.styleable.DownArrowItem_da_margin_bottom, 0)
        val marginLeft = ta.getDimensionPixelSize(R.styleable.DownArrowItem_da_margin_left, 0)
        val marginRight =
            ta.getDimensionPixelSize(R.styleable.DownArrowItem_da_margin_right, 0)

        (title.layoutParams as ViewGroup.MarginLayoutParams).setMargins(
            marginLeft.toInt(),
            marginTop.toInt(),
            marginRight.toInt(),
            marginBottom.toInt()
        )

        val fontSize = ta.getFloat(R.styleable.DownArrowItem_da_font_size, 0f)
        // TextView.setTextSize(float) treats the value as sp. A value of 0 or below keeps the
        // layout's size.
        if (fontSize > 0f) title.textSize = fontSize

        arrowTitle.hint = textHint
        arrowTitle.setHintTextColor(textHintColor)

        title.visible(isShowTitle)
        val iconRes = ta.getResourceId(R.styleable.DownArrowItem_da_right_icon, -1)
        if (iconRes != -1) {
            arrow.setImageResource(iconRes)
        }
        val rightText = ta.getString(R.styleable.DownArrowItem_da_right_text)
        if (!rightText.isNullOrBlank()) {
            // Assigning flags replaces all paint flags, including anti-aliasing, so anti-aliasing
            // is switched back on in the next line.
            tvUpdate.paint.flags = Paint.UNDERLINE_TEXT_FLAG
            tvUpdate.paint.isAntiAlias = true
            tvUpdate.text = rightText
            arrow.gone()
            tvUpdate.visible()
            rightView = tvUpdate
        } else {
            rightView = arrow
        }
        // Net effect: the premium tag is visible when da_showGold is true and gone otherwise. The
        // WithData branch only evaluates its data and does nothing more.
        val showGold = if (ta.getBoolean(R.styleable.DownArrowItem_da_showGold, false)) {
            tvPremium.visible()
            WithData(Unit)
        } else {
            Otherwise
        }
        when (showGold) {
            is Otherwise -> tvPremium.gone()
            is WithData<*> -> showGold.data
        }

        needPaddingHorizontal = ta.getBoolean(R.styleable.DownArrowItem_da_need_paddingHorizontal, true)
        // With the default true the root gets 16dp left and right padding; with false it gets
        // none.
        val padding = if (needPaddingHorizontal) 16.dp2Px() else 0
        clRoot.setPadding(padding, 0, padding, 0)

        // View mode 1 selects input mode, and any other value selects text mode. initViewType has
        // to run after rightView is chosen above, because it toggles that view.
        isInputMode = ta.getInt(R.styleable.DownArrowItem_da_view_mode, 0) == 1
        initViewType()
        ta.recycle()
    }

    /**
     * 是否切换到输入模式
     */
    fun setIsInputMode(isInputMode: Boolean) {
        // Only visibility and the input hint are switched. Text is not copied between the EditText
        // and arrowTitle.
        this.isInputMode = isInputMode
        initViewType()
    }

    /**
     * 设置内容：输入模式下设置输入框，否则设置 TextView
     * 注意： 输入模式下，此前输入框的内容将会被替换
     */
    fun setArrowTitle(title: String) {
        textContent = title
        if (isInputMode) {
            input.setText(title)
        } else {
            arrowTitle.text = title
        }
    }

    /**
     * 设置 输入框或 TextView 的输入提示
     * 注意： 不影响之前输入内容
     */
    fun setHint(hint: String) {
        textHint = hint
        if (isInputMode) {
            input.hint = textHint
        } else {
            arrowTitle.hint = textHint
        }
    }

    fun getArrowTitle_2(): String {
        // Always reads arrowTitle, even in input mode, and strips leading whitespace only.
        return arrowTitle.text.toString().trimStart()
    }

    fun setDaBackground(res: Int) {
        llContent.setBackgroundResource(res)
    }

    fun setTitle(title: String) {
        this.title.text = title
    }

    fun setIsShowTitle(isShowTitle: Boolean) {
        this.isShowTitle = isShowTitle
        title.visible(isShowTitle)
    }

    fun setTitleFont(fontRes: Int) {
        title.typeface = ResourcesCompat.getFont(BaseApplication.gContext, fontRes)
    }

    fun needGold(showGold: Boolean) {
        tvPremium.visible(showGold)
    }

    /**
     * Rotates the arrow even when tvUpdate is the right view and the arrow is gone.
     */
    fun setArrowRotation(r: Float) {
        arrow.rotation = r
    }

    fun setRightIcon(res: Int) {
        arrow.setImageResource(res)
    }

    fun getRightIcon(): ImageView {
        return arrow
    }

    fun getLLContentView(): View {
        return llContent
    }

    /**
     * Loading and the right view swap places: showing the spinner hides rightView, and hiding the
     * spinner shows it again.
     */
    fun isShowLoading(isShow: Boolean) {
        loading.visible(isShow)
        rightView?.apply {
            visible(!isShow)
        }
    }

    fun hideArrowIcon(hide: Boolean) {
        if (hide) {
            // The sub-theme colour is not reset when hide is false.
            arrowTitle.setTextColor(color(R.color.text_sub_theme))
        }
        rightView?.apply {
            visible(!hide)
        }
    }

    fun getInputText(): String {
        // Returns the raw, untrimmed input, unlike getArrowTitle_2.
        return input.text.toString()
    }

    fun getInputView(): EditText {
        return input
    }

    /**
     * In input mode the EditText replaces both the value text and the right view, and it gets the
     * stored hint.
     */
    private fun initViewType() {
        input.visible(isInputMode)
        rightView?.visible(!isInputMode)
        arrowTitle.visible(!isInputMode)
        if (isInputMode) {
            input.hint = textHint
        }
    }
}
