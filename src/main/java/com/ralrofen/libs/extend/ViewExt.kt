package com.ralrofen.libs.extend

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.os.IBinder
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.PopupWindow
import androidx.annotation.IdRes
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import com.ralrofen.libs.BaseApplication
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.utils.LifecycleHandler

/* ------------------------------ clicks ------------------------------ */

/**
 * Click listener that drops a second click arriving within interval ms of the last one it let
 * through.
 */
fun <T : View> T.click(interval: Long = 500L, block: (T) -> Unit) {
    var lastTime = 0L
    setOnClickListener {
        val now = SystemClock.elapsedRealtime()
        if (now - lastTime < interval) return@setOnClickListener
        lastTime = now
        block(this)
    }
}

@JvmName("clickView")
fun <T : View> click(view: T, interval: Long = 500L, block: (T) -> Unit) = view.click(interval, block)

fun <T : View> Iterable<T>.clicks(block: (T) -> Unit) = forEach { it.click(block = block) }

fun <T : View> Array<T>.clicks(block: (T) -> Unit) = forEach { it.click(block = block) }

@JvmName("clicksOf")
fun clicks(vararg views: View, block: (View) -> Unit) = views.forEach { it.click(block = block) }

/* ------------------------------ visibility ------------------------------ */

/** VISIBLE when show is true, GONE otherwise. */
fun View.visible(show: Boolean = true) {
    visibility = if (show) View.VISIBLE else View.GONE
}

@JvmName("visibleView")
fun visible(view: View, show: Boolean = true) = view.visible(show)

fun View.gone() {
    visibility = View.GONE
}

@JvmName("goneView")
fun gone(view: View) = view.gone()

/** INVISIBLE when invisible is true, VISIBLE otherwise. */
fun View.invisible(invisible: Boolean = true) {
    visibility = if (invisible) View.INVISIBLE else View.VISIBLE
}

@JvmName("invisibleView")
fun invisible(view: View, invisible: Boolean = true) = view.invisible(invisible)

/* ------------------------------ view lookup ------------------------------ */

/**
 * Looks the view up on first read, in the receiver's own views: an Activity, a Fragment's root, a
 * View, a Dialog, a ViewHolder's item or a PopupWindow's content.
 */
fun <T : View> Any.bind(@IdRes id: Int): Lazy<T> = lazy(LazyThreadSafetyMode.NONE) {
    when (val owner = this) {
        is Activity -> owner.findViewById<T>(id)
        is BaseFragment -> owner.findViewById<T>(id)
        is Fragment -> owner.requireView().findViewById<T>(id)
        is View -> owner.findViewById<T>(id)
        is Dialog -> owner.findViewById<T>(id)
        is RecyclerView.ViewHolder -> owner.itemView.findViewById<T>(id)
        is PopupWindow -> owner.contentView.findViewById<T>(id)
        else -> throw IllegalArgumentException("${owner.javaClass.name} holds no views")
    }
}

/** bind on the views of owner, e.g. a row's root view. */
@JvmName("bindOf")
fun <T : View> bind(owner: Any, @IdRes id: Int): Lazy<T> = owner.bind(id)

/* ------------------------------ input method ------------------------------ */

private val inputMethodManager: InputMethodManager
    get() = BaseApplication.gContext.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

private fun Any.windowTokenOf(): IBinder? = when (this) {
    is View -> windowToken
    is Activity -> (currentFocus ?: window.decorView).windowToken
    is Fragment -> view?.windowToken ?: activity?.windowTokenOf()
    is Dialog -> (currentFocus ?: window?.decorView)?.windowToken
    else -> null
}

/** Hides the keyboard from target's window, or from the receiver's when no target is given. */
fun Any.hiddenInputMethod(target: Any? = null) {
    val token = (target ?: this).windowTokenOf() ?: return
    inputMethodManager.hideSoftInputFromWindow(token, 0)
}

@JvmName("hiddenInputMethodOf")
fun hiddenInputMethod(context: Context, view: View) = view.hiddenInputMethod()

fun closeInputMethod(activity: Activity) = activity.hiddenInputMethod()

/** Focuses the view and shows the keyboard after delay ms, posted on the owner's lifecycle. */
fun LifecycleOwner.showSoftInput(view: View, delay: Long = 0) = showSoftInput(this, view, delay)

@JvmName("showSoftInputOf")
fun showSoftInput(owner: LifecycleOwner?, view: View, delay: Long = 0) {
    view.requestFocus()
    val show = Runnable { inputMethodManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT) }
    if (owner != null) LifecycleHandler(owner).postDelayed(show, delay) else view.postDelayed(show, delay)
}

fun showSoftInput(view: View, delay: Long = 0) = showSoftInput(null, view, delay)

fun View.showInputMethod() = showSoftInput(this)

@JvmName("showInputMethodOf")
fun showInputMethod(view: View) = view.showInputMethod()

/** True only for ACTION_DOWN. */
fun MotionEvent?.isMotionMove(): Boolean = this != null && action == MotionEvent.ACTION_DOWN

/** True when the event lies outside this view; its edges count as outside. */
fun View.isShouldHideInput(ev: MotionEvent): Boolean {
    val location = intArrayOf(0, 0)
    getLocationInWindow(location)
    val left = location[0]
    val top = location[1]
    return !(ev.x > left && ev.x < left + width && ev.y > top && ev.y < top + height)
}

/** On a touch down outside every one of views, the keyboard is hidden. */
fun Activity.hideInputWhenTouchOtherView(ev: MotionEvent?, views: List<View>?) {
    if (ev == null || !ev.isMotionMove()) return
    if (views.orEmpty().all { it.isShouldHideInput(ev) }) hiddenInputMethod()
}

@JvmName("hideInputWhenTouchOtherViewOf")
fun hideInputWhenTouchOtherView(activity: Activity, ev: MotionEvent?, views: List<View>?) =
    activity.hideInputWhenTouchOtherView(ev, views)

/** The same for a dialog's own window. */
@JvmName("hideInputWhenTouchOtherViewOfDialog")
fun hideInputWhenTouchOtherView(dialog: Dialog, ev: MotionEvent?, views: List<View>?) {
    if (ev == null || !ev.isMotionMove()) return
    if (views.orEmpty().all { it.isShouldHideInput(ev) }) {
        (dialog.context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
            ?.hideSoftInputFromWindow(dialog.window?.decorView?.windowToken, 0)
    }
}

/**
 * Drops the views InputMethodManager still holds from destContext, so that a finished Activity is
 * not kept alive by them.
 */
fun fixInputMethodManagerLeak(destContext: Context?) {
    if (destContext == null) return
    val imm = destContext.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager ?: return
    for (name in arrayOf("mCurRootView", "mServedView", "mNextServedView")) {
        try {
            val field = InputMethodManager::class.java.getDeclaredField(name)
            field.isAccessible = true
            val view = field.get(imm) as? View ?: continue
            if (view.context === destContext) field.set(imm, null) else break
        } catch (t: Throwable) {
            // the field is missing on this platform version
        }
    }
}
