/*
 * Lets the user type one custom hobby tag and returns it through actionDismiss. Every text change
 * runs addEditTextListener, which collapses whitespace and updates the counter. It then enables
 * Save only for non-blank text that is not already in list, comparing without regard to case. Save
 * closes the dialog and passes on the normalized text. The cancel icon closes the dialog at once
 * when the field is empty or the duplicate notice is showing; otherwise it asks for confirmation
 * before discarding the text.
 */
package com.ralrofen.user.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.ralrofen.common.R
import com.ralrofen.common.data.entity.CustomizedHobbyEntity
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.extend.EmojiInputFilter
import com.ralrofen.common.extend.LengthInputFilter
import com.ralrofen.common.extend.keepOriginTextSize
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible

class AddHobbiesCustomTagsDialog(
    context: Context,
    private var list: List<CustomizedHobbyEntity>,
    private val actionDismiss: ((String) -> Unit)? = null,
) : Dialog(context, R.style.MasonAppTheme_Dialog) {

    private val tvCancel: ImageView by bind(R.id.cancel)

    private val etNote: EditText by bind(R.id.et_content)
    private val tvSave: Button by bind(R.id.bt_save)
    private val tvStatus: TextView by bind(R.id.tv_status)
    private val tvAlready: TextView by bind(R.id.tv_already)


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setCancelable(false)
        setContentView(R.layout.dialog_add_hobbies_custom_tags)
        window?.attributes?.width = WindowManager.LayoutParams.MATCH_PARENT
        window?.attributes?.height = WindowManager.LayoutParams.WRAP_CONTENT

        tvCancel.click {
            // Empty text or a rejected duplicate has nothing worth keeping, so no confirmation is
            // asked.
            if (etNote.text.isEmpty() || tvAlready.visibility == View.VISIBLE) {
                dismiss()
            } else {
                // In the confirmation dialog only DISCARD closes this dialog; CANCEL leaves the
                // typed text in place.
                CustomAlertDialog(
                    context, content = string(R.string.leave_discard_tags),
                    rightText = "CANCEL", leftText = "DISCARD",
                    rightAction = {},
                    leftAction = { dismiss() }).show()
            }
        }


        // Emoji are filtered out and LengthInputFilter(25) caps the input, matching the "/25"
        // shown in tvStatus.
        etNote.filters= arrayOf(EmojiInputFilter(), LengthInputFilter(25))
        etNote.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                addEditTextListener()


                val note = etNote.text.toString().trim().replace("\\s+", " ")

                // When the trimmed text still contains a newline, the field is replaced with that
                // text minus its newlines and the cursor moves to the end. The setText call runs
                // this watcher again, and it finds no newline the second time.
                if (note.contains("\n")) {
                    val input = note.replace("\n", "")
                    etNote.setText(input)
                    etNote.setSelection(input.length)
                }

            }
        })

        // Save starts disabled and grey until a valid, non-duplicate tag is typed.
        tvSave.isEnabled = false
        tvSave.setBackgroundColor(tvSave.color(R.color.color_ABABAB))
        tvSave.click {
            dismiss()
            // The emitted tag has runs of whitespace collapsed to one space, so " rock   climbing
            // " becomes "rock climbing".
            actionDismiss?.invoke(etNote.text.toString().trim().replace("\\s+".toRegex(), " "))
        }

        tvAlready.keepOriginTextSize(12F)
        tvStatus.keepOriginTextSize(12F)

    }

    private fun addEditTextListener() {

        val content = etNote.text.toString().trim().replace("\\s+".toRegex(), " ")

        // The duplicate check ignores case, so "Yoga" matches an existing "yoga".
        val isContains = list.indexOfFirst { it.content.equals(content, ignoreCase = true) } != -1

        // The counter uses the normalized length, so trimmed or collapsed spaces are not counted;
        // for example, " a  b " shows 3/25.
        tvStatus.text = "${content.length}/25"

        if (content.trim().isNotEmpty()) { // 有数据
            if (isContains){
                tvAlready.visible()

                tvSave.isEnabled = false
                tvSave.setBackgroundColor(tvSave.color(R.color.color_ABABAB))
            }else{
                tvAlready.gone()

                tvSave.isEnabled = true
                tvSave.setBackgroundColor(tvSave.color(R.color.key_theme))
            }
        }else{  // 没有数据
            tvAlready.gone()

            tvSave.isEnabled = false
            tvSave.setBackgroundColor(tvSave.color(R.color.color_ABABAB))
        }
    }



    /**
     * Back always closes the dialog at once, skipping the discard prompt that the cancel icon can
     * show.
     */
    override fun onBackPressed() {
        dismiss()
    }
}
