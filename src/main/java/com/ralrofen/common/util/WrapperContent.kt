package com.ralrofen.common.util

import android.content.Context
import android.text.Editable
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout

/**
 * Puts the character counter of [EditTextKtx] right below this input, in the same parent: in a
 * ConstraintLayout it is tied below the input (unless ignoreConstraints), elsewhere it is added
 * after it. [onChange] (or [onText], the trailing lambda) sees each text change (false skips the
 * count); [enable] or [onCountStateChange] hears whether the text now meets the minimum.
 */
fun EditText.wrapperContent(
    context: Context,
    contentConfig: CountConfig.() -> Unit = {},
    onChange: ((Editable?) -> Boolean)? = null,
    enable: ((Boolean) -> Unit)? = null,
    onCountStateChange: ((Boolean) -> Unit)? = null,
    onText: ((Editable?) -> Boolean)? = null
): EditTextKtx {
    val ktx = EditTextKtx(context, this, contentConfig, onChange ?: onText) { ok ->
        enable?.invoke(ok)
        onCountStateChange?.invoke(ok)
    }
    val parent = parent as? ViewGroup ?: return ktx
    val countView = ktx.countView
    when {
        parent is ConstraintLayout && !ktx.config.ignoreConstraints -> {
            if (id == View.NO_ID) id = View.generateViewId()
            parent.addView(countView, ConstraintLayout.LayoutParams(0, ConstraintLayout.LayoutParams.WRAP_CONTENT).apply {
                topToBottom = this@wrapperContent.id
                startToStart = this@wrapperContent.id
                endToEnd = this@wrapperContent.id
            })
        }
        parent is LinearLayout || parent !is ConstraintLayout -> parent.addView(countView, parent.indexOfChild(this) + 1)
        else -> parent.addView(countView)
    }
    return ktx
}
