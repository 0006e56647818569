/*
 * Shows a full-screen caption editor seeded with an optional old caption, with a live character
 * counter and a save button whose enabled state comes from changeSave. Every way of closing goes
 * through dismiss, which hands the trimmed field text to actionDismiss. The back icon first
 * restores the old text, so that path reports the caption unchanged. Focus and the soft keyboard
 * are requested 400 ms after creation through a handler bound to lifecycleOwner.
 */
package com.ralrofen.common.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.doAfterTextChanged
import androidx.lifecycle.LifecycleOwner
import com.ralrofen.common.R
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.int_
import com.ralrofen.libs.extend.showSoftInput
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.utils.LifecycleHandler
import com.ralrofen.libs.utils.ScreenUtil
import kotlin.text.trim

class EditCaptionDialog(
    context: Context,
    private val lifecycleOwner: LifecycleOwner,
    private val oldText: String? = null,
    private val actionDismiss: ((String) -> Unit)? = null
) : Dialog(context, R.style.PicturePreviewDialog) {

    private val editCaption by bind<EditText>(R.id.edit_caption)
    private val limit by bind<TextView>(R.id.tv_limit)
    private val iconBack by bind<ImageView>(R.id.ic_back)
    private val tvSave by bind<TextView>(R.id.tv_save)
    private val root by bind<ConstraintLayout>(R.id.root)

    private val maxLimit = int_(R.integer.caption_max_length)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(
            LayoutInflater.from(context).inflate(
                R.layout.dialog_edit_caption,
                null,
                false
            )
        )
        setCanceledOnTouchOutside(true)

        // The counter starts at the old caption's length, or 0 when there is none.
        if (!oldText.isNullOrEmpty()) {
            limit.text = string(R.string.dialog_edit_caption_limit, oldText.length)
        } else {
            limit.text = string(R.string.dialog_edit_caption_limit, 0)
        }
        iconBack.click {
            // Restoring the old text makes dismiss report the old caption, trimmed, instead of the
            // edit; a null oldText leaves the field empty.
            if (editCaption.text.toString() != oldText) {
                editCaption.setText(oldText)
            }
            dismiss()
        }
        tvSave.click {
            dismiss()
        }
        // Called explicitly because the text watcher is attached after setText, so the initial
        // setText does not trigger it. The starting state is always disabled: either the text
        // equals oldText or there is no old text.
        changeSave(oldText)

        editCaption.apply {
            if (!oldText.isNullOrEmpty()) {
                setText(oldText)
                setSelection(oldText.length)
            }
            doAfterTextChanged {
                val text = it?.toString()
                // The count is of the untrimmed text, so spaces are counted.
                limit.text = string(R.string.dialog_edit_caption_limit, text?.length ?: 0)
                changeSave(text)
            }
        }

        window?.let {
            it.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            // Soft input mode and the full-screen flag are only applied when an owner activity is
            // set; the flag copies the activity's own full-screen state.
            if (ownerActivity != null) {
                if (ScreenUtil.isFullScreen(ownerActivity!!)) {
                    it.setFlags(
                        WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN
                    )
                }
                it.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
            }
        }
        LifecycleHandler(lifecycleOwner).postDelayed({
            editCaption.let {
                it.requestFocus()
                lifecycleOwner.showSoftInput(it)
            }
        }, 400L)

    }

    /**
     * With an old caption, any difference enables saving, including whitespace alone: old "Hi" and
     * text "Hi " enable it, though dismiss will then report "Hi". Without an old caption, some
     * non-blank text is needed.
     */
    fun changeSave(text: String?) {
        tvSave.isEnabled = if (!oldText.isNullOrEmpty()) {
            text != oldText
        } else {
            !text?.trim().isNullOrEmpty()
        }
    }

    override fun dismiss() {
        super.dismiss()
        // Runs after the window is dismissed and passes trimmed text on every path, including a
        // cancel from touching outside.
        actionDismiss?.invoke(editCaption.text.toString().trim())
    }
}
