/*
 * Reads strings, colors, drawables, dimensions, booleans, integers and arrays from resources, and
 * converts dp or sp to px and counts to short text. Calls with an explicit receiver go through
 * ctx(), which picks that receiver's Context; calls without one use the application context.
 * Several pairs have their JVM name set because a top-level function and an extension with the
 * same parameters would otherwise compile to the same static method.
 */
package com.ralrofen.libs.extend

import android.app.Dialog
import android.content.Context
import android.content.ContextWrapper
import android.graphics.drawable.Drawable
import android.util.TypedValue
import android.view.View
import androidx.annotation.BoolRes
import androidx.annotation.ColorRes
import androidx.annotation.DimenRes
import androidx.annotation.DrawableRes
import androidx.annotation.IntegerRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.ralrofen.libs.BaseApplication
import java.util.Locale

/**
 * Resource lookups. Without a receiver, or for a receiver that is no Context, View, Fragment,
 * Dialog or ViewHolder, the application context is used.
 */
private val appContext: Context get() = BaseApplication.gContext

/**
 * ContextWrapper is tested before Context because an Activity is both, and only the wrapper case
 * can check for a missing base context.
 */
internal fun Any.ctx(): Context = when (this) {
    // An activity's own fields are set up before its context is attached.
    is ContextWrapper -> if (baseContext == null) appContext else this
    is Context -> this
    is View -> context
    is Fragment -> context ?: appContext
    is Dialog -> context
    is RecyclerView.ViewHolder -> itemView.context
    else -> appContext
}

/* ------------------------------ string ------------------------------ */

val Int.string: String get() = appContext.getString(this)

/**
 * Low priority: in an Int's scope (`count.apply { string(id) }`) a call without receiver reaches string(id) below,
 * not this function on the scope's Int.
 */
@Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@kotlin.internal.LowPriorityInOverloadResolution
@JvmName("stringOf")
fun Int.string(vararg args: Any?): String = com.ralrofen.libs.extend.string(this, *args)

/**
 * Format arguments are passed only when there are some, so a string without any goes through the
 * plain getString.
 */
fun string(@StringRes id: Int, vararg args: Any?): String =
    if (args.isEmpty()) appContext.getString(id) else appContext.getString(id, *args)

fun Int.stringArray(): Array<String> = appContext.resources.getStringArray(this)

/* ------------------------------ color / drawable / dimen ------------------------------ */

fun color(@ColorRes id: Int): Int = ContextCompat.getColor(appContext, id)

fun color(context: Context, @ColorRes id: Int): Int = ContextCompat.getColor(context, id)

/**
 * Color and drawable lookups through the receiver use its context, so they follow that context's
 * theme and configuration rather than the application's.
 */
fun Any.color(@ColorRes id: Int): Int = ContextCompat.getColor(ctx(), id)

fun drawable(@DrawableRes id: Int): Drawable? = ContextCompat.getDrawable(appContext, id)

fun drawable(context: Context, @DrawableRes id: Int): Drawable? = ContextCompat.getDrawable(context, id)

fun Any.drawable(@DrawableRes id: Int): Drawable? = ContextCompat.getDrawable(ctx(), id)

/** Pixel size of the dimension. */
fun dimen(@DimenRes id: Int): Int = appContext.resources.getDimensionPixelSize(id)

/**
 * Any.dimen below compiles to the same static dimen(Object, int), so this one gets another JVM
 * name.
 */
@JvmName("dimenOf")
fun dimen(any: Any, @DimenRes id: Int): Int = any.ctx().resources.getDimensionPixelSize(id)

fun Any.dimen(@DimenRes id: Int): Int = ctx().resources.getDimensionPixelSize(id)

/* ------------------------------ bool ------------------------------ */

val Int.boolean: Boolean get() = appContext.resources.getBoolean(this)

/**
 * Without it, this would compile to boolean(int) and clash with boolean(id) below.
 */
@JvmName("booleanOf")
fun Int.boolean(): Boolean = appContext.resources.getBoolean(this)

fun boolean(@BoolRes id: Int): Boolean = appContext.resources.getBoolean(id)

