/*
 * Signs in as bea, opens the question list through its route, and picks the third option of each
 * of two questions. The result page must then show label_bisexual_main.
 */
package com.ralrofen.user

import android.view.ViewGroup
import android.widget.TextView
import com.alibaba.android.arouter.launcher.ARouter
import com.ralrofen.user.activity.BisexualTendencyQuestionListActivity
import com.ralrofen.user.activity.BisexualTendencyQuestionResultActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import start.StandIn

/** A member answers the tendency test; the result page shows the outcome of the answers' score. */
@RunWith(RobolectricTestRunner::class)
class BisexualTendencyTest {
    @Test
    fun answersAndSeesTheResult() {
        UserBackend.signIn("bea")
        ARouter.getInstance().build("/user/BisexualTendencyQuestion").navigation()
        val page = StandIn.next(BisexualTendencyQuestionListActivity::class.java)
        val answers = page.findViewById<ViewGroup>(R.id.lnlQuestionView)
        val progress = page.findViewById<TextView>(R.id.tv_progress)
        // The third option, at index 2, exists only once three answer views are in place.
        StandIn.until { answers.childCount == 3 }
        StandIn.tap(answers.getChildAt(2))
        // "2/2" means the second question is on show, so the next tap cannot land on the first
        // question's views.
        StandIn.until { progress.text.toString() == "2/2" }
        StandIn.tap(answers.getChildAt(2))
        val result = StandIn.next(BisexualTendencyQuestionResultActivity::class.java)
        val text = result.findViewById<TextView>(R.id.resultTv)
        // The result text is filled in after the page loads, so it is read only once it is
        // non-empty.
        StandIn.until { text.text.isNotEmpty() }
        assertEquals(result.getString(R.string.label_bisexual_main), text.text.toString())
    }
}
