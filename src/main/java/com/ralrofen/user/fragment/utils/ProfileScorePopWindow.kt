package com.ralrofen.user.fragment.utils

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView
import com.ralrofen.user.R

/**
 * A tip bubble under [anchor] saying what to fill in to raise the profile score; a touch outside
 * closes it, then [isDismissWindow] runs.
 */
fun Activity.showProfileScorePopWindow(anchor: View, isDismissWindow: () -> Unit = {}, tipsText: String = "") {
    if (isFinishing || isDestroyed) return
    val view = LayoutInflater.from(this).inflate(R.layout.layout_profile_score_bubble, null)
    view.findViewById<TextView>(R.id.tv_score_bubble_tips).text = tipsText
    PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true).apply {
        isOutsideTouchable = true
        setOnDismissListener { isDismissWindow() }
        showAsDropDown(anchor)
    }
}
