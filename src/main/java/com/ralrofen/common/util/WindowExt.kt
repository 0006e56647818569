package com.ralrofen.common.util

import android.graphics.Color
import android.view.View
import android.view.Window
import android.view.WindowManager

/**
 * Draws the window under a transparent status bar; with [lightStatusBar] the status bar icons are
 * dark, for a light page.
 */
fun Window.applyImmersion(lightStatusBar: Boolean = false) {
    clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
    addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
    statusBarColor = Color.TRANSPARENT
    var flags = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
    if (lightStatusBar) flags = flags or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
    decorView.systemUiVisibility = flags
}

/** Keeps the window out of screenshots and screen recordings. */
fun Window.prohibitScreenshot() = addFlags(WindowManager.LayoutParams.FLAG_SECURE)

fun prohibitScreenshot(window: Window?) = window?.prohibitScreenshot()
