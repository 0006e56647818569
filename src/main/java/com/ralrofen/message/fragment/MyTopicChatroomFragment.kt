/*
 * Shows the current user's own topic chat rooms as a paged list built on BaseListFragment, with a
 * floating create button, a "no more" footer and a welcome dialog shown once per user. Pages come
 * from getSelfChatRoomTopicsList through createRequest and land in onSuccess, and every change
 * goes through setDataToAdapter, which removes duplicate roomIds, sorts by orderValue descending
 * and rewrites both dataList and the adapter. EventBus events for join, dismiss and create/edit
 * change the shown rows in place, so the register call in initListView is paired with the
 * unregister in onDestroy. Each row's edit and dismiss actions open from a more dialog that the
 * adapter callback shows.
 */
package com.ralrofen.message.fragment

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.BaseListFragment
import com.ralrofen.common.R
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.entity.ChatRoomTopicCreateEntity
import com.ralrofen.common.data.entity.ChatRoomTopicListEntity
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.dialog.MoreDialog
import com.ralrofen.common.event.TopicRoomDismissEvent
import com.ralrofen.common.event.TopicRoomEditEvent
import com.ralrofen.common.event.TopicRoomJoinEvent
import com.ralrofen.common.manager.BadgeManager
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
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
import com.ralrofen.libs.extend.addLinearItemDecoration
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.dp
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.UIHelper
import io.reactivex.Flowable
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * 我的话题聊天室页面
 */
class MyTopicChatroomFragment : BaseListFragment<ChatRoomTopicListEntity>() {

    /**
     * Floating create button; it slides out of view at the list bottom and is hidden whenever the
     * list is empty.
     */
    private val imgCreateTopic by bind<ImageView>(R.id.imgCreateTopic)
    /**
     * Footer shown by onLoadNoMore; it is inflated in initListView, so onLoadNoMore must not run
     * before initListView.
     */
    private lateinit var llNoMore: LinearLayout
    /**
     * Extra entries merged into every batch in processDataBeforeAddInAdapter before sorting.
     */
    private val selfTopicList = ArrayList<ChatRoomTopicListEntity>()

    override val layoutResId get() = R.layout.fragment_chat_room_topics_list_classification_self

    override fun createRequest(): Flowable<HttpResult<List<ChatRoomTopicListEntity>>> {
        // pageNum is the base class's current page, so the same method serves refresh and
        // load-more.
        return ApiService.getApi().getSelfChatRoomTopicsList(pageNum)
    }

