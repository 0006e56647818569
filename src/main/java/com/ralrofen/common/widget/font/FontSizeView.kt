package com.ralrofen.common.widget.font

import android.content.Context
import android.util.AttributeSet
import android.widget.SeekBar

/**
 * The text size slider: five steps, 0 to 4. The listener gets each new step, whether the user
 * dragged there or setDefaultPosition put the thumb there.
 */
class FontSizeView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : SeekBar(context, attrs) {

    private var listener: ((Int) -> Unit)? = null

    init {
        max = 4
        setOnSeekBarChangeListener(object : OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                listener?.invoke(progress)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {}

            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })
    }

    fun setChangeCallbackListener(listener: (Int) -> Unit) {
        this.listener = listener
    }

    fun setDefaultPosition(position: Int) {
        progress = position
    }
}
