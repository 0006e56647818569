/*
 * Numeric text field limited to CODE_LENGTH characters that reports every change of its text to a
 * single listener. The listener receives the whole current text, and the flag is true only when
 * the text has exactly CODE_LENGTH characters. clear() empties the text, so it also reports an
 * empty, incomplete code.
 */
package com.ralrofen.common.view

import android.content.Context
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.widget.AppCompatEditText

/**
 * Verification code input of six digits. The listener gets the code typed so far and whether it
 * is complete.
 */
class VerificationView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = android.R.attr.editTextStyle
) : AppCompatEditText(context, attrs, defStyleAttr) {

    private var inputListener: ((String, Boolean) -> Unit)? = null

    init {
        inputType = InputType.TYPE_CLASS_NUMBER
        // The length filter cuts input past six characters, so the completion flag can only be
        // true at exactly six.
        filters = arrayOf(InputFilter.LengthFilter(CODE_LENGTH))
        addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // A null editable is reported as an empty string.
                val code = s?.toString().orEmpty()
                inputListener?.invoke(code, code.length == CODE_LENGTH)
            }
        })
    }

    /**
     * Replaces any earlier listener; changes made before this call reach no listener.
     */
    fun setInputListener(listener: (String, Boolean) -> Unit) {
        inputListener = listener
    }

    fun clear() {
        setText("")
    }

    /**
     * Focuses the field and asks the input method to show its keyboard; if the service is not an
     * InputMethodManager, no keyboard is requested.
     */
    fun requestEditeFocus() {
        requestFocus()
        (context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
            ?.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT)
    }

    companion object {
        const val CODE_LENGTH = 6
    }
}
