/*
 * Shows the topic chat rooms the user has joined, one server page at a time, through the request
 * and success hooks of BaseListFragment. Each page is combined with selfTopicList, and rooms with
 * no cover URL get a local background. The list is then deduplicated by roomId and ordered by
 * addToTopAt, newest first, before it reaches the adapter. EventBus join, dismiss, quit and edit
 * events keep the rows and the new-room badge current, so registration in initListView must pair
 * with unregistration in onDestroy. A floating create button slides away at the list bottom and
 * hides while the list is empty.
 */
package com.ralrofen.message.fragment

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.BaseListFragment
import com.ralrofen.common.R
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.entity.BooleanEntity
import com.ralrofen.common.data.entity.ChatRoomTopicCreateEntity
import com.ralrofen.common.data.entity.ChatRoomTopicListEntity
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.dialog.MoreDialog
import com.ralrofen.common.event.JoinedTopicChatroomEvent
import com.ralrofen.common.event.TopicRoomDismissEvent
import com.ralrofen.common.event.TopicRoomEditEvent
import com.ralrofen.common.event.TopicRoomJoinEvent
import com.ralrofen.common.event.TopicRoomQuitEvent
import com.ralrofen.common.manager.BadgeManager
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.exception.ApiException
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.result.HttpResult
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.topicroom.ChatRoomCreateTopicDialog
import com.ralrofen.common.topicroom.CreateChatRoomTipDialog
import com.ralrofen.common.topicroom.ItemTopicAdapter
import com.ralrofen.common.topicroom.TopicListWelcomeDialog
import com.ralrofen.common.topicroom.TopicRoomBackgroundManager
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.view.CustomUnderlineTextView
import com.ralrofen.libs.extend.addLinearItemDecoration
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.getDp
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.UIHelper
import io.reactivex.Flowable
import java.util.ArrayList
import java.util.Locale
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MyJoinedTopicChatroomFragment : BaseListFragment<ChatRoomTopicListEntity>() {
    /**
     * Appended to every fetched page in processDataBeforeAddInAdapter before covers are assigned.
     */
    private val selfTopicList = ArrayList<ChatRoomTopicListEntity>()
    /**
     * Inflated at the end of initListView and reused as the single "no more" footer, so
     * onLoadNoMore must not run before initListView.
     */
    private lateinit var llNoMore: LinearLayout

    private val imgCreateTopic: ImageView by bind(this, R.id.imgCreateTopic)

    override val layoutResId get(): Int {
        return R.layout.fragment_chat_room_topics_list_classification_joined
    }

    /**
     * pageNum comes from the base list fragment and is compared with START_PAGE_NUM in onSuccess
     * to tell a refresh from a load-more.
     */
    override fun createRequest(): Flowable<HttpResult<List<ChatRoomTopicListEntity>>> {
        return ApiService.api.getJoinedChatRoomTopicsList(
            pageNum
        )
    }

    override fun initListView() {
        EventBusHelper.register(this)
        rvList.addLinearItemDecoration(false, 16.dp2Px(), false, true)

        imgCreateTopic.click {
            AnalysisHelper.logEvent("TOPIC_ROOM_CREATE")
            // Comparing with true sends a null user, as well as a non-gold user, to the tip
            // dialog.
            if (UserManager.getInstance().user?.isGold() == true) {
                ChatRoomCreateTopicDialog(
                    requireContext(),
                    this
                ) { chatRoomTopicCreateEntity: ChatRoomTopicCreateEntity ->
                    createTopicSuccessCallback(
                        chatRoomTopicCreateEntity
                    )
                }
                    .show()
            } else {
                context?.let {
                    CreateChatRoomTipDialog(it).show()
                }
            }
        }

        // 下滑时 隐藏创建话题按钮
        var createBtnHasShadow = false
        // The two flags make each direction animate once per change; otherwise every onScrolled
        // frame would restart the translation. Example: the first frame at the bottom sets
        // createBtnHasShadow, so later frames at the bottom skip until the list leaves the bottom.
        var createBtnHideShow = false
        val translateDuration = 100
        val propertyAnim = imgCreateTopic.animate()
        propertyAnim.duration = translateDuration.toLong()
        rvList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // No animation while the list is empty, because setDataToAdapter and
                // showCreateTopic already hide the button then.
                if (dataList.isEmpty()) return
                if (isSlideToBottom(recyclerView)) {
                    if (!createBtnHasShadow) {
                        propertyAnim.translationY(52.getDp())
                        createBtnHasShadow = true
                        createBtnHideShow = false
                    }
                } else {
                    if (!createBtnHideShow) {
                        propertyAnim.translationY(0f)
                        createBtnHideShow = true
                        createBtnHasShadow = false
                    }
                }
            }
        })
        // Checked on every resume, but showWelcome's per-user preference flag limits the dialog to
        // one showing.
        lifecycle.addObserver(LifecycleEventObserver { source, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> {
                    showWelcome()
                }
                else -> {}
            }
        })
        llNoMore = UIHelper.inflate(requireContext(), R.layout.layout_no_more_topic) as LinearLayout
    }


    private fun isSlideToBottom(rv: RecyclerView?): Boolean {
        if (rv == null) return false
        // The viewport has reached the end when the visible extent plus the scroll offset covers
        // the whole range. Example: extent 800 + offset 1200 >= range 2000 gives true.
        return rv.computeVerticalScrollExtent() + rv.computeVerticalScrollOffset() >= rv.computeVerticalScrollRange()
    }


    override fun createAdapter(): BaseQuickAdapter<ChatRoomTopicListEntity, BaseViewHolder> {
        // dataList and the adapter hold the same items after setDataToAdapter, so an index beyond
        // dataList is dropped instead of opening the dialog.
        return ItemTopicAdapter(false, true) { index: Int ->
            if (index >= dataList.size) {
                return@ItemTopicAdapter
            }
            showMoreDialog(index)
        }
    }

    override fun processDataBeforeAddInAdapter(it: List<ChatRoomTopicListEntity>): List<ChatRoomTopicListEntity> {
        // Copies the page so that the incoming list is not changed by addAll or sorting.
        val itemList = ArrayList(it)
        itemList.addAll(selfTopicList)
        if (itemList.size > 1) {
            // The order shown is set later by the descending sort in setDataToAdapter.
            itemList.sortBy { item -> item.addToTopAt }
        }

        itemList.forEach { entity ->
            if (entity.coverUrl.isEmpty()) {
                // The pick is random, so a room without a cover URL can get a different background
                // each time a page containing it is processed.
                entity.coverResource =
                    TopicRoomBackgroundManager.getInstance().getLocalTopicRoomBackground()
                        .random().coverResource
            }
        }
        return super.processDataBeforeAddInAdapter(itemList)
    }

    override fun onSuccess(list: List<ChatRoomTopicListEntity>, pageNum: Int) {
        // The first page replaces everything, and later pages are appended.
        if (pageNum == START_PAGE_NUM) {
            srlContent.finishRefresh()
            dataList.clear()
            dataList.addAll(processDataBeforeAddInAdapter(list))
            setDataToAdapter(dataList)

            // A first page with fewer than 20 rooms is treated as the whole list. Example: 12
            // rooms set the empty view and turn off load-more.
            if (dataList.isNullOrEmpty() || dataList.size < 20) {
                adapter.setEmptyView(emptyView)
                setCanRefreshOrLoadMore(false)
            }

            // Hides a "no more" footer left by an earlier load-more.
            if (adapter.hasFooterLayout())
                adapter.footerLayout?.gone()
        } else {
            srlContent.finishLoadMore()
            if (list.isEmpty()) {
                // Steps pageNum back by one after an empty page, so the next load-more asks for
                // the same page number again.
                this.pageNum--
                onLoadNoMore()
            } else {
                // Appended pages pass through setDataToAdapter, which removes rooms repeated
                // across pages.
                val processed = processDataBeforeAddInAdapter(list)
                dataList.addAll(processed)
                setDataToAdapter(dataList)
                if (adapter.hasFooterLayout()) adapter.footerLayout?.gone()
            }
        }
    }

    /**
     * The footer is added only once; later calls just make it visible again.
     */
    override fun onLoadNoMore() {
        when (adapter.hasFooterLayout()) {
            true -> adapter.footerLayout?.visible()
            false -> {
                adapter.addFooterView(llNoMore)
            }
        }
    }

    private fun setDataToAdapter(list: MutableList<ChatRoomTopicListEntity>) {
        // After a refresh the button follows the list's emptiness; after a load-more it is always
        // shown.
        if (pageNum == START_PAGE_NUM) {
            imgCreateTopic.visible(dataList.isNotEmpty())
        } else {
            imgCreateTopic.visible()
        }

        // distinctBy keeps the first item for each roomId, so a room seen on an earlier page wins
        // over a later duplicate. Example: room 7 on pages 1 and 2 leaves one row, taken from page
        // 1.
        val fixedList = list.distinctBy { topic ->
            topic.roomId
        }.sortedByDescending { topic ->
            topic.addToTopAt
        }
        // fixedList is a new list, so clearing dataList here is safe even when dataList was passed
        // in as list. The adapter then receives dataList itself.
        dataList.clear()
        dataList.addAll(fixedList)
        adapter.setList(dataList)
    }

    override fun setCanRefreshOrLoadMore(canDo: Boolean) {
        super.setCanRefreshOrLoadMore(canDo)
        // Whatever canDo is, pull-to-refresh stays off after the base class applies its settings.
        srlContent.setEnableRefresh(false)
    }

    /**
     * 话题的每个Item处理
     */
    private fun showMoreDialog(position: Int) {
        val dismissItem = MoreDialog.Item(R.drawable.ic_block, "DISMISS CHATROOM")
        val editItem = MoreDialog.Item(R.drawable.ic_block, "EDIT")
        MoreDialog.Builder(requireContext())
            .addItem(editItem to {
                editTopic(position)
            })
            .addItem(dismissItem to {
                showDismissTopicDialog(position)
            })
            .cancelButton()
            .build()
            .show()
    }

    /**
     * 编辑话题
     */
    private fun editTopic(position: Int) {
        // Changes the adapter's own entity in place, then redraws only that row.
        val entity = adapter.getItem(position)
        ChatRoomCreateTopicDialog(
            requireContext(),
            this,
            entity.title,
            entity.description,
            entity.coverId,
            entity.roomId,
            entity.ownerId
        ) {
            entity.title = it.title
            entity.description = it.description
            entity.roomId = it.roomId
            entity.ownerId = it.userId
            entity.coverId = it.coverId
            entity.coverUrl = it.coverUrl
            adapter.notifyItemChanged(position)
        }.show()
    }

    /**
     * 解散话题
     */
    private fun showDismissTopicDialog(position: Int) {
        // The DISMISS action calls the API with the room's id behind a loading indicator. On
        // success the row is removed; on failure the server message is shown as a toast.
        CustomAlertDialog(
            context = requireContext(),
            title = string(R.string.sure_dismiss_this_topic_chatroom),
            content = string(R.string.content_dismiss_topic),
            contentColor = R.color.color_666666,
            leftText = "CANCEL",
            rightText = "DISMISS",
            rightAction = {
                ApiService.api.dismissTopicRoom(
                    adapter.getItem(position).roomId
                ).compose(
                    RxUtil.ioMain()
                ).compose(withLoading()).subscribe(HttpResultSubscriber(this, { data ->
                    deleteItem(position)
                    // Hides the create button if the deletion left the list empty.
                    showCreateTopic()
                }, { it: ApiException ->
                    ToastUtils.textToast(it.message)
                }))
            }
        ).show()
    }

    override fun createEmptyView(): View {
        val view: View = UIHelper.inflate(requireContext(), R.layout.layout_empty_topic_room)
        //按钮
        val btCreateTopic: CustomUnderlineTextView = view.findViewById(R.id.btCreateTopic)
        // Locale.ROOT keeps the uppercasing the same whatever the device language is.
        btCreateTopic.text = string(com.ralrofen.message.R.string.join_a_topic_room).uppercase(Locale.ROOT)
        btCreateTopic.click {
            // Posts an event for another subscriber instead of acting inside this fragment.
            EventBusHelper.post(JoinedTopicChatroomEvent(0))
        }

        val tvEmptyContent = view.findViewById<TextView>(R.id.tvEmptyContent)
        tvEmptyContent.letterSpacing = 0f
        tvEmptyContent.text = string(R.string.no_topic_rooms_join)
        return view
    }

    private fun showWelcome() {
        // The dialog needs a signed-in user and an attached fragment, since the preference key
        // uses the user id.
        if (UserManager.getInstance().user == null || !isAdded) {
            return
        }
        // The key includes the user id, so each account sees the welcome once. The flag is written
        // right after the dialog is shown.
        if (!SharedPreferenceUtil.get(
                "showWelcomeTopic" + UserManager.getInstance().user?.userId, false
            )
        ) {
            activity?.let {
                TopicListWelcomeDialog(it).show()
                SharedPreferenceUtil.put(
                    "showWelcomeTopic" + UserManager.getInstance().user?.userId,
                    true
                )
            }
        }
    }

    override fun onDestroy() {
        // Balances the registration in initListView so events stop reaching a destroyed fragment.
        EventBusHelper.unregister(this)
        super.onDestroy()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onTopicRoomJoinSuccessEvent(event: TopicRoomJoinEvent) {
        // A result of -1 means the joined room is not among the loaded rows.
        val index = adapter.data.indexOfLast { it.roomId == event.roomId }
        if (index == -1) return
        if (adapter.data[index].hasNew == 1) {
            adapter.data[index].hasNew = 0
            adapter.notifyItemChanged(index)

            val hasNew = adapter.data.count {
                it.hasNew == 1
            }
            // The badge is cleared only when no loaded row still has hasNew set to 1. Rows on
            // pages not yet loaded are not counted.
            if (hasNew == 0) {
                BadgeManager.getInstance().changeValueBadges(0, "newJoinTopicRoom")
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onTopicRoomDismissEvent(event: TopicRoomDismissEvent) {
        // Stops at the first match. The break also ends the loop right after deleteItem changes
        // adapter.data, so iteration does not go on over a modified list.
        for (entity in adapter.data) {
            if (entity.roomId == event.roomId) {
                if (adapter.data.contains(entity)) {
                    deleteItem(adapter.data.indexOf(entity))
                    dataList.remove(entity)
                }
                break
            }
        }
        // Updates the button's visibility, because removing the last row leaves the list empty.
        showCreateTopic()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onTopicRoomQuitEvent(event: TopicRoomQuitEvent) {
        // Same removal as for a dismissed room: the first row with the room's id is deleted from
        // both the adapter and dataList.
        for (entity in adapter.data) {
            if (entity.roomId == event.roomId) {
                if (adapter.data.contains(entity)) {
                    deleteItem(adapter.data.indexOf(entity))
                    dataList.remove(entity)
                }
                break
            }
        }
        showCreateTopic()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onTopicRoomUpdateSuccessEvent(event: TopicRoomEditEvent) {
        // Events from creating a new room are ignored; only edits to rooms already listed are
        // applied.
        if (event.initCreate) return
        adapter.data.forEachIndexed { index, item ->
            if (item.roomId == event.topicCreateEntity.roomId) {
                adapter.getItem(index).let {
                    it.title = event.topicCreateEntity.title
                    it.description = event.topicCreateEntity.description
                    it.roomId = event.topicCreateEntity.roomId
                    it.ownerId = event.topicCreateEntity.userId
                    it.coverId = event.topicCreateEntity.coverId
                    it.coverUrl = event.topicCreateEntity.coverUrl
                    // Edited rooms are also marked as joined, and every row with a matching roomId
                    // is redrawn.
                    it.joined = true
                    adapter.notifyItemChanged(index)
                }
            }
        }
    }

    private fun showCreateTopic() {
        // Uses adapter.data, which can differ from dataList after single-row deletions.
        imgCreateTopic.visible(adapter.data.isNotEmpty())
    }


    @Suppress("UNUSED_PARAMETER")
    private fun createTopicSuccessCallback(chatRoomTopicCreateEntity: ChatRoomTopicCreateEntity) {
    }
}
