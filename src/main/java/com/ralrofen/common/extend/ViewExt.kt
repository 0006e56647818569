package com.ralrofen.common.extend

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.inputmethod.InputMethodManager

/** Sets the view's margins in pixels; only the start one when one value is given. */
fun View.margin(start: Int, top: Int? = null, end: Int? = null, bottom: Int? = null) {
    (layoutParams as? ViewGroup.MarginLayoutParams)?.let {
        it.marginStart = start
        top?.let { v -> it.topMargin = v }
        end?.let { v -> it.marginEnd = v }
        bottom?.let { v -> it.bottomMargin = v }
        layoutParams = it
    }
}

fun View.setLPWidth(width: Int) {
    layoutParams = layoutParams.apply { this.width = width }
}

/** Closes the soft keyboard of [view]. */
fun View.hideSoftInput() {
    (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
        .hideSoftInputFromWindow(windowToken, 0)
}

@JvmName("hideSoftInputOf")
fun hideSoftInput(view: View) = view.hideSoftInput()

/**
 * Calls [onChange] with true when the soft keyboard opens and false when it closes, judged by the
 * visible height of the window.
 */
fun Activity.observeKeyboardChange(onChange: (Boolean) -> Unit) {
    val root = window.decorView
    var shown = false
    root.viewTreeObserver.addOnGlobalLayoutListener(ViewTreeObserver.OnGlobalLayoutListener {
        val rect = Rect()
        root.getWindowVisibleDisplayFrame(rect)
        val now = root.height - rect.bottom > root.height / 4
        if (now != shown) {
            shown = now
            onChange(now)
        }
    })
}

/**
 * Draws the views one under another on a white bitmap as wide as the widest; each is placed by
 * [gravity] across that width.
 */
fun List<Pair<View, Any?>>.screenshot(gravity: Int = Gravity.START): Bitmap {
    val width = maxOf { it.first.width }.coerceAtLeast(1)
    val height = sumOf { it.first.height }.coerceAtLeast(1)
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    canvas.drawColor(Color.WHITE)
    var top = 0f
    forEach { (view, _) ->
        val left = when (gravity and Gravity.HORIZONTAL_GRAVITY_MASK) {
            Gravity.CENTER_HORIZONTAL -> (width - view.width) / 2f
            Gravity.RIGHT -> (width - view.width).toFloat()
            else -> 0f
        }
        canvas.save()
        canvas.translate(left, top)
        view.draw(canvas)
        canvas.restore()
        top += view.height
    }
    return bitmap
}

@JvmName("screenshotViews")
fun List<View>.screenshot(gravity: Int = Gravity.START): Bitmap = map { it to null }.screenshot(gravity)
