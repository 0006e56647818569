/*
 * A full-screen dialog for writing an automatic message of up to a shown 200-character count,
 * opened with `content` prefilled and the caret at its end. Since `setCancelable(false)` is set,
 * only the save callback, the close icon and the back key react, and each hands the current text
 * to a caller lambda. Focus and the soft keyboard come after a 400 ms delay run through a
 * `LifecycleHandler` bound to `lifecycleOwner`. A text watcher keeps the counter and the send
 * button's enabled state in step with the field.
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

import com.ralrofen.libs.R
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.replaceBlankLeaveOne
import com.ralrofen.libs.extend.showSoftInput
import com.ralrofen.libs.utils.LifecycleHandler

class AddAutoMessageDialog(context: Context,
                           private val lifecycleOwner: LifecycleOwner,
                           private val onSaveBtnClick: (String) -> Unit,
                           val content: String? = "",
                           val showWarnDialog: (String) -> Unit)
    : Dialog(context, R.style.fullscreen_dialog) {

    private val ivClose by bind<ImageView>(com.ralrofen.setting.R.id.ivClose)
    private val etContent by bind<EditText>(com.ralrofen.setting.R.id.etContent)
    private val tvLimit by bind<TextView>(com.ralrofen.setting.R.id.tvLimit)
    private val send by bind<Button>(com.ralrofen.setting.R.id.send)

    init {
        setContentView(com.ralrofen.setting.R.layout.dialog_add_auto_message)
        setCancelable(false)
        initView()
    }

    private fun initView() {
        // Starts disabled so an empty or blank prefill cannot be sent before the watcher has run.
        send.isEnabled = false
        LifecycleHandler(lifecycleOwner).postDelayed({
            etContent.requestFocus()
            showSoftInput(lifecycleOwner, etContent)
        }, 400)
        // Listeners are attached before the prefill below, so setting the text runs the watcher
        // and the counter and send state match `content` at once; for "hi" that gives "2/200" and
        // an enabled button.
        initListener()
        etContent.text = Editable.Factory.getInstance().newEditable(content)
        // A null `content` puts the caret at 0.
        etContent.setSelection(content?.length ?: 0)
    }

    private fun initListener() {
        ivClose.click {
            showWarnDialog(etContent.text.toString())
        }
        etContent.addTextChangedListener(object : TextWatcher{
            override fun afterTextChanged(s: Editable?) {
                s ?: return
                // Counts the raw, untrimmed length, so "ab " shows "3/200".
                tvLimit.text = "${s.length}/200"
                // Whitespace-only text keeps send disabled.
                send.isEnabled = s.trim().isNotEmpty()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

        })
        send.click {
            // Sends the trimmed text after `replaceBlankLeaveOne("\n")`; the dialog does not
            // dismiss itself here.
            onSaveBtnClick.invoke(etContent.text.trim().toString().replaceBlankLeaveOne("\n"))
        }

    }

    override fun onBackPressed() {
        // The warning callback gets the untrimmed text, and because the dialog is not cancelable
        // the base back handling does not close it.
        showWarnDialog.invoke(etContent.text.toString())
        super.onBackPressed()
    }
}
