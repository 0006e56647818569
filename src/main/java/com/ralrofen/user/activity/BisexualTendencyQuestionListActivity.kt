/*
 * Hosts the quiz question list and guards leaving it. Both the toolbar back icon and system back
 * go through showBackPressed. It asks for confirmation when the fragment reports a selection,
 * otherwise it leaves at once, and on leaving it logs the time spent.
 */
package com.ralrofen.user.activity

import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.extend.addFragment
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.string
import com.ralrofen.user.R
import com.ralrofen.user.fragment.BisexualTendencyQuestionListFragment

class BisexualTendencyQuestionListActivity : BaseActivity() {

  private var fragment: BisexualTendencyQuestionListFragment? = null
  override fun getLayoutId() = R.layout.activity_bisexual_tendency_question_list

  override fun initView() {
    fragment = BisexualTendencyQuestionListFragment().also {
      addFragment(R.id.contentView, it)
    }
    initToolBar()
  }


  private fun initToolBar() {
    getToolbar().let {
      it.left(com.ralrofen.common.R.drawable.icon_back).click { showBackPressed() }
      it.center(getString(R.string.label_bisexual_tendency_quiz))

    }
  }

  override fun onBackPressed() {
    showBackPressed()
  }

  private fun showBackPressed() {
    // A null fragment or a false status skips the dialog. Choosing stay does nothing and keeps the
    // page; choosing leave logs the stay time and finishes.
    if (fragment?.getSelectStatus() == true) {
      CustomAlertDialog(
          this, title = string(R.string.bisexual_tendency_question_back_title),
          content = string(R.string.bisexual_tendency_question_back_content),
          rightText = string(R.string.label_stay),
          leftText = string(R.string.label_leave),
          rightAction = {
          },
          leftAction = {
            logEvent()
            this.finish()
          }).show()
    } else {
      logEvent()
      finish()
    }
  }

  private fun logEvent() {
    // Stay time is whole seconds since the stored KEY_CURRENT_TIME. For example, stored 1,000,000
    // ms and now 1,045,900 ms give 45. With no stored value, the start defaults to 0.
    val startTime = (SharedPreferenceUtil["KEY_CURRENT_TIME", 0L] as Number).toLong()
    val stayTime = (System.currentTimeMillis() - startTime) / 1000
    val map = mapOf("stay_time" to stayTime.toString())
    AnalysisHelper.logEvent("Bi_Tendency_Test_Stay_Time_User", map)
  }
}
