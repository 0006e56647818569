/*
 * Shows the dating assistant screen: a toolbar with a back button and an all-caps title, a rounded
 * banner image, a feedback link, and a live support tab that starts pushed sideways. The first tap
 * on the tab only slides it into place through autoHideLiveSupport. Later taps open the chat page
 * or show the live support dialog, depending on gold status, a resource flag and the user's expiry
 * date. floatLiveSupportVis is the shared state that tells the click handler which of these two
 * cases applies.
 */
package com.ralrofen.setting.activity

import android.animation.ValueAnimator
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.extend.load
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.router.go
import com.ralrofen.common.util.DateUtils
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.boolean_
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.dp
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.visible
import com.ralrofen.setting.R

class DatingAssistantActivity : BaseActivity() {

    /**
     * True while the live support group is offset by its label width plus 10dp; it starts true to
     * match the offset that initLiveSupport applies.
     */
    private var floatLiveSupportVis = true
    private val liveSupportGroup by bind<View>(R.id.gpLiveSupport)
    private val tvLiveSupport by bind<TextView>(R.id.tvLiveSupport)
    private val tvFeedback by bind<TextView>(R.id.tvFeedback)
    private val iconAssistant by bind<ImageView>(R.id.icon_assistant)

    override fun getLayoutId() = R.layout.activity_dating_assistant

    override fun initView() {
        toolbar.left(com.ralrofen.common.R.drawable.icon_back)?.click { finish() }
        toolbar.center("", com.ralrofen.common.R.color.text_theme)
            ?.apply {
                isAllCaps = true
                text = getString(com.ralrofen.common.R.string.setting_title_dating_assistant)
            }
        iconAssistant.load(R.drawable.back_dating_assistant, "option_corner", radius = 10.dp2Px())
        tvFeedback.click {
            go("/setting/feedback")
        }
        initLiveSupport()
    }

    /**
     * Animates liveSupportGroup.translationX over 500 ms between the offset and 0, updating
     * floatLiveSupportVis before the animation starts. A hide request while the tab is already
     * offset returns early. For example, with a 120 px label and 10.dp as 30 px, showing runs from
     * 150 to 0.
     */
    private fun autoHideLiveSupport(isHide: Boolean) {
        if (isHide && floatLiveSupportVis) {
            return
        }
        val transValue = tvLiveSupport.width + 10.dp
        val pair = if (!isHide) {
            floatLiveSupportVis = false
            transValue.toFloat() to 0f
        } else {
            if (floatLiveSupportVis) {
                return
            }
            floatLiveSupportVis = true
            0f to transValue.toFloat()
        }
        ValueAnimator.ofFloat(pair.first, pair.second).apply {
            duration = 500
            addUpdateListener {
                val value = it.animatedValue as Float
                liveSupportGroup.translationX = value
            }
        }.start()
    }

    private fun initLiveSupport() {
        // The tab is removed from layout when the new_live_support resource is false or no user is
        // logged in, and no click listener is set in that case.
        if (!boolean_(com.ralrofen.common.R.bool.new_live_support) || !UserManager.getInstance().isLogin) {
            liveSupportGroup.gone()
            return
        }
        liveSupportGroup.visible()
        // Posted so the label has been measured first; before layout its width is 0, and the
        // offset would be only the 10dp margin.
        liveSupportGroup.post {
            liveSupportGroup.translationX = (tvLiveSupport.width + 10.dp).toFloat()
        }
        liveSupportGroup.click {
            // The first tap only slides the tab in and opens nothing.
            if (floatLiveSupportVis) {
                autoHideLiveSupport(false)
                return@click
            }
            val userEntity = UserManager.getInstance().user
            if (userEntity?.isGold() == true) { // 付费用户可以直接跳转live support.
                go("/liveChat/chatPage")
            } else if (boolean_(com.ralrofen.common.R.bool.free_live_support)) {
                go("/liveChat/chatPage")
            } else {
                // A missing user or expiry date is passed as 0L. When DateUtils reports the
                // timestamp as a week old, the dialog is shown instead of the chat page.
                if (DateUtils.isTimestampWeekOld(UserManager.getInstance().user?.expiredDate ?: 0L)) {
                    CustomAlertDialog.showLiveSupportDialog(this).show()
                } else {
                    go("/liveChat/chatPage")
                }
            }
        }
    }

}
