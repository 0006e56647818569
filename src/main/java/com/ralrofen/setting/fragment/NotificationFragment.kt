/*
 * Shows the app's three notification switches (message, activity, connection) and saves changes to
 * them on the server. On view setup it fetches the current config behind a loading view, sets the
 * switches from it and stores it in NotificationManager. After that, each switch change sends its
 * new value to the server. On success the matching field of the stored config is updated; on
 * failure a toast is shown and the switch is set to the opposite of the value that was sent. If
 * notifications are turned off for the app at system level, the top tip becomes a link that opens
 * the system notification settings.
 */
package com.ralrofen.setting.fragment

import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.core.app.NotificationManagerCompat
import com.ralrofen.common.data.entity.BooleanEntity
import com.ralrofen.common.data.entity.NotificationConfigEntity
import com.ralrofen.common.manager.NotificationManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.util.buildSpannableString
import com.ralrofen.common.widget.RightCheckItem
import com.ralrofen.common.widget.dataLoad.DataLoadingView
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.utils.ScreenUtil
import com.ralrofen.setting.R
import com.ralrofen.common.R as CommonR

class NotificationFragment : BaseSettingFragment() {
    private val loadingView: DataLoadingView by bind(R.id.loadingView)
    private val notificationMessage: RightCheckItem by bind(R.id.message)
    private val notificationActivity: RightCheckItem by bind(R.id.activities)
    private val notificationContact: RightCheckItem by bind(R.id.connections)
    private val tvNotificationTip: TextView by bind(R.id.tv_notification_tip)
    private val tvFooterTip: TextView by bind(R.id.tv_footer_tip)

    override val layoutResId: Int get() {
        return R.layout.frg_setting_notification
    }

    override fun getTitle(): String {
        return string(CommonR.string.setting_title_notifications)
    }

    /**
     * An empty label; clickBarDone below does nothing, so this screen has no working done action.
     */
    override fun getDone(): String {
        return ""
    }

    override fun clickBarDone() {
    }

    override fun initView(root: View) {
        getNotificationSetting()
        initNotification()
        tvFooterTip.text = string(if (boolean(CommonR.bool.app_has_blog)) CommonR.string.setting_notification_activity_tips_blog else CommonR.string.setting_notification_activity_tips)
        // A tap anywhere on the row is forwarded to the check view, so the row and the switch go
        // through the same toggle.
        notificationMessage.click {
            notificationMessage.checkView.performClick()
        }
        notificationMessage.addCheckListener {
            // The type strings "message", "activity" and "connection" are sent to the server and
            // also matched in updateStateSuccess and updateStateFailed, so all three places must
            // use the same literals.
            updateState("message", notificationMessage.isChecked)
        }

        notificationActivity.click {
            notificationActivity.checkView.performClick()
        }
        notificationActivity.addCheckListener {
            updateState("activity", notificationActivity.isChecked)
        }

        notificationContact.click {
            notificationContact.checkView.performClick()
        }
        notificationContact.addCheckListener {
            updateState("connection", notificationContact.isChecked)
        }
    }

    private fun initNotification() {
        val notificationText = string(CommonR.string.setting_notification_title_tips)
        // The tip is only rebuilt when the system reports notifications disabled; otherwise it
        // keeps its text from the layout.
        if (!NotificationManagerCompat.from(requireContext()).areNotificationsEnabled()) {
            with(tvNotificationTip) {
                // Width is the screen width less 40 dp, so on a 1080 px screen at 3x density it
                // becomes 1080 - 120 = 960 px.
                layoutParams.width = ScreenUtil.getScreenWidth() - 40.dp2Px()
                buildSpannableString {
                    addTextByIndex(notificationText, 0, 21, false) {
                        config(color = Color.BLACK) {
                            // Open the system notification settings of this app
                            val intent = Intent()
                            intent.action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
                            // The activity is started from a plain Context rather than an
                            // Activity, so it needs NEW_TASK.
                            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                            // From API 26 the settings screen takes EXTRA_APP_PACKAGE; older
                            // versions get the "app_package" and "app_uid" extras instead.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                intent.putExtra(Settings.EXTRA_APP_PACKAGE, requireContext().packageName)
                            } else {
                                intent.putExtra("app_package", requireContext().packageName)
                                intent.putExtra("app_uid", requireContext().applicationInfo.uid)
                            }
                            requireContext().startActivity(intent)
                        }
                    }
                }
            }
        }
    }

    private fun getNotificationSetting() {
        // The loading view stays up until the request ends: success shows the content, and failure
        // shows an error view whose click calls this method again to retry.
        loadingView.showLoading()
        ApiService.api.getNotificationStatus()
                .compose(RxUtil.ioMain())
                .subscribe(HttpResultSubscriber<NotificationConfigEntity>(this, {
                    loadingView.showContentView()
                    changeState(it)
                    NotificationManager.setNotificationConfig(it)
                }, {
                    loadingView.showErrorView()
                    loadingView.setErrorClickListener {
                        getNotificationSetting()
                    }
                }, {
                }))
    }

    private fun changeState(notificationConfigEntity: NotificationConfigEntity) {
        // Only a value of exactly 1 checks a switch; 0 or any other number leaves it unchecked.
        notificationMessage.isChecked = notificationConfigEntity.message == 1
        notificationActivity.isChecked = notificationConfigEntity.activity == 1
        notificationContact.isChecked = notificationConfigEntity.connection == 1
    }

    private fun updateState(type: String, isChecked: Boolean) {
        // The boolean goes to the server as 1 or 0, and withLoading() wraps the request.
        ApiService.api.setNotification(type, if (isChecked) 1 else 0).compose(RxUtil.ioMain())
                .compose(withLoading())
                .subscribe(HttpResultSubscriber<BooleanEntity>(this, {
                    updateStateSuccess(type, isChecked)
                }, {
                    ToastUtils.textToast(it.message)
                    // Passes the inverse of the sent value, so a switch turned on (true) whose
                    // save fails is set back to false.
                    updateStateFailed(type, !isChecked)
                }))
    }

    private fun updateStateFailed(type: String, isChecked: Boolean) {
        when (type) {
            "connection" -> notificationContact.isChecked = isChecked
            "message" -> notificationMessage.isChecked = isChecked
            "activity" -> notificationActivity.isChecked = isChecked

        }
    }

    /**
     * Keeps the config stored in NotificationManager in step with the switch; if no config is
     * stored, the safe call skips the update.
     */
    private fun updateStateSuccess(type: String, isChecked: Boolean) {
        when (type) {
            "connection" -> NotificationManager.getNotificationConfig()?.connection = if (isChecked) 1 else 0
            "message" -> NotificationManager.getNotificationConfig()?.message = if (isChecked) 1 else 0
            "activity" -> NotificationManager.getNotificationConfig()?.activity = if (isChecked) 1 else 0
        }
    }
}
