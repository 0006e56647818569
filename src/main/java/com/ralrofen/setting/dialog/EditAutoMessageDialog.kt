/*
 * Shows a dialog that cannot be canceled by the user, for editing an automatic message. It starts
 * from the given content and hands the cleaned result to onSaveBtnClick. init sets the layout and
 * then calls initView. initView sizes the window, fills the text field and counter, shows the soft
 * keyboard through lifecycleOwner, and wires the listeners. A TextWatcher keeps the character
 * counter and the send button's enabled state in step with every edit.
 */
package com.ralrofen.setting.dialog

import android.app.Dialog
import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import com.ralrofen.common.R
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.replaceBlankLeaveOne
import com.ralrofen.libs.extend.showSoftInput

class EditAutoMessageDialog(
    context: Context,
    private val content: String,
    private val lifecycleOwner: LifecycleOwner,
    private val onSaveBtnClick: (String) -> Unit
) : Dialog(context, R.style.MasonAppTheme_Dialog) {

    private val ivClose by bind<ImageView>(this, com.ralrofen.setting.R.id.ivClose)
    private val etContent by bind<EditText>(this, com.ralrofen.setting.R.id.etContent)
    private val tvLimit by bind<TextView>(this, com.ralrofen.setting.R.id.tvLimit)
    private val send by bind<Button>(this, com.ralrofen.setting.R.id.send)

    init {
        setContentView(com.ralrofen.setting.R.layout.dialog_edit_auto_message)
        // Back presses and outside taps cannot close the dialog, so ivClose is the only way to
        // dismiss it here.
        setCancelable(false)
        initView()
    }

    private fun initView() {

        if (window != null) {
            val context = window!!.context
            val dm = context.resources.displayMetrics
            val lp = window!!.attributes
            // The width is 90% of the screen, so a 1080 px wide screen gives 972 px; the height
            // keeps the layout's own value.
            lp.width = (dm.widthPixels * 0.9).toInt()
            window!!.attributes = lp
        }

        // Send starts disabled because the unchanged content has nothing new to save.
        send.isEnabled = false
        // The first count uses the raw length of content, while afterTextChanged counts the
        // trimmed text.
        tvLimit.text = "${content.length}/200"
        etContent.setText(content)
        etContent.requestFocus()
        lifecycleOwner.showSoftInput(etContent)

        initListener()
    }

    private fun initListener() {
        ivClose.click {
            dismiss()
        }

        etContent.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                s?.run {
                    tvLimit.text = "${this.toString().trim().length}/200"
                    // Send is enabled only when the trimmed text is non-empty and differs from
                    // content as given; content "hi" with input " hi " trims to "hi" and stays
                    // disabled.
                    send.isEnabled = this.trim().isNotEmpty() && this.trim().toString() != content
                }
            }
        })

        send.click {
            // The trimmed text passes through replaceBlankLeaveOne with "\n" before the callback;
            // the dialog is not dismissed here.
            val contentStr = etContent.text.trim().toString()
            onSaveBtnClick.invoke(contentStr.replaceBlankLeaveOne("\n"))
        }
    }
}
