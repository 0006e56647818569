/*
 * A full-screen dialog for editing one block of text. It starts from content, bounds the character
 * count by minLimitLength and limitLength, and reports the trimmed result through callbacks.
 * onCreate inflates the layout and calls initView, which fills the EditText, opens the keyboard
 * and wires the Done button. btnEnableState sets the Done button's enabled flag, which backCall
 * later reads to decide whether the discard prompt may save. Both ivBack and the system back key
 * go through backCall: blank or unchanged text closes at once, and edited text raises a
 * save-or-discard prompt.
 */
package com.ralrofen.common.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.updateLayoutParams
import com.ralrofen.common.R
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.util.applyImmersion
import com.ralrofen.common.util.wrapperContent
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.hiddenInputMethod
import com.ralrofen.libs.extend.showInputMethod
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.insets.fixInsetsByPadding

class EditProfileContentDialog(
    context: Context,
    private val title: String = "",
    private val limitLength: Int = 200,
    private val minLimitLength: Int = 10,
    private val content: String = "",
    private val contentHint: String = "",
    private val contentHeight: Int = -1,
    private val titleGravity: Int = Gravity.START,
    private val onSaveCallback: ((String) -> Unit)? = null,
    private val onCancelCallback: ((String) -> Unit)? = null,
    private var isNeedDoneToast: Boolean = true,
    private val nextLineTitle: Boolean = false,
    private val saveClickDismiss: Boolean = true,
    private val noChangeDismiss: (() -> Unit)? = null,
    private val canSave: Boolean = true,//是否可以保存
    private val emptyIsShowDialog: Boolean = false,//空字符串是否可以弹窗，默认不能弹窗
    private val discardTip: String? = null,
    private val filterEmoji: Boolean = true,
    private val allCapsTitle: Boolean = true,//是否转大写
) : Dialog(context, com.ralrofen.libs.R.style.fullscreen_dialog) {

    private val etContent by bind<EditText>(R.id.et_content)
    private val tvTitle by bind<TextView>(R.id.tvTitle)
    private val ivBack: ImageView by bind(R.id.ivBack)
    private val btnDone: TextView by bind(R.id.btnDone)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val layoutView = View.inflate(context, R.layout.dialog_edit_profile_content, null)
        setContentView(layoutView)
        initView()
        tvTitle.text = title
        tvTitle.gravity = titleGravity
        tvTitle.isAllCaps = allCapsTitle
        // Keeps the soft keyboard shown when the window takes focus, matching the showInputMethod
        // call made in initView.
        window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
        window?.applyImmersion(true)
        layoutView.fixInsetsByPadding()
        // Tapping anywhere on the root view hides the keyboard tied to etContent.
        layoutView.click {
            context.hiddenInputMethod(etContent)
        }
    }

    private fun initView() {
        // Moves the title below the back icon: it drops its previous top and bottom anchors and
        // stretches between the parent's start and end.
        if (nextLineTitle) {
            tvTitle.updateLayoutParams<ConstraintLayout.LayoutParams> {
                this.topToBottom = ivBack.id
                this.topToTop = ConstraintLayout.LayoutParams.UNSET
                this.bottomToBottom = ConstraintLayout.LayoutParams.UNSET
                this.startToStart = ConstraintLayout.LayoutParams.PARENT_ID
                this.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
            }
        }
        // The enable lambda passes the counter's enable decision to btnEnableState, so the Done
        // button follows the minLimitLength and limitLength bounds.
        etContent.wrapperContent(context, {
            minCount = minLimitLength
            maxCount = limitLength
            alwaysShow = true
            this.filterEmoji = this@EditProfileContentDialog.filterEmoji
        }, enable = { b ->
            btnEnableState(b)
        })
        etContent.apply {
            setText(content)
            requestFocus()
            isFocusable = true
            // Places the cursor after the prefilled text.
            setSelection(content.length)
            setHint(contentHint)
            showInputMethod(this)
        }
        // Done starts enabled only if the text reaches minLimitLength and differs from content
        // after trimming. For example, content "hello" with a minimum of 3 has length 5, but the
        // text is equal to content, so Done starts disabled.
        btnEnableState(etContent.text.length >= minLimitLength && etContent.text.trim().toString() != content)
        // The default of -1 keeps the height from the layout.
        if (contentHeight > 0) {
            etContent.layoutParams.height = contentHeight
        }
        ivBack.click {
            backCall()
        }
        btnDone.click {
            // The callback gets the trimmed text, and the toast and dismissal below run whatever
            // the callback does.
            onSaveCallback?.invoke(etContent.text.toString().trim())
            if (isNeedDoneToast) {
                ToastUtils.textToast(
                    string(R.string.label_info_pending_tips),
                    toastLevel = ToastUtils.TOAST_LEVEL_SUCCESS
                )
            }
            //保存后是否关闭当前dialog
            if (saveClickDismiss) dismiss()
        }
    }

    override fun onBackPressed() {
        backCall()
    }

    private fun backCall() {
        //输入为空页面关闭
        if (etContent.text.trim().isBlank() && !emptyIsShowDialog) {
            dismiss()
            noChangeDismiss?.invoke()
            return
        }
        //未做修改页面关闭
        if (content == etContent.text.trim().toString()) {
            // Unlike the blank case, this path also passes the text to onCancelCallback before
            // noChangeDismiss runs.
            callbackDismiss()
            noChangeDismiss?.invoke()
            return
        }
        //修改了，需要弹框确认
        CustomAlertDialog.getDiscardDialog(context, btnDone.isEnabled && canSave, discardTip, {
            if (btnDone.isEnabled && canSave) {
                btnDone.callOnClick()
            }
        }, {
            // Discarding closes without calling onCancelCallback.
            dismiss()
            noChangeDismiss?.invoke()
        }).show()
    }

    private fun callbackDismiss() {
        onCancelCallback?.invoke(etContent.text.toString().trim())
        dismiss()
    }

    private fun btnEnableState(boolean: Boolean) {
        // Picks the enabled flag and its text colour together: the theme colour when enabled, grey
        // when not.
        val pair = if (boolean) true to R.color.text_theme else false to R.color.color_888888
        btnDone.isEnabled = pair.first
        btnDone.setTextColor(context.color(pair.second))
    }
}
