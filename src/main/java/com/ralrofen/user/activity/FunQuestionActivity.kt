/*
 * Shows two tabbed pages in a ViewPager2: unanswered questions first, answered second. Their
 * titles are bound to a custom indicator. When the HAS_QUESTION extra is false, the screen opens
 * on the second page. The activity registers on the event bus in initView and unregisters in
 * onDestroy. While registered, a ChangeQuestionTabEvent moves the pager back to the first page. A
 * page-view analytics event is logged when the screen is set up.
 */
package com.ralrofen.user.activity

import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.event.ChangeQuestionTabEvent
import com.ralrofen.common.extend.CustomMasonRecyclerIndicatorView
import com.ralrofen.common.extend.bindTitle2Indicator
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.user.R
import com.ralrofen.user.fragment.AnsweredFragment
import com.ralrofen.user.fragment.QuestionFragment
import androidx.viewpager2.widget.ViewPager2
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class FunQuestionActivity : BaseActivity() {
    private val tlTop by bind<CustomMasonRecyclerIndicatorView>(R.id.tl_top)
    private val vpContent by bind<ViewPager2>(R.id.vp_content)

    /**
     * This list and pageTitles run in parallel: title i belongs to fragment i, and the order sets
     * the page indexes, with 0 for unanswered and 1 for answered.
     */
    private val fragments = ArrayList<BaseFragment>()
    private val pageTitles = ArrayList<String>()

    /**
     * The default is true, so a missing extra opens the first page.
     */
    private var hasQuestion = true

    override fun getLayoutId(): Int = R.layout.activity_fun_question

    override fun initView() {
        toolbar.left(com.ralrofen.common.R.drawable.icon_back)?.click { finish() }
        toolbar.center(getString(R.string.question_title))
        hasQuestion = intent.getBooleanExtra("HAS_QUESTION", true)

        // The lists must be filled before the pager is bound, because the binding reads them.
        initFragments()
        initViewPager()

        // Registration happens only after the pager is bound, so an incoming tab event always
        // finds vpContent ready.
        EventBusHelper.register(this)
        AnalysisHelper.logEvent("Fun_Questions_Page_View")
    }

    private fun initFragments() {
        // Clearing first means calling this again does not add duplicate pages.
        pageTitles.clear()
        fragments.clear()

        pageTitles.add(getString(R.string.question_title_unanswer))
        fragments.add(QuestionFragment())

        pageTitles.add(getString(R.string.question_title_answer))
        fragments.add(AnsweredFragment())
    }

    private fun initViewPager() {
        vpContent.bindTitle2Indicator(
            tlTop, pageTitles, fragments, supportFragmentManager, lifecycle,
            layoutId = R.layout.manage_photo_tab_layout_title,
            selectTextSize = 14,
            unSelectTextSize = 14
        )
        // Index 1 is the answered page, which is chosen when the caller says there is no question.
        if (!hasQuestion){
            vpContent.currentItem = 1
        }
    }

    /**
     * The event is delivered on the main thread because the handler changes the pager; the event's
     * contents are not read.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdateAnswerEvent(event: ChangeQuestionTabEvent) {
        vpContent.currentItem = 0
    }

    override fun onDestroy() {
        super.onDestroy()

        // This pairs with the register call in initView, so the bus no longer delivers events to,
        // or keeps hold of, the destroyed activity.
        EventBusHelper.unregister(this)
    }

}
