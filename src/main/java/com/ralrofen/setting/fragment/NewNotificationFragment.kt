/*
 * Shows a screen of per-event notification switches, loads their saved on/off state from the
 * server and sends each change back. initView checks permission, wires the switch listeners, then
 * fetches the config; changeState paints the switches from that config, and the cached copy in
 * NotificationManager is reused after a permission request. Every displayed switch depends on the
 * shared systemServiceOn flag: while it is false the switches show as off and any tap asks for
 * permission instead of calling the server. Rows for blog, companion event and drift bottle are
 * shown or hidden by boolean resources. onResume separately shows or hides a banner based on
 * whether the system allows notifications for the app at all.
 */
package com.ralrofen.setting.fragment

import android.view.View
import android.widget.ScrollView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.NotificationManagerCompat
import com.ralrofen.common.data.entity.BooleanEntity
import com.ralrofen.common.data.entity.NotificationConfigEntity
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.manager.NotificationManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.util.PermissionHelper
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.view.CustomUnderlineTextView
import com.ralrofen.common.widget.RightCheckItem
import com.ralrofen.common.widget.dataLoad.DataLoadingView
import com.ralrofen.libs.BaseApplication
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.AppUtil
import com.ralrofen.setting.R
import com.ralrofen.common.R as CommonR

/**
 * 新通知设置
 */
class  NewNotificationFragment : BaseSettingFragment() {

    /**
     * Starts false and is set only by the checkPermission and requestPermission callbacks; while
     * false, changeState renders every switch unchecked and addItemListener blocks changes.
     */
    private var systemServiceOn = false
    private val rcMessage by bind<RightCheckItem>(R.id.rcMessage)
    private val rcMatches by bind<RightCheckItem>(R.id.rcMatches)
    private val rcWinks by bind<RightCheckItem>(R.id.rcWinks)
    private val rcMomentLike by bind<RightCheckItem>(R.id.rcMomentLike)
    private val rcBlogLike by bind<RightCheckItem>(R.id.rcBlogLike)
    private val rcEventLike by bind<RightCheckItem>(R.id.rcEventLike)
    private val rcEventComment by bind<RightCheckItem>(R.id.rcEventComment)
    private val rcMomentComment by bind<RightCheckItem>(R.id.rcMomentComment)
    private val rcBlogComment by bind<RightCheckItem>(R.id.rcBlogComment)
    private val rcPhotoRequest by bind<RightCheckItem>(R.id.rcPhotoRequest)
    private val rcPrivatePhotoRequest by bind<RightCheckItem>(R.id.rcPrivatePhotoRequest)
    private val rcSharePrivatePhoto by bind<RightCheckItem>(R.id.rcSharePrivatePhoto)
    private val rcVisitor by bind<RightCheckItem>(R.id.rcVisitor)
    private val rcProfileLike by bind<RightCheckItem>(R.id.rcProfileLike)
    private val rcProfileComment by bind<RightCheckItem>(R.id.rcProfileComment)
    private val rcTeamChannel by bind<RightCheckItem>(R.id.rcTeamChannel)
    private val rcDriftBottle by bind<RightCheckItem>(R.id.rcDriftBottle)
    private val loadingView by bind<DataLoadingView>(R.id.loadingView)
    private val tvBlogLikeTip by bind<TextView>(R.id.tvBlogLikeTip)
    private val tvBlogCommentTip by bind<TextView>(R.id.tvBlogCommentTip)
    private val tvDriftBottleTip by bind<TextView>(R.id.tvDriftBottleTip)
    private val tvEventCommentTip by bind<TextView>(R.id.tvEventCommentTip)
    private val tvEventLikeTip by bind<TextView>(R.id.tvEventLikeTip)
    private val svRoot by bind<ScrollView>(R.id.sv_root)
    private val openNotifications by bind<ConstraintLayout>(R.id.open_notifications)
    private val tvTip by bind<TextView>(R.id.tvTip)
    private val tvKeepNotifications by bind<CustomUnderlineTextView>(R.id.tv_keep_notifications)