    override fun initListView() {
        EventBusHelper.register(this)

        // Registers this fragment for the three @Subscribe handlers below.
        rvList.addLinearItemDecoration(false, 16.dp2Px(), false, true)

        imgCreateTopic.click {
            AnalysisHelper.logEvent("TOPIC_ROOM_CREATE")
            // Only gold users reach the create dialog; everyone else gets the tip dialog instead.
            if (UserManager.getInstance().user?.isGold == true) {
                ChatRoomCreateTopicDialog(requireContext(), this) {
                }.show()
            } else {
                context?.let { it ->
                    CreateChatRoomTipDialog(it).show()
                }
            }
        }
        // Two flags, one per target position, so the translation starts once per direction change
        // and not on every scroll callback; both start false so the first scroll always runs one
        // branch.
        var animRunningTag0 = false
        var animRunningTag1 = false
        val propertyAnim = imgCreateTopic.animate()
        propertyAnim.duration = 100
        rvList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // With no data there is nothing to scroll, so the button is left where it is.
                if (dataList.isNullOrEmpty()) return
                if (isSlideToBottom(recyclerView)) {
                    if (animRunningTag0) return
                    // Moves the button 52dp down, out of the way of the last row, while the list
                    // sits at its bottom.
                    propertyAnim.translationY(52.dp.toFloat())
                    animRunningTag0 = true
                    animRunningTag1 = false
                } else {
                    if (animRunningTag1) return
                    propertyAnim.translationY(0f)
                    animRunningTag0 = false
                    animRunningTag1 = true
                }
            }
        })

        // Runs on every resume, but showWelcome itself stops the dialog from showing more than
        // once per user.
        lifecycle.addObserver(LifecycleEventObserver { lifecycleOwner: LifecycleOwner, event: Lifecycle.Event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> showWelcome()
                else -> Unit
            }
        })
        llNoMore = UIHelper.inflate(requireContext(), R.layout.layout_no_more_topic) as LinearLayout
    }

    private fun isSlideToBottom(rv: RecyclerView?): Boolean {
        rv ?: return false
        // At the bottom when the visible extent plus the scrolled offset reaches the total range,
        // e.g. extent 1000 + offset 2000 >= range 3000.
        return rv.computeVerticalScrollExtent() + rv.computeVerticalScrollOffset() >= rv.computeVerticalScrollRange()
    }

    /**
     * Turns a freshly created room into a list row marked as joined and puts it at the top.
     */
    private fun createTopicRoomSuccessCallback(chatRoomTopicCreateEntity: ChatRoomTopicCreateEntity) {
        val topicListEntity = ChatRoomTopicListEntity().apply {
            title = chatRoomTopicCreateEntity.title
            description = chatRoomTopicCreateEntity.description
            roomId = chatRoomTopicCreateEntity.roomId
            ownerId = chatRoomTopicCreateEntity.userId
            coverId = chatRoomTopicCreateEntity.coverId
            coverUrl = chatRoomTopicCreateEntity.coverUrl
            joined = true
        }
        if (dataList.isNullOrEmpty()) {
            dataList.add(topicListEntity)
        } else {
            // One above the current first row so the descending sort in setDataToAdapter keeps it
            // first, e.g. a first orderValue of 7 gives 8.
            topicListEntity.orderValue = dataList[0].orderValue + 1
            dataList.add(0, topicListEntity)
            rvList.scrollToPosition(0)
        }
        // distinctBy keeps the first occurrence, so this new row at index 0 wins over any older
        // row with the same roomId.
        setDataToAdapter(dataList)
    }

    override fun createAdapter(): BaseQuickAdapter<ChatRoomTopicListEntity, BaseViewHolder> {
        return ItemTopicAdapter(true, true)
        { position ->
            if (position < dataList.size)
                showMoreDialog(position)
        }
    }

    override fun processDataBeforeAddInAdapter(it: List<ChatRoomTopicListEntity>): List<ChatRoomTopicListEntity> {
        val list = it.toMutableList()
        // Merges selfTopicList into the page before sorting.
        list.addAll(selfTopicList)
        if (list.size > 1) {
            list.sortBy { entity -> entity.orderValue }
        }
        list.forEach { entity ->
            if (entity.coverUrl.isEmpty()) {
                // Rows without a cover URL get a random local background resource instead.
                entity.coverResource = TopicRoomBackgroundManager.getInstance().getLocalTopicRoomBackground().random().coverResource
            }
        }
        return super.processDataBeforeAddInAdapter(list)
    }

    override fun onSuccess(list: List<ChatRoomTopicListEntity>, pageNum: Int) {
        // The first page replaces everything, and later pages are appended.
        if (pageNum == START_PAGE_NUM) {
            srlContent.finishRefresh()
            dataList.clear()
            dataList.addAll(list)
            setDataToAdapter(dataList)
            // A first page of fewer than 20 rows counts as the whole list, so the empty view is
            // set and refresh and load-more are turned off, e.g. 12 rows means no further page is
            // requested.
            if (dataList.isEmpty() || dataList.size < 20) {
                adapter.setEmptyView(emptyView)
                setCanRefreshOrLoadMore(false)
            }
            // Hides any "no more" footer left over from a previous session of paging.
            if (adapter.hasFooterLayout()) {
                adapter.footerLayout?.gone()
            }
        } else {
            srlContent.finishLoadMore()
            if (list.isEmpty()) {
                // An empty later page steps pageNum back, so the next load asks for the same page
                // again.
                this.pageNum--
                onLoadNoMore()
            } else {
                // Later pages get the merge, sort and cover processing here before they are
                // appended.
                val listProcess = processDataBeforeAddInAdapter(list as MutableList<ChatRoomTopicListEntity>)
                dataList.addAll(listProcess)
                setDataToAdapter(dataList)
                if (adapter.hasFooterLayout()) {
                    adapter.footerLayout?.gone()
                }
            }
        }
    }

    override fun onLoadNoMore() {
        // Reuses the existing footer if there is one, so llNoMore is added only once.
        if (adapter.hasFooterLayout()) {
            adapter.footerLayout?.visible()
        } else {
            adapter.addFooterView(llNoMore)
        }
    }

    private fun setDataToAdapter(list: List<ChatRoomTopicListEntity>) {
        if (pageNum == START_PAGE_NUM) {
            // On the first page the button follows whether there is data, because the empty view
            // has its own create button.
            imgCreateTopic.visible(dataList.isNotEmpty())
        } else {
            imgCreateTopic.visible()
        }
        //去重
        val result = list.distinctBy { it.roomId }
        //这一步是再进行一次改变相对位置的顺序
        val sortedByDescending = result.sortedByDescending { it.orderValue }
        dataList.clear()
        dataList.addAll(sortedByDescending)
        adapter.setList(dataList)
    }

    override fun setCanRefreshOrLoadMore(canDo: Boolean) {
        super.setCanRefreshOrLoadMore(canDo)
        // Pull-to-refresh stays off here whatever canDo is, while load-more follows canDo through
        // the base class.
        srlContent.setEnableRefresh(false)
    }

    private fun showMoreDialog(position: Int) {
        MoreDialog.Builder(requireContext())
            .addItem(MoreDialog.Item(R.drawable.ic_block, "EDIT CHATROOM") to {
                editTopic(position)
            })
            .addItem(MoreDialog.Item(R.drawable.ic_block, "DISMISS CHATROOM") to {
                showDismissTopicDialog(position)
            })
            .cancelButton()
            .build().show()
    }

    private fun editTopic(position:Int) {
        // The row is read once when the dialog opens, and the success callback changes that same
        // object in place.
        val topicListEntity = adapter.getItem(position)
        ChatRoomCreateTopicDialog(context = requireContext(),
            lifecycleOwner = this,
            oldTitle = topicListEntity.title,
            oldDescription = topicListEntity.description,
            oldCoverId = topicListEntity.coverId,
            oldRoomId = topicListEntity.roomId,
            oldOwnerId = topicListEntity.ownerId,
            createTopicSuccess = {
                   it.apply {
                       topicListEntity.title = title
                       topicListEntity.description = description
                       topicListEntity.roomId = roomId
                       topicListEntity.ownerId = userId
                       topicListEntity.coverId = coverId
                       topicListEntity.coverUrl = coverUrl
                       // Only this row is redrawn, at the position it had when the dialog opened.
                       adapter.notifyItemChanged(position)
                   }
            }).show()
    }

    private fun showDismissTopicDialog(position: Int) {
        CustomAlertDialog(context = requireContext(),
            title = string(R.string.sure_dismiss_this_topic_chatroom),
            content = string(R.string.content_dismiss_topic),
            leftText = "CANCEL",
            rightText = "DISMISS",
            leftBtnColor = R.color.color_666666,
            rightBtnColor = R.color.text_theme,
            rightAction = {
                ApiService.getApi().dismissTopicRoom(adapter.getItem(position).roomId)
                    .compose(RxUtil.ioMain())
                    .compose(withLoading())
                    .subscribe(HttpResultSubscriber(this, {
                        // Removes the row at the position it had when the dialog opened, and then
                        // showCreateTopic hides the button if no rows are left.
                        deleteItem(position)
                        showCreateTopic()
                    }, {
                        // A failed dismissal keeps the row and only shows the error message.
                        ToastUtils.textToast(it.message)
                    }))
            }).show()
    }

    override fun createEmptyView(): View {
        val view = UIHelper.inflate(requireContext(), R.layout.layout_empty_topic_room)
        // Calls the floating button's click, so the gold check and analytics logging run the same
        // way from the empty state.
        view.findViewById<View>(R.id.btCreateTopic).click { imgCreateTopic.performClick() }
        view.findViewById<TextView>(R.id.tvEmptyContent).text = string(R.string.no_topic_rooms_create)
        return view
    }

    private fun showWelcome() {
        if (UserManager.getInstance().user != null && isAdded)
            // The flag key is per user ID, so each account that signs in sees the dialog once on
            // this device.
            if (!SharedPreferenceUtil.get("showWelcomeTopic" + UserManager.getInstance().user?.userId, false)) {
                activity?.let {
                    TopicListWelcomeDialog(it).show()
                    // The flag is written only after the dialog was shown, which happens only when
                    // an activity is attached.
                    SharedPreferenceUtil.put("showWelcomeTopic" + UserManager.getInstance().user?.userId, true)
                }
            }
    }

    override fun onDestroy() {
        // Pairs with the register call in initListView, so no events reach a destroyed fragment.
        EventBusHelper.unregister(this)
        super.onDestroy()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onTopicRoomJoinSuccessEvent(event: TopicRoomJoinEvent) {
        //找到事件中 roomId 相同的item并改变其状态为已读状态
        adapter.data.withIndex().reversed().forEach { (index, value) ->
            if (value.roomId == event.roomId) {
                // The scan goes from last to first and stops at the first row with a matching
                // roomId, whether or not it had a new mark.
                if (adapter.data[index].hasNew == 1) {
                    adapter.data[index].hasNew = 0
                    adapter.notifyItemChanged(index)
                    //如果红点的个数为0，则需要去掉小红点
                    if (adapter.data.count { it.hasNew == 1 } == 0) {
                        // Clears the "newMyTopicRoom" badge only once no row with hasNew == 1 is
                        // left.
                        BadgeManager.getInstance().changeValueBadges(0, "newMyTopicRoom")
                    }
                }
                return
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onTopicRoomDismissEvent(event: TopicRoomDismissEvent) {
        //找到事件中 roomId 相同的item并删除
        for (chatRoomTopicListEntity in adapter.data) {
            // Acts only on the first row whose roomId matches.
            if (chatRoomTopicListEntity.roomId != event.roomId) continue
            if (adapter.data.contains(chatRoomTopicListEntity)) {
                // Removes the row from both the adapter and dataList, and the break right after
                // stops the loop from going on over a list that has just changed.
                deleteItem(adapter.data.indexOf(chatRoomTopicListEntity))
                dataList.remove(chatRoomTopicListEntity)
            }
            break
        }
        // Runs even when no row matched, so the button always matches the current adapter
        // contents.
        showCreateTopic()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onTopicRoomUpdateSuccessEvent(event: TopicRoomEditEvent) {
        // initCreate marks a new room, which is put on top; otherwise every row with the same
        // roomId is updated in place.
        if (event.initCreate) {
            createTopicRoomSuccessCallback(event.topicCreateEntity)
        } else {// update
            adapter.data.forEachIndexed { index, chatRoomTopicListEntity ->
                if (chatRoomTopicListEntity.roomId == event.topicCreateEntity.roomId) {
                    adapter.getItem(index)?.apply {
                        title = event.topicCreateEntity.title
                        description = event.topicCreateEntity.description
                        roomId = event.topicCreateEntity.roomId
                        ownerId = event.topicCreateEntity.userId
                        coverId = event.topicCreateEntity.coverId
                        coverUrl = event.topicCreateEntity.coverUrl
                        // Edited rows are also marked as joined, the same as newly created ones.
                        joined = true
                    }
                    adapter.notifyItemChanged(index)
                }
            }
        }

    }

    private fun showCreateTopic() {
        // Unlike setDataToAdapter, this checks the adapter's data, so it shows the result of
        // deletions made through deleteItem.
        imgCreateTopic.visible(adapter.data.isNotEmpty())
    }

}
