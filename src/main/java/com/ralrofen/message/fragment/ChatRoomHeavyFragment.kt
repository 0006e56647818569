/*
 * Runs a topic chat room on top of ChatRoomCommonFragment. newInstance packs the room's details
 * into the fragment arguments, and getGroupId reads the room id back from them. joinGroup sends a
 * join_group JSON message over WsManager, and onDestroy sends the matching leave_group for the
 * same imGroupId. History pages come from a topic endpoint keyed by imGroupId and the last loaded
 * historyId. getSelfTopicInfo copies the room's title, description, cover and owner into fields,
 * and the more-dialog opens a report screen for the room.
 */
package com.ralrofen.message.fragment

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.SnackbarUtils
import com.ralrofen.common.data.entity.ChatRoomTopicListEntity
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.dialog.MoreDialog
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.result.HttpResult
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.message.R
import com.ralrofen.message.entity.ChatMessageViewEntity
import com.ralrofen.message.msgenum.MessageRoomType
import com.ralrofen.message.net.ChatApiService
import io.reactivex.Flowable
import ok.WsManager

class ChatRoomHeavyFragment : ChatRoomCommonFragment() {

    private var topicTitle = ""

    private var topicDescription = ""

    private var topiCoverId = ""

    private var topiOwnerId = ""

    /**
     * The key joins the current user's id with the TOPIC room type. For example, user "42" gives
     * "42_chat_room_" followed by the TOPIC value. With no logged-in user, Kotlin string
     * interpolation inserts the text "null".
     */
    override var groupIdCacheKey: String =
        "${UserManager.instance.user?.userId}_chat_room_${MessageRoomType.TOPIC.value}"

    companion object {

        /**
         * The room id is stored under CHAT_ROOM_GROUP_ID, which getGroupId reads back. The title
         * is stored under CHAT_ROOM_GROUP_TITLE, which showMoreDialog reads.
         */
        fun newInstance(entity: ChatRoomTopicListEntity) =
            ChatRoomHeavyFragment().also {
                it.arguments = Bundle().apply {
                    putString("CHAT_ROOM_GROUP_ID", entity.roomId)
                    putString("CHAT_ROOM_GROUP_TITLE", entity.title)
                    putString("CHAT_ROOM_TOPIC_COVER_ID", entity.coverId)
                    putString("CHAT_ROOM_TOPIC_DESCRIPTION", entity.description)
                    putString("CHAT_ROOM_TOPIC_OWNER_ID", entity.ownerId)
                }
            }
    }

    /**
     * Unlike the male and millionaire rooms, the id comes only from the arguments and never from
     * WsManager or the preference cache. A missing argument yields "". Every call also sets the
     * room type to TOPIC as a side effect.
     */
    override fun getGroupId(): String {
        setGroupRoomType(MessageRoomType.TOPIC.value)
        val groupId = arguments?.getString("CHAT_ROOM_GROUP_ID") ?: ""
        LogUtils.eTag("WsManager:", "getGroupId():$roomGroupType:$groupId")
        return groupId
    }

    override fun initListView() {
        super.initListView()

        // Hides the invite entry and turns the members bar into an online-members link, showing
        // the arrow in place of the icon.
        findViewById<View>(R.id.clInviteMembers).visible(false)
        findViewById<ConstraintLayout>(R.id.clOnlineMembers).visible()
        (findViewById<TextView>(R.id.titleOnline)).apply {
            text = string(R.string.label_online_members)
        }
        findViewById<View>(R.id.rightArrow).visible()
        findViewById<View>(R.id.icon).gone()

        findViewById<ConstraintLayout>(R.id.clOnlineMembers).click {
            // Navigation to the options screen only happens while the socket reports connected.
            // Otherwise the tap just shows a "loading..." toast.
            if (WsManager.getDefault()?.isWsConnected == true) {
                go("/message/chat_room_option") {
                    withString("CHAT_ROOM_GROUP_ID", imGroupId)
                    withString("CHAT_ROOM_TYPE", MessageRoomType.TOPIC.value)
                }
            } else {
                ToastUtils.textToast("loading...")
            }
        }
    }

    override fun initInputHint() {
        // getInputHint ignores its name argument, so the hint is always the same uppercased topic
        // string.
        etInput.hint = getInputHint("")
    }

