/*
 * Runs the male chat room. Its group id comes from WsManager's maleGroupId, falling back to the
 * per-user cached id. join_group carries only the room type, and history is paged by the last
 * historyId without any group id. onSuccess drops every message whose sender TypeConfig does not
 * class as male before passing the page to super. The money tip is always hidden, and its close
 * button stores a flag in preferences.
 */
package com.ralrofen.message.fragment

import com.blankj.utilcode.util.LogUtils
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.result.HttpResult
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.visible
import com.ralrofen.message.R
import com.ralrofen.message.entity.ChatMessageViewEntity
import com.ralrofen.message.msgenum.MessageRoomType
import com.ralrofen.message.msgenum.MessageTypeEnum
import com.ralrofen.message.net.ChatApiService
import io.reactivex.Flowable
import ok.WsManager

class ChatRoomMaleFragment : ChatRoomCommonFragment() {

    override var groupIdCacheKey: String =
        "${UserManager.instance.user?.userId}_chat_room_${MessageRoomType.MALE.value}"

    /**
     * Each call sets the room type and the default send type before resolving the id.
     */
    override fun getGroupId(): String {
        setGroupRoomType(MessageRoomType.MALE.value)
        // 默认发送群聊消息
        setGroupSendMessageType(MessageTypeEnum.SAY_TO_GROUP.value)
        // The live socket id is preferred. When it is null or empty, the id stored under
        // groupIdCacheKey is used, or "" if none was stored. The log prints the current imGroupId,
        // not the value being returned.
        return if (WsManager.getDefault()?.maleGroupId.isNullOrEmpty()) {
            LogUtils.eTag("WsManager:", "getGroupId():$roomGroupType:$imGroupId")
            SharedPreferenceUtil.get(groupIdCacheKey, "")
        } else {
            WsManager.getDefault()?.maleGroupId ?: ""
        }
    }

    override fun joinGroup() {
        // Only the room type is sent, with no group_id, unlike the topic room.
        val content = "{\"type\":\"join_group\",\"group_type\":\"${MessageRoomType.MALE.value}\"}"
        WsManager.getDefault()?.sendMessage(content)
    }

    // Loads history messages older than the last loaded item
    override fun createRequest(): Flowable<HttpResult<List<ChatMessageViewEntity>>> {
        val lastId =
            if (dataList.isEmpty()) "" else dataList.last().item.historyId
        // No group id is passed; the request is keyed by the cursor alone.
        return ChatApiService.chat_api.getMaleChatRoomHistoryMessages(lastId = lastId)
    }

    override val layoutResId get(): Int {
        // The male room supplies its own layout resource.
        return R.layout.fragment_male_chat_room
    }

    /*
    * ====================================================================================================================
    * Chat 提示
    * ====================================================================================================================
    */
    override fun initMoneyTip() {
        imgTipMoneyClose.click {
            llTipMoney.visible(false)
            // Closing hides the tip and stores 1 under this fixed preference key.
            SharedPreferenceUtil.put("key_user_man_chatroom_tip_config_(user_id)", 1)
        }
    }

    override fun showMoneyTip() {
        // Always hides the tip, whatever the stored flag holds.
        llTipMoney.gone()
    }

    override fun onSuccess(
        list: List<ChatMessageViewEntity>, pageNum: Int
    ) {
        // pageNum is passed on unchanged even when the filter shrinks the page. For example, a
        // page of 20 with 5 non-male senders delivers 15 items under the same pageNum.
        super.onSuccess(list.filter { TypeConfig.instance.isMale(it.sender.profile.gender) }, pageNum)
    }
}
