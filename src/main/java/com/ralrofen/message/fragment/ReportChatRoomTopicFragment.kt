/*
 * Shows one topic chat room's message history as a paged list where the user picks up to 20
 * messages to report. The room id and title come from fragment arguments, and the id is sent with
 * every history request. Picks are stored as history ids in a list shared with the activity-scoped
 * view model. Each loaded page is marked from that list, and the list decides whether Done is
 * enabled. Done posts the picks and routes to the report screen with the room id and original
 * title; Cancel posts a close event and finishes the activity.
 */
package com.ralrofen.message.fragment

import android.widget.TextView
import androidx.fragment.app.activityViewModels
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.event.CloseReportEvent
import com.ralrofen.common.event.ReportChatRoomMsgEvent
import com.ralrofen.common.extend.keepOriginTextSize
import com.ralrofen.common.net.result.HttpResult
import com.ralrofen.common.router.go
import com.ralrofen.libs.extend.addLinearItemDecoration
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.message.R
import com.ralrofen.message.adapter.ReportChatRoomProviderMultiAdapter
import com.ralrofen.message.entity.ChatMessageViewEntity
import com.ralrofen.message.net.ChatApiService
import com.ralrofen.message.viewmodel.ReportChatRoomTopicViewModel
import com.ralrofen.message.viewmodel.ViewModelWithFlag
import io.reactivex.Flowable

class ReportChatRoomTopicFragment : BaseReportChatRoomFragment() {
    override var needRequestSuccessScrollBottom: Boolean = false
    override val layoutResId get(): Int = R.layout.fragment_report_chat_room_topic

    private val tvCancel: TextView by bind(R.id.tvCancel)
    private val tvDone: TextView by bind(R.id.tvDone)
    private val reportChatRoomTopicViewModel: ReportChatRoomTopicViewModel by activityViewModels()
    private var itemSelectList = mutableListOf<String>()
    private val tvCharRoomName: TextView by bind(R.id.tvRoomTitle)
    private var chatRoomTitle = ""
    private var chatRoomId = ""

    override fun initListView() {
        tvCancel.keepOriginTextSize(16f)
        tvDone.keepOriginTextSize(16f)
        // Missing arguments become empty strings, so the label and the requests then carry an
        // empty value.
        chatRoomTitle = arguments?.getString("chatroom_title") ?: ""
        chatRoomId = arguments?.getString("GROUP_ID") ?: ""
        // The base class's group id is taken straight from the arguments.
        imGroupId = (chatRoomId)
        // The list is assigned, not copied, so picks edit the activity-scoped view model's list. The
        // !! throws if it was never set.
        itemSelectList =
            reportChatRoomTopicViewModel.selectItemHistoryList.value!!
        checkDoneBtn()
        //close
        tvCancel.click {
            EventBusHelper.post(CloseReportEvent())
            requireActivity().finish()
        }
        //done
        tvDone.click {
            EventBusHelper.post(ReportChatRoomMsgEvent(itemSelectList))
            // The first lambda finishes this activity. The block after it fills in the report
            // arguments, with the ids copied into a new ArrayList.
            go("/setting/report_chatroom", null,
                {
                    requireActivity().finish()
                })
            {
                withString("type_report", "13")
                withString("chatroom_ID", chatRoomId)
                withStringArrayList("itemSelectList", ArrayList(itemSelectList))
                withString("chatroom_title", chatRoomTitle)
            }
        }
        // Only the displayed title is cleaned; the report keeps the original one
        var title = chatRoomTitle
        // Removes newline characters first, then turns each run of two or more whitespace
        // characters into one space. Example: "Fun", a line break, then "  Room" becomes "Fun
        // Room", then "Fun Room".
        title = title.replace("\\n".toRegex(), "")
        title = title.replace("\\s{2,}".toRegex(), " ")
        title = title.replace("(?m)^\\s*$(\\n|\\r\\n)".toRegex(), "")
        tvCharRoomName.text = "${title}"
        rvList.addLinearItemDecoration(false, 24.dp2Px(), false, true)
    }

    override fun createAdapter(): BaseQuickAdapter<ViewModelWithFlag, BaseViewHolder> {
        val adapter = ReportChatRoomProviderMultiAdapter()

        // Tapping a picked row unpicks it and drops its id. Tapping an unpicked row picks it
        // unless 20 ids are held; in that case only the limit dialog appears. Either way, all rows
        // are redrawn and Done is rechecked.
        adapter.setOnItemClickListener { _adapter, _, position ->
            //选择
            if (itemSelectList.contains(dataList[position].item.historyId)) {
                dataList[position].item.hasSelected = !dataList[position].item.hasSelected
                if (!dataList[position].item.hasSelected) {
                    itemSelectList.remove(dataList[position].item.historyId)
                }
            } else {
                if (itemSelectList.size >= 20) {
                    CustomAlertDialog(
                        context = requireContext(),
                        rightText = "CONTINUE",
                        content = "Chat records can not be more than 20.",
                        rightAction = {}).show()
                } else {
                    dataList[position].item.hasSelected = !dataList[position].item.hasSelected
                    if (dataList[position].item.hasSelected) {
                        itemSelectList.add(dataList[position].item.historyId)
                    }
                }

            }
            _adapter.notifyDataSetChanged()

            checkDoneBtn()
        }

        return adapter
    }


    /**
     * Done is disabled and greyed while nothing is picked. It runs at start, after each tap and
     * after each load.
     */
    private fun checkDoneBtn() {
        if (itemSelectList.isEmpty()) {
            tvDone.isEnabled = false
            tvDone.setTextColor(color(com.ralrofen.common.R.color.color_888888))
        } else {
            tvDone.isEnabled = true
            tvDone.setTextColor(color(com.ralrofen.common.R.color.text_theme))
        }
    }

    /**
     * Items are shared with the input list, so setting the flag marks the real entries. Ids picked
     * earlier show as picked again when their page reloads.
     */
    override fun processSelData(it: List<ViewModelWithFlag>): List<ViewModelWithFlag> {
        val newTempList: MutableList<ViewModelWithFlag> = it.toMutableList()
        newTempList.forEach { item ->
            if (itemSelectList.contains(item.item.historyId)) {
                item.item.hasSelected = true
            }
        }

        return super.processSelData(newTempList)
    }

    override fun onSuccess(list: List<ChatMessageViewEntity>, pageNum: Int) {
        super.onSuccess(list, pageNum)
        checkDoneBtn()
    }

    override fun createRequest(): Flowable<HttpResult<List<ChatMessageViewEntity>>> {
        val pageViewId = if (dataList.isEmpty()) "" else dataList.last().item.historyId
        // The first request sends an empty page value, and later ones send the last loaded row's
        // history id, always with this room's id.
        return ChatApiService.chat_api.getTopicChatRoomHistoryMessages(page = pageViewId, groupId = chatRoomId)
    }


}
