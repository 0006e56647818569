/*
 * Builds a profile row from a layout holding a title, a title tip, a content label, an arrow, a
 * premium tag and a loading bar, filled from the pc_* XML attributes. The row works in one of two
 * modes. Text mode shows the content label. Edit mode shows an EditText inflated from a ViewStub
 * the first time it is needed and cached in etContent. Each setter stores its value in the
 * matching field and then updates the views for the current viewType, so setContent and setHint
 * act differently in each mode.
 */
package com.ralrofen.common.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import android.view.ViewStub
import androidx.constraintlayout.widget.ConstraintLayout
import com.ralrofen.common.R
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.UIHelper
import com.ralrofen.libs.widget.ThemeImageView

class ProfileChooseItemView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0,
) : ConstraintLayout(context, attrs, defStyle) {

    companion object {
        const val PC_VIEW_MODE_TEXT = 0 //没有输入框
        const val PC_VIEW_MODE_EDIT = 1 //有个可编辑的输入框
    }

    // view
    private val tvTitle by bind<TextView>(R.id.tv_profile_item_title)
    private val tvTitleTip by bind<TextView>(R.id.tvTitleTip)
    private val tvContent by bind<TextView>(R.id.tv_profile_item_content)
    private val ivArrow by bind<ThemeImageView>(R.id.iv_profile_item_arrow)
    private val tvGoldTag by bind<TextView>(R.id.tv_tag_premium)
    private val pbLoading by bind<ProgressBar>(R.id.pb_loading)
    private val editTextStub by bind<ViewStub>(R.id.edittextStub)
    private val clickView by bind<View>(R.id.clickView)
    private var etContent: EditText? = null

    //    attrs
    private var viewType = PC_VIEW_MODE_TEXT
    private var title: String = ""
    private var content: String = ""
    private var hint: String = ""
    private var isGold: Boolean = false

    init {
        UIHelper.inflate(context, R.layout.layout_profile_choose_item, this)
        initView(attrs)
        // setHint runs before setContent because in text mode it blanks the label; the reverse
        // order would erase the content text.
        setViewType(viewType)
        setTitle(title)
        setHint(hint)
        setContent(content)
        setIsGold(isGold)
    }

    private fun initView(attrs: AttributeSet?) {
        context.obtainStyledAttributes(attrs, R.styleable.ProfileChooseItemView).run {
            viewType =
                getInt(R.styleable.ProfileChooseItemView_pc_view_type, PC_VIEW_MODE_TEXT)
            title = getString(R.styleable.ProfileChooseItemView_pc_title_text) ?: ""
            content = getString(R.styleable.ProfileChooseItemView_pc_content_text) ?: ""
            hint = getString(R.styleable.ProfileChooseItemView_pc_hint_text) ?: ""
            isGold = getBoolean(R.styleable.ProfileChooseItemView_pc_is_gold_feat, false)
            recycle()
        }
    }

    /**
     * This inflates the edit box even in text mode, and it throws if the stub layout lacks
     * et_profile_item_content.
     */
    fun getInputView(): EditText = initEditContent()!!
    fun getArrowView(): ThemeImageView = ivArrow
    fun getTitle(): TextView = tvTitle
    fun getClickView(): List<View> = mutableListOf(tvTitle,ivArrow,tvTitleTip,clickView)

    fun setViewType(type: Int) {
        viewType = type
        // Any type other than PC_VIEW_MODE_EDIT counts as text mode.
        if (viewType == PC_VIEW_MODE_EDIT) {
            initEditContent()?.run { visible() }
            tvContent.gone()
        } else {
            etContent?.gone()
            tvContent.visible()
        }
    }

    fun setTitle(titleStr: String) {
        title = titleStr
        tvTitle.text = title
    }

    fun setContent(contentStr: String) {
        content = contentStr
        // etContent is only touched if it is already inflated, which setViewType does for edit
        // mode.
        if (viewType == PC_VIEW_MODE_EDIT) {
            etContent?.setText(content)
            etContent?.visible()
        } else {
            // In text mode, an empty value shows a grey "Add" instead of an empty label.
            if(contentStr.isEmpty()){
                tvContent.text = "Add"
                tvContent.setTextColor(color(R.color.color_888888))
            }else {
                tvContent.text = contentStr
                tvContent.setTextColor(color(R.color.text_theme))
            }
            etContent?.gone()
        }
    }

    fun setHint(hintStr: String) {
        hint = hintStr
        if (viewType == PC_VIEW_MODE_EDIT) {
            initEditContent()?.run { setHint(hintStr) }
        } else {
            tvContent.text = ""
            tvContent.hint = hintStr
        }

    }

    fun setIsGold(gold: Boolean) {
        isGold = gold
        tvGoldTag.visible(isGold)
    }

    fun setIsLoading(isLoading: Boolean) {
        // In edit mode the label stays hidden even after loading ends.
        tvContent.visible(!isLoading && viewType != PC_VIEW_MODE_EDIT)
        pbLoading.visible(isLoading)
    }

    fun setArrowVisible(isVisible: Boolean) {
        ivArrow.visible(isVisible)
    }

    /**
     * The tip is shown even when given an empty string.
     */
    fun setTitleTip(titleTip: String) {
        tvTitleTip.text = titleTip
        tvTitleTip.visible()
    }

    /**
     * Reuses the cached box so the stub is inflated only once, since a ViewStub that has already
     * been inflated cannot be inflated again.
     */
    private fun initEditContent() = etContent ?: editTextStub.inflate().findViewById<EditText>(R.id.et_profile_item_content)
            ?.also { etContent = it }

}
