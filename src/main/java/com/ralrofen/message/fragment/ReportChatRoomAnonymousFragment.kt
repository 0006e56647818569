/*
 * Lets the user pick up to 20 messages from the anonymous chat room's history and hand their
 * history ids to a report screen. The picked ids live in itemSelectList, which initListView takes
 * from the activity-scoped view model's selectItemHistoryList. The item click handler adds and
 * removes ids there, processSelData re-marks newly loaded items from it, and checkDoneBtn enables
 * Done only while it holds at least one id. History is paged backwards from the last loaded item's
 * id. The room's group id comes from the socket manager, or from a per-user cached value when the
 * manager has none.
 */
package com.ralrofen.message.fragment

import android.widget.TextView

import androidx.fragment.app.activityViewModels

import com.blankj.utilcode.util.LogUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.entity.BooleanIntEntity
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.event.CloseReportEvent
import com.ralrofen.common.event.ReportChatRoomMsgEvent
import com.ralrofen.common.extend.keepOriginTextSize
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.result.HttpResult
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.libs.extend.addLinearItemDecoration
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.message.GetAnonymousChatNameManger
import com.ralrofen.message.R
import com.ralrofen.message.adapter.ReportChatRoomProviderMultiAdapter
import com.ralrofen.message.entity.ChatMessageViewEntity
import com.ralrofen.message.msgenum.MessageRoomType
import com.ralrofen.message.msgenum.MessageTypeEnum
import com.ralrofen.message.net.ChatApiService
import com.ralrofen.message.viewmodel.ReportChatRoomAnonymousViewModel
import com.ralrofen.message.viewmodel.ViewModelWithFlag

import io.reactivex.Flowable

import java.util.ArrayList

import ok.WsManager

/**
 *<pre>
 * 匿名聊天室
 *</pre>
 *
 */
class ReportChatRoomAnonymousFragment : BaseReportChatRoomFragment() {

    private val tvCancel by bind<TextView>(R.id.tvCancel)
    private val tvDone by bind<TextView>(R.id.tvDone)


    private val reportChatRoomAnonymousViewModel by activityViewModels<ReportChatRoomAnonymousViewModel>()

    /**
     * After initListView this is the same list object as the view model's value, so selections
     * made here stay visible through that view model within the activity.
     */
    private var itemSelectList: MutableList<String> = mutableListOf()
    private var chatRoomId = ""


    override var needRequestSuccessScrollBottom = false

    /**
     * Cache key is built from the current user's id and the anonymous room type, so each user has
     * a separate cached group id.
     */
    override var groupIdCacheKey: String =
        ("${UserManager.getInstance().user?.userId}_chat_room_${MessageRoomType.ANONYMOUS.value}")

    override val layoutResId get() = R.layout.fragment_report_chat_room_anonymous

    override fun initListView() {

        tvCancel.keepOriginTextSize(16f)
        tvDone.keepOriginTextSize(16f)

        // getGroupId also sets the room type, the send message type and the anonymous name as side
        // effects, so it must run before anything relies on them.
        imGroupId = getGroupId()

        chatRoomId = imGroupId

        // The !! throws if the view model holds no list yet.
        itemSelectList = reportChatRoomAnonymousViewModel.selectItemHistoryList.value!!

        checkDoneBtn()

        tvCancel.click {
            EventBusHelper.post(CloseReportEvent())
            requireActivity().finish()
        }
        tvDone.click {

            // The event carries the live list, while the route gets an ArrayList copy because
            // withStringArrayList needs that type; the activity finishes only in the navigation
            // success callback.
            EventBusHelper.post(ReportChatRoomMsgEvent(itemSelectList))
            go("/setting/report_chatroom", success = { requireActivity().finish() }) {
                withString("type_report", "13")
                withString("chatroom_ID", chatRoomId)
                withString("chatroom_title", string(R.string.label_anonymous_chat_room))
                withStringArrayList("itemSelectList", ArrayList(itemSelectList))
            }
        }
        rvList.addLinearItemDecoration(false, 24.dp2Px(), false, true)
    }

    override fun createAdapter(): BaseQuickAdapter<ViewModelWithFlag, BaseViewHolder> {
        val adapter = ReportChatRoomProviderMultiAdapter()
        adapter.setOnItemClickListener { adapter, _, position ->

            if (itemSelectList.contains(dataList[position].item.historyId)) {
                dataList[position].item.hasSelected = !dataList[position].item.hasSelected
                if ( !dataList[position].item.hasSelected) {
                    itemSelectList.remove( dataList[position].item.historyId)
                }

            } else {
                if (itemSelectList.size >= 20) { //最多只能20个

                    CustomAlertDialog(requireContext(), content = "Chat records can not be more than 20.", leftText = "CONTINUE", leftAction = {}).show();
                } else {
                    dataList[position].item.hasSelected = ! dataList[position].item.hasSelected
                    if (dataList[position].item.hasSelected) {
                        itemSelectList.add(dataList[position].item.historyId)
                    }
                }
            }
            // Redraws every row for the flag change, then re-evaluates the Done button.
            adapter.notifyDataSetChanged()
            checkDoneBtn()
        }
        return adapter
    }

