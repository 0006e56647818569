/*
 * Confirms and sends a reset request. The send button opens a confirm dialog, and its right button
 * calls the API. On success the screen shows a toast, posts UpdateBasicInfoSuccessEvent, dismisses
 * the dialog and finishes. A failure only toasts the error message and leaves the dialog as it is.
 */
package com.ralrofen.setting.activity

import android.widget.Button
import com.ralrofen.common.R as CommonR
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.event.UpdateBasicInfoSuccessEvent
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.R as LibsR
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.setting.R

class ResetPassesActivity : BaseActivity() {

    override fun getLayoutId(): Int {
        return R.layout.activity_reset_passes
    }

    private val sendBtn: Button by bind(R.id.send_button)
    /**
     * Assigned in showDialog before it is shown. reset is reachable only from that dialog's right
     * action, so the field is set by the time the success callback dismisses it.
     */
    private lateinit var showTipDialog: CustomAlertDialog
    override fun initView() {

        toolbar.let {
            it.left(CommonR.drawable.icon_back).click { finish() }
            it.center(string(CommonR.string.setting_title_reset_passes), CommonR.color.text_theme)
        }

        sendBtn.click {
            // Each tap builds a new dialog and overwrites the field.
            showDialog()
        }
    }

    private fun showDialog() {
        showTipDialog = CustomAlertDialog(this,getString(CommonR.string.dialog_title_reset_passes),
                            getString(CommonR.string.dialog_content_reset_passes),
                            string(R.string.reset_passes),
                            string(CommonR.string.label_cancel),
                            rightBtnColor = LibsR.color.text_theme,
                            leftBtnColor = LibsR.color.text_sub_theme,
                            rightAction = {
                                reset()
                            }
                            )
        showTipDialog.show()
    }

    private fun reset() {
        // The request goes through RxUtil.ioMain and withLoading before subscribing. The Void?
        // type means no response payload is read, only success or failure.
        ApiService.api.apiResetPasses(1, 0).compose(RxUtil.ioMain()).compose(withLoading()).subscribe(HttpResultSubscriber<Void?>(this, {
            ToastUtils.textToast(text = "Successfully reset.", toastLevel = ToastUtils.TOAST_LEVEL_SUCCESS)
            EventBusHelper.post(UpdateBasicInfoSuccessEvent())
            showTipDialog.dismiss()
            finish()
        }, {
            ToastUtils.textToast(text = it.message)
        }))
    }
}
