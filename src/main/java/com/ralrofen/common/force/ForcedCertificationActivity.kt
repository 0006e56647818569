/*
 * Activity that leads the user through three verification fragments in a ViewPager2 with swiping
 * turned off, so pages change only when code sets the current item. A guideline shows progress as
 * the share of pages reached. The step indicator views appear only when there is more than one
 * page.
 */
package com.ralrofen.common.force

import android.view.View
import androidx.constraintlayout.widget.Guideline
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.ralrofen.common.R
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.visible

class ForcedCertificationActivity : BaseActivity() {
    private val viewPager: ViewPager2 by bind(R.id.viewPager)
    private val guideLine: Guideline by bind(R.id.guideLine)
    private val doneStep: View by bind(R.id.done_step)
    private val bgStep: View by bind(R.id.bg_step)
    override fun getLayoutId(): Int = R.layout.activity_forced_certification

    override fun initView() {
        // The list has to be filled before the adapter is set, because getItemCount and
        // createFragment read it.
        initFragment()
        viewPager.adapter = object : FragmentStateAdapter(this@ForcedCertificationActivity) {
            override fun getItemCount(): Int = fragments.size

            override fun createFragment(position: Int): Fragment = fragments[position]
        }
        viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                // Page index 1 of 3 puts the guideline at 2/3, so the last page fills the bar.
                guideLine.setGuidelinePercent((position + 1) / fragments.size.toFloat())
                super.onPageSelected(position)
            }
        })
        viewPager.isUserInputEnabled = false
        // Setting the limit to the page count keeps every page created, so each one keeps its
        // state while hidden.
        viewPager.offscreenPageLimit = fragments.size
        // Sets the progress for the starting page, which is 1/3 with three pages.
        guideLine.setGuidelinePercent((viewPager.currentItem + 1) / fragments.size.toFloat())
        if (fragments.size > 1) {
            bgStep.visible()
            doneStep.visible()
        } else {
            bgStep.gone()
            doneStep.gone()
        }
    }

    /**
     * This field is set up when the object is built, before initView runs, even though it is
     * declared below it.
     */
    private val fragments = mutableListOf<BaseFragment>()

    private fun initFragment() {
        // Clearing the list first means a repeated call does not add the pages twice.
        fragments.clear()
        fragments.add(VerificationPhotoRequiredFragment())
        fragments.add(VerificationIdRequiredFragment())
        fragments.add(VerificationPhoneRequiredFragment())
    }
}
