/*
 * Shows three in-app notification switches whose states are stored in SharedPreferenceUtil and
 * default to on. Turning a switch on saves the change at once. Turning one off opens a
 * confirmation dialog: only confirming saves false, and cancelling puts the switch back on.
 * addItemListener ties each row to its preference key through a callback.
 */
package com.ralrofen.setting.activity

import android.view.View

import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.common.widget.RightCheckItem
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.string
import com.ralrofen.setting.R

/**
 * In app notification
 */
class InAppNotificationActivity : BaseActivity() {

    private val rcViewedYou by bind<RightCheckItem>(R.id.rcViewedYou)
    private val rcLikesYou by bind<RightCheckItem>(R.id.rcLikesYou)
    private val rcNewMsg by bind<RightCheckItem>(R.id.rcNewMsg)
    private val blankView by bind<View>(R.id.blankView)

    override fun getLayoutId() = R.layout.activity_in_app_notification

    override fun initView() {
        toolbar.left(com.ralrofen.common.R.drawable.icon_back).click {
            finish()
        }

        toolbar.center("", com.ralrofen.common.R.color.text_theme).run {
            isAllCaps = true
            setText(R.string.label_in_app_notifications)
        }

        // A key with no stored value reads as true, so each switch shows on until a value is
        // saved.
        var checked = SharedPreferenceUtil.get(
            "KEY_IN_APP_NOTIFICATION_VIEWED_YOU", true
        )
        rcViewedYou.isChecked = checked

        checked = SharedPreferenceUtil.get("KEY_IN_APP_NOTIFICATION_LIKES_YOU", true)
        rcLikesYou.isChecked = checked

        checked = SharedPreferenceUtil.get("KEY_IN_APP_NOTIFICATION_NEW_MSG", true)
        rcNewMsg.isChecked = checked

        addItemListener(rcViewedYou) {
            SharedPreferenceUtil.put("KEY_IN_APP_NOTIFICATION_VIEWED_YOU", it)
        }

        addItemListener(rcLikesYou) {
            SharedPreferenceUtil.put("KEY_IN_APP_NOTIFICATION_LIKES_YOU", it)
        }

        addItemListener(rcNewMsg) {
            SharedPreferenceUtil.put("KEY_IN_APP_NOTIFICATION_NEW_MSG", it)
        }

        // swallow clicks on the empty area
        blankView.setOnClickListener { }

    }

    /**
     * callback: true is checked, false is unchecked
     */
    private fun addItemListener(rightCheckItem: RightCheckItem, onCheckChanged: (Boolean) -> Unit) {

        // A tap anywhere on the row is passed to the check view, so it goes through the same check
        // listener.
        rightCheckItem.click {
            rightCheckItem.checkView.performClick()
        }
        rightCheckItem.addCheckListener {
            // An unchecked state needs confirmation before false is saved; cancelling checks the
            // item again instead of saving.
            if (!rightCheckItem.isChecked) {
                showConfirmDialog({
                    onCheckChanged(false)
                }, {
                    rightCheckItem.isChecked = true
                })
            } else {
                // Switching on is saved right away, with no dialog.
                onCheckChanged(true)
            }
        }

    }

    /**
     * Cancel sits on the left and Yes on the right, so leftAction runs the cancel callback and
     * rightAction runs the confirm callback.
     */
    private fun showConfirmDialog(onConfirmBtnClick: () -> Unit, onCancelBtnClick: () -> Unit) {
        CustomAlertDialog(
            context = this,
            content = string(R.string.label_close_notification_tip),
            leftText = getString(com.ralrofen.common.R.string.label_cancel),
            rightText = getString(com.ralrofen.common.R.string.label_YES),
            leftBtnColor = com.ralrofen.common.R.color.color_888888,
            rightBtnColor = com.ralrofen.common.R.color.text_theme,
            leftAction = {
                onCancelBtnClick()
            },
            rightAction = {
                onConfirmBtnClick()
            },
        ).show()
    }

}
