/*
 * Hosts the bisexual tendency quiz in a single fragment under a toolbar with a back button and a
 * title. It logs a home-page view and listens on the event bus, so that a
 * BisexualTendencyQuestionEvent, delivered on the main thread, closes the page.
 */
package com.ralrofen.user.activity

import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.event.BisexualTendencyQuestionEvent
import com.ralrofen.common.extend.addFragment
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.user.R
import com.ralrofen.user.fragment.BisexualTendencyQuestionFragment
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class BisexualTendencyQuestionActivity : BaseActivity() {

  private var fragment: BisexualTendencyQuestionFragment? = null

  override fun getLayoutId() = R.layout.activity_bisexual_tendency_question

  override fun initView() {
    fragment = BisexualTendencyQuestionFragment().also {
      addFragment(R.id.contentView, it)
    }
    initToolBar()
    AnalysisHelper.logEvent("Bi_Tendency_Test_Home_View")
    EventBusHelper.register(this)
  }


  private fun initToolBar() {
    getToolbar().let {
      it.left(com.ralrofen.common.R.drawable.icon_back).click { finish() }
      it.center(getString(R.string.label_bisexual_tendency_quiz))
    }
  }


  /**
   * Back just finishes, with no confirmation step.
   */
  override fun onBackPressed() {
    finish()
  }

  /**
   * Any event of this type closes the quiz, whatever it carries.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  fun bisexualTendencyQuestion(event: BisexualTendencyQuestionEvent) {
    finish()
  }
}
