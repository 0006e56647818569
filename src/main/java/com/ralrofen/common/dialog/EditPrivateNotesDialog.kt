/*
 * Edits a private note of at most 200 characters with emoji filtered out, showing either a
 * last-update date or a character counter in tvStatus. The text watcher calls addEditTextListener
 * on each change, which toggles the save button between enabled with the theme colour and disabled
 * in grey, and refreshes the status. The dialog cannot be cancelled directly: the close icon and
 * the back key both go through showAlertDialog, which asks about unsaved changes only while save
 * is enabled. Each close path ends in dismiss, which hides the keyboard first.
 */
package com.ralrofen.common.dialog

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.ralrofen.common.R
import com.ralrofen.common.extend.EmojiInputFilter
import com.ralrofen.common.extend.LengthInputFilter
import com.ralrofen.common.extend.keepOriginTextSize
import com.ralrofen.common.extend.myIsDigitsOnly
import com.ralrofen.common.util.DateUtils
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.hiddenInputMethod
import com.ralrofen.libs.extend.string
import kotlin.text.Regex

class EditPrivateNotesDialog(
    context: Context,
    private var cutterNote: String,
    private var noteDate: String,
    private val actionDismiss: ((String) -> Unit)? = null
) : Dialog(context, R.style.MasonAppTheme_Dialog) {

    private val tvCancel by bind<ImageView>(R.id.cancel)
    private val etNote by bind<EditText>(R.id.et_content)
    private val tvSave by bind<Button>(R.id.bt_save)
    private val tvStatus by bind<TextView>(R.id.tv_status)

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_edit_private_note)
        // Stores false under this key every time the dialog is created, before any input.
        SharedPreferenceUtil.put("KEY_PRIVATE_NOTE_NEW(user_id)", false)
        // Because the dialog is not cancellable, touching outside does nothing, and back is routed
        // through onBackPressed to showAlertDialog.
        setCancelable(false)
        window?.run {
            attributes.width = ViewGroup.LayoutParams.MATCH_PARENT
            attributes.height = ViewGroup.LayoutParams.WRAP_CONTENT

        }
        tvCancel.click {
            showAlertDialog()
        }
        if (cutterNote.isNotEmpty()) {
            // noteDate is read as seconds when it is digits only and multiplied by 1000 to get
            // milliseconds, so "90" becomes 90000.
            val isNumber =
                myIsDigitsOnly(noteDate)
            if (isNumber) {
                tvStatus.text =
                    string(
                        R.string.label_last_update,
                        DateUtils.timeToMdyString(noteDate.toLong() * 1000)
                    )
            } else {
                // A non-numeric date falls back to a counter of the existing note's length.
                tvStatus.text = "${cutterNote.length}/200"
            }
            // The note is set before the watcher and filters are attached, so this text is neither
            // filtered nor reported to addEditTextListener.
            etNote.setText(cutterNote)
        } else {
            tvStatus.text = "0/200"
        }
        etNote.filters = arrayOf<InputFilter>(EmojiInputFilter(), LengthInputFilter(200))
        etNote.keepOriginTextSize(15f)
        etNote.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                addEditTextListener()
            }

            override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        // Save starts disabled and grey until an edit makes the trimmed text differ from
        // cutterNote.
        tvSave.isEnabled = false
        tvSave.setBackgroundColor(tvSave.color(R.color.color_ABABAB))
        tvSave.click {
            dismiss()
            // The text is trimmed here, whereas the save action in the confirm dialog passes the
            // field text untrimmed.
            actionDismiss?.invoke(etNote.text.trim().toString())
        }
    }

    @SuppressLint("SetTextI18n")
    private fun addEditTextListener() {
        // The comparison uses trimmed text while the counter uses the raw length. A note "abc"
        // edited to "abc " still matches, so save stays disabled and the date status returns if
        // noteDate is numeric.
        val input = etNote.text.trim().toString()
        val length = etNote.text.length
        if (input != cutterNote) {
            // Whitespace-only input trims to empty and disables save.
            if (input.isEmpty()) {
                tvSave.isEnabled = false
                tvSave.setBackgroundColor(tvSave.color(R.color.color_ABABAB))
            } else {
                tvSave.isEnabled = true
                tvSave.setBackgroundColor(tvSave.color(R.color.key_theme))
            }
            tvStatus.text = "$length/200"
        } else {
            tvSave.isEnabled = false
            tvSave.setBackgroundColor(tvSave.color(R.color.color_ABABAB))
            val isNumber = myIsDigitsOnly(noteDate)
            if (isNumber) {
                tvStatus.text = string(
                    R.string.label_last_update,
                    DateUtils.timeToMdyString(noteDate.toLong() * 1000)
                )
            } else {
                tvStatus.text = "$length/200"
            }
        }
    }

    private fun showAlertDialog() {
        // An enabled save button means the edit differs from the stored note, so the user is asked
        // whether to save; otherwise the dialog simply closes.
        if (tvSave.isEnabled) {
            val message = string(R.string.hint_save)
            val rightButton =
                string(R.string.label_do_not_save_up)
            val leftButton = string(R.string.label_save_up)
            CustomAlertDialog(
                context,
                "",
                message,
                leftButton,
                rightButton,
                leftAction = {
                    dismiss()
                    actionDismiss?.invoke(etNote.text.toString())
                },
                rightAction = {
                    dismiss()
                }
            ).show()
        } else {
            dismiss()
        }
    }

    override fun onBackPressed() {
        showAlertDialog()
    }

    override fun dismiss() {
        // The keyboard is hidden while etNote is still attached, before the window goes away.
        hiddenInputMethod(context, etNote)
        super.dismiss()
    }
}