    override fun getTitle(): String = string(CommonR.string.setting_title_notifications)

    /**
     * An empty done text and the empty clickBarDone leave this screen with no done action; each
     * switch is saved on its own as it changes.
     */
    override fun getDone(): String = ""

    override fun clickBarDone() {}

    override val layoutResId: Int get() = R.layout.fragment_new_notification

    override fun initView(root: View) {
        // checkPermission runs before the fetch so that systemServiceOn can be set by its callback
        // before changeState uses it.
        checkPermission()
        initListener()
        getNotificationSetting()
        // Each tip text and its switch row use the same boolean resource, so a feature that is
        // turned off hides both together.
        tvBlogLikeTip.visible(boolean(CommonR.bool.app_has_blog))
        tvBlogCommentTip.visible(boolean(CommonR.bool.app_has_blog))
        tvDriftBottleTip.visible(boolean(CommonR.bool.has_bottle_draft))
        tvEventCommentTip.visible(boolean(CommonR.bool.has_companion_event))
        tvEventLikeTip.visible(boolean(CommonR.bool.has_companion_event))
        rcBlogLike.visible(boolean(CommonR.bool.app_has_blog))
        rcEventLike.visible(boolean(CommonR.bool.has_companion_event))
        rcEventComment.visible(boolean(CommonR.bool.has_companion_event))
        rcBlogComment.visible(boolean(CommonR.bool.app_has_blog))
        rcDriftBottle.visible(boolean(CommonR.bool.has_bottle_draft))
        // Opens the system notification settings; onResume rechecks the system state when the user
        // returns.
        tvKeepNotifications.click { AppUtil.openNotificationSetting(requireContext()) }
    }

    /**
     * Runs from onResume, so the banner updates after the user changes the system setting and
     * comes back. If the system blocks notifications the open-notifications banner is shown and
     * tvTip is hidden; otherwise the reverse.
     */
    private fun checkIsOpenNotifications() {
        if (!NotificationManagerCompat.from(BaseApplication.gContext).areNotificationsEnabled()) {
            openNotifications.visible()
            tvTip.gone()
        } else {
            openNotifications.gone()
            tvTip.visible()
        }
    }

    /**
     * Shows the loading state, then on success shows the content, paints the switches and caches
     * the config for later repaints.
     */
    private fun getNotificationSetting() {
        loadingView.showLoading()
        ApiService.api.getNotificationStatus()
                .compose(RxUtil.ioMain())
                .subscribe(HttpResultSubscriber<NotificationConfigEntity>(this, { result ->
                    loadingView.showContentView()
                    changeState(result)
                    NotificationManager.setNotificationConfig(result)
                }, {

                    loadingView.showErrorView()
                    // The retry handler calls this method again, which restarts from the loading
                    // state.
                    loadingView.setErrorClickListener {
                        getNotificationSetting()
                    }
                }, {}))
    }

    /**
     * A server flag counts as on only when it equals 1 and systemServiceOn is true. For example,
     * new_wink = 1 with systemServiceOn true checks rcWinks; new_wink = 0, or systemServiceOn
     * false, unchecks it. Rows for features that are turned off are not touched.
     */
    private fun changeState(notificationConfigEntity: NotificationConfigEntity) = with(notificationConfigEntity) {
        rcMessage.isChecked = (new_message == 1 && systemServiceOn)
        rcMatches.isChecked = (new_match == 1 && systemServiceOn)
        rcWinks.isChecked = (new_wink == 1 && systemServiceOn)
        rcMomentLike.isChecked = (new_moment_like == 1 && systemServiceOn)
        if (boolean(CommonR.bool.app_has_blog)) {
            rcBlogLike.isChecked = (new_blog_like == 1 && systemServiceOn)
        }
        if (boolean(CommonR.bool.has_companion_event)) {
            rcEventLike.isChecked = (new_event_like == 1 && systemServiceOn)
            rcEventComment.isChecked = (new_event_comment == 1 && systemServiceOn)
        }
        rcMomentComment.isChecked = (new_moment_comment == 1 && systemServiceOn)
        if (boolean(CommonR.bool.app_has_blog)) {
            rcBlogComment.isChecked = (new_blog_comment == 1 && systemServiceOn)
        }
        rcPhotoRequest.isChecked = (new_photo_request == 1 && systemServiceOn)
        rcPrivatePhotoRequest.isChecked = (new_private_photo_request == 1 && systemServiceOn)
        rcVisitor.isChecked = (new_view == 1 && systemServiceOn)
        rcProfileLike.isChecked = (new_profile_like == 1 && systemServiceOn)
        rcProfileComment.isChecked = (new_profile_comment == 1 && systemServiceOn)
        rcSharePrivatePhoto.isChecked = (new_share_private_photo_to_me == 1 && systemServiceOn)
        rcTeamChannel.isChecked = (new_team_channel_message == 1 && systemServiceOn)
        if (boolean(CommonR.bool.has_bottle_draft)) {
            rcDriftBottle.isChecked = (drift == 1 && systemServiceOn)
        }

        // Ends the with block on Unit, so the block and changeState return Unit rather than the
        // trailing if statement.
        Unit
    }

