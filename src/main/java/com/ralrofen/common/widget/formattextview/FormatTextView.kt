package com.ralrofen.common.widget.formattextview

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/**
 * Text view for formatted (spanned) text; it hands the application context to this package's
 * Utils.
 */
class FormatTextView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : AppCompatTextView(context, attrs, defStyleAttr) {
    init {
        Utils.applicationContext = context.applicationContext
    }
}
