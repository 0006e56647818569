package com.ralrofen.libs.insets

import android.app.Activity
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

object WindowInsetsHelper {

    /** Lets the activity's content draw behind the system bars. */
    fun initWindowFlag(activity: Activity) {
        WindowCompat.setDecorFitsSystemWindows(activity.window, false)
    }

    /** The system bars' insets. */
    fun getInsetsValue(insets: WindowInsetsCompat): Insets = insets.getInsets(WindowInsetsCompat.Type.systemBars())

    /** The insets of edge as a Rect (left, top, right, bottom). */
    internal fun edgeInsets(insets: WindowInsetsCompat, edge: WindowInsetsEdge): Rect {
        val bars = getInsetsValue(insets)
        val bottom = maxOf(bars.bottom, insets.getInsets(WindowInsetsCompat.Type.ime()).bottom)
        return when (edge) {
            WindowInsetsEdge.HEADER -> Rect(bars.left, bars.top, bars.right, 0)
            WindowInsetsEdge.CONTENT -> Rect(bars.left, 0, bars.right, bottom)
            WindowInsetsEdge.ALL -> Rect(bars.left, bars.top, bars.right, bars.bottom)
        }
    }
}

/**
 * Calls block on each insets dispatch with the padding the view had at the time this was set, so
 * repeated dispatches do not add up.
 */
fun View.fixInsetsByListener(block: (View, Rect, WindowInsetsCompat) -> WindowInsetsCompat) {
    val initial = Rect(paddingLeft, paddingTop, paddingRight, paddingBottom)
    ViewCompat.setOnApplyWindowInsetsListener(this) { v, insets -> block(v, initial, insets) }
    ViewCompat.requestApplyInsets(this)
}

/** Adds the insets of edge to the view's padding: the top only when top, the end too when endPadding. */
fun View.fixInsetsByPadding(edge: WindowInsetsEdge = WindowInsetsEdge.ALL, top: Boolean = false, endPadding: Boolean = false) {
    fixInsetsByListener { v, initial, insets ->
        val e = WindowInsetsHelper.edgeInsets(insets, if (top) WindowInsetsEdge.HEADER else edge)
        v.setPadding(initial.left, initial.top + e.top, initial.right + if (endPadding) e.right else 0, initial.bottom + e.bottom)
        insets
    }
}

/** Adds the insets of edge to the view's margins: the top only when top, the end too when endPadding. */
fun View.fixInsetsByMargin(edge: WindowInsetsEdge = WindowInsetsEdge.ALL, top: Boolean = false, endPadding: Boolean = false) {
    val lp = layoutParams as? ViewGroup.MarginLayoutParams ?: return
    val initial = Rect(lp.leftMargin, lp.topMargin, lp.rightMargin, lp.bottomMargin)
    ViewCompat.setOnApplyWindowInsetsListener(this) { v, insets ->
        val e = WindowInsetsHelper.edgeInsets(insets, if (top) WindowInsetsEdge.HEADER else edge)
        (v.layoutParams as ViewGroup.MarginLayoutParams).setMargins(
            initial.left, initial.top + e.top, initial.right + if (endPadding) e.right else 0, initial.bottom + e.bottom
        )
        v.requestLayout()
        insets
    }
    ViewCompat.requestApplyInsets(this)
}

@JvmName("fixInsetsByMarginOf")
fun fixInsetsByMargin(view: View) = view.fixInsetsByMargin()
