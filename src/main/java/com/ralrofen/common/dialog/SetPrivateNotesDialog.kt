/*
 * Lets the user edit a private note about another user, prefilled with the current note and shown
 * beside that user's avatar, name and location summary. Each text change updates the character
 * counter. It enables Save only when the text is non-empty and its trimmed form differs from the
 * original note. Save passes the user id and trimmed text to editNote; closing or cancelling with
 * changed text passes them to cancelEditNote instead, while unchanged text just closes. Every
 * dismiss hides the keyboard first.
 */
package com.ralrofen.common.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.ralrofen.common.R
import com.ralrofen.common.data.entity.LocationEntity
import com.ralrofen.common.data.entity.PrivateNoteEntity
import com.ralrofen.common.extend.EmojiInputFilter
import com.ralrofen.common.extend.LengthInputFilter
import com.ralrofen.common.extend.keepOriginTextSize
import com.ralrofen.common.extend.load
import com.ralrofen.common.util.UserHelper
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.hiddenInputMethod
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.Flog

class SetPrivateNotesDialog(
    context: Context,
    private var beforeNote: String,
    private val editNote: ((String, String) -> Unit)? = null,
    private val cancelEditNote: ((String, String) -> Unit)? = null,
    private val privateNoteEntity: PrivateNoteEntity
) : Dialog(context, R.style.MasonAppTheme_Dialog) {
    private val ivClose by bind<ImageView>(R.id.iv_close)
    private val ivAvatar by bind<ImageView>(R.id.iv_avatar)
    private val userName by bind<TextView>(R.id.tv_username)
    private val location by bind<TextView>(R.id.tv_location)
    private val etNote by bind<EditText>(R.id.et_content)
    private val tvStatus by bind<TextView>(R.id.tv_status)
    private val tvSave by bind<Button>(R.id.tvSave)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_set_private_note)
        setCanceledOnTouchOutside(true)
        window?.attributes?.width = ViewGroup.LayoutParams.MATCH_PARENT
        window?.attributes?.height = ViewGroup.LayoutParams.WRAP_CONTENT
        etNote.setText(beforeNote)
        etNote.keepOriginTextSize(15f)
        // The note is set before these filters and the watcher are installed, so the prefilled
        // text is not filtered and does not trigger addEditTextListener. The counter and Save
        // state are set by hand below instead.
        etNote.filters =
            arrayOf(
                EmojiInputFilter(),
                LengthInputFilter(200)
            )
        etNote.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                addEditTextListener()
            }
        })
        // The counter shows the raw note length; for example, a 12-character note shows 12/200.
        if (beforeNote.isNotEmpty()) {
            tvStatus.text = "${beforeNote.length}/200"
        } else {
            tvStatus.text = "0/200"
        }
        // Save starts disabled because the text still equals beforeNote.
        tvSave.isEnabled = false
        tvSave.click {
            // The text is trimmed, so leading or trailing spaces never reach editNote.
            editNote?.invoke(privateNoteEntity.userId, etNote.text.trim().toString())
            dismiss()
        }

        initInfo()


        ivClose.click {
            // dismiss runs before the callback, so the keyboard is hidden and the dialog closed by
            // the time cancelEditNote fires.
            if (etNote.text.trim().toString() != beforeNote) {
                dismiss()
                cancelEditNote?.invoke(privateNoteEntity.userId, etNote.text.trim().toString())
            } else {
                dismiss()
            }
        }
    }


    private fun initInfo() {
        // Hidden profiles show the hidden_circle drawable instead of the user's avatar.
        ivAvatar.load(
            if (privateNoteEntity.isHideProfile()) R.drawable.hidden_circle else privateNoteEntity.avatar,
            "option_circle",
            false,
            R.drawable.default_avatar,
            R.drawable.default_avatar
        )
        userName.text = privateNoteEntity.username
        // A hidden profile's name is shown in grey rather than the theme text color.
        if (privateNoteEntity.isHideProfile()) {
            userName.setTextColor(userName.color(R.color.color_888888))
        } else {
            userName.setTextColor(userName.color(com.ralrofen.libs.R.color.text_theme))
        }
        // The state abbreviation falls back to the entity's own state field when the location has
        // none. The dotted address is then combined with age and gender for the location line.
        val address = LocationEntity(
            privateNoteEntity.location.city,
            countAbbr = privateNoteEntity.location.countAbbr,
            country = privateNoteEntity.location.country,
            countCode = privateNoteEntity.location.countCode,
            stateAbbr = privateNoteEntity.location.stateAbbr ?: privateNoteEntity.state,
        ).toDotAddress()
        location.text =
            UserHelper.getAddress2Age2Gender(
                address,
                privateNoteEntity.age,
                privateNoteEntity.genderId.toInt()
            )
        // The location line is hidden entirely for hidden profiles.
        location.visible(!privateNoteEntity.isHideProfile())
    }

    private fun addEditTextListener() {
        val text = etNote.text.trim().toString()
        val length = etNote.text.length
        // Length counts the raw text, while the comparison uses the trimmed text. For example,
        // with beforeNote "abc", typing only spaces gives a length above 0 and a trimmed text of
        // "", so Save is enabled and would send an empty note.
        tvSave.isEnabled = length != 0 && text != beforeNote
        tvStatus.text = "${length}/200"
    }

    override fun show() {
        super.show()
        Flog.e("lifeCycle dialog", "show==${this.javaClass.name}")
    }

    override fun dismiss() {
        // Hiding the keyboard here covers the Save, close-icon and cancel paths alike.
        hiddenInputMethod(context, etNote)
        super.dismiss()
    }

    override fun cancel() {
        // With changed text, the dialog is closed through dismiss instead of super.cancel, and the
        // edit is reported through cancelEditNote. Unchanged text takes the normal cancel path.
        if (etNote.text.trim().toString() != beforeNote) {
            dismiss()
            cancelEditNote?.invoke(privateNoteEntity.userId, etNote.text.trim().toString())
        } else {
            super.cancel()
        }
    }
}
