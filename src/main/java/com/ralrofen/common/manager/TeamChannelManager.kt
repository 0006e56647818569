/*
 * Keeps one process-wide switch entity, which is replaced whole each time the team channel config
 * request succeeds. A failed request leaves the previous entity and its cached value as they were.
 */
package com.ralrofen.common.manager

import androidx.lifecycle.LifecycleOwner
import com.ralrofen.common.data.entity.TeamChannelSwitchEntity
import com.ralrofen.common.event.UpdateTeamChannelEvent
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.libs.utils.EventBusHelper

/**
 * 团队频道开关配置 管理器
 * 拉取配置后按用户缓存开关状态, 并通知更新
 */
class TeamChannelManager {


    /**
     * Holds a default entity until the first successful request, so anything that reads it earlier
     * sees only the defaults.
     */
    var teamChannelSwitchEntity = TeamChannelSwitchEntity()

    fun requestTeamChannelInfo(lifecycleOwner: LifecycleOwner? = null) {
        ApiService.getApi().getTeamChannelConfig().compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber<TeamChannelSwitchEntity>(lifecycleOwner, {
                teamChannelSwitchEntity = it
                val user = UserManager.instance.user
                // The key ends with the user id, or with "null" when no user is set, and ret is
                // stored as a string.
                SharedPreferenceUtil.put("KEY_OPEN_TEAM_CHANNEL_CACHE" + user?.userId, teamChannelSwitchEntity.ret.toString())
                // The event carries the fresh ret value directly to subscribers.
                EventBusHelper.post(UpdateTeamChannelEvent(it.ret))
            }, {
                // 请求失败时忽略
            }))
    }

    companion object {
        /**
         * Created on first access, and Kotlin's default lazy mode synchronizes that creation.
         */
        val instance: TeamChannelManager by lazy {
            TeamChannelManager()
        }
    }

}
