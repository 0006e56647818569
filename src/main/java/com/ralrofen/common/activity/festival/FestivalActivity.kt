/*
 * Plays a festival Lottie animation and reports how far the user watched it. The event id is read
 * from the launching intent when the view is set up. Each animation start sends a join request for
 * that id, and each repeat raises a counter. When the activity is destroyed, the running animation
 * is cancelled; the listener's cancel callback then logs an analytics event chosen by event id and
 * counter.
 */
package com.ralrofen.common.activity.festival

import android.animation.Animator
import android.widget.ImageView

import com.airbnb.lottie.LottieAnimationView
import com.ralrofen.common.R
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.entity.BooleanEntity
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.utils.Flog

class FestivalActivity : BaseActivity() {
    private val ivChristmas by bind<LottieAnimationView>(R.id.iv_christmas)
    private val ivCancel by bind<ImageView>(R.id.iv_cancel)
    var eventId: String = ""
    override fun getLayoutId(): Int {
        return R.layout.activity_festival
    }

    override fun initView() {
        // A missing extra becomes the text "null" rather than an empty string, so joinEvent still
        // sends a request.
        eventId = "${intent.getStringExtra("event_id")}"
        ivCancel.click {
            finish()

        }
        // The listener ties the animation lifecycle to both the server call and the analytics
        // report.
        ivChristmas.addAnimatorListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
                Flog.d("ANIM START")
                joinEvent()
            }

            override fun onAnimationEnd(animation: Animator) {
                Flog.d("ANIM end--${repeatCount}")
            }

            override fun onAnimationCancel(animation: Animator) {
                Flog.d("ANIM cancel--${repeatCount}")
                // Fires when onDestroy cancels the running animation, so the analytics event is
                // logged as the screen closes.
                logEvent()
            }

            override fun onAnimationRepeat(animation: Animator) {
                Flog.d("ANIM REPEAT")

                repeatCount++
            }
        })

    }

    /**
     * Counts completed loops. It is never reset, so it keeps growing for the life of this
     * activity.
     */
    var repeatCount=0

    // Reports how many loops of the animation were played before it stopped.
    fun logEvent() {
        // Only ids "1" and "2" log anything. For example, id "1" after two loops falls to the else
        // branch and logs Finished2.
        if (eventId == "1") {
            when (repeatCount) {
                0 -> {
                    AnalysisHelper.logEvent("ChristmasCard_22-24_Click_Close")
                }
                1 -> {
                    AnalysisHelper.logEvent("ChristmasCard_22-24_Click_Finished1")
                }
                else -> {
                    AnalysisHelper.logEvent("ChristmasCard_22-24_Click_Finished2")
                }
            }

        } else if (eventId == "2") {

            when (repeatCount) {
                0 -> {

                    AnalysisHelper.logEvent("ChristmasCard_25_Click_Close")
                }
                1 -> {
                    AnalysisHelper.logEvent("ChristmasCard_25_Click_Finished")
                }
                else -> {
                    AnalysisHelper.logEvent("ChristmasCard_25_Click_Finished2")
                }
            }
        }
    }

    override fun onDestroy() {
        // Cancelling before super.onDestroy fires onAnimationCancel, which calls logEvent.
        ivChristmas.cancelAnimation()
        super.onDestroy()
    }

    /**
     * The empty lambda discards the server's BooleanEntity response, so nothing on screen changes
     * after joining.
     */
    private fun joinEvent() {
        if (eventId.isNotEmpty()) {
            ApiService.api.joinChristmasEvent(eventId).compose(RxUtil.ioMain())
                    .subscribe(HttpResultSubscriber(this, { _: BooleanEntity ->
                    }))
        }
    }
}
