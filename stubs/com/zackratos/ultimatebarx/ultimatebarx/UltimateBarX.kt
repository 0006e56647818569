// Stand-in for UltimateBarX (com.github.Zackratos:UltimateBarX, JitPack, not served): the status and
// navigation bar builder; apply sets the bar colour and light/dark icons through the window.
package com.zackratos.ultimatebarx.ultimatebarx

import android.app.Activity
import android.content.res.Resources
import android.graphics.Color
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.fragment.app.Fragment

class UltimateBarX private constructor(private val activity: Activity?) {
    private var transparent = false
    private var light = false
    private var fitWindow = true
    private var color = Color.TRANSPARENT

    fun transparent() = apply { transparent = true; color = Color.TRANSPARENT }

    fun light(light: Boolean) = apply { this.light = light }

    fun color(color: Int) = apply { this.color = color; transparent = false }

    fun colorRes(colorRes: Int) = apply { activity?.let { color = ContextCompat.getColor(it, colorRes) }; transparent = false }

    fun fitWindow(fitWindow: Boolean) = apply { this.fitWindow = fitWindow }

    fun applyStatusBar() {
        val window = activity?.window ?: return
        WindowCompat.setDecorFitsSystemWindows(window, fitWindow)
        window.statusBarColor = color
        WindowCompat.getInsetsController(window, window.decorView)?.isAppearanceLightStatusBars = light
    }

    /**
     * fitWindow is not read here, unlike the library, where it also applies to the navigation bar;
     * only applyStatusBar uses it, and there it is set for the whole window.
     */
    fun applyNavigationBar() {
        val window = activity?.window ?: return
        window.navigationBarColor = color
        WindowCompat.getInsetsController(window, window.decorView)?.isAppearanceLightNavigationBars = light
    }

    companion object {
        @JvmStatic
        fun with(activity: Activity) = UltimateBarX(activity)

        @JvmStatic
        fun with(fragment: Fragment) = UltimateBarX(fragment.activity)

        @JvmStatic
        fun getStatusBarHeight(): Int {
            val res = Resources.getSystem()
            val id = res.getIdentifier("status_bar_height", "dimen", "android")
            return if (id > 0) res.getDimensionPixelSize(id) else 0
        }
    }
}