fun Any.boolean(@BoolRes id: Int): Boolean = ctx().resources.getBoolean(id)

fun bool(@BoolRes id: Int): Boolean = boolean(id)

fun boolean_(@BoolRes id: Int): Boolean = boolean(id)

/**
 * The receiver is ignored; the value comes from the application context.
 */
fun Any.boolean_(@BoolRes id: Int): Boolean = boolean(id)

fun boolean__2(@BoolRes id: Int): Boolean = boolean(id)

fun boolean__3(@BoolRes id: Int): Boolean = boolean(id)

/**
 * Unlike the other boolean__ functions, this one reads through the view's own context.
 */
fun View.boolean__3(@BoolRes id: Int): Boolean = context.resources.getBoolean(id)

fun boolean__4(@BoolRes id: Int): Boolean = boolean(id)

/**
 * Renamed for the same clash with boolean__4(id) above.
 */
@JvmName("booleanOf4")
fun Int.boolean__4(): Boolean = boolean(this)

/* ------------------------------ integer ------------------------------ */

val Int.int: Int get() = appContext.resources.getInteger(this)

fun int(@IntegerRes id: Int): Int = appContext.resources.getInteger(id)

fun Any.int(@IntegerRes id: Int): Int = ctx().resources.getInteger(id)

fun int_(@IntegerRes id: Int): Int = int(id)

fun int__2(@IntegerRes id: Int): Int = int(id)

fun int__3(@IntegerRes id: Int): Int = int(id)

fun View.int__4(@IntegerRes id: Int): Int = context.resources.getInteger(id)

fun intArray(id: Int): IntArray = appContext.resources.getIntArray(id)

/**
 * Renamed because the extension compiles to intArray(int), the same as intArray(id).
 */
@JvmName("intArrayOf")
fun Int.intArray(): IntArray = intArray(this)

/* ------------------------------ dp / sp ------------------------------ */

private fun Number.applyDimension(unit: Int, context: Context?): Float =
    TypedValue.applyDimension(unit, toFloat(), (context ?: appContext).resources.displayMetrics)

/** dp to px, e.g. 16.dp2Px() is 48 at density 3. */
fun Number.dp2Px(context: Context? = null): Int = applyDimension(TypedValue.COMPLEX_UNIT_DIP, context).toInt()

/**
 * Always converts with the application's display metrics.
 */
fun dp2Px(dp: Number): Int = dp.dp2Px()

fun Number.dp2PxFloat(context: Context? = null): Float = applyDimension(TypedValue.COMPLEX_UNIT_DIP, context)

fun dp2PxFloat(dp: Number): Float = dp.dp2PxFloat()

fun Number.sp2Px(context: Context? = null): Int = applyDimension(TypedValue.COMPLEX_UNIT_SP, context).toInt()

/**
 * The getter would compile to getDp(Number), which both getDp functions below also use, hence the
 * other name.
 */
val Number.dp: Float @JvmName("dpOf") get() = dp2PxFloat()

fun Number.getDp(): Float = dp2PxFloat()

/**
 * Renamed to keep apart from Number.getDp(), which compiles to getDp(Number) too.
 */
@JvmName("getDpOf")
fun getDp(dp: Number): Float = dp.dp2PxFloat()

/* ------------------------------ numbers ------------------------------ */

/** Counts for display: 999 stays "999", 1200 gives "1.2K", 3400000 gives "3.4M". */
fun Number.formatter(): String {
    // Fractions are cut off first, so 1999.9 becomes 1999, then 1.999 formats as "2.0" and ends as
    // "2K".
    val n = toLong()
    // Locale.US fixes the decimal point, so removeSuffix(".0") turns "1.0K" into "1K" whatever the
    // device's locale.
    fun short(v: Double, unit: String) = String.format(Locale.US, "%.1f", v).removeSuffix(".0") + unit
    return when {
        n >= 1_000_000 -> short(n / 1_000_000.0, "M")
        n >= 1_000 -> short(n / 1_000.0, "K")
        else -> n.toString()
    }
}

/**
 * Renamed because Number.formatter() compiles to the same formatter(Number).
 */
@JvmName("formatterOf")
fun formatter(count: Number): String = count.formatter()
