/*
 * Suggests completed email addresses in the dropdown. After each text change it rebuilds the
 * adapter from the domain list, matched against the text after the first '@'.
 */
package com.ralrofen.libs.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.ArrayAdapter
import androidx.appcompat.widget.AppCompatAutoCompleteTextView
import androidx.core.widget.doAfterTextChanged

/**
 * Email field that, once an '@' is typed, offers the text completed with common mail domains.
 */
class EmailAutoCompleteTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = androidx.appcompat.R.attr.autoCompleteTextViewStyle
) : AppCompatAutoCompleteTextView(context, attrs, defStyleAttr) {

    private val domains = listOf("gmail.com", "yahoo.com", "hotmail.com", "outlook.com", "icloud.com", "aol.com")

    init {
        threshold = 1
        doAfterTextChanged { text ->
            val input = text?.toString() ?: return@doAfterTextChanged
            val at = input.indexOf('@')
            // Both -1 (no '@') and 0 ('@' typed first) clear the suggestions.
            if (at <= 0) {
                setAdapter(null)
                return@doAfterTextChanged
            }
            val typed = input.substring(at + 1)
            val items = domains.filter { it.startsWith(typed) && it != typed }.map { input.substring(0, at + 1) + it }
            setAdapter(ArrayAdapter(context, android.R.layout.simple_dropdown_item_1line, items))
        }
    }
}
