/*
 * Scrolls a ScrollView to a registered view whose key is set to true as a boolean extra on the
 * given Intent. Pairs are added with addView, then start() checks them in registration order. For
 * choose_shape, boolean__4(R.bool.has_body_shape_info) must also be true. Several true keys each
 * schedule their own scroll.
 */
package com.ralrofen.user.fragment.utils

import android.content.Intent
import android.view.View
import android.widget.ScrollView
import com.ralrofen.common.R
import com.ralrofen.libs.extend.boolean__4
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.utils.ScreenUtil

class ProfileScoreScrollHelper(private val intent: Intent, private val rootView: ScrollView) {

    private val refList = mutableListOf<Pair<String, View>>()

    fun addView(pair: Pair<String, View>) {
        refList.add(pair)
    }

    fun start() {
        for (pair in refList) {
            if (intent.getBooleanExtra(pair.first, false)) {
                switchScroll(pair.first, pair.second)
            }
        }
    }

    private fun switchScroll(key: String, view: View) {
        when (key) {
            "choose_shape" -> {
                if (boolean__4(R.bool.has_body_shape_info)) {
                    scrollTo(view)
                }
            }
            else -> scrollTo(view)
        }
    }

    private fun scrollTo(view: View) {
        view.postDelayed({
            val intArray = intArrayOf(0, 0)
            view.getLocationInWindow(intArray)
            val y = intArray[1]
            // Example: if 250.dp2Px() gives 500 and the toolbar is 112, a view at window y 1200
            // scrolls to 588.
            val offset = 250.dp2Px() + ScreenUtil.getToolbarHeight(rootView.context)
            rootView.smoothScrollTo(0, y - offset)
        }, 400)
    }

    /**
     * Clears registrations only; scrolls already posted still run.
     */
    fun dispose() {
        refList.clear()
    }
}
