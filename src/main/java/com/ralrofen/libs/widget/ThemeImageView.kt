/*
 * Tints its drawable with SRC_IN color filters taken from the fixedColor and selectColor XML
 * attributes. The fixed color is applied when the view is inflated and when it is enabled again,
 * and the selected color is applied while it is disabled. NO_COLOR marks either color as not set.
 */
package com.ralrofen.libs.widget

import android.content.Context
import android.graphics.PorterDuff
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import com.ralrofen.libs.R

class ThemeImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {

    /**
     * It is the default passed to getColor, so a missing attribute reads back as this value.
     */
    private val NO_COLOR = -31812
    private var typedArray =
        context.obtainStyledAttributes(attrs, R.styleable.ThemeImageView)
    private var fixedColor = 0 //普通就用这个色吧
    private var selectedColor = 0//不可用时的色；

    init {
        typedArray?.let { ta ->
            fixedColor = ta.getColor(R.styleable.ThemeImageView_fixedColor, NO_COLOR)
            selectedColor = ta.getColor(R.styleable.ThemeImageView_selectColor, NO_COLOR)
            if (fixedColor != NO_COLOR)
                setColorFilter(fixedColor, PorterDuff.Mode.SRC_IN)
            // The array is recycled here, so typedArray must not be read after init.
            ta.recycle()
        }
    }

    fun setFixedColor(fixedColor: Int) {
        this.fixedColor = fixedColor
        // Passing NO_COLOR stores the value but leaves the current filter in place.
        if (fixedColor != NO_COLOR)
            setColorFilter(fixedColor, PorterDuff.Mode.SRC_IN)
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        // Re-enabling puts back fixedColor, or clears the filter when none is set.
        if (!enabled) { if (selectedColor != NO_COLOR) setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN) }
        else if (fixedColor != NO_COLOR) setColorFilter(fixedColor, PorterDuff.Mode.SRC_IN)
        else clearColorFilter()
    }
}
