/*
 * Shows the millionaire chat room's message history as a paged list where the user picks up to 20
 * messages to report. The room id comes from the websocket manager, or from a per-user cache if
 * the manager has none. Picks are stored as history ids in a list shared with the activity-scoped
 * view model. Each loaded page is marked from that list, and the list decides whether Done is
 * enabled. Done posts the picks and routes to the report screen; Cancel posts a close event and
 * finishes the activity.
 */
package com.ralrofen.message.fragment

import android.widget.TextView
import androidx.fragment.app.activityViewModels
import com.blankj.utilcode.util.LogUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.event.CloseReportEvent
import com.ralrofen.common.event.ReportChatRoomMsgEvent
import com.ralrofen.common.extend.keepOriginTextSize
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.result.HttpResult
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
import com.ralrofen.message.viewmodel.ReportChatRoomMillionaireViewModel
import com.ralrofen.message.viewmodel.ViewModelWithFlag
import io.reactivex.Flowable
import ok.WsManager

class ReportChatRoomMillionaireFragment : BaseReportChatRoomFragment() {
    override var needRequestSuccessScrollBottom: Boolean = false

    private var chatRoomId: String = ""
    /**
     * Joins the current user's id with the room type value, so each user keeps a separate cached
     * group id.
     */
    override var groupIdCacheKey: String =
        "${UserManager.instance.getUser()?.userId}_chat_room_${MessageRoomType.MILLIONAIRES.value}"

    override val layoutResId get(): Int = R.layout.fragment_report_chat_room_millionaire

    private val tvCancel: TextView by bind(R.id.tvCancel)
    private val tvDone: TextView by bind(R.id.tvDone)
    private val reportChatRoomMillionaireViewModel: ReportChatRoomMillionaireViewModel by activityViewModels()
    private var itemSelectList = mutableListOf<String>()

    override fun initListView() {
        tvCancel.keepOriginTextSize(16f)
        tvDone.keepOriginTextSize(16f)
        // getGroupId also sets the room type and send type on the base class as a side effect. The
        // id is kept in chatRoomId for the report arguments.
        imGroupId = (getGroupId())
        chatRoomId = imGroupId
        // The list is assigned, not copied, so selections edit the activity-scoped view model's list
        // directly. The !! throws if that list was never set.
        itemSelectList =
            reportChatRoomMillionaireViewModel.selectItemHistoryList.value!!

        checkDoneBtn()
        //close
        tvCancel.click {
            EventBusHelper.post(CloseReportEvent())
            requireActivity().finish()
        }
        //done
        tvDone.click {
            EventBusHelper.post(ReportChatRoomMsgEvent(itemSelectList))
            // The first lambda finishes this activity. The block after it fills in the arguments
            // the report screen reads.
            go("/setting/report_chatroom", null,
                {
                requireActivity().finish()
            })
            {
                withString("type_report", "13")
                withString("chatroom_ID", chatRoomId)
                withString("chatroom_title", string(R.string.label_laddies_chat_room))
                // ArrayList copies the ids, so later edits to the shared list do not reach the
                // arguments.
                withStringArrayList("itemSelectList", ArrayList(itemSelectList))
            }
        }
        rvList.addLinearItemDecoration(false, 24.dp2Px(), false, true)
    }

    override fun createAdapter(): BaseQuickAdapter<ViewModelWithFlag, BaseViewHolder> {
        val adapter = ReportChatRoomProviderMultiAdapter()
        // Tapping a picked row unpicks it and drops its id. Tapping an unpicked row picks it
        // unless 20 ids are already held. Example: with 20 picked, tapping a new row only shows
        // the limit dialog, while tapping a picked row brings the count to 19.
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
            // Every row is redrawn, even when the limit dialog left the data unchanged.
            _adapter.notifyDataSetChanged()
            checkDoneBtn()
        }
        return adapter
    }


    /**
     * Done is disabled and greyed while no id is picked, so a report cannot start empty. It runs
     * at start, after each tap and after each load.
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

    override fun getGroupId(): String {
        setGroupRoomType(MessageRoomType.MILLIONAIRES.value)
        setGroupSendMessageType(MessageTypeEnum.SAY_TO_GROUP.value)
        // The live id wins. If it is null or empty, the cached id is used, and an empty string
        // comes back when neither exists.
        return if (!WsManager.getDefault()?.getMillionaireGroupId().isNullOrEmpty()) {
            WsManager.getDefault()?.getMillionaireGroupId() ?: ""
        } else {
            LogUtils.eTag("WsManager:", "getGroupId():${roomGroupType}:${imGroupId}")
            SharedPreferenceUtil.get(groupIdCacheKey, "")
        }
    }

    override fun joinGroup() {
        // Asks over the websocket to join the millionaire room type's group. Nothing is sent if
        // there is no default manager.
        val jsonJoinGroup =
            "{\"type\":\"join_group\",\"group_type\":\"${MessageRoomType.MILLIONAIRES.value}\"}"
        WsManager.getDefault()?.sendMessage(jsonJoinGroup)
    }

    override fun createRequest(): Flowable<HttpResult<List<ChatMessageViewEntity>>> {
        // Cursor paging: the first request sends an empty page value, and each later one sends the
        // last loaded row's history id. Example: after rows a, b, c it sends c.
        val pageViewId = if (dataList.isEmpty()) "" else dataList.last().item.historyId
        return ChatApiService.chat_api.getMillionaireChatRoomHistoryMessages(page = pageViewId)
    }

    /**
     * The list is copied, but its items are shared, so flags set here stay on the entries passed
     * to the base. Only true is ever set, so earlier picks show as picked again when their page
     * reloads.
     */
    override fun processSelData(l: List<ViewModelWithFlag>): List<ViewModelWithFlag> {
        val newTempList: MutableList<ViewModelWithFlag> = l.toMutableList()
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
}
