/*
 * Shows the intro page for the bisexual tendency test, whose start button opens the question route
 * and logs a start event.
 */
package com.ralrofen.user.fragment

import android.view.View
import android.widget.TextView
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.router.go
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.user.R

class BisexualTendencyQuestionFragment : BaseFragment() {

    override val layoutResId: Int get() {
        return R.layout.fragment_bisexual_tendency_question
    }

    private val startBtn: TextView by bind(R.id.startBtn)

    override fun initView(root: View) {
        // The analytics event is logged right after navigation is requested.
        startBtn.click {
            go("/user/BisexualTendencyQuestion")
            AnalysisHelper.logEvent("Bi_Tendency_Test_Start")
        }
    }
}
