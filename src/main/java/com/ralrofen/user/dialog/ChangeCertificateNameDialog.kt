/*
 * A centred form for editing a first and last name, prefilled from firstName and lastName. In
 * onCreate the dialog sets its layout and window, then bindAction wires both fields. Typing in
 * either field toggles that field's clear icon and re-evaluates the submit button through
 * bindSubmitStatus. Submit passes both trimmed names to callBack and then closes the dialog.
 * firstName and lastName must be assigned before the dialog is first shown, because onCreate reads
 * them only once.
 */
package com.ralrofen.user.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import com.ralrofen.common.R
import com.ralrofen.common.extend.EmojiInputFilter
import com.ralrofen.common.extend.LengthInputFilter
import com.ralrofen.common.util.wrapperContent
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.ScreenUtil

class ChangeCertificateNameDialog(
    context: Context,
) : Dialog(context, R.style.MasonAppTheme_Dialog) {

    private val ivClearFirstName by bind<ImageView>(com.ralrofen.user.R.id.iv_clear_first_name)
    private val ivClearSecondName by bind<ImageView>(com.ralrofen.user.R.id.iv_clear_second_name)

    private var firstNameInput: EditText? = null
    private var lastNameInput: EditText? = null
    private var submitBtn: Button? = null
    private var closeBtn: ImageView? = null

    /**
     * Original first name; it is used to prefill the field and to detect whether anything changed.
     */
    var firstName: String? = ""

    var lastName: String? = ""

    /**
     * Receives the trimmed first and last name on submit; when it is null, submit only dismisses.
     */
    var callBack: ((String, String) -> Unit)? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(com.ralrofen.user.R.layout.dialog_change_real_name)

        // Makes the window background fully transparent and removes decor padding so only the
        // layout's own shape shows; the width is 85% of the screen, e.g. 1080 px gives 918 px.
        val win = window
        if (win != null) {
            val drawable = ColorDrawable().apply {
                alpha = 0
            }
            win.setBackgroundDrawable(drawable)
            win.decorView.setPadding(0, 0, 0, 0)
            win.setGravity(Gravity.CENTER)
            win.attributes.width = (ScreenUtil.getScreenWidth() * 0.85).toInt()
            win.attributes.height = ViewGroup.LayoutParams.WRAP_CONTENT
        }

        // Must run after setContentView, since bindAction and the bound clear icons look up views
        // in that layout.
        bindAction()
    }

    private fun bindAction() {
        firstNameInput = findViewById(com.ralrofen.user.R.id.firstNameInput)
        lastNameInput = findViewById(com.ralrofen.user.R.id.secondNameInput)
        submitBtn = findViewById(com.ralrofen.user.R.id.submitBtn)
        closeBtn = findViewById(com.ralrofen.user.R.id.closeBtn)

        firstNameInput?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                ivClearFirstName.visible(s?.isNotEmpty() == true)
                bindSubmitStatus()
            }
        })
        firstNameInput?.wrapperContent(context, {
            minCount = 0
            maxCount = 15
        })

        lastNameInput?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                ivClearSecondName.visible(s?.isNotEmpty() == true)
                bindSubmitStatus()
            }
        })
        lastNameInput?.wrapperContent(context, {
            minCount = 0
            maxCount = 15
        })

        // setText fires the watchers above, so the clear icons and the submit state already match
        // the prefilled values.
        firstNameInput?.setText(firstName)
        lastNameInput?.setText(lastName)
        // Puts the cursor at the end of the prefilled first name; a null name puts it at 0.
        firstNameInput!!.setSelection(firstName?.length ?: 0)
        // Assigning the array replaces any filters already on the field. Because it comes after
        // setText, these filters only shape later edits, not the prefilled text.
        firstNameInput?.filters = arrayOf(LengthInputFilter(22), EmojiInputFilter())
        lastNameInput?.filters = arrayOf(LengthInputFilter(22), EmojiInputFilter())

        submitBtn?.click {
            callBack?.invoke(
                firstNameInput?.text.toString().trim(),
                lastNameInput?.text.toString().trim()
            )
            dismiss()
        }

        ivClearFirstName.click {
            firstNameInput?.text?.clear()
        }

        ivClearSecondName.click {
            lastNameInput?.text?.clear()
        }

        closeBtn?.click {
            dismiss()
        }
    }

    /**
     * Enables submit only when both fields hold non-blank text and at least one differs from its
     * original. For example, with "Ann"/"Lee" unchanged it is disabled, and changing to "Anna"
     * enables it. The change check compares untrimmed text, while the callback receives trimmed
     * text.
     */
    private fun bindSubmitStatus() {
        submitBtn?.isEnabled = when {
            firstNameInput?.text?.trim().isNullOrEmpty() -> false
            lastNameInput?.text?.trim().isNullOrEmpty() -> false
            firstNameInput?.text.toString() == firstName && lastNameInput?.text.toString() == lastName -> false
            else -> true
        }
    }
}
