/*
 * Shows one page at a time of a conversation's message history in a bottom-anchored list. The
 * history request is sent with report set to 1. The user ticks up to 20 messages, each by its
 * historyId. DONE posts the ticked ids in a ReportHistorySelectEvent and finishes the activity.
 * createRequest builds each page request, and onSuccess marks time headers before the base class
 * shows the page, then re-ticks items from itemSelectList and updates DONE. itemSelectList is the
 * very list held by the activity-scoped view model, so every tick or untick changes that shared
 * list directly.
 */
package com.ralrofen.message.fragment

import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.request.RequestOptions
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.BaseListFragment
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.event.ReportHistorySelectEvent
import com.ralrofen.common.net.result.HttpResult
import com.ralrofen.common.util.StringUtils
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.drawable
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.message.R
import com.ralrofen.message.adapter.ReportHistoryProviderMultiAdapter
import com.ralrofen.message.adapter.diffUtil.DiffConversationCallback
import com.ralrofen.message.entity.ChatMessageViewEntity
import com.ralrofen.message.entity.ChatUsersListEntity
import com.ralrofen.message.net.ChatApiService
import com.ralrofen.message.viewmodel.ReportHistoryListViewModel
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener
import io.reactivex.Flowable
import java.util.Locale
import kotlin.math.absoluteValue

class ReportHistoryMessageFragment : BaseListFragment<ChatMessageViewEntity>() {
    /**
     * Activity-scoped, so the host activity and this fragment share the conversation user and the
     * selection list.
     */
    private val chatListItemViewModel: ReportHistoryListViewModel by activityViewModels()

    private lateinit var linearLayoutManager: LinearLayoutManager

    /**
     * Sent as messageId in every history request; this class never changes it from 0.
     */
    private var messageId = 0
    private var userAvatar: String = ""
    private var extraUserData: ChatUsersListEntity? = null
    private lateinit var center: LinearLayout
    private lateinit var toolbarAvatar: ImageView
    private var conversationName: TextView? = null


    private lateinit var toolbarUserName: TextView
    private lateinit var rightDoneBtn: TextView
    private var itemSelectMap: MutableMap<Int, Boolean> = mutableMapOf()
    /**
     * HistoryIds of ticked messages, in tick order; initListView swaps it for the view model's own
     * list object, not a copy.
     */
    private var itemSelectList: MutableList<String> = mutableListOf()


    /**
     * initToolBar must run before checkDoneBtn, because checkDoneBtn uses rightDoneBtn, which
     * initToolBar assigns.
     */
    override fun initListView() {
        extraUserData = chatListItemViewModel.chatUsersListItem.value
        itemSelectList = chatListItemViewModel.selectItemHistoryList.value!!
        initToolBar()
        checkDoneBtn()
    }

    /**
     * Only sets flags to true, never clears them, so ticks on newly loaded items follow the ids
     * kept in itemSelectList.
     */
    private fun initSelect() {

        dataList.forEach {
            if (itemSelectList.contains(it.historyId)) {
                it.hasSelected = true
            }
        }
    }

    override fun defaultOnRefreshLoadMoreListener(): OnRefreshLoadMoreListener {
        return object : OnRefreshLoadMoreListener {
            override fun onRefresh(refreshLayout: RefreshLayout) {
                // pageNum is raised before the request, so each pull fetches the following page
                // instead of reloading the current one.
                pageNum++
                httpRequest(pageNum)
                if (itemSelectMap.isNotEmpty()) {
                    for (index in dataList.indices) {
                        if (itemSelectMap.containsKey(index)) {
                            dataList[index].hasSelected = itemSelectMap[index]!!
                        }
                    }
                }
            }

            override fun onLoadMore(refreshLayout: RefreshLayout) {

            }
        }
    }

    override fun setCanRefreshOrLoadMore(canDo: Boolean) {
        super.setCanRefreshOrLoadMore(canDo)
        // Load-more stays off whatever canDo says; further pages arrive only through
        // pull-to-refresh.
        srlContent.setEnableLoadMore(false)
    }

    /**
     * Time flags are set on the new page before the base class takes it. initSelect must come
     * after super, once the page is in dataList, so its ticks reach the new items.
     */
    override fun onSuccess(list: List<ChatMessageViewEntity>, pageNum: Int) {
        bindTimeShowStatus(list)
        srlContent.finishRefresh()
        super.onSuccess(list, pageNum)
        initSelect()
        checkDoneBtn()
    }