    override fun getInputHint(name: String?): String {
        return string(com.ralrofen.common.R.string.hint_chat_room_topic_message_send).uppercase()
    }

    override fun joinGroup() {
        // The JSON is built with a string template, so imGroupId is inserted verbatim. Because of
        // the safe call, nothing is sent when WsManager.getDefault() returns null.
        val content = "{\"type\":\"join_group\",\"group_type\":\"topic\", \"group_id\":\"$imGroupId\"}"
        WsManager.getDefault()?.sendMessage(content)
    }

    override fun onDestroy() {
        super.onDestroy()

        // Mirrors joinGroup with leave_group. It runs after super.onDestroy, so it uses whatever
        // imGroupId holds at that point.
        val content = "{\"type\":\"leave_group\",\"group_type\":\"topic\", \"group_id\":\"$imGroupId\"}"

        WsManager.getDefault()?.sendMessage(content)
    }

    // Loads history messages older than the last loaded item
    override fun createRequest(): Flowable<HttpResult<List<ChatMessageViewEntity>>> {
        // Paging cursor: empty on the first load, otherwise the historyId of the last loaded item.
        val lastId = if (dataList.isEmpty()) "" else dataList.last().item.historyId
        // Topic history is scoped by imGroupId, whereas the male and millionaire requests pass
        // only the cursor.
        return ChatApiService.chat_api.getTopicChatRoomHistoryMessages(imGroupId, lastId = lastId)
    }

    /*
    * ===================================================================================================================================
    * 多人聊天室创建成功
    * ===================================================================================================================================
    */
    override fun showTopicRoomCreateSuccess() {
        // The dialog appears only when the opener set this flag to true; a missing flag counts as
        // false. The isAdded and activity checks keep a detached fragment from building the
        // dialog.
        if (arguments?.getBoolean("ENTER_CHAT_SELF_TOPIC_ROOM_FIRST_CREATE", false) == true) {
            if (isAdded) {
                activity?.let {
                    CustomAlertDialog(
                        it,
                        content = "Your request to create a chatroom has been submitted. We'll review it within one business day.",
                        rightText = "OK",
                        rightAction = { SnackbarUtils.dismiss() }
                    ).show()
                }
            }
        }
    }

    /*
    * ====================================================================================================================
    * MoreDialog
    * ====================================================================================================================
    */
    fun showMoreDialog() {
        // Read from the arguments before the dialog is built; it is "" when absent.
        val chatRoomTitle = arguments?.getString("CHAT_ROOM_GROUP_TITLE") ?: ""
        val item = MoreDialog.Item(com.ralrofen.common.R.drawable.ic_report, "REPORT CHATROOM MESSAGES")
        MoreDialog.Builder(requireContext()).addItem(
            Pair(item) {
                go("/message/chatRoomTopicReportHistory") {
                    withString("chatroom_title", chatRoomTitle)
                    // Calls getGroupId() rather than using imGroupId, which also sets the room
                    // type to TOPIC again.
                    withString("GROUP_ID", getGroupId())
                    // Scroll position and list height are forwarded as ints under these keys.
                    withInt("CHATROOM_CURRENT_SHOW_POSITION", currentScrollPosition)
                    withInt("CHATROOM_LIST_HEIGHT", rvListHeightFixOffset)
                }
            }
        ).cancelButton().build().show()
    }

    /*
    * ==========================================================================================================
    * 获取多人聊天室信息
    * ==========================================================================================================
    */
    override fun getSelfTopicInfo() {
        // RxUtil.ioMain() composes the request so that results reach the callbacks through
        // HttpResultSubscriber, which is bound to this fragment.
        ApiService.api.getCurrentSelfChatRoomTopics(imGroupId).compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(this,
                {
                    // Only the first element is used. An empty list leaves all four fields at
                    // their previous values, initially "".
                    if (it.isNotEmpty()) {
                        it[0].apply {
                            topicTitle = title
                            topicDescription = description
                            topiCoverId = coverId
                            topiOwnerId = ownerId
                        }
                    }
                },
                {
                    // On failure, the error's message is shown as a toast.
                    ToastUtils.textToast(it.message)
                }
            ))
    }
}
