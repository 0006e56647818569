/*
 * Specialises the shared chat room screen for topic rooms. The group id comes from the fragment
 * arguments, and the room is joined and left over the socket. History is paged backwards using the
 * oldest loaded message as the cursor. getSelfTopicInfo fills four topic fields. Those fields
 * decide whether editTopicRoom shows the owner menu (report, edit, dismiss) or the member menu
 * (report, quit), and they prefill the edit dialog. A successful quit or dismiss posts an event
 * and closes the host activity.
 */
package com.ralrofen.message.fragment

import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.SnackbarUtils
import com.ralrofen.common.R
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.dialog.MoreDialog
import com.ralrofen.common.event.TopicRoomDismissEvent
import com.ralrofen.common.event.TopicRoomQuitEvent
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.result.HttpResult
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.topicroom.ChatRoomCreateTopicDialog
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.message.activity.ChatRoomTopicDetailsActivity
import com.ralrofen.message.entity.ChatMessageViewEntity
import com.ralrofen.message.msgenum.MessageRoomType
import com.ralrofen.message.net.ChatApiService

import io.reactivex.Flowable

import ok.WsManager

class ChatRoomTopicDetailsFragment : ChatRoomCommonFragment() {

    /**
     * If no user is signed in, Kotlin's nullable string concatenation makes the key start with
     * "null", so that case shares one cache key.
     */
    override var groupIdCacheKey: String =
        UserManager.getInstance().user?.userId + "_chat_room_" + MessageRoomType.TOPIC.value

    /**
     * All four start empty and are only replaced by getSelfTopicInfo or a successful edit. While
     * empty, editTopic does nothing and the owner check fails.
     */
    private var topicTitle: String
    private var topicDescription: String
    private var topiCoverId: String
    private var topiOwnerId: String

    init {
        topicTitle = ""
        topicDescription = ""
        topiCoverId = ""
        topiOwnerId = ""
    }

    /**
     * Each call also sets the room type to topic as a side effect. A missing argument yields an
     * empty id.
     */
    override fun getGroupId(): String {
        setGroupRoomType(MessageRoomType.TOPIC.value)
        val id = arguments?.getString("CHAT_ROOM_GROUP_ID") ?: ""
        LogUtils.eTag("WsManager:", "getGroupId():${roomGroupType}:$id")
        return id
    }

    override fun initInputHint() {
        etInput.hint = getInputHint("")
    }

    /**
     * The name argument is ignored, so every caller gets the same uppercased hint.
     */
    override fun getInputHint(name: String?): String {
        return string(R.string.hint_chat_room_topic_message_send).uppercase()
    }

    /**
     * Paired with the leave_group message in onDestroy. Both use the current imGroupId, and
     * nothing is sent while WsManager has no default instance.
     */
    override fun joinGroup() {
        WsManager.getDefault()
            ?.sendMessage("{\"type\":\"join_group\",\"group_type\":\"topic\", \"group_id\":\"${imGroupId}\"}")
    }

    /**
     * super runs first, so the leave message goes out after the base teardown.
     */
    override fun onDestroy() {
        super.onDestroy()
        WsManager.getDefault()
            ?.sendMessage("{\"type\":\"leave_group\",\"group_type\":\"topic\", \"group_id\":\"${imGroupId}\"}")
    }

    /**
     * The first page is requested with an empty historyId. Later pages pass the historyId of the
     * last item in dataList as the cursor. For example, if the last loaded item has historyId
     * "h20", the next request asks for messages after "h20".
     */
    override fun createRequest(): Flowable<HttpResult<List<ChatMessageViewEntity>>> {
        return ChatApiService.chat_api.getTopicChatRoomHistoryMessages(
            groupId = imGroupId,
            historyId = if (dataList.isEmpty()) {
                ""
            } else {
                // Reads item.historyId of the last entry, so dataList must already hold the oldest
                // loaded message at its end.
                dataList.last().item.historyId
            }
        )
    }

    override fun showTopicRoomCreateSuccess() {
        // Shown only when the caller set this flag, and only while the fragment is attached and
        // has an activity.
        if (arguments?.getBoolean("ENTER_CHAT_SELF_TOPIC_ROOM_FIRST_CREATE", false) == true) {
            if (isAdded) {
                activity?.let {
                    CustomAlertDialog(
                        context = it,
                        content = "Your request to create a chatroom has been submitted. We'll review it within one business day.",
                        leftText = "OK",
                        leftAction = {
                            SnackbarUtils.dismiss()
                        }
                    ).show()
                }
            }
        }
    }

    /**
     * 编辑本人的话题房间[图标，标题，简介]
     * 或者是退出话题
     */
    /** Whether the signed-in user is the owner of this topic room. */
    private fun getIsTopicRoomOwner(): Boolean = topiOwnerId == UserManager.instance.user?.userId

    /**
     * Until getSelfTopicInfo has filled topiOwnerId, the owner id is empty, so even the real owner
     * gets the member menu.
     */
    fun editTopicRoom() {
        if (getIsTopicRoomOwner()) {
            showEditOrDismissDialog()
        } else {
            showQuitDialog()
        }
    }

