package com.ralrofen.common.extend

import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.util.TypedValue
import android.view.MotionEvent
import android.widget.EditText
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import com.ralrofen.libs.extend.dp2Px

/** Sets the size in dp, so the user's font scale leaves it as designed. */
fun TextView.keepOriginTextSize(size: Float) = setTextSize(TypedValue.COMPLEX_UNIT_DIP, size)

/** Sets the text and puts the cursor at its end. */
fun EditText.setTextEx(text: CharSequence?) {
    setText(text)
    setSelection(this.text.length)
}

/** Puts an image after the text; with [isPadding] a 4dp gap separates them. */
fun TextView.addEndImage(@DrawableRes resId: Int, isPadding: Boolean = false, onClick: (() -> Unit)? = null) {
    setCompoundDrawablesWithIntrinsicBounds(0, 0, resId, 0)
    compoundDrawablePadding = if (isPadding) 4.dp2Px() else 0
    if (onClick != null) setOnClickListener { onClick() }
}

/** Underlines the text; [normalStyle] takes the underline off. */
fun TextView.underline() {
    paintFlags = paintFlags or Paint.UNDERLINE_TEXT_FLAG
}

fun TextView.normalStyle() {
    paintFlags = paintFlags and Paint.UNDERLINE_TEXT_FLAG.inv()
}

fun TextView.setStartDrawable(@DrawableRes resId: Int) =
    setCompoundDrawablesRelativeWithIntrinsicBounds(resId, 0, 0, 0)

/** Puts [drawable] before the text at [width] x [height] pixels. */
fun TextView.setStartDrawableSize(width: Int, height: Int, drawable: Drawable?) {
    drawable?.setBounds(0, 0, width, height)
    setCompoundDrawablesRelative(drawable, null, null, null)
}

/** Lets a multi-line input inside a scrolling page scroll its own text first. */
fun EditText.fixScrollClash() {
    setOnTouchListener { v, event ->
        if (canScrollVertically(1) || canScrollVertically(-1)) {
            v.parent.requestDisallowInterceptTouchEvent(event.action != MotionEvent.ACTION_UP)
        }
        false
    }
}
