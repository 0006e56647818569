/*
 * Shows a full-screen dialog where the user edits a length-limited text and picks personality
 * tags, then passes back the trimmed text and a tag bitmask through callbacks. Tags from
 * TypeConfig are drawn into a FlowLayout. Each click toggles that tag's bits in selectedKey, and
 * resetAllTag then rebuilds the check marks, checkCount and selectedId from that mask.
 * btnEnableState runs after every tag click and text change to gate the done button. backCall
 * compares the current state with the constructor values to decide between closing at once and
 * asking first.
 */
package com.ralrofen.user.dialog

import android.app.Dialog
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.fragment.app.FragmentActivity

import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.extend.observeKeyboardChange
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.util.applyImmersion
import com.ralrofen.common.util.wrapperContent
import com.ralrofen.common.widget.FlowLayout
import com.ralrofen.common.widget.SolveEditTextScrollClash
import com.ralrofen.user.R
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.dp
import com.ralrofen.libs.extend.hiddenInputMethod
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.insets.fixInsetsByPadding
import com.ralrofen.libs.utils.UIHelper

/**
 * Dialog类型组件
 */
class EditPersonalityDialog(
    private val activity: FragmentActivity,
    private val title: String = "",//标题
    private val limitLength: Int = 200,//最大限制长度
    private val minLimitLength: Int = 5,//最小限制长度
    private val content: String = "",//内容
    private val contentHint: String = "",//提示
    private val contentHeight: Int = ViewGroup.LayoutParams.MATCH_PARENT,//输入框高度
    private val titleGravity: Int = Gravity.START,//title对齐方式
    private val onSaveCallback: ((String) -> Unit)? = null,//保存结果
    private val onCancelCallback: ((String) -> Unit)? = null,//取消结果
    private var isNeedDoneToast: Boolean = true,//是否需要展示保存成功toast
    private val nextLineTitle: Boolean = false,//设置title换行居中
    private val onSaveTagCallBack: ((Long) -> Unit)? = null,//保存结果
    private val select: Long = 0,//标签选择id
) : Dialog(activity, com.ralrofen.libs.R.style.fullscreen_dialog) {

    private val scrollView by bind<ScrollView>(R.id.scroll_view)
    private val etContent by bind<EditText>(R.id.et_content)
    private val tvTitle by bind<TextView>(R.id.tvTitle)
    private val constraint by bind<ConstraintLayout>(R.id.constraint)
    private val ivBack by bind<ImageView>(R.id.ivBack)
    private val btnDone by bind<TextView>(R.id.btnDone)
    private val flowLayout by bind<FlowLayout>(R.id.personalityFlowLayout)
    private val tvSelectNum by bind<TextView>(R.id.tv_select_num)      // 已选个数
    /**
     * Copy of selectedKey taken by setSelectedNum at the end of each resetAllTag; this is the
     * value handed to onSaveTagCallBack.
     */
    private var selectedId: Long = 0L                           // 已选标签id
    /**
     * Bitmask of the chosen tag keys, changed by tag clicks and compared against select to detect
     * edits.
     */
    private var selectedKey: Long = 0L                          // 选中的ID
    /**
     * Holds the initial select value; it is only assigned in initView.
     */
    private var currentSelectedKey: Long = 0L                   // 选中的ID
    /**
     * Number of checked tags as counted by the last resetAllTag run; stays 0 until that method
     * first runs.
     */
    private var checkCount: Int = 0                             // 选中标签的个数
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val inflate = View.inflate(context, R.layout.dialog_edit_personality, null)
        // The content is set before initView so that the views bound by id exist when initView
        // touches them.
        setContentView(inflate)
        initView()
        tvTitle.text = title
        tvTitle.gravity = titleGravity
        tvTitle.click {
            scrollView.scrollTo(0, 0)
        }
        // Pan mode moves the window instead of resizing it, and the keyboard starts hidden when
        // the dialog opens.
        window?.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN or WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
        window?.applyImmersion(true)
        inflate.fixInsetsByPadding()
        // Applies the constructor's max and min lengths to the text field's counter, which is
        // always visible.
        etContent.wrapperContent(context, {
            maxCount = limitLength
            minCount = minLimitLength
            alwaysShow = true
        })
        etContent.setOnTouchListener(SolveEditTextScrollClash(etContent))
        // Tapping anywhere on the root view that does not handle the click itself closes the
        // keyboard.
        inflate.click {
            hiddenInputMethod(context, etContent)
        }
    }

    private fun initView() {
        // Both masks start from select, so an untouched dialog compares equal to its input.
        currentSelectedKey = select
        selectedKey = currentSelectedKey
        flowLayout.fixInsetsByPadding()
        initFlowLayout(View.OnClickListener {
            // The clicked view is an item's content layout, which carries the tag key under
            // tagKey.
            val tag = it.getTag(com.ralrofen.common.R.id.tagKey) as Long

            // Addition and subtraction act as a bit toggle when the key is a single bit. Example:
            // mask 5 (0b101) and key 4 share bit 4, so the mask becomes 1; clicking key 2 next
            // gives 3.
            if (includeKey(tag)){
                selectedKey -= tag
            }else {
                selectedKey += tag
            }
            // Key 0 clears every other choice. It is not in the mask, so includeKey keeps it
            // checked only while the mask is 0.
            if (tag == 0L) {
                selectedKey = 0
            }
            resetAllTag()
            btnEnableState()
        })

        // With a non-zero initial mask, the matching boxes are checked and checkCount is set at
        // once; with 0 this waits for the first click.
        if (selectedKey != 0L) {
            resetAllTag()
        }
        // 是否需要将标题换行居中
        if (nextLineTitle) {
            (tvTitle.layoutParams as ConstraintLayout.LayoutParams).apply {
                // Unsetting the vertical constraints lets the title sit below the back icon,
                // centred across the parent.
                topToBottom = ivBack.id
                topToTop = ConstraintSet.UNSET
                bottomToBottom = ConstraintSet.UNSET
                startToStart = ConstraintSet.PARENT_ID
                endToEnd = ConstraintSet.PARENT_ID
                // Assigning the params back makes the title apply the changed constraints.
                tvTitle.layoutParams = this
            }
        }
        etContent.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                btnEnableState()
            }

        })
        // Setting the text fires the watcher above, so the button state is computed against the
        // starting text.
        etContent.setText(content)
        etContent.hint = contentHint
        // The default MATCH_PARENT is -1, so this branch is skipped and the layout's own height is
        // kept unless a positive pixel height is given.
        if (contentHeight > 0) {
            etContent.layoutParams.height = contentHeight
        }
        ivBack.click {
            backCall()
        }
        btnDone.click {
            // The text is trimmed before being passed on, and the enable check uses the trimmed
            // length.
            onSaveCallback?.invoke(etContent.text.toString().trim())
            // Receives the mask from the last resetAllTag, or 0 if that method never ran.
            onSaveTagCallBack?.invoke(selectedId)
            if (isNeedDoneToast) {
                ToastUtils.textToast(
                    string(com.ralrofen.common.R.string.label_info_pending_tips),
                    toastLevel = ToastUtils.TOAST_LEVEL_SUCCESS
                )
            }
            dismiss()
        }
        // Kept in a variable so the same instance can be removed when focus is lost; while it is
        // attached, every layout pass scrolls to the field's bottom.
        val onGlobalLayoutListener = ViewTreeObserver.OnGlobalLayoutListener {
            scrollView.smoothScrollTo(0, etContent.bottom)
        }
        // Keyboard shown adds 300dp of bottom padding so the field can scroll above it; hidden
        // drops back to 40dp.
        activity.observeKeyboardChange {
            if (it) {
                constraint.setPadding(0, 0, 0, 300.dp.toInt())
            } else {
                constraint.setPadding(0, 0, 0, 40.dp.toInt())
            }
        }
        // Mirrors the keyboard padding on focus changes, since focus and keyboard events can
        // arrive separately.
        etContent.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
            if (hasFocus){
                constraint.setPadding(0, 0, 0, 300.dp.toInt())
                etContent.viewTreeObserver.addOnGlobalLayoutListener(onGlobalLayoutListener)
            }else{
                constraint.setPadding(0, 0, 0, 40.dp.toInt())
                etContent.viewTreeObserver.removeOnGlobalLayoutListener(onGlobalLayoutListener)
            }
        }
        // Sets the initial enabled state and colour of the done button.
        btnEnableState()
    }

    private fun backCall() {
        // currentSelectedKey equals select here, so this closes without asking when both the input
        // mask and the current selection are 0.
        if (currentSelectedKey == 0L && selectedId == 0L) {
            dismiss()
            return
        }


        // Text is compared untrimmed, so added trailing spaces count as a change.
        if (content == etContent.text.toString() && select == selectedKey) {
            dismiss()
            return
        }
        // Each of the three prompts closes this dialog only on the right action; the left action
        // leaves it open.
        if (checkCount == 0) {
            showTipsDialog()
            return
        } else if (etContent.text?.length ?: 0 < minLimitLength) {
            showTextTipsDialog()
            return
        } else {
            showSaveTextTipsDialog()
            return
        }
    }

    private fun btnEnableState() {
        // Enabled only if the tags or text changed, at least one tag is checked, and the trimmed
        // text is either empty or at least minLimitLength long. Example: with a minimum of 5, "
        // hi " trims to length 2 and disables the button, while "" enables it.
        Pair(
            (selectedKey != select || etContent.text.toString() != content)
                && checkCount > 0
                && (etContent.text.toString().trim().length >= minLimitLength || etContent.text.toString().count() == 0),
            if ((selectedKey != select || etContent.text.toString() != content)
                && checkCount > 0
                && (etContent.text.toString().trim().length >= minLimitLength || etContent.text.toString().count() == 0)
            ) {
                com.ralrofen.common.R.color.text_theme
            } else {
                com.ralrofen.common.R.color.color_888888
            }
        )
            .apply {
                // first drives the enabled flag and second selects the text colour resource.
                btnDone.isEnabled = first
                btnDone.setTextColor(color(context, second))
            }
    }

    // 是否移除对话框前提示
    private fun showTipsDialog() {
        CustomAlertDialog(
            context,
            content = string(com.ralrofen.common.R.string.label_personality_tips),
            rightText = string(com.ralrofen.common.R.string.label_discard),
            leftText = string(com.ralrofen.common.R.string.label_cancel),
            canceledOutSide = false,
            leftAction = {},
            rightAction = {
                dismiss()
            }).show()
    }

    // 是否移除对话框前提示
    private fun showTextTipsDialog() {
        CustomAlertDialog(
            context,
            content = string(com.ralrofen.common.R.string.label_discard_your_changes),
            rightText = string(com.ralrofen.common.R.string.label_discard),
            leftText = string(com.ralrofen.common.R.string.label_cancel),
            canceledOutSide = false,
            leftAction = {},
            rightAction = {
                dismiss()
            }).show()
    }

    // 是否移除对话框前提示
    private fun showSaveTextTipsDialog() {
        CustomAlertDialog(
            context,
            content = string(com.ralrofen.common.R.string.label_discard_your_changes),
            rightText = string(com.ralrofen.common.R.string.label_discard),
            leftText = string(com.ralrofen.common.R.string.label_cancel),
            canceledOutSide = false,
            leftAction = {},
            rightAction = {
                dismiss()
            }).show()
    }

    private fun initFlowLayout(onItemClickListener: View.OnClickListener) {
        // Clearing first keeps repeated calls from adding duplicate items.
        flowLayout.removeAllViews()
        TypeConfig.instance.typePersonalityShort.data.forEach { entity ->
            val (key, value) = entity
            val inflate = UIHelper.inflate(context, R.layout.item_choose_tag)
            val contentLayout = inflate.findViewById<LinearLayout>(R.id.lnlContent)
            val box = inflate.findViewById<CheckBox>(R.id.checkbox)
            box.text = value
            box.setBackgroundResource(R.drawable.selector_item_tag_hollow)
            // The key stored here is read back as a Long by the click listener and by resetAllTag.
            contentLayout.setTag(com.ralrofen.common.R.id.tagKey, key)
            contentLayout.setTag(com.ralrofen.common.R.id.tagValue, value)
            contentLayout.setOnClickListener(onItemClickListener)
            // Boxes start unchecked; resetAllTag sets the real states from the mask.
            box.isChecked = false
            flowLayout.addView(inflate, null)
        }
    }

    private fun includeKey(gender: Long): Boolean {
        val intersect = gender and selectedKey
        // Key 0 counts as selected only while the mask is 0. Any other key counts when it shares
        // at least one bit with the mask, e.g. key 6 with mask 2.
        return ((gender == 0L) && (selectedKey == 0L)) || (intersect > 0)
    }

    private fun resetAllTag() {
        // The count is rebuilt from scratch on every pass, so it always matches the current mask.
        checkCount = 0
        for (i in 0 until flowLayout.childCount) {
            val v = flowLayout.getChildAt(i)
            val box = v.findViewById<CheckBox>(R.id.checkbox)
            val gender = v.getTag(com.ralrofen.common.R.id.tagKey) as Long
            // Check state follows the mask, not the box's own previous state.
            box.isChecked = includeKey(gender)
            box.setBackgroundResource(R.drawable.selector_item_tag_hollow)
            if (includeKey(gender)) {
                box.setTextColor(Color.BLACK)
            } else {
                box.setTextColor(Color.BLACK)
            }
            // Each child whose key matches the mask adds one to checkCount.
            if (includeKey(gender)) {
                checkCount++
            }
        }
        // Publishes the recomputed mask as selectedId, the value used on save and in backCall.
        setSelectedNum(selectedKey)
    }

    private fun setSelectedNum(ids: Long) {
        this.selectedId = ids
    }
}
