/*
 * Intro page of the test. It chooses its top and bottom tips from the type in the activity-scoped
 * view model. On start it sets currentPage to the question list route, which the hosting
 * activity's observer pushes onto its page stack and shows.
 */
package com.ralrofen.module_center.millionairetest

import android.view.View
import android.widget.TextView
import androidx.fragment.app.activityViewModels
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.string
import com.ralrofen.module_center.R

class MillionaireTestMainFragment : BaseFragment() {
    private val millionaireTestViewModel: MillionaireTestViewModel by activityViewModels()
    override val layoutResId: Int = R.layout.fragment_millionaire_test_main
    private val tvTopTip:TextView by bind(R.id.tv_top_tip)
    private val tvBottomTip:TextView by bind(R.id.tv_bottom_tip)
    private val startBtn:TextView by bind(R.id.startBtn)

    override fun initView(root: View) {
        // Type 1 gets the millionaire tips. Any other value, including null, gets the billionaire
        // tips, matching the activity's title choice.
        if (millionaireTestViewModel.type.value != 1) {
            tvTopTip.text = string(R.string.billionaire_test_top_tip)
            tvBottomTip.text = string(R.string.billionaire_test_bottom_tip)
        }else {
            tvTopTip.text = string(R.string.millionaire_test_top_tip)
            tvBottomTip.text = string(R.string.millionaire_test_bottom_tip)
        }
        startBtn.click {
            millionaireTestViewModel.currentPage.value = "/tabAppCenter/millionaire_test_queslist"
        }
    }
}