    /**
     * An item shows its time if it is the only or last item, or if the next item's time is 0. It
     * also shows it if it is more than three minutes from the next item. The gap is multiplied by
     * 1000, so times count as seconds: 1000 and 1190 give 190000 ms, over 180001, so 1. 1000 and
     * 1100 give 100000, so 0.
     */
    private fun bindTimeShowStatus(list: List<ChatMessageViewEntity>) {
        for ((index, item) in list.withIndex()) {
            if (list.size == 1) {
                item.showTime = 1
            } else {
                if (index == list.size - 1) {
                    ChatMessageViewEntity()
                    item.showTime = 1
                } else {
                    val nextItem = list[index + 1]
                    val currentTime = item.getItemTime()
                    val nextTime = nextItem.getItemTime()
                    if (nextTime == 0L) {
                        item.showTime = 1
                    } else {
                        val timeDif = (currentTime - nextTime).absoluteValue * 1000
                        // show the time when neighbouring messages are more than three minutes apart
                        if (timeDif > 3 * 60 * 1000 + 1) {
                            item.showTime = 1
                        } else {
                            item.showTime = 0
                        }
                    }
                }
            }
        }
    }

    /**
     * Prefers the websocket timestamp and falls back to the created time when webSocketData is
     * null.
     */
    private fun ChatMessageViewEntity.getItemTime(): Long {
        return webSocketData?.time ?: created
    }


    override fun onFailed(pageNum: Int) {
        super.onFailed(pageNum)
        srlContent.finishRefresh(true)
        // A failure on the first page turns off refreshing, so an empty history does not keep
        // fetching.
        if (pageNum == START_PAGE_NUM) {
            setCanRefreshOrLoadMore(false)
        }
    }

    override val layoutResId get(): Int {
        return R.layout.fragment_report_history_message
    }

    override fun createAdapter(): BaseQuickAdapter<ChatMessageViewEntity, BaseViewHolder> {
        return ReportHistoryProviderMultiAdapter(viewLifecycleOwner).apply {
            setDiffCallback(DiffConversationCallback())
            // Clicks are ignored when the other user has blocked me. A ticked item is unticked and
            // its id removed. At 20 ids, a click on a new item only shows a dialog. Otherwise the
            // item is ticked and its id added, so clicks never push the list past 20.
            setOnItemClickListener { adapter, _, position ->
                if (extraUserData?.blockedMe == 1) return@setOnItemClickListener

                if (itemSelectList.contains(dataList[position].historyId)) {
                    dataList[position].hasSelected = !dataList[position].hasSelected
                    if (!dataList[position].hasSelected) {
                        itemSelectList.remove(dataList[position].historyId)
                    }
                } else if (itemSelectList.size >= 20) {
                    CustomAlertDialog(
                        requireContext(),
                        content = "Chat records can not be more than 20.",
                        leftText = "CONTINUE",
                        leftAction = {}
                    ).show()
                } else {
                    dataList[position].hasSelected = !dataList[position].hasSelected
                    if (dataList[position].hasSelected) {
                        itemSelectList.add(dataList[position].historyId)
                    }
                }

                adapter.notifyItemChanged(position)
                checkDoneBtn()
            }
        }

    }

    override fun customEmptyView(
        rootView: View,
        titleStr: String,
        block: () -> Unit,
        buttonStr: String,
        contentStr: String,
        iconDrawable: Drawable?,
        button2Str: String,
        button2Fun: (() -> Unit)?,
        animJsonPath: String?
    ) {
        // Drops the given title, button texts and animation path, and shows a fixed no-message
        // text and blank icon instead; block and button2Fun are passed through.
        super.customEmptyView(
            rootView, "",
            block,
            "",
            string(com.ralrofen.common.R.string.not_receive_any_message),
            drawable(requireContext(), R.drawable.overall_ic_com_blank),
            "",
            button2Fun, ""
        )
    }

