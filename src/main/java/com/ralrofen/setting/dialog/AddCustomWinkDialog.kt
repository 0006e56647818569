/*
 * A dialog sized to 90% of the screen width for writing a custom wink. `wrapperContent` sets up
 * the field with a 10 to 100 character range, emoji filtering and a grey text colour. Its
 * callbacks change whether the dialog can be closed from outside and turn send on or off. Closing
 * with text present asks for confirmation before discarding, while send passes the trimmed text to
 * the caller and leaves the dialog open.
 */
package com.ralrofen.setting.dialog

import android.app.Dialog
import android.content.Context
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView

import androidx.lifecycle.LifecycleOwner

import com.ralrofen.common.R
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.util.wrapperContent
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.showSoftInput

class AddCustomWinkDialog(context: Context,
                          private val onSaveBtnClick: (String) -> Unit,
                          private val lifecycleOwner: LifecycleOwner)
    : Dialog(context, R.style.MasonAppTheme_Dialog) {

    private val ivClose by bind<ImageView>(com.ralrofen.setting.R.id.ivClose)
    private val etContent by bind<EditText>(com.ralrofen.setting.R.id.etContent)
    private val send by bind<Button>(com.ralrofen.setting.R.id.send)

    init {
        setContentView(com.ralrofen.setting.R.layout.dialog_add_custom_wink)
        initView()
    }

    private fun initView() {
        window?.run {
            val displayMetrics = context.resources.displayMetrics
            // The params are assigned back to `attributes` so the window applies the new width; on
            // a 1080 px wide screen that is 972 px.
            val lp = attributes
            lp.width = (displayMetrics.widthPixels * 0.9).toInt() // 设置宽度为屏幕的 90%
            attributes = lp
        }
        send.isEnabled = false
        etContent.apply {
            // The second lambda gets the current text, possibly null, and returns true. The third
            // receives the Boolean that sets the send button's enabled state.
            wrapperContent(this@AddCustomWinkDialog.context, {
                minCount = 10
                maxCount = 100
                filterEmoji = true
                textColor = com.ralrofen.common.R.color.color_999999
            }, {
                if (it == null || it.trim().isEmpty()) {
                    // With empty or blank text, a tap outside or the back key closes the dialog;
                    // once text is typed, a tap outside no longer does.
                    setCanceledOnTouchOutside(true)
                    setCancelable(true)
                } else setCanceledOnTouchOutside(false)
                true
            }, {
                send.isEnabled = it
            })
        }
        // Focus and keyboard are requested at once, with no delay.
        etContent.requestFocus()
        showSoftInput(lifecycleOwner, etContent)
        initListener()
    }

    private fun initListener() {
        ivClose.click {
            // Whitespace-only text counts as empty and closes without a prompt.
            if (etContent.text.trim().toString().isEmpty()) {
                dismiss()
            } else {
                // "CANCEL" does nothing and keeps the dialog open; only "DISCARD" dismisses it.
                CustomAlertDialog(context, content = "ARE YOU SURE YOU WANT TO DISCARD YOUR WINK?",
                    leftText = "CANCEL",
                    leftAction = {}, rightText = "DISCARD", rightAction = { dismiss() }).show()
            }
        }

        send.click {
            onSaveBtnClick.invoke(etContent.text.trim().toString())
        }

    }
}