    /**
     * Each row is paired with the type key sent to the server; updateStateFailed uses the same
     * keys to find the row to revert. Team channel messages turn off without a confirmation
     * dialog.
     */
    private fun initListener() {
        addItemListener(rcMessage, "message")
        addItemListener(rcMatches, "match")
        addItemListener(rcWinks, "wink")
        addItemListener(rcMomentLike, "moment_like")
        addItemListener(rcBlogLike, "blog_like")
        addItemListener(rcEventLike, "event_like")
        addItemListener(rcEventComment, "event_comment")
        addItemListener(rcMomentComment, "moment_comment")
        addItemListener(rcBlogComment, "blog_comment")
        addItemListener(rcPhotoRequest, "new_photo_request")
        addItemListener(rcPrivatePhotoRequest, "request_photo")
        addItemListener(rcSharePrivatePhoto, "share_photo")
        addItemListener(rcVisitor, "view")
        addItemListener(rcProfileLike, "profile_like")
        addItemListener(rcProfileComment, "profile_comment")
        addItemListener(rcTeamChannel, "team_channel_message",false)
        if (boolean(CommonR.bool.has_bottle_draft)) {
            addItemListener(rcDriftBottle, "drift")
        }
    }

    /**
     * A tap anywhere on the row is forwarded to the checkbox, so both routes reach the same check
     * listener. When the listener runs, isChecked already holds the new state.
     */
    private fun addItemListener(
            rightCheckItem: RightCheckItem,
            type: String,
            needShowDialog: Boolean = true
    ) {
        rightCheckItem.click { rightCheckItem.checkView.performClick() }
        rightCheckItem.addCheckListener { view ->
            if (!systemServiceOn) {
                rightCheckItem.isChecked = false
                requestPermission()
                return@addCheckListener
            }
            // Turning a switch off can ask for confirmation first: confirming sends 0, and
            // cancelling re-checks the switch. Turning a switch on sends 1 without a dialog.
            if (!rightCheckItem.isChecked) {
                if (needShowDialog) {
                    showConfirmDialog({ updateState(type, false) }, {
                        rightCheckItem.isChecked = true
                    })
                }else{
                    updateState(type, false)
                }
            } else {
                updateState(type, true)
            }
        }
    }

    /**
     * The left button cancels and the right "yes" button confirms, so onConfirmBtnClick runs only
     * from the right button.
     */
    private fun showConfirmDialog(onConfirmBtnClick: () -> Unit, onCancelBtnClick: () -> Unit) {
        CustomAlertDialog(requireContext(),
                content = string(R.string.label_close_notification_tip),
                leftText = getString(CommonR.string.label_cancel),
                leftBtnColor = CommonR.color.text_theme,
                rightText = getString(CommonR.string.label_YES),
                rightBtnColor = CommonR.color.color_888888,
                leftAction = {
                    onCancelBtnClick()
                },
                rightAction = {
                    onConfirmBtnClick()
                }
        ).show()
    }