    /**
     * The report entry forwards the title, the group id, the current scroll position and the list
     * height to the report history page. The owner menu builds the same entry.
     */
    private fun showQuitDialog() {
        val title = arguments?.getString("CHAT_ROOM_GROUP_TITLE") ?: ""
        MoreDialog.Builder(requireContext())
            .addItem(
                MoreDialog.Item(R.drawable.ic_report, "REPORT CHATROOM MESSAGES") to {
                    go("/message/chatRoomTopicReportHistory") {
                        withString("chatroom_title", title)
                        withString("GROUP_ID", getGroupId())
                        withInt("CHATROOM_CURRENT_SHOW_POSITION", currentScrollPosition)
                        withInt("CHATROOM_LIST_HEIGHT", rvListHeightFixOffset)
                    }
                }
            )
            .addItem(
                MoreDialog.Item(R.drawable.ic_block, "QUIT CHATROOM") to {
                    // Tapping outside does not cancel this dialog. On success, TopicRoomQuitEvent
                    // carries the room id and the activity finishes. On failure, the server
                    // message is toasted and the screen stays open.
                    CustomAlertDialog(
                        requireContext(),
                        content = string(R.string.quit_this_topic_chatroom),
                        leftText = string(R.string.label_cancel),
                        rightText = string(R.string.label_YES),
                        canceledOutSide = false,
                        leftAction = {},
                        rightAction = {
                            ApiService.getApi()
                                .quitTopicRoom(imGroupId)
                                .compose(RxUtil.ioMain())
                                .compose(withLoading())
                                .subscribe(
                                    HttpResultSubscriber(
                                        this@ChatRoomTopicDetailsFragment,
                                        onSuccess = {
                                            EventBusHelper.post(TopicRoomQuitEvent(imGroupId))
                                            activity?.finish()
                                        },
                                        onError = {
                                            ToastUtils.textToast(it.message)
                                        }
                                    )
                                )
                        }).show()
                }
            )
            .cancelButton()
            .build()
            .show()
    }


    /**
     * Owner-only menu, reached from editTopicRoom when getIsTopicRoomOwner is true.
     */
    private fun showEditOrDismissDialog() {
        val title = arguments?.getString("CHAT_ROOM_GROUP_TITLE") ?: ""
        MoreDialog.Builder(requireContext())
            .addItem(
                MoreDialog.Item(R.drawable.ic_report, "REPORT CHATROOM MESSAGES") to {
                    go("/message/chatRoomTopicReportHistory") {
                        withString("chatroom_title", title)
                        withString("GROUP_ID", getGroupId())
                        withInt("CHATROOM_CURRENT_SHOW_POSITION", currentScrollPosition)
                        withInt("CHATROOM_LIST_HEIGHT", rvListHeightFixOffset)
                    }
                }
            )
            .addItem(
                MoreDialog.Item(R.drawable.ic_block, "EDIT CHATROOM") to {
                    editTopic()
                }
            )
            .addItem(
                MoreDialog.Item(R.drawable.ic_block, "DISMISS CHATROOM") to {
                    showDismissTopicDialog()
                }
            )
            .cancelButton()
            .build()
            .show()

    }


    /**
     * A missing title or description means the topic info has not loaded yet. In that case the
     * edit dialog is silently not opened.
     */
    private fun editTopic() {
        if (topicTitle.isEmpty() || topicDescription.isEmpty()) {
            return
        }
        // On success, the host's centre title is updated only when the host is
        // ChatRoomTopicDetailsActivity. The local fields are also updated so the next edit
        // prefills the new values. The owner id is left unchanged.
        ChatRoomCreateTopicDialog(context = requireContext(),
            lifecycleOwner = this,
            oldTitle = topicTitle,
            oldDescription = topicDescription,
            oldCoverId = topiCoverId,
            oldRoomId = imGroupId,
            oldOwnerId = topiOwnerId,
            createTopicSuccess = {
                if (activity is ChatRoomTopicDetailsActivity) {
                    (activity as ChatRoomTopicDetailsActivity).setCenterTitle(it.title)
                }
                topicTitle = it.title
                topicDescription = it.description
                topiCoverId = it.coverId
            }
        ).show()
    }

    /**
     * Mirrors the quit flow. On success, TopicRoomDismissEvent is posted with the room id and the
     * activity finishes. On error, a toast is shown.
     */
    private fun showDismissTopicDialog() {
        CustomAlertDialog(
            context = requireContext(),
            title = string(R.string.sure_dismiss_this_topic_chatroom),
            content = string(R.string.content_dismiss_topic),
            leftText = "CANCEL",
            leftBtnColor = R.color.color_666666,
            rightText = "DISMISS",
            rightBtnColor = R.color.text_theme,
            rightAction = {
                ApiService.getApi().dismissTopicRoom(imGroupId).compose(RxUtil.ioMain())
                    .compose(withLoading()).subscribe(
                        HttpResultSubscriber(this,
                            onSuccess = {
                                EventBusHelper.post(TopicRoomDismissEvent(imGroupId))
                                activity?.finish()
                            },
                            onError = {
                                ToastUtils.textToast(it.message)
                            })
                    )
            }).show()
    }

    /**
     * The request runs on the io scheduler and its result is handled on the main thread through
     * RxUtil.ioMain.
     */
    override fun getSelfTopicInfo() {
        ApiService.getApi().getCurrentSelfChatRoomTopics(imGroupId)
            .compose(RxUtil.ioMain())
            .subscribe(
                HttpResultSubscriber(this,
                    onSuccess = {
                        if (it.isNotEmpty()) {
                            // Only the first entry of the returned list is used. An empty list
                            // leaves the previous values, empty at first, in place.
                            val entity = it.first()
                            topicTitle = entity.title
                            topicDescription = entity.description
                            topiCoverId = entity.coverId
                            // Storing the owner id here is what later lets editTopicRoom recognise
                            // the owner.
                            topiOwnerId = entity.ownerId
                        }
                    },
                    onError = {
                        ToastUtils.textToast(it.message)
                    })

            )
    }
}
