/*
 * Hosts a ReverseMatchFragment in the container and routes toolbar actions to it. Tapping the
 * title scrolls the fragment to the top. Two icons in an inflated right-hand layout open the
 * option and sort popups, each anchored to the icon's position on screen.
 */
package com.ralrofen.discover.activity

import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView

import com.ralrofen.discover.R
import com.ralrofen.discover.fragment.ReverseMatchFragment
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.string

class ReverseMatchesActivity : BaseActivity() {

    /**
     * Reuses a fragment already attached to the container, as after activity recreation, and
     * otherwise creates a new one.
     */
    private val reverseMatchFragment by lazy {
        supportFragmentManager.findFragmentById(R.id.container) as? ReverseMatchFragment ?: ReverseMatchFragment()
    }
    private lateinit var rightLayout: View


    override fun getLayoutId(): Int = R.layout.activity_reverse_match
    override fun initView() {
        toolbar.center(string(R.string.title_reverse_matches), com.ralrofen.common.R.color.text_theme).apply {
            this.click {
                reverseMatchFragment.goToTop()
            }
        }
        rightLayout = LayoutInflater.from(toolbar.context).inflate(R.layout.layout_reverse_menu, null, false)
        toolbar.right<View>(rightLayout)
        rightLayout.findViewById<ImageView>(R.id.iv_filter).click {
            // getLocationOnScreen fills index 0 with x and index 1 with y.
            val position = IntArray(2)
            it.getLocationOnScreen(position)
            reverseMatchFragment.showOptionPop(it, position)
        }
        rightLayout.findViewById<ImageView>(R.id.iv_filter_sort).click {
            val position = IntArray(2)
            it.getLocationOnScreen(position)
            reverseMatchFragment.showSortPop(it, position)
        }
        toolbar.left(com.ralrofen.common.R.drawable.icon_back).click {
            finish()
        }
        // Adds the fragment only when it is not already attached, so a reused fragment is not
        // added a second time.
        if (!reverseMatchFragment.isAdded) {
            supportFragmentManager.beginTransaction().add(R.id.container, reverseMatchFragment).commit()
        }
    }
}
