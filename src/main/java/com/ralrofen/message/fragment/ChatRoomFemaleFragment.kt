/*
 * Female variant of the public room: the base fragment's initView and socket callbacks call
 * getGroupId and joinGroup here, sendGroupMessage reads the room and send types that getGroupId
 * sets, and paging reaches createRequest and onSuccess through the base's httpRequest.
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

/**
 * Female chat room. The group id comes from WsManager or the cached value, the join names only the
 * type, and history is filtered to female senders.
 */
class ChatRoomFemaleFragment : ChatRoomCommonFragment() {

    /**
     * Per-user key kept apart from the common room's, so each room caches its own id; a user id of
     * 42 gives 42_chat_room_female.
     */
    override var groupIdCacheKey: String =
        "${UserManager.instance.user?.userId}_chat_room_${MessageRoomType.FEMALE.value}"

    override fun getGroupId(): String {
        // Set on every call so later sends go out typed for this room, even after the base
        // constructor or another room set them.
        setGroupRoomType(MessageRoomType.FEMALE.value)
        setGroupSendMessageType(MessageTypeEnum.SAY_TO_GROUP.value)
        return if (WsManager.getDefault()?.femaleGroupId.isNullOrEmpty()) {
            // imGroupId here is still the value from before this call.
            LogUtils.eTag("WsManager:", "getGroupId():$roomGroupType:$imGroupId")
            SharedPreferenceUtil.get(groupIdCacheKey, "")
        } else {
            WsManager.getDefault()?.femaleGroupId ?: ""
        }
    }

    override fun joinGroup() {
        val content = "{\"type\":\"join_group\",\"group_type\":\"${MessageRoomType.FEMALE.value}\"}"
        WsManager.getDefault()?.sendMessage(content)
    }

    // Loads history messages older than the last loaded item
    override fun createRequest(): Flowable<HttpResult<List<ChatMessageViewEntity>>> {
        // Older pages are appended, so the last row is the oldest one loaded; with no rows yet the
        // request starts from an empty id.
        val lastId = if (dataList.isEmpty()) "" else dataList.last().item.historyId
        return ChatApiService.chat_api.getFemaleChatRoomHistoryMessages(lastMessageId = lastId)
    }

    override val layoutResId get(): Int {
        return R.layout.fragment_female_chat_room
    }

    override fun initMoneyTip() {
        imgTipMoneyClose.click {
            llTipMoney.visible(false)
            // Records that the tip was closed.
            SharedPreferenceUtil.put("key_user_woman_chatroom_tip_config_(user_id)", 1)
        }
    }

    override fun showMoneyTip() {
        // Runs after initMoneyTip in the base initView, so the tip starts hidden in this room.
        llTipMoney.gone()
    }

    /**
     * Filtering before super keeps the base's first-page replace and scroll-to-newest.
     */
    override fun onSuccess(list: List<ChatMessageViewEntity>, pageNum: Int) {
        // Only messages whose sender gender passes isFemale reach the list.
        super.onSuccess(list.filter { TypeConfig.instance.isFemale(it.sender.profile.gender) }, pageNum)
    }
}
