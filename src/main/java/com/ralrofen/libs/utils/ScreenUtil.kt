package com.ralrofen.libs.utils

import android.app.Activity
import android.content.Context
import android.util.DisplayMetrics
import android.view.View
import android.view.WindowManager
import com.ralrofen.libs.BaseApplication

object ScreenUtil {

    private val metrics: DisplayMetrics get() = BaseApplication.gContext.resources.displayMetrics

    @get:JvmName("screenWidthValue")
    val screenWidth: Int get() = metrics.widthPixels

    fun getScreenWidth(): Int = screenWidth

    @get:JvmName("screenHeightValue")
    val screenHeight: Int get() = metrics.heightPixels

    fun getScreenHeight(): Int = screenHeight

    /** Height of the status bar, the band an immersive toolbar pads its top by. */
    fun getToolbarHeight(context: Context): Int {
        val id = context.resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (id > 0) context.resources.getDimensionPixelSize(id) else 0
    }

    @Suppress("DEPRECATION")
    fun isFullScreen(activity: Activity): Boolean =
        activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN != 0

    /** True when the content is laid out under a translucent or see-through status bar. */
    @Suppress("DEPRECATION")
    fun isImmerseStatus(activity: Activity): Boolean {
        val window = activity.window
        return window.attributes.flags and WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS != 0 ||
                window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN != 0
    }

    /** The part of the real screen height below the app's area, 0 without a navigation bar. */
    @Suppress("DEPRECATION")
    fun getNavigationBarRealHeight(activity: Activity): Int {
        val display = activity.windowManager.defaultDisplay
        val real = DisplayMetrics().also { display.getRealMetrics(it) }
        val usable = DisplayMetrics().also { display.getMetrics(it) }
        return (real.heightPixels - usable.heightPixels).coerceAtLeast(0)
    }
}
