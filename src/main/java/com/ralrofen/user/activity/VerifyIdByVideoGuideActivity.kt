/*
 * Fetches the gesture images with getGestureCode, shows the regular one with rounded corners in
 * ivGuide, and keeps both URLs for the recording page. Start forwards every extra this page
 * received, plus guideUrl and vertical_guideUrl. A VerifyIdSuccessEvent closes the guide, so it
 * does not stay in the back stack once verification has gone through. The bus is registered in
 * initView and unregistered in onDestroy.
 */
package com.ralrofen.user.activity

import android.widget.Button
import android.widget.ImageView
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.event.VerifyIdSuccessEvent
import com.ralrofen.common.extend.load
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.CompUser
import com.ralrofen.common.router.go
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.user.R
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Guide before the video verification: shows the gesture the member must make (from the server),
 * then opens the recording page with it and the extras this page got. With
 * is_show_reject_dialog the member is first told that the last video was not accepted.
 */
class VerifyIdByVideoGuideActivity : BaseActivity() {
    private val ivGuide by bind<ImageView>(R.id.ivGuide)
    private val btnStart by bind<Button>(R.id.btn_verify_start)
    /**
     * Both URLs stay empty until getGestureCode answers; tapping start before that passes empty
     * strings.
     */
    private var guideUrl = ""
    private var verticalGuideUrl = ""

    override fun getLayoutId() = R.layout.activity_verify_id_by_video_guide

    override fun initView() {
        toolbar.left(com.ralrofen.common.R.drawable.icon_back).click { finish() }
        toolbar.center(string(R.string.record_video_guide_one))
        EventBusHelper.register(this)
        // The rejection notice has only an OK button and does not hold up the gesture fetch below.
        if (intent.getBooleanExtra(CompUser.VerifyIdByRecordGuide.IS_SHOW_REJECT_DIALOG, false)) {
            CustomAlertDialog(this, content = string(R.string.record_video_guide_tip),
                leftText = string(com.ralrofen.common.R.string.label_ok)).show()
        }
        ApiService.getApi().getGestureCode().compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(this, {
                guideUrl = it.pic
                verticalGuideUrl = it.verticalPic
                ivGuide.load(it.pic, radius = 6.dp2Px(), option = "option_corner")
            }, { ToastUtils.textToast(it.message) }))
        btnStart.click {
            go(CompUser.VerifyIdByRecord.PATH) {
                // The incoming extras are forwarded as they are, so flags given to this page reach
                // the recording page too.
                intent.extras?.let { with(it) }
                withString("guideUrl", guideUrl)
                withString("vertical_guideUrl", verticalGuideUrl)
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: VerifyIdSuccessEvent) = finish()

    override fun onDestroy() {
        super.onDestroy()
        EventBusHelper.unregister(this)
    }
}