    /**
     * Sends 1 or 0 for the type. On failure the error message is shown as a toast and the row is
     * set back to the opposite of the requested state. For example, if turning "wink" off fails,
     * rcWinks is checked again.
     */
    private fun updateState(type: String, checked: Boolean) {
        ApiService.api.setNewNotification(type, if (checked) 1 else 0)
                .compose(RxUtil.ioMain())
                .subscribe(HttpResultSubscriber<BooleanEntity>(null, {
                    updateStateSuccess(type, checked)
                }, {
                    ToastUtils.textToast(it.message)
                    updateStateFailed(type, !checked)
                }))
    }

    /**
     * Maps a type key to its row. Rows for features that are turned off are skipped, and unknown
     * keys do nothing.
     */
    private fun updateStateFailed(type: String, isChecked: Boolean) {
        when (type) {
            "message" -> rcMessage.isChecked = isChecked
            "match" -> rcMatches.isChecked = isChecked
            "wink" -> rcWinks.isChecked = isChecked
            "moment_like" -> rcMomentLike.isChecked = isChecked
            "profile_like" -> rcProfileLike.isChecked = isChecked
            "blog_like" -> {
                if (boolean(CommonR.bool.app_has_blog)) rcBlogLike.isChecked = isChecked
            }
            "event_like" -> {
                if (boolean(CommonR.bool.has_companion_event)) rcEventLike.isChecked = isChecked
            }
            "moment_comment" -> rcMomentComment.isChecked = isChecked
            "profile_comment" -> rcProfileComment.isChecked = isChecked
            "blog_comment" -> {
                if (boolean(CommonR.bool.app_has_blog)) rcBlogComment.isChecked = isChecked
            }
            "event_comment" -> {
                if (boolean(CommonR.bool.has_companion_event)) rcEventComment.isChecked = isChecked
            }
            "view" -> rcVisitor.isChecked = isChecked
            "share_photo" -> rcSharePrivatePhoto.isChecked = isChecked
            "request_photo" -> rcPrivatePhotoRequest.isChecked = isChecked
            "new_photo_request" -> rcPhotoRequest.isChecked = isChecked
            "team_channel_message" -> rcTeamChannel.isChecked = isChecked
            "drift" -> if (boolean(CommonR.bool.has_bottle_draft)) rcDriftBottle.isChecked = isChecked

            else -> {
            }
        }
    }

    /**
     * Only the "message", "activity" and "connection" keys update the cached config; every other
     * key leaves it as it is. If no config is cached, the safe call skips the write.
     */
    private fun updateStateSuccess(type: String, isChecked: Boolean) {
        when (type) {
            "message" -> NotificationManager.getNotificationConfig()?.new_message = if (isChecked) 1 else 0
            "activity" -> NotificationManager.getNotificationConfig()?.activity = if (isChecked) 1 else 0
            "connection" -> NotificationManager.getNotificationConfig()?.connection = if (isChecked) 1 else 0
            else -> {
            }
        }
    }

    /**
     * The callback writes its result into systemServiceOn.
     */
    private fun checkPermission() {
        PermissionHelper.isGranted(requireContext(), arrayOf("android.permission.NOTIFICATION_SERVICE")) {
            systemServiceOn = it
        }
    }

    /**
     * Stores the result of the request, then repaints all switches from the cached config if one
     * exists. A denied request therefore shows every switch as off.
     */
    private fun requestPermission() {
        PermissionHelper.requestNotification(requireContext()) { _, isAllGranted ->
            systemServiceOn = isAllGranted
            NotificationManager.getNotificationConfig()?.apply {
                changeState(this)
            }
        }
    }

    /**
     * Public so the owning screen can scroll this page back to the top.
     */
    fun scrollToTop() {
        svRoot.scrollTo(0, 0)
    }

    /**
     * Refreshes the system-notification banner on every resume, not only when the view is first
     * created.
     */
    override fun onResume() {
        super.onResume()
        checkIsOpenNotifications()
    }
}
