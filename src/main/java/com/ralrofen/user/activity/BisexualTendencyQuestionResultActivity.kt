/*
 * Shows the result of a tendency questionnaire for the current user. initView shows a loading view
 * and fetches the score from the API. When the fetch returns a result, the score is stored and
 * bindView picks the image, text and button label by score range. When it fails, an error view
 * appears whose retry loads again. The next button opens the main tab and sets PageManger's main
 * page and sub page, choosing by the same score. The back, next and home buttons first log how
 * long the user stayed.
 */
package com.ralrofen.user.activity

import android.content.Intent
import android.graphics.Paint
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.entity.QuestionResultEntity
import com.ralrofen.common.manager.PageManger
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.router.goProfile
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.common.widget.dataLoad.DataLoadingView
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.boolean_
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.defaultStr
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.utils.Flog
import com.ralrofen.user.R
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

class BisexualTendencyQuestionResultActivity : BaseActivity() {
    private val resultIv by bind<ImageView>(R.id.resultIv)
    private val resultTv by bind<TextView>(R.id.resultTv)
    private val returnHome by bind<TextView>(R.id.returnHome)
    private val dataLoading by bind<DataLoadingView>(R.id.dataLoading)
    private val nextBtn by bind<Button>(R.id.nextBtn)
    private val ivBack by bind<ImageView>(R.id.ivBack)
    private val tvShareResult by bind<TextView>(R.id.tv_share_result)
    private val btnTryAgain by bind<TextView>(R.id.btnTryAgain)
    /**
     * Stays 0.0 until the fetch returns, so pressing next before then takes the 0.0..19.0 route.
     */
    private var score = 0.0

    override fun getLayoutId(): Int {
        return R.layout.activity_bisexual_tendency_question_result
    }

    override fun initView() {
        dataLoading.showLoading()
        ivBack.click {
            logEvent()
            finish()
        }
        nextBtn.click {
            logEvent()
            // Only scores from 0.0 to 19.0 inclusive open the blog list. A score such as 19.5 or a
            // negative one takes the discover route below.
            if (score in 0.0..19.0) {
                go("/main/mainTab")
                PageManger.getInstance().mainPage.value = "/tabAppCenter/appCenter"
                PageManger.getInstance().subPage.value = "/blog/list"
            } else {
                go("/main/mainTab")
                PageManger.getInstance().mainPage.value = "/discover/tabDiscover"
                // A bool resource chooses between the browse and spark sub pages.
                if (boolean_(com.ralrofen.common.R.bool.hide_spark_tab)) {
                    PageManger.getInstance().subPage.value = "/discover/browse"
                } else {
                    PageManger.getInstance().subPage.value = "/spark/spark"
                }
            }
        }
        getTendencyResult()
        // The OR adds underlining and keeps the flags the view already has.
        tvShareResult.paintFlags = tvShareResult.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        tvShareResult.click {
            goShare()
            AnalysisHelper.logEvent("Bi_Tendency_Results_Share")
        }
    }

    private fun goShare() {
        val sendIntent = Intent().apply {
            action = Intent.ACTION_SEND
            putExtra(Intent.EXTRA_TEXT, string(com.ralrofen.common.R.string.tendency_questions_share))
            type = "text/plain"
        }
        startActivity(sendIntent)
    }

    private fun logEvent() {
        // The stored value is read as a Number and converted to Long. A missing key yields 0L, and
        // any value of zero or less skips the log.
        val time = (SharedPreferenceUtil.get("KEY_CURRENT_TIME", 0L) as Number).toLong()
        if (time <= 0){
            return
        }
        // For example, a stored 1000 ms and a current time of 61000 ms give 60000 ms, which
        // integer division turns into "60" seconds.
        val totalTime = System.currentTimeMillis() - time
        AnalysisHelper.logEvent("Bi_Tendency_Test_Stay_Time_User", mapOf("stay_time" to "${totalTime / 1000L}"))
    }

    private fun bindView() {
        returnHome.click {
            logEvent()
            val user = UserManager.getInstance().user
            // With no user, the profile is opened with an empty id.
            goProfile(userId = user?.userId ?: "")
            finish()
        }
        btnTryAgain.click {
            AnalysisHelper.logEvent("Bi_Tendency_Test_Again")
            go("/user/BisexualTendencyQuestion")
            finish()
        }
        // Any score outside both ranges falls to the last branch. For example, 45.0 matches the
        // first range, 25.0 the second, and 38.5, 10.0 or a negative score match neither and fall
        // to the last branch.
        when (score) {
            in 39.0..1000.0 -> {
                resultIv.setImageResource(R.drawable.icon_bisexual_main)
                resultTv.text = string(R.string.label_bisexual_main)
                nextBtn.text = string(R.string.label_start_dating)
                AnalysisHelper.logEvent("Bi_Tendency_Test_Result1_View")
            }
            in 20.0..38.0 -> {
                resultIv.setImageResource(R.drawable.icon_bisexual_questioning)
                resultTv.text = string(R.string.label_bisexual_question)
                nextBtn.text = string(R.string.label_start_dating)
                AnalysisHelper.logEvent("Bi_Tendency_Test_Result2_View")
            }
            else -> {
                resultIv.setImageResource(R.drawable.icon_bisexual_straight)
                resultTv.text = string(R.string.label_bisexual_straight)
                nextBtn.text = string(R.string.label_share_feelings)
                AnalysisHelper.logEvent("Bi_Tendency_Test_Result3_View")
            }
        }
    }

    private fun getTendencyResult() {
        ApiService.api.getBisexualTendencyResult(UserManager.getInstance().user?.userId.defaultStr())
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber<QuestionResultEntity?>(null, {
                dataLoading.showContentView()
                // score must be set before bindView, because the when block in bindView reads it.
                score = it.score
                bindView()
            }, {
                Flog.e(it.message)
                dataLoading.showErrorView {
                    dataLoading.showLoading()
                    // Each retry shows the loading view again and repeats the whole request. A
                    // further failure brings the error view back.
                    getTendencyResult()
                }
            }))
    }

}
