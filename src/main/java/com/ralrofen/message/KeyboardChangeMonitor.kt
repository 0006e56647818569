/*
 * Tracks the on-screen keyboard height in pixels and reports each change to `observer` together
 * with the screen orientation. On Android R and later, start() installs an insets listener on the
 * activity's decor view. On older versions, start() shows two invisible full-height popups: this
 * one resizes with the keyboard and AssistPopupWindow does not, and each global layout compares
 * their heights. Both paths end in handlerDispatchEvent, which clamps the height, drops repeats
 * and records the previous height before notifying. Before R, start() does nothing until
 * parentView has a window token, and close() undoes whatever start() or init set up.
 */
package com.ralrofen.message

import android.app.Activity
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.ViewTreeObserver.OnGlobalLayoutListener
import android.view.WindowInsets
import android.view.WindowManager
import android.widget.PopupWindow
import android.widget.Space
import com.ralrofen.libs.extend.dp2Px

class KeyboardChangeMonitor(
    private val context: Context,
    private val parentView: View
) : PopupWindow(context), OnGlobalLayoutListener {

    /**
     * Read once; every method uses it to choose between the insets path and the popup path.
     */
    private val isAtLeastSdkR = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
    /**
     * Holds either 0 or a height of at least 120 px, because handlerDispatchEvent stores nothing
     * in between.
     */
    private var currentKeyboardHeight = 0
    /**
     * The value currentKeyboardHeight had before the latest change, so lastIsShowKeyboard
     * describes the state just before that change.
     */
    private var lastKeyboardHeight = 0

    /**
     * Only code on the pre-R path reaches this, so on R and later the popup is never created; NONE
     * means access is unsynchronized and must stay on one thread.
     */
    private val assistPopupWindow by lazy(LazyThreadSafetyMode.NONE) {
        AssistPopupWindow(context, parentView)
    }

    /**
     * Called only when the height changes, with 0 meaning hidden; close() sets it back to null.
     */
    var observer: ((keyboardHeight: Int, orientation: Int) -> Unit)? = null

    init {
        if (!isAtLeastSdkR) {
            val rootView = Space(context)
            // Layout passes of this Space, caused by the popup resizing, arrive in onGlobalLayout.
            rootView.viewTreeObserver.addOnGlobalLayoutListener(this)
            contentView = rootView
            // ADJUST_RESIZE lets this popup's height shrink by the area the keyboard covers, which
            // is the value the pre-R path measures.
            softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE or
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
            inputMethodMode = INPUT_METHOD_NEEDED
            // Zero width keeps the popup invisible, while MATCH_PARENT height lets it follow the
            // usable screen height.
            width = 0
            height = WindowManager.LayoutParams.MATCH_PARENT
        }
    }

    override fun onGlobalLayout() {
        if (!isAtLeastSdkR) {
            handleOnGlobalLayout()
        }
    }

    fun isShowKeyboard(): Boolean {
        return currentKeyboardHeight > 120
    }

    fun lastIsShowKeyboard(): Boolean {
        return lastKeyboardHeight > 120
    }

    fun start() {
        if (isAtLeastSdkR) {
            // On R and later the context must be an Activity, or this cast throws
            // ClassCastException.
            val activity = context as Activity
            val decorView = activity.window.decorView
            decorView.setOnApplyWindowInsetsListener { _, insets ->
                /**
                 * Return the insets for all of the IME (keyboard) system windows that have currently
                 * requested that they are visible.
                 *
                 * 键盘高度 = IME 底部 inset 减去导航栏高度
                 */
                val navigationHeight = insets.getInsets(WindowInsets.Type.navigationBars()).bottom
                // For example, an IME bottom of 900 px and a navigation bar of 126 px give 774 px;
                // when the keyboard is hidden the result is negative and is clamped to 0 later.
                val keyboardHeight = insets.getInsets(WindowInsets.Type.ime()).bottom - navigationHeight
                handlerDispatchEvent(keyboardHeight)
                // Returns the insets with the navigation bar's bottom consumed, rather than the
                // insets unchanged.
                insets.inset(0, 0, 0, navigationHeight)
            }
        } else {
            // showAtLocation needs an attached parent. Without a token this call does nothing and
            // must be repeated later; isShowing prevents a second show.
            if (!isShowing && parentView.windowToken != null) {
                setBackgroundDrawable(ColorDrawable(0))
                showAtLocation(parentView, Gravity.NO_GRAVITY, 0, 0)
                // 使用辅助PopupWindow来获取未遮挡视图的高度。
                assistPopupWindow.start()
            }
        }
    }

    fun close() {
        observer = null
        if (isAtLeastSdkR) {
            (context as Activity).window.decorView.setOnApplyWindowInsetsListener(null) // 避免内存泄漏
        } else {
            // Removes the listener that init added, so no layout callbacks arrive after dismissal.
            contentView.viewTreeObserver.removeOnGlobalLayoutListener(this)
            dismiss()
            assistPopupWindow.dismiss()
        }
    }

    private fun handleOnGlobalLayout() {
        // 键盘高度 = 辅助弹窗高度 - 当前弹窗高度，不超过 100dp 时视为 0。
        val height = contentView.height
        // A popup that has not been laid out has height 0, and the full assist height would
        // otherwise be reported as the keyboard.
        if (height <= 0) {
            return
        }
        val popupHeight = assistPopupWindow.popHeight
        val keyboardHeight = popupHeight - height

        // For example, an assist height of 2200 and a resized height of 1400 give 800, which is
        // reported; a 150 px result at 3x density falls under 100dp (300 px) and becomes 0.
        handlerDispatchEvent(if (keyboardHeight > 100.dp2Px()) keyboardHeight else 0)
    }

    private fun handlerDispatchEvent(keyboardHeight: Int) {
        var newKeyboardHeight = keyboardHeight
        if (newKeyboardHeight < 0) {
            newKeyboardHeight = 0
        }
        // Repeated layouts with the same height stop here, so the observer is not called again and
        // lastKeyboardHeight keeps its value.
        if (currentKeyboardHeight == newKeyboardHeight) {
            return
        }
        lastKeyboardHeight = currentKeyboardHeight
        val orientation = context.resources.configuration.orientation

        // Any height from 1 to 119 px is reported as 0.
        if (newKeyboardHeight < 120) {
            // keyboard is hidden.
            currentKeyboardHeight = 0
            notifyKeyboardHeightChanged(0, orientation)
        } else {
            currentKeyboardHeight = newKeyboardHeight
            notifyKeyboardHeightChanged(newKeyboardHeight, orientation)
        }
    }

    /**
     * @param keyboardHeight 键盘高度
     * @param orientation    屏幕方向
     */
    private fun notifyKeyboardHeightChanged(keyboardHeight: Int, orientation: Int) {
        observer?.invoke(keyboardHeight, orientation)
    }

    /**
     * 辅助弹窗
     */
    class AssistPopupWindow(
        context: Context,
        private val parentView: View
    ) : PopupWindow(context) {

        /**
         * With ADJUST_NOTHING this popup keeps its full height when the keyboard opens, so it
         * gives the reference height that the main popup is subtracted from.
         */
        private val isAtLeastSdkR: Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R

        init {
            if (!isAtLeastSdkR) {
                contentView = Space(context)
                softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
                width = 0
                height = WindowManager.LayoutParams.MATCH_PARENT
            }
        }

        fun start() {
            if (!isAtLeastSdkR && !isShowing && parentView.windowToken != null) {
                setBackgroundDrawable(ColorDrawable(0))
                showAtLocation(parentView, Gravity.NO_GRAVITY, 0, 0)
            }
        }

        /**
         * Returns 0 on R and later and before the first layout.
         */
        val popHeight: Int
            get() = if (isAtLeastSdkR) 0 else contentView.height
    }
}
