/*
 * Lets the user pick up to 20 messages from the male chat room's history and passes them to the
 * report screen. initListView must run first: it resolves the group id and takes the id list from
 * the activity-scoped view model. The click handler, processSelData and checkDoneBtn then all read
 * or edit that one list. History pages are fetched backwards, using the last loaded id as the
 * cursor.
 */
package com.ralrofen.message.fragment

import android.widget.TextView
import androidx.fragment.app.activityViewModels
import com.blankj.utilcode.util.LogUtils
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.event.CloseReportEvent
import com.ralrofen.common.event.ReportChatRoomMsgEvent
import com.ralrofen.common.extend.keepOriginTextSize
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.router.go
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.libs.extend.addLinearItemDecoration
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.message.R
import com.ralrofen.message.adapter.ReportChatRoomProviderMultiAdapter
import com.ralrofen.message.entity.ChatMessageViewEntity
import com.ralrofen.message.msgenum.MessageRoomType
import com.ralrofen.message.msgenum.MessageTypeEnum
import com.ralrofen.message.net.ChatApiService
import com.ralrofen.message.viewmodel.ReportChatRoomMaleViewModel
import com.ralrofen.message.viewmodel.ViewModelWithFlag
import ok.WsManager

/**
 * 男性聊天室 举报 聊天内容 选择消息
 */
class ReportChatRoomMaleFragment: BaseReportChatRoomFragment() {

    override var needRequestSuccessScrollBottom: Boolean = false

    private var chatRoomId=""

    override val layoutResId: Int
        get() = R.layout.fragment_report_chat_room_male

    private val tvCancel by bind<TextView>(R.id.tvCancel)
    private val tvDone by bind<TextView>(R.id.tvDone)
    private val reportChatRoomMaleViewModel by activityViewModels<ReportChatRoomMaleViewModel>()


    //选中的历史消息 id 列表
    private var itemSelectList = mutableListOf<String>()

    /**
     * Key for the cached group id, built from the user id and the male room type; with no
     * signed-in user the prefix becomes the text "null".
     */
    override var groupIdCacheKey: String= UserManager.instance.user?.userId + "_" + "chat_room_" + MessageRoomType.MALE.value

    override fun initListView() {
        tvCancel.keepOriginTextSize(16f)
        tvDone.keepOriginTextSize(16f)
        // getGroupId also sets the room type and send-message type as side effects, so it runs
        // before anything reads them.
        imGroupId = (getGroupId())
        chatRoomId=imGroupId
        // Holds the view model's list object itself, not a copy, so the adds and removes below
        // change the shared list; !! throws if the view model holds no list.
        itemSelectList = reportChatRoomMaleViewModel.selectItemHistoryList.value!!
        checkDoneBtn()
        tvCancel.click {
            EventBusHelper.post(CloseReportEvent())
            requireActivity().finish()
        }

        tvDone.click {
            // Posts the selection on the event bus, then opens the report route with report type
            // "13", the room id, the room title and a copied ArrayList of ids; the activity is
            // finished from the lambda given to go.
            EventBusHelper.post(ReportChatRoomMsgEvent(itemSelectList))
            go("/setting/report_chatroom", null, {
                requireActivity().finish()
            }) {
                withString("type_report", "13")
                withString("chatroom_ID", chatRoomId)
                withString("chatroom_title", string(R.string.label_men_chat_room))
                withStringArrayList("itemSelectList", ArrayList(itemSelectList))
            }
        }
        rvList.addLinearItemDecoration(false, 24.dp2Px(), false, true)
    }
    override fun createAdapter() = ReportChatRoomProviderMultiAdapter().apply {
        setOnItemClickListener { adapter, view, position ->
            if (itemSelectList.contains(dataList[position].item.historyId)) {
                dataList[position].item.hasSelected = !dataList[position].item.hasSelected
                if (!dataList[position].item.hasSelected) {
                    itemSelectList.remove(dataList[position].item.historyId)
                }
            } else {
                // A new item while 20 are chosen only shows the dialog; neither the flag nor the
                // list changes, so a 21st pick is refused.
                if (itemSelectList.size >= 20) {
                    CustomAlertDialog(
                        requireContext(),
                        content = "Chat records can not be more than 20.",
                        leftText = "CONTINUE",
                        leftAction = {}
                    ).show()
                } else {
                    dataList[position].item.hasSelected = !dataList[position].item.hasSelected

                    if (dataList[position].item.hasSelected) {
                        itemSelectList.add(dataList[position].item.historyId)
                    }
                }
            }
            // The flags live on the item objects, so the whole list is redrawn.
            adapter.notifyDataSetChanged()
            checkDoneBtn()
        }
    }

    private fun checkDoneBtn() {
        if (itemSelectList.isNullOrEmpty()) {
            tvDone.isEnabled = false
            tvDone.setTextColor(color(com.ralrofen.common.R.color.color_888888))
        } else {
            tvDone.isEnabled = true
            tvDone.setTextColor(color(com.ralrofen.common.R.color.text_theme))
        }
    }


    override fun getGroupId(): String {
        setGroupRoomType(MessageRoomType.MALE.value)
        setGroupSendMessageType(MessageTypeEnum.SAY_TO_GROUP.value)
        // Prefers the socket manager's male group id; if that is null or empty, falls back to the
        // id cached under groupIdCacheKey, with "" as the default.
        if (WsManager.getDefault()?.maleGroupId.isNullOrEmpty()) {
            LogUtils.eTag("WsManager:",
                "getGroupId():${roomGroupType}:${imGroupId}")
            return SharedPreferenceUtil[groupIdCacheKey, ""]
        }
        return WsManager.getDefault()?.maleGroupId ?: ""
    }

    override fun joinGroup() {
        // Asks the socket server to join the group whose type is the male room value.
        val json =  "{\"type\":\"join_group\",\"group_type\":\"${MessageRoomType.MALE.value}\"}"
        WsManager.getDefault()?.sendMessage(json)
    }

    override fun createRequest() =
        if (dataList.isNullOrEmpty()) {
            ChatApiService.chat_api.getMaleChatRoomHistoryMessages(
                startId =  ""
            )
        } else {
            ChatApiService.chat_api.getMaleChatRoomHistoryMessages(
                startId =  dataList.last().item.historyId
            )
        }

    override fun processSelData(it: List<ViewModelWithFlag>):List<ViewModelWithFlag> {
        val newList= it.toList()
        // toList copies only the list, not the items, so hasSelected is set on the same messages
        // and ticks made before this page loaded reappear.
        for (x in newList){
            if (itemSelectList.contains(x.item.historyId)){
                x.item.hasSelected=true
            }
        }
        return super.processSelData(newList)
    }
    override fun onSuccess(list: List<ChatMessageViewEntity>, pageNum: Int) {
        super.onSuccess(list, pageNum)
        // Re-checks Done after each page load.
        checkDoneBtn()
    }
}
