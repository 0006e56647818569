/*
 * Draws a list of letters in equal-height rows down the view and turns a vertical touch position
 * into a letter. setLetters stores the list and redraws. onDraw splits the height into one row per
 * letter. dispatchTouchEvent maps the touch's y to a row and calls the listener only when the row
 * changes, remembering that row in choose until the finger lifts or the gesture is cancelled.
 */
package com.ralrofen.common.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

/**
 * Vertical letter index. Touching a letter tells the listener which one.
 */
class WaveSideBarView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.DKGRAY
        textAlign = Paint.Align.CENTER
        textSize = 11 * resources.displayMetrics.scaledDensity
    }
    private var letters: List<String> = emptyList()
    private var listener: ((String) -> Unit)? = null
    /**
     * Row last reported to the listener, -1 between gestures; it keeps a drag within one row from
     * reporting the same letter on every move.
     */
    private var choose = -1

    fun setLetters(letters: List<String>) {
        this.letters = letters
        invalidate()
    }

    fun setOnTouchLetterChangeListener(listener: (String) -> Unit) {
        this.listener = listener
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (letters.isEmpty()) return
        val itemHeight = height.toFloat() / letters.size
        // Each letter is centred in its row; adding a third of the text size moves the baseline
        // down so the glyphs look centred instead of sitting on the row's middle line.
        letters.forEachIndexed { i, letter ->
            canvas.drawText(letter, width / 2f, itemHeight * i + itemHeight / 2 + paint.textSize / 3, paint)
        }
    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        if (letters.isEmpty()) return super.dispatchTouchEvent(event)
        // Example: height 260 and 26 letters give 10 px rows, so y 57 gives 5.7 and index 5.
        // Clamping keeps a finger dragged above or below the view on the first or last letter.
        val index = (event.y / height * letters.size).toInt().coerceIn(0, letters.size - 1)
        when (event.action) {
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> choose = -1
            else -> if (index != choose) {
                choose = index
                listener?.invoke(letters[index])
            }
        }
        // Once letters are set, every event is consumed, so the bar keeps the whole gesture.
        return true
    }
}
