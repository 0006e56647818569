/*
 * Runs the same report-selection flow for the ordinary chat room: up to 20 history messages are
 * ticked and passed to the report screen. initListView resolves the group id, starts the chat-room
 * view model only when an id is found, and adopts the activity view model's id list. The click
 * handler, processSelData and checkDoneBtn then share that list. The group id comes from the
 * socket manager's general groupId, with a cached fallback.
 */
package com.ralrofen.message.fragment

import android.widget.TextView
import androidx.fragment.app.activityViewModels
import com.blankj.utilcode.util.LogUtils
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.event.CloseReportEvent
import com.ralrofen.common.event.ReportChatRoomMsgEvent
import com.ralrofen.common.extend.keepOriginTextSize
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
import com.ralrofen.message.net.ChatApiService
import com.ralrofen.message.viewmodel.ReportChatRoomMessageViewModel
import com.ralrofen.message.viewmodel.ViewModelWithFlag
import ok.WsManager

/**
 * 普通聊天室 举报 聊天内容 选择消息
 */
class ReportChatRoomMessageFragment: BaseReportChatRoomFragment() {

    override var needRequestSuccessScrollBottom: Boolean = false

    private var chatRoomId = ""

    override val layoutResId: Int
        get() = R.layout.fragment_report_chat_room_message

    private val tvCancel by bind<TextView>(R.id.tvCancel)
    private val tvDone by bind<TextView>(R.id.tvDone)
    private val reportChatRoomMessageViewModel by activityViewModels<ReportChatRoomMessageViewModel>()

    //选中的历史消息 id 列表
    private var itemSelectList = mutableListOf<String>()

    override fun initListView() {
        tvCancel.keepOriginTextSize(16f)
        tvDone.keepOriginTextSize(16f)

        imGroupId = (getGroupId())
        chatRoomId=imGroupId


        // With no id from either the socket manager or the cache, initChatRoomViewModel is
        // skipped.
        if (imGroupId.isNotEmpty()){
            initChatRoomViewModel()
        }

        // Takes the view model's list object itself, so every edit below lands in the shared list;
        // !! throws if none is held.
        itemSelectList = reportChatRoomMessageViewModel.selectItemHistoryList.value!!
        checkDoneBtn()
        tvCancel.click {
            EventBusHelper.post(CloseReportEvent())
            requireActivity().finish()
        }

        tvDone.click {
            // Sends the ids on the event bus, then routes to the report screen with a copied
            // ArrayList and the ordinary-room title; finishing the activity is left to the lambda
            // given to go.
            EventBusHelper.post(ReportChatRoomMsgEvent(itemSelectList))
            go("/setting/report_chatroom", null, {
                requireActivity().finish()
            }) {
                withString("type_report", "13")
                withString("chatroom_ID", chatRoomId)
                withString("chatroom_title", string(R.string.label_chat_room))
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
                // Past 20 chosen, a new pick only brings up the dialog and leaves both the flag
                // and the list as they were.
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
            // Redraws all rows, since any item's flag may have changed.
            adapter.notifyDataSetChanged()
            checkDoneBtn()
        }
    }

    private fun checkDoneBtn() {
        // Done stays disabled and grey while nothing is chosen.
        if (itemSelectList.isNullOrEmpty()) {
            tvDone.isEnabled = false
            tvDone.setTextColor(color(com.ralrofen.common.R.color.color_888888))
        } else {
            tvDone.isEnabled = true
            tvDone.setTextColor(color(com.ralrofen.common.R.color.text_theme))
        }
    }

    override fun processSelData(it: List<ViewModelWithFlag>):List<ViewModelWithFlag> {
        // The copy shares its item objects with the incoming page, so marking them here restores
        // earlier ticks on reloaded messages.
        val newList = it.toList()
        for (x in newList){
            if (itemSelectList.contains(x.item.historyId)){
                x.item.hasSelected=true
            }
        }
        return super.processSelData(newList)
    }

    override fun onSuccess(list: List<ChatMessageViewEntity>, pageNum: Int) {
        super.onSuccess(list, pageNum)
        checkDoneBtn()
    }

    override fun createRequest() =
        if (dataList.isNullOrEmpty()) {
            ChatApiService.chat_api.historyChatRoomMessages(
                startId = ""
            )
        } else {
            ChatApiService.chat_api.historyChatRoomMessages(
                startId = dataList.last().item.historyId
            )
        }

    override fun getGroupId(): String {
        // This method does not set roomGroupType, so the log shows whatever value it already
        // holds.
        LogUtils.eTag("WsManager:",
            "getGroupId():${roomGroupType}:${WsManager.getDefault()?.groupId?:""}")
        // When the socket manager has no group id, the value cached under groupIdCacheKey is
        // returned instead, defaulting to "".
        if (WsManager.getDefault()?.groupId.isNullOrEmpty()) {
            LogUtils.eTag("WsManager:",
                "getGroupId():${roomGroupType}:${SharedPreferenceUtil[groupIdCacheKey, ""]}")
            return SharedPreferenceUtil[groupIdCacheKey, ""]
        }
        return WsManager.getDefault()?.groupId ?: ""
    }
}
