// Stand-in for WheelView (com.github.zyyoona7:WheelView, JitPack, not served): keeps the data and the
// selected position and tells the listener when the position changes; draws nothing.
package com.zyyoona7.wheel

import android.content.Context
import android.util.AttributeSet
import android.view.View

open class WheelView<T> @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    View(context, attrs, defStyleAttr) {

    private var data: List<T> = emptyList()
    private var listener: OnWheelChangedListener? = null
    private var soundEffect = false

    var selectedItemPosition: Int = 0
        set(value) {
            val old = field
            field = if (data.isEmpty()) value else value.coerceIn(0, data.size - 1)
            if (old != field) listener?.onWheelItemChanged(old, field)
            listener?.onWheelSelected(field)
        }

    fun setData(data: List<T>?) {
        this.data = data ?: emptyList()
        if (this.data.isNotEmpty() && selectedItemPosition >= this.data.size) selectedItemPosition = this.data.size - 1
    }

    fun getData(): List<T> = data

    /**
     * isSmoothScroll is ignored and the position jumps at once; the library animates the wheel
     * when it is true.
     */
    fun setSelectedItemPosition(position: Int, isSmoothScroll: Boolean = false) {
        selectedItemPosition = position
    }

    fun getItemData(position: Int): T? = data.getOrNull(position)

    fun getSelectedItemData(): T? = getItemData(selectedItemPosition)

    /**
     * Only stored; no sound plays here, while the library plays a sound as items pass.
     */
    fun setSoundEffect(isSoundEffect: Boolean) {
        soundEffect = isSoundEffect
    }

    fun setOnWheelChangedListener(listener: OnWheelChangedListener?) {
        this.listener = listener
    }

    interface OnWheelChangedListener {
        fun onWheelScroll(scrollOffsetY: Int) {}
        fun onWheelItemChanged(oldPosition: Int, newPosition: Int) {}
        fun onWheelSelected(position: Int) {}
        fun onWheelScrollStateChanged(state: Int) {}
    }

    companion object {
        const val SCROLL_STATE_IDLE = 0
        const val SCROLL_STATE_DRAGGING = 1
        const val SCROLL_STATE_SCROLLING = 2
    }
}