    private fun checkDoneBtn() {
        if (itemSelectList.isEmpty()) {
            tvDone.isEnabled = false;
            tvDone.setTextColor(color(com.ralrofen.common.R.color.color_888888))
        } else {
            tvDone.isEnabled = true;
            tvDone.setTextColor(color(com.ralrofen.common.R.color.text_theme))
        }
    }

    override fun createRequest(): Flowable<HttpResult<List<ChatMessageViewEntity>>> {


        // An empty id asks for the first page; otherwise the last loaded item's id is sent as
        // beforeHistoryId, so older pages are expected at the end of dataList.
        val messageId = if (dataList.isEmpty()) "" else dataList.last().item.historyId
        return ChatApiService.chat_api.getAnonymousChatRoomHistoryMessages(beforeHistoryId = messageId)
    }

    override fun requestAccessProfile(profId: String, anonymousName: String, requestSuccess: (() -> Unit)?) {
        AnalysisHelper.logEvent("anonymous_chat_apply_view_profile_all")
        // The toast and the callback run only when the result is 1; any other result gives no
        // feedback.
        ChatApiService.chat_api.requestAccessProfile(profId, anonymousName).compose(RxUtil.ioMain()).compose(withLoading()).subscribe(
            HttpResultSubscriber<BooleanIntEntity>(
                onSuccess = {
                    if (it.result == 1) {
                        ToastUtils.textToast("REQUEST SENT.", toastLevel = ToastUtils.TOAST_LEVEL_SUCCESS)
                        requestSuccess?.invoke()
                    }
                },
                onError = {
                    ToastUtils.textToast(it.message)
                },
                onComplete = {}
            )
        )
    }

    override fun getGroupId(): String {
        setGroupRoomType(MessageRoomType.ANONYMOUS.value)
        setGroupSendMessageType(MessageTypeEnum.SAY_TO_ANONYMOUS_GROUP.value)

        GetAnonymousChatNameManger.getInstance().getAnonymousInfo { name, iconRes ->
            setChatRoomAnonymousName(name, iconRes)
        }


        // Uses the socket manager's id when it is non-empty; otherwise it reads the cached value
        // under groupIdCacheKey, defaulting to "". The log shows imGroupId before initListView
        // reassigns it.
        if (WsManager.getDefault()?.anonymousGroupId.isNullOrEmpty()) {
            LogUtils.eTag("WsManager:", "getGroupId():$roomGroupType:$imGroupId")

            return SharedPreferenceUtil.get(groupIdCacheKey, "")
        } else {
            return WsManager.getDefault()?.anonymousGroupId ?: ""
        }
    }

    override fun joinGroup() {
        // Raw JSON join request that names the anonymous room type.
        val msg = "{\"type\":\"join_group\",\"group_type\":\"${MessageRoomType.ANONYMOUS.value}\"}"
        WsManager.getDefault()?.sendMessage(msg)
    }

    override fun initInputHint() {
        val name = GetAnonymousChatNameManger.getInstance().anonymousName
        // The hint changes only when the anonymous name differs from the user's username;
        // goProfile is cleared in either case.
        if (name != UserManager.getInstance().user?.username) {
            etInput.hint = getInputHint(name)
        }
        goProfile = false
    }

    override fun getInputHint(name: String?): String {
        // A non-empty name gets a fixed anonymous tip, whatever the name is.
        return if (name.isNullOrEmpty()) {
            super.getInputHint(name)
        } else {
            getString(R.string.label_anonymous_input_tip)
        }
    }

    override fun processSelData(it: List<ViewModelWithFlag>): List<ViewModelWithFlag> {
        // Only the list is copied. The items are shared, so setting hasSelected marks the
        // originals too, and it only ever sets true, never clears.
        val newList = ArrayList(it)

        newList.forEachIndexed { index, viewModelWithFlag ->
            if ((viewModelWithFlag as ViewModelWithFlag).item.historyId in itemSelectList) {
                viewModelWithFlag.item.hasSelected = true
            }
        }

        return super.processSelData(newList)
    }

    override fun onSuccess(list: List<ChatMessageViewEntity>, pageNum: Int) {
        // Re-checks Done after each page because loaded items can restore an earlier selection.
        super.onSuccess(list, pageNum)
        checkDoneBtn()
    }
}
