package com.ralrofen.user.activity

import android.widget.Button
import com.ralrofen.common.event.SelectedMutablePhotoEvent
import com.ralrofen.common.event.VerifyIdSuccessEvent
import com.ralrofen.common.router.CompUser
import com.ralrofen.common.router.go
import com.ralrofen.common.util.PermissionHelper
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.string
import com.ralrofen.user.R
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Start of the ID verification. The member picks a photo of the ID, which VerifyIdPreviewActivity
 * shows and uploads, or, when needHoldId asks for it, goes on to the handheld-ID page. The extras
 * (verify_key, support_photo, ...) go on with the member; the page closes once one was submitted.
 */
class VerifyIdActivity : BaseActivity() {
    private val btnContinue by bind<Button>(R.id.btn_continue)

    // Set while this page's own picker is open, so a photo picked from the preview page is left to it
    private var picking = false

    override fun getLayoutId() = R.layout.activity_verify_id

    override fun initView() {
        toolbar.left(com.ralrofen.common.R.drawable.icon_back).click { finish() }
        toolbar.center(string(R.string.label_upload_your_id))
        EventBusHelper.register(this)
        btnContinue.click {
            if (intent.getBooleanExtra(CompUser.VerifyId.NEED_HOLD_ID, false)) {
                go(CompUser.VerifyId.HANDHELD_PATH) { intent.extras?.let { with(it) } }
                return@click
            }
            PermissionHelper.requestByPhoto(this) {
                picking = true
                go("/common/addPhoto") {
                    withBoolean("support_photo", intent.getBooleanExtra("support_photo", true))
                    withBoolean("support_mutable", false)
                    withInt("photo_type", 200)
                    withBoolean("show_bottom_tip", false)
                    withBoolean("support_edit", false)
                    withString("title", string(R.string.label_upload_your_id))
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: SelectedMutablePhotoEvent) {
        if (!picking || event.photoType != 200) return
        picking = false
        val path = event.photos.firstOrNull()?.path ?: return
        go(CompUser.VerifyIdPreview.PATH) {
            intent.extras?.let { with(it) }
            withString(VerifyIdPreviewActivity.VERIFY_ID_PHOTO_PATH, path)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: VerifyIdSuccessEvent) = finish()

    override fun onDestroy() {
        super.onDestroy()
        EventBusHelper.unregister(this)
    }
}
