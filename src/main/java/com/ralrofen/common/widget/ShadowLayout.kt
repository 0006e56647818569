/*
 * A frame that gives itself a 4 dp elevation, converted to pixels by screen density, when it is
 * created.
 */
package com.ralrofen.common.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import androidx.core.view.ViewCompat

/**
 * A frame whose content casts a soft shadow.
 */
class ShadowLayout @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {
    init {
        ViewCompat.setElevation(this, 4 * resources.displayMetrics.density)
    }
}
