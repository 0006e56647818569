/*
 * Shows a countdown screen whose text and button depend on whether the user is gold. Each config
 * update redraws a circular progress view and an HH:MM:SS label from the remaining milliseconds.
 * The progress maximum is set once, before the observer is attached, and both maximum and progress
 * are in seconds.
 */
package fragment

import android.view.View
import android.widget.Button
import android.widget.TextView
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.manager.PageManger
import com.ralrofen.common.manager.ServiceConfigManager
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.router.goUpgrade
import com.ralrofen.common.widget.CircleProgressView
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.string
import com.ralrofen.spark.R

class WaitingFragment : BaseFragment() {

    companion object {
        /**
         * One day in milliseconds, which becomes a maximum progress of 86400 seconds once divided
         * by 1000 below.
         */
        private const val COUNT_TIME_INTERVAL_DAY = 86400 * 1000.toLong() // 1 day
    }

    private val cpvTime: CircleProgressView by bind(R.id.cpv_time)
    private val tvCount: TextView by bind(R.id.tv_count)
    private val btUpgrade: Button by bind(R.id.btUpgrade)

    private val tvContent: TextView by bind(R.id.tvContent)

    private var hasInitMaxProgress = false // 是否初始化了最大进度值，只需要初始化一次
    override val layoutResId: Int get() = R.layout.fragment_waiting
    override fun initView(root: View) {


        val user = UserManager.getInstance().user
        // A null user takes the non-gold branch, so the button opens the upgrade flow.
        if (user != null && user.isGold) {
            tvContent.text = string(R.string.waiting_content_gold)
            btUpgrade.text = string(com.ralrofen.common.R.string.message_now)
            btUpgrade.click {
                // The main page is set before the sub page, so the message tab is chosen before
                // its conversation route.
                val mainPage = PageManger.getInstance().mainPage
                mainPage.value = "/message/messageTab"
                val subPage = PageManger.getInstance().subPage
                subPage.value = "/message/conversation"
            }
        } else {
            tvContent.text = string(R.string.three_rounds_today)
            btUpgrade.text = string(com.ralrofen.common.R.string.label_upgrade_now)
            btUpgrade.click {
                goUpgrade("PAYMENT_BANNER_INDEX_SPARK", from = "Spark_Unlock_Round")
            }
        }

        if (!hasInitMaxProgress) {
            cpvTime.setMaxProgress(COUNT_TIME_INTERVAL_DAY / 1000.toFloat())
            hasInitMaxProgress = true
        }

        // The observer is tied to viewLifecycleOwner, so it stops when the view is destroyed, and
        // each initView call adds a new one.
        ServiceConfigManager.getInstance().configLiveDate.observe(viewLifecycleOwner) { config ->
            val remainTime = config.remainTime
            // Progress updates are skipped while the maximum is not positive.
            if (cpvTime.getMaxProgress() > 0) {
                cpvTime.setCurrentProgress(remainTime.toFloat() / 1000)
            }
            // With integer division, 3723000 ms gives 1 hour with 123000 ms left, which is 2
            // minutes and 3 seconds, shown as 01:02:03. Hours are not capped, so 100 or more shows
            // three digits.
            val currentHour = (remainTime / 1000 / 60 / 60)
            val currentMinute = (remainTime - currentHour * 60 * 60 * 1000) / 1000 / 60
            val currentSecond = ((remainTime - currentHour * 60 * 60 * 1000) / 1000) % 60

            val currentHourStr = if (currentHour < 10) "0$currentHour" else currentHour.toString()
            val currentMinuteStr = if (currentMinute < 10) "0$currentMinute" else currentMinute.toString()
            val currentSecondStr = if (currentSecond < 10) "0$currentSecond" else currentSecond.toString()
            // 刷新UI，显示剩余时间
            tvCount.text = "$currentHourStr:$currentMinuteStr:$currentSecondStr"
        }
    }

    override fun onResume() {
        super.onResume()
        // This event is logged on every resume, not only when the fragment is first created.
        AnalysisHelper.logEvent("Spark_Unlock_Page_View")

    }

}
