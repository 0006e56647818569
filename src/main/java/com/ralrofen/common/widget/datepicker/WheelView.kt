/*
 * Holds an adapter and a current index, and draws only the current item's text, centred in the
 * view. setAdapter resets the index to 0. setCurrentItem moves the index without telling the
 * listener, while selectItem wraps or clamps the index and then calls the listener. The text size,
 * centre colour and typeface setters act through paint, which onDraw uses.
 */
package com.ralrofen.common.widget.datepicker

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View

/**
 * A wheel of the items of its [adapter]: it shows the current item in its centre; a new current
 * item chosen through [selectItem] is told to the listener with its index and item.
 */
class WheelView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    var adapter: ArrayWheelAdapter<*>? = null
        private set
    var currentItem = 0
        private set
    /**
     * Defaults to true, so selectItem wraps past either end instead of stopping there.
     */
    private var cyclic = true
    private var listener: ((Int, String?) -> Unit)? = null
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }
    private var textColorOut = Color.GRAY
    private var itemsVisibleCount = 7
    private var dividerColor = Color.TRANSPARENT
    private var dividerWidth = 0
    private var lineSpacingMultiplier = 1.6f
    private var alphaGradient = false

    fun setAdapter(adapter: ArrayWheelAdapter<*>) {
        this.adapter = adapter
        currentItem = 0
        invalidate()
    }

    fun setCurrentItem(index: Int) {
        currentItem = index
        invalidate()
    }

    /** Makes [index] current as a scroll stopping on it does, and tells the listener. */
    fun selectItem(index: Int) {
        val count = adapter?.itemsCount ?: return
        // Example with 12 items: cyclic maps -1 to 11 and 13 to 1, while non-cyclic clamps -1 to 0
        // and 13 to 11.
        currentItem = if (cyclic) Math.floorMod(index, count) else index.coerceIn(0, count - 1)
        invalidate()
        // The listener gets the index and the item's toString, or null when the adapter has no
        // item there.
        listener?.invoke(currentItem, adapter?.getItem(currentItem)?.toString())
    }

    fun setCyclic(cyclic: Boolean) { this.cyclic = cyclic }
    fun setOnItemSelectedListener(listener: (Int, String?) -> Unit) { this.listener = listener }
    fun setDividerColor(color: Int) { dividerColor = color }
    fun setDividerWidth(width: Int) { dividerWidth = width }
    fun setItemsVisibleCount(count: Int) { itemsVisibleCount = count }
    fun setTextColorCenter(color: Int) { paint.color = color }
    fun setTextColorOut(color: Int) { textColorOut = color }
    /**
     * The size is taken in sp and turned into pixels with the scaled density, so it follows the
     * user's font scale.
     */
    fun setTextSize(size: Float) { paint.textSize = size * resources.displayMetrics.scaledDensity }
    fun setLineSpacingMultiplier(multiplier: Float) { lineSpacingMultiplier = multiplier }
    fun setAlphaGradient(gradient: Boolean) { alphaGradient = gradient }
    fun setTypeface(typeface: Typeface?) { paint.typeface = typeface }

    override fun onDraw(canvas: Canvas) {
        // Nothing is drawn without an adapter, or when currentItem has no item, as after
        // setCurrentItem with an index out of range.
        val item = adapter?.getItem(currentItem) ?: return
        // Subtracting half of descent plus ascent puts the middle of the text, not its baseline,
        // at the view's vertical centre.
        canvas.drawText(item.toString(), width / 2f, height / 2f - (paint.descent() + paint.ascent()) / 2, paint)
    }
}
