/*
 * Runs the millionaire chat room. It resolves its group id like the male room, but from
 * WsManager's millionaireGroupId with the per-user cached id as fallback. Like the topic room, it
 * turns the members bar into an online-members link that opens the options screen only while the
 * socket is connected. join_group sends just the room type, history is paged by the last
 * historyId, and incoming pages are not filtered. The money tip is always hidden, and closing it
 * stores a flag in preferences.
 */
package com.ralrofen.message.fragment

import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.blankj.utilcode.util.LogUtils
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.result.HttpResult
import com.ralrofen.common.router.go
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.message.R
import com.ralrofen.message.entity.ChatMessageViewEntity
import com.ralrofen.message.msgenum.MessageRoomType
import com.ralrofen.message.msgenum.MessageTypeEnum
import com.ralrofen.message.net.ChatApiService
import io.reactivex.Flowable
import ok.WsManager

class ChatRoomMillionaireFragment : ChatRoomCommonFragment() {

    /**
     * Per-user key for the cached group id, e.g. "42_chat_room_" followed by the MILLIONAIRES
     * value. It is "null_..." when no user is logged in.
     */
    override var groupIdCacheKey: String =
        "${UserManager.instance.user?.userId}_chat_room_${MessageRoomType.MILLIONAIRES.value}"

    override fun getGroupId(): String {
        setGroupRoomType(MessageRoomType.MILLIONAIRES.value)
        // 默认发送群聊消息
        setGroupSendMessageType(MessageTypeEnum.SAY_TO_GROUP.value)
        // Prefers the live socket id and falls back to the cached one, or "" when neither is set.
        // The log shows imGroupId rather than the returned id.
        return if (WsManager.getDefault()?.millionaireGroupId.isNullOrEmpty()) {
            LogUtils.eTag("WsManager:", "getGroupId():$roomGroupType:$imGroupId")
            SharedPreferenceUtil.get(groupIdCacheKey, "")
        } else {
            WsManager.getDefault()?.millionaireGroupId ?: ""
        }
    }

    override fun initListView() {
        super.initListView()

        findViewById<View>(R.id.clInviteMembers).visible(false)
        findViewById<ConstraintLayout>(R.id.clOnlineMembers).visible()
        (findViewById<TextView>(R.id.titleOnline)).apply {
            text = string(R.string.label_online_members)
        }
        findViewById<View>(R.id.rightArrow).visible()
        findViewById<View>(R.id.icon).gone()

        findViewById<ConstraintLayout>(R.id.clOnlineMembers).click {
            // Same connection guard as the topic room, but the options screen receives the
            // MILLIONAIRES room type.
            if (WsManager.getDefault()?.isWsConnected == true) {
                go("/message/chat_room_option") {
                    withString("CHAT_ROOM_GROUP_ID", imGroupId)
                    withString("CHAT_ROOM_TYPE", MessageRoomType.MILLIONAIRES.value)
                }
            } else {
                ToastUtils.textToast("loading...")
            }
        }
    }

    override fun joinGroup() {
        // Carries no group_id; the room type alone identifies the room.
        val content = "{\"type\":\"join_group\",\"group_type\":\"${MessageRoomType.MILLIONAIRES.value}\"}"
        WsManager.getDefault()?.sendMessage(content)
    }

    // Loads history messages older than the last loaded item
    override fun createRequest(): Flowable<HttpResult<List<ChatMessageViewEntity>>> {
        val lastId =
            if (dataList.isEmpty()) "" else dataList.last().item.historyId
        // The request passes only the paging cursor, with no group id.
        return ChatApiService.chat_api.getMillionaireChatRoomHistoryMessages(lastId = lastId)
    }

    /*
    * ====================================================================================================================
    * 金额提示
    * ====================================================================================================================
    */

    override fun initMoneyTip() {
        imgTipMoneyClose.click {
            llTipMoney.visible(false)
            // Hides the tip and records 1 under this fixed key.
            SharedPreferenceUtil.put("key_user_millionaire_chatroom_tip_config_(user_id)", 1)
        }
    }

    override fun showMoneyTip() {
        // The tip is hidden every time, regardless of the stored flag.
        llTipMoney.gone()
    }
}
