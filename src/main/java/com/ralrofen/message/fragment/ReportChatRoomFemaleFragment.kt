/*
 * Lets the user pick up to 20 messages from the female chat room history to report. Pages of
 * history come from the chat API, and the chosen message history ids are tracked in
 * itemSelectList, which is taken from the activity-scoped view model. Item taps update that list
 * and each item's hasSelected flag, then refresh the Done button. Done posts the selection and
 * opens the report screen. Cancel posts a close event and finishes the activity.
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
import com.ralrofen.message.viewmodel.ReportChatRoomFemaleViewModel
import com.ralrofen.message.viewmodel.ViewModelWithFlag
import io.reactivex.Flowable
import ok.WsManager

class ReportChatRoomFemaleFragment :
  BaseReportChatRoomFragment() {

  override var needRequestSuccessScrollBottom: Boolean = false

  /**
   * Set from the resolved group id in initListView and sent to the report screen as chatroom_ID.
   */
  private var chatRoomId = ""

  private val tvCancel: TextView by bind(R.id.tvCancel)
  private val tvDone: TextView by bind(R.id.tvDone)

  private val reportChatRoomFemaleViewModel: ReportChatRoomFemaleViewModel by activityViewModels()

  /**
   * Holds history ids, not list positions, so a selection still matches its items after more pages
   * load.
   */
  private var itemSelectList: MutableList<String> = ArrayList()

  /**
   * The user id is put into a string template, so a missing user gives a key starting with "null".
   */
  override var groupIdCacheKey: String =
    "${UserManager.getInstance().user?.userId}_chat_room_${MessageRoomType.FEMALE.value}"

  override val layoutResId: Int
    get() = R.layout.fragment_report_chat_room_female

  override fun initListView() {
    tvCancel.keepOriginTextSize(16f)
    tvDone.keepOriginTextSize(16f)

    imGroupId = getGroupId()
    chatRoomId = imGroupId

    // Uses the view model's list so selections made earlier in this activity carry over; throws if
    // that value is null.
    itemSelectList = reportChatRoomFemaleViewModel.selectItemHistoryList.value!!

    checkDoneBtn()

    tvCancel.click {
      EventBusHelper.post(CloseReportEvent())

      requireActivity().finish()
    }

    tvDone.click {
      EventBusHelper.post(ReportChatRoomMsgEvent(itemSelectList))
      // The activity finishes only in the navigation success callback, so a failed route leaves
      // this screen open.
      go("/setting/report_chatroom", success = {
        requireActivity().finish()
      }) {
        withString("type_report", "13")
        withString("chatroom_ID", chatRoomId)
        withString("chatroom_title", string(R.string.label_laddies_chat_room))
        withStringArrayList("itemSelectList", ArrayList(itemSelectList))
      }
    }

    rvList.addLinearItemDecoration(false, 24.dp2Px(), false, true)
  }

  override fun createAdapter(): BaseQuickAdapter<ViewModelWithFlag, BaseViewHolder> =
    ReportChatRoomProviderMultiAdapter().apply {
      // Items already in the list only toggle and are removed when deselected; new items are
      // refused once 20 are held, and otherwise toggle and are added when selected.
      setOnItemClickListener { _, _, i ->
        if (itemSelectList.contains(dataList[i].item.historyId)) {
          dataList[i].item.hasSelected = !dataList[i].item.hasSelected

          if (!dataList[i].item.hasSelected) {
            itemSelectList.remove(dataList[i].item.historyId)
          }

        } else if (itemSelectList.size >= 20) {
          CustomAlertDialog(
            context = requireContext(),
            leftText = "CONTINUE",
            content = "Chat records can not be more than 20.",
            rightAction = {
            },
          ).show()

        } else {
          dataList[i].item.hasSelected = !dataList[i].item.hasSelected

          if (dataList[i].item.hasSelected) {
            itemSelectList.add(dataList[i].item.historyId)
          }
        }
        notifyDataSetChanged()
        checkDoneBtn()
      }
    }

  /**
   * Runs after setup, after each tap and after each loaded page, so Done is enabled only while at
   * least one id is selected.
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
   * Sets the room type and send type as side effects, then prefers the live socket group id and
   * falls back to the id cached under groupIdCacheKey, or "" if neither exists.
   */
  override fun getGroupId(): String {
    setGroupRoomType(MessageRoomType.FEMALE.value)
    groupSendMessageType = MessageTypeEnum.SAY_TO_GROUP.value
    return if (WsManager.getDefault()?.femaleGroupId.isNullOrEmpty()) {
      LogUtils.eTag("WsManager:", "getGroupId():$roomGroupType:$imGroupId")
      SharedPreferenceUtil.get(groupIdCacheKey, "")
    } else {
      WsManager.getDefault()?.femaleGroupId ?: ""
    }
  }

  override fun joinGroup() {
    //加入群
    val content =
      """{"type":"join_group","group_type":"${MessageRoomType.FEMALE.value}"}"""
    // Does nothing when there is no default socket manager, because of the safe call.
    WsManager.getDefault()?.sendMessage(content)
  }

  override fun createRequest(): Flowable<HttpResult<List<ChatMessageViewEntity>>> {
    // Pagination cursor: the first page sends "", and later pages send the historyId of the last
    // loaded item.
    val lastPaginationTsStr =
      if (dataList.isEmpty()) {
        ""
      } else {
        dataList.last().item.historyId
      }
    return ChatApiService.chat_api
      .getFemaleChatRoomHistoryMessages(lastMessageId = lastPaginationTsStr)
  }

  /**
   * Re-marks loaded items whose ids are already selected, so checkmarks come back on reloaded or
   * newly fetched pages.
   */
  override fun processSelData(it: List<ViewModelWithFlag>): List<ViewModelWithFlag> {
    val list = ArrayList(it)
    list.forEachIndexed { _, multipleEntity ->
      if (itemSelectList.contains(multipleEntity.item.historyId)) {
        multipleEntity.item.hasSelected = true
      }
    }
    return super.processSelData(list)
  }

  override fun onSuccess(list: List<ChatMessageViewEntity>, pageNum: Int) {
    super.onSuccess(list, pageNum)
    checkDoneBtn()
  }

}
