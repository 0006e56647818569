/*
 * Shows a dialog for editing a custom wink, pre-filled with content, and passes the trimmed text
 * to onSaveBtnClick. initView sizes the window, fills the field and hands validation to
 * wrapperContent, whose callback decides whether send is enabled. Closing with unsaved changes
 * goes through a CustomAlertDialog confirmation. Back presses and outside taps are both blocked.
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

class EditCustomWinkDialog(
    context: Context,
    private val content: String,
    private val lifecycleOwner: LifecycleOwner,
    private val onSaveBtnClick: (String) -> Unit
) : Dialog(context, R.style.MasonAppTheme_Dialog) {

    private val ivClose by bind<ImageView>(this, com.ralrofen.setting.R.id.ivClose)
    private val etContent by bind<EditText>(this, com.ralrofen.setting.R.id.etContent)
    private val send by bind<Button>(this, com.ralrofen.setting.R.id.send)

    init {
        setContentView(com.ralrofen.setting.R.layout.dialog_edit_custom_wink)
        initView()
    }

    private fun initView() {

        if (window != null) {
            val context = window!!.context
            val dm = context.resources.displayMetrics
            val lp = window!!.attributes
            // The width is 90% of the screen, so a 1080 px screen gives 972 px.
            lp.width = (dm.widthPixels * 0.9).toInt()
            window!!.attributes = lp
        }

        // Send stays disabled until the wrapperContent callback reports a valid text that differs
        // from content.
        send.isEnabled = false
        etContent.setText(content)
        etContent.requestFocus()

        // wrapperContent is configured with minCount 10, maxCount 100, emoji filtering and the
        // color_999999 text color. Its last lambda receives isVis and is the only place in this
        // dialog that can enable send.
        etContent.wrapperContent(
            context, {
                minCount = 10
                maxCount = 100
                filterEmoji = true
                textColor = R.color.color_999999
            }, null, { isVis: Boolean ->
                // Saving is only allowed for a valid text that differs from the original
                send.isEnabled =
                    isVis && etContent.text.trim().toString() != content
            }
        )

        lifecycleOwner.showSoftInput(etContent)
        // With both cancel paths blocked, the ivClose handler and its discard check decide whether
        // the dialog closes.
        setCanceledOnTouchOutside(false)
        setCancelable(false)
        initListener()
    }

    private fun initListener() {
        ivClose.click {
            // Both sides are trimmed before comparing, so whitespace-only edits close without
            // asking; content "hey" with input "hey " dismisses directly.
            if (etContent.text.toString().trim() == content.trim()) {
                dismiss()
            } else {
                // Any other change asks first: CANCEL keeps the user editing, and DISCARD
                // dismisses this dialog.
                CustomAlertDialog(
                    context = context,
                    content = "ARE YOU SURE YOU WANT TO DISCARD YOUR WINK?",
                    leftText = "CANCEL",
                    rightText = "DISCARD",
                    leftAction = {},
                    rightAction = {
                        dismiss()
                    }
                ).show()
            }
        }

        send.click {
            // Saving does not dismiss the dialog, and the text is only trimmed, with no other
            // change.
            val contentStr = etContent.text.trim().toString()
            onSaveBtnClick.invoke(contentStr)
        }
    }
}