    override fun createRequest(): Flowable<HttpResult<List<ChatMessageViewEntity>>> {
        val userId = extraUserData?.userId
        // Null or non-digit ids become 0. An all-digit id too big for Int makes toIntOrNull return
        // null, so it also becomes 0, for example "99999999999".
        val uidNum: Int = if (userId == null || !TextUtils.isDigitsOnly(userId)) {
            0
        } else {
            userId.toIntOrNull() ?: 0
        }

        // offset asks for 20 messages per page and page follows pageNum, which onRefresh advances.
        return ChatApiService.chat_api.historyMessages(
            mapOf(
                "profId" to uidNum,
                "page" to pageNum,
                "offset" to 20,
                "report" to 1,
                "messageId" to messageId,
                "new" to 0
            )
        )

    }

    override fun createLayoutManager(): RecyclerView.LayoutManager {
        // Reversed layout with stackFromEnd puts item 0 at the bottom and keeps the list pinned to
        // the bottom edge.
        linearLayoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, true)
        linearLayoutManager.stackFromEnd = true
        return linearLayoutManager
    }


    private fun initToolBar() {
        toolbar.left(com.ralrofen.common.R.drawable.icon_back)
            .click {
                requireActivity().finish()
            }

        center = toolbar.center(R.layout.conversation_title) as LinearLayout
        toolbarAvatar = toolbar.findViewById(R.id.img_conversation_avatar)
        conversationName = toolbar.findViewById(R.id.tv_conversation_user_name)
        conversationName?.apply {
            typeface = ResourcesCompat.getFont(context, com.ralrofen.libs.R.font.mm_hind_medium)
            textSize = 15f
        }

        val isHide =
            extraUserData?.isHideProfile == true || extraUserData?.isBlockedMe() == true
        // The avatar URL is blanked for hidden or blocking users unless the chat is support or a
        // team channel. Glide then shows the hidden-profile drawable, which is also its
        // placeholder and error image.
        userAvatar = if (isHide && extraUserData?.isSupport() == false && extraUserData?.isTeamChannel() == false) {
            ""
        } else {
            extraUserData?.avatar ?: ""
        }
        Glide.with(toolbarAvatar)
            .asBitmap()
            .placeholder(com.ralrofen.common.R.drawable.icon_hiden_userprofile)
            .error(com.ralrofen.common.R.drawable.icon_hiden_userprofile)
            .load(userAvatar)
            .apply(RequestOptions.bitmapTransform(CircleCrop()))
            .into(toolbarAvatar)
        // Same view as conversationName, so the 16f size set below replaces the 15f set earlier.
        toolbarUserName = toolbar.findViewById(R.id.tv_conversation_user_name)
        toolbarUserName.text = StringUtils.deleteSugar(
            extraUserData?.username?.uppercase(Locale.ROOT)
        )
        toolbarUserName.textSize = 16f
        if (extraUserData != null) {
            val itemData = extraUserData
            // Support and team channels keep the default name colour. Other chats grey the name
            // when blocked, hidden or status is not 1.
            if (!(itemData!!.isSupport() || itemData.isTeamChannel())) {
                when {
                    itemData.blockedMe == 1 -> toolbarUserName.setTextColor(color(toolbarUserName.context, com.ralrofen.common.R.color.text_sub_theme))
                    itemData.isHideProfile -> toolbarUserName.setTextColor(
                        color(
                            toolbarUserName.context,
                            com.ralrofen.common.R.color.text_sub_theme
                        )
                    )
                    itemData.status != 1 -> toolbarUserName.setTextColor(
                        color(
                            toolbarUserName.context,
                            com.ralrofen.common.R.color.text_sub_theme
                        )
                    )
                }
            }
        }

        rightDoneBtn = toolbar.right("DONE")
        rightDoneBtn.click {
            // Posts the shared list itself, holding the current ticks.
            EventBusHelper.post(ReportHistorySelectEvent(itemSelectList))
            requireActivity().finish()
        }

    }

    private fun checkDoneBtn() {
        rightDoneBtn.isEnabled = true
        rightDoneBtn.setTextColor(color(requireContext(), com.ralrofen.common.R.color.text_theme))
        // DONE is disabled and grey while nothing is ticked, and enabled in the theme colour
        // otherwise.
        if (itemSelectList.isEmpty()) {
            rightDoneBtn.isEnabled = false
            rightDoneBtn.setTextColor(color(requireContext(), com.ralrofen.common.R.color.color_888888))
        } else {
            rightDoneBtn.isEnabled = true
            rightDoneBtn.setTextColor(color(requireContext(), com.ralrofen.common.R.color.text_theme))
        }
    }

}
