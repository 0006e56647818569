/*
 * A bottom-anchored, full-width dialog that shows and toggles the current user's team channel
 * subscription. The stored state is TeamChannelManager.instance.teamChannelSwitchEntity.ret, where
 * 1 means on. The switch is seeded from it and compared against it on every change. The tip and
 * the title are built by formatting string resources with the app's full name. The layout is set
 * in init, so the dialog is ready to show as soon as it is constructed.
 */
package com.ralrofen.message.dialog

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Switch
import android.widget.TextView
import com.ralrofen.common.R
import com.ralrofen.common.event.UpdateTeamChannelEvent
import com.ralrofen.common.manager.TeamChannelManager
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.utils.EventBusHelper

/**
 * baseFragment is passed to the request for loading display and to the result subscriber.
 */
class TeamChannelManageDialog(context: Context,private val baseFragment:BaseFragment?) : Dialog(context, R.style.MoreDialog) {
    private val tvContent: TextView by bind(com.ralrofen.message.R.id.tvContent)
    private val tvTitle: TextView by bind(com.ralrofen.message.R.id.tvTitle)
    private val checkbox: Switch by bind(com.ralrofen.message.R.id.checkbox)

    init {
        // Set before initView, which reads and writes views from this layout.
        setContentView(com.ralrofen.message.R.layout.dialog_team_channel_manage)
        window?.run {
            // Full width and wrapped height, with gravity BOTTOM pinning the dialog to the
            // screen's lower edge.
            attributes.width = ViewGroup.LayoutParams.MATCH_PARENT
            attributes.height = ViewGroup.LayoutParams.WRAP_CONTENT
            setGravity(Gravity.BOTTOM)
        }
        initView()
    }

    private fun initView() {
        // The tip resource takes the app's full name as its format argument.
        val content = String.format(string(com.ralrofen.message.R.string.manage_team_channel_tip),
            string(R.string.app_full_name)
            )
        tvContent.text = content
        // Any ret other than 1, such as 0 or 2, starts the switch off.
        checkbox.isChecked = TeamChannelManager.instance.teamChannelSwitchEntity.ret == 1
        // Every toggle away from the stored state sends a request. On success the shared ret is updated, cached per user,
        // broadcast and the dialog closes. On failure a toast is shown, ret keeps its old
        // value and the switch returns to the stored state.
        checkbox.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked == (TeamChannelManager.instance.teamChannelSwitchEntity.ret == 1)) return@setOnCheckedChangeListener
            // Sends 1 to subscribe and 0 to unsubscribe, taken from the switch's new state.
            ApiService.api.setTeamChannelSubscribeStatus(if (isChecked) 1 else 0)
                .compose(RxUtil.ioMain())
                .compose(baseFragment?.withLoading())
                .subscribe(HttpResultSubscriber(baseFragment,
                    {
                        TeamChannelManager.instance.teamChannelSwitchEntity.ret = if (isChecked) 1 else 0
                        val user = UserManager.instance.user
                        // The cache key ends with the user id, so each account on the device keeps
                        // its own value.
                        SharedPreferenceUtil.put("KEY_OPEN_TEAM_CHANNEL_CACHE"+user?.userId,TeamChannelManager.instance.teamChannelSwitchEntity.ret)
                        EventBusHelper.post(UpdateTeamChannelEvent(TeamChannelManager.instance.teamChannelSwitchEntity.ret))
                        dismiss()
                    },
                    {
                        ToastUtils.textToast(it.message)
                        // Resetting the switch fires the listener again. The state now matches
                        // ret, so the guard returns early and no second request is sent.
                        checkbox.isChecked = TeamChannelManager.instance.teamChannelSwitchEntity.ret == 1
                    }))
        }
        var title =  String.format(string(R.string.team_channel_title),
            string(R.string.app_full_name)
        )
        // Kotlin's uppercase() is locale-independent, so the title is uppercased the same way on
        // every device.
        title = title.uppercase()
        tvTitle.text = title
    }
}
