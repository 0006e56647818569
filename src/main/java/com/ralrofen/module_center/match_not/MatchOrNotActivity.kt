/*
 * Hosts a two-page pager whose page is set only through the shared MatchOrNotViewModel: a
 * toUploadLiveData emission returns to the upload page and a resultLiveData emission moves to the
 * result page. The toolbar's download icon is visible only on the result page. Tapping it writes
 * to saveToAlbumLiveData, which the result fragment observes to do the actual save.
 */
package com.ralrofen.module_center.match_not

import android.content.res.ColorStateList
import android.graphics.Color
import android.widget.ImageView
import androidx.activity.viewModels
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.toolbar.ToolbarView
import com.ralrofen.module_center.R

class MatchOrNotActivity: BaseActivity() {
    override fun getLayoutId(): Int = R.layout.activity_match_or_not

    private val vpMatchOrNot by bind<ViewPager2>(R.id.vp_match_or_not)
    private var rightDownIcon: ImageView? = null
    private val viewModel by viewModels<MatchOrNotViewModel>()
    override fun initView() {
        val tb: ToolbarView = getToolbar()
        tb.left(com.ralrofen.common.R.drawable.icon_back).click {
            finish()
        }
        tb.center(com.ralrofen.common.R.string.label_match_or_not_image.string())
        // The icon starts gone and is shown by the page callback. Each tap sets true again, and
        // LiveData dispatches a repeated equal value, so every tap reaches the observer.
        rightDownIcon = tb.right(com.ralrofen.common.R.drawable.ic_downlload_gallery)
        rightDownIcon?.let { icon ->
            icon.imageTintList = ColorStateList.valueOf(Color.BLACK)
            icon.gone()
            icon.click {
                viewModel.saveToAlbumLiveData.value = true
            }
        }
        initPage()
        initObs()
    }

    private fun initPage() {
        vpMatchOrNot.offscreenPageLimit = 1
        // With swiping off, the observers in initObs are the only thing in this class that changes
        // the page.
        vpMatchOrNot.isUserInputEnabled = false
        // Page 0 is the upload step, page 1 shows the result
        vpMatchOrNot.adapter = object : FragmentStateAdapter(this@MatchOrNotActivity) {
            override fun getItemCount(): Int = 2

            override fun createFragment(position: Int): Fragment =
                if (position == 0) MatchOrNotUploadFragment() else MatchOrNotResultFragment()
        }
        vpMatchOrNot.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                // Shows the save icon on the result page (1) and hides it on the upload page (0).
                rightDownIcon?.visible(position == 1)
            }
        })
    }

    private fun initObs() {
        with(viewModel) {
            // The emitted values are ignored; any emission only selects the page, and false jumps
            // there without the slide animation.
            toUploadLiveData.observe(this@MatchOrNotActivity) {
                vpMatchOrNot.setCurrentItem(0, false)
            }
            resultLiveData.observe(this@MatchOrNotActivity) {
                vpMatchOrNot.setCurrentItem(1, false)
            }
        }
    }
}
