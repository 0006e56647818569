package com.ralrofen.common.view.nachos

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.text.Editable
import android.text.Spanned
import android.text.style.ReplacementSpan
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText
import com.ralrofen.common.view.nachos.validator.NachoValidator

/**
 * An input whose tags are chips: each chip is its text in the editable, drawn as a rounded label.
 * [rawText] is the whole text, chips included.
 */
class NachoTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatEditText(context, attrs) {

    /** One chip: the text it stands for. */
    class Chip(val text: String) : ReplacementSpan() {
        override fun getSize(paint: Paint, text: CharSequence?, start: Int, end: Int, fm: Paint.FontMetricsInt?): Int =
            (paint.measureText(text, start, end) + paint.textSize).toInt()

        override fun draw(canvas: Canvas, text: CharSequence?, start: Int, end: Int, x: Float, top: Int, y: Int, bottom: Int, paint: Paint) {
            val color = paint.color
            paint.color = Color.parseColor("#E6E6E6")
            canvas.drawRoundRect(RectF(x, top.toFloat(), x + getSize(paint, text, start, end, null), bottom.toFloat()), 12f, 12f, paint)
            paint.color = color
            canvas.drawText(text ?: "", start, end, x + paint.textSize / 2, y.toFloat(), paint)
        }
    }

    var nachoValidator: NachoValidator? = null
    private var chipRemoveListener: ((Chip) -> Unit)? = null
    private var editChipOnTouch = false

    val rawText: String get() = text.toString()

    override fun getText(): Editable = super.getText() ?: Editable.Factory.getInstance().newEditable("")

    fun enableEditChipOnTouch(moveChipToEnd: Boolean, chipifyUnterminatedTokens: Boolean) {
        editChipOnTouch = true
    }

    fun disableEditChipOnTouch() {
        editChipOnTouch = false
    }

    fun setOnChipRemoveListener(listener: (Chip) -> Unit) {
        chipRemoveListener = listener
    }

    /** Appends [chipText] as a chip, after one space when the text does not end with one. */
    fun addChip(chipText: String) {
        val editable = text
        if (editable.isNotEmpty() && !editable.endsWith(" ")) editable.append(" ")
        insertChip(editable, editable.length, chipText)
    }

    /** Puts [chipText] as a chip at the start of the text. */
    fun addChipInsertZero(chipText: String) {
        insertChip(text, 0, chipText)
    }

    private fun insertChip(editable: Editable, at: Int, chipText: String) {
        editable.insert(at, "$chipText ")
        editable.setSpan(Chip(chipText), at, at + chipText.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    /** Removes every chip showing [chipText], with the space after it. */
    fun removeChip(chipText: String) {
        val editable = text
        editable.getSpans(0, editable.length, Chip::class.java).filter { it.text == chipText }.forEach {
            val start = editable.getSpanStart(it)
            var end = editable.getSpanEnd(it)
            editable.removeSpan(it)
            if (end < editable.length && editable[end] == ' ') end++
            editable.delete(start, end)
            chipRemoveListener?.invoke(it)
        }
    }
}
