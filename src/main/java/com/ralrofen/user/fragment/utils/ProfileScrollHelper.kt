/*
 * Scrolls a ScrollView to a registered view whose key is set to true as a boolean extra on the
 * given Intent. Views are added as (key, view) pairs with addView. start() then checks them in
 * registration order. The keys choose_income, chosse_help_center, choose_shape and choose_business
 * scroll only when boolean__4 returns true for their matching R.bool flag. Any other key scrolls
 * unconditionally.
 */
package com.ralrofen.user.fragment.utils

import android.content.Intent
import android.view.View
import android.widget.ScrollView
import com.ralrofen.common.R
import com.ralrofen.libs.extend.boolean__4
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.utils.ScreenUtil

class ProfileScrollHelper(private val intent: Intent, private val rootView: ScrollView) {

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
            "choose_income" -> {
                if (boolean__4(R.bool.app_need_verify_income)) {
                    scrollTo(view)
                }
            }

            "chosse_help_center" -> {
                if (boolean__4(R.bool.has_help_center)) {
                    scrollTo(view)
                }
            }

            "choose_shape" -> {
                if (boolean__4(R.bool.has_body_shape_info)) {
                    scrollTo(view)
                }
            }

            "choose_business" -> {
                if (boolean__4(R.bool.has_business_info)) {
                    scrollTo(view)
                }
            }

            else -> scrollTo(view)
        }
    }

    private fun scrollTo(view: View) {
        // Position is read after the 400 ms delay, not when start() runs, so it reflects layout
        // done by then.
        view.postDelayed({
            val intArray = intArrayOf(0, 0)
            view.getLocationInWindow(intArray)
            val y = intArray[1]
            // Example: if 100.dp2Px() gives 200 and the toolbar is 112, a view at window y 900
            // scrolls to 588.
            val offset = 100.dp2Px() + ScreenUtil.getToolbarHeight(rootView.context)
            rootView.smoothScrollTo(0, y - offset)
        }, 400)
    }

    /**
     * Clears registrations only; already posted scrolls are not cancelled and a later start() does
     * nothing.
     */
    fun dispose() {
        refList.clear()
    }
}
