/*
 * Shows a full-screen comment editor for an STD entry, with an anonymity toggle that starts
 * selected and a Save button that stays disabled until the trimmed text is non-empty. Every close
 * goes through the overridden dismiss, which calls showBackDialog. That method asks for
 * confirmation when there is unsaved text and otherwise calls the base Dialog dismiss. Saving
 * skips the prompt by passing false, then hands the trimmed text and the anonymity flag to
 * callback.
 */
package com.ralrofen.module_center.std

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.libs.R
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.clicks
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.string

/**
 * callback receives the trimmed comment text and whether anonymous submission is selected at the
 * moment Save is tapped.
 */
class STDCommentDialog(context: Context, private val callback: (String, Boolean) -> Unit) :
    Dialog(context, R.style.fullscreen_dialog) {

    private val stdCommentInput by bind<EditText>(com.ralrofen.module_center.R.id.stdCommentInput)
    private val submitAnonymously by bind<ImageView>(com.ralrofen.module_center.R.id.submitAnonymously)
    private val submitAnonymouslyTip by bind<TextView>(com.ralrofen.module_center.R.id.submitAnonymouslyTip)
    private val ivBack by bind<ImageView>(com.ralrofen.module_center.R.id.ivBack)
    private val saveBtn by bind<TextView>(com.ralrofen.module_center.R.id.saveBtn)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(com.ralrofen.module_center.R.layout.layout_dialog_std_comment)
        // Save state is checked again after each edit, so text made only of spaces keeps the
        // button disabled.
        stdCommentInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                bindSubmitStatus()
            }

        })

        ivBack.click {
            dismiss()
        }
        // Passing false closes the dialog without the unsaved-text prompt before the callback
        // runs.
        saveBtn.click {
            showBackDialog(false)
            callback(stdCommentInput.text.toString().trim(), submitAnonymously.isSelected)
        }
        // Starts disabled because the field begins empty and the watcher only runs after the first
        // edit.
        saveBtn.isEnabled = false
        submitAnonymously.isSelected = true
        // Tapping either the icon or its label flips the selected flag that Save reads.
        listOf(submitAnonymously, submitAnonymouslyTip).clicks {
            submitAnonymously.isSelected = submitAnonymously.isSelected.not()
        }
    }

    private fun bindSubmitStatus() {
        val stdCommentContent = stdCommentInput.text.trim()
        if (stdCommentContent.isNotEmpty()) {
            saveBtn.isEnabled = true
            saveBtn.setTextColor(color(context, com.ralrofen.common.R.color.text_theme))
        } else {
            saveBtn.isEnabled = false
            saveBtn.setTextColor(color(context, com.ralrofen.common.R.color.color_888888))
        }
    }

    private fun showBackDialog(show: Boolean = true) {
        val stdCommentContent = stdCommentInput.text.trim()
        // For example, "  " trims to empty, so the dialog closes at once, while "hi" with show
        // true opens the confirmation prompt instead.
        if (stdCommentContent.isNotEmpty() && show) {
            CustomAlertDialog(
                context,
                string(com.ralrofen.module_center.R.string.label_cancel_std_comment_title),
                string(com.ralrofen.module_center.R.string.label_cancel_std_comment_content),
                "KEEP EDITING",
                "LEAVE",
                rightAction = {},
                leftAction = {
                    super.dismiss()
                }).show()
        } else {
            super.dismiss()
        }
    }

    /**
     * Sends ivBack and any other dismiss call through the unsaved-text check instead of closing
     * straight away.
     */
    override fun dismiss() {
        showBackDialog()
    }

}
