/*
 * Shows a paged list of topic chat rooms: either the user's own rooms or the general list, chosen
 * by a fragment argument. Pages come from ApiService through the BaseListFragment request hooks
 * and arrive in onSuccess. setDataToAdapter then removes duplicate roomIds, sorts by orderValue
 * from high to low, and writes the result back into dataList before handing it to the adapter, so
 * both hold the same ordered list. EventBus events for created, edited, joined, quit and dismissed
 * rooms patch rows in place. Registration in initListView pairs with unregistration in onDestroy.
 */
package com.ralrofen.common.topicroom

import android.text.SpannableStringBuilder
import android.text.SpannedString
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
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
import com.ralrofen.common.event.TopicRoomQuitEvent
import com.ralrofen.common.manager.BadgeManager
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.result.HttpResult
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.util.clickable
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

class ChatRoomTopicListFragment : BaseListFragment<ChatRoomTopicListEntity>() {

    private val imgCreateTopic: ImageView by bind(R.id.imgCreateTopic)

    private val searchRoom: SearchTopicChatroomView by bind(R.id.searchRoom)

    private val ivJumpTop: ImageButton by bind(R.id.iv_jump_top)
    /**
     * Inflated once in initListView and reused as the adapter footer, so it must not be read
     * before initListView has run.
     */
    private lateinit var llNoMore: LinearLayout
    /**
     * Nullable because it comes from findViewByIdMyBeNull; every use goes through a safe call, so
     * a layout without R.id.topicArrow is tolerated.
     */
    private var csMyTopicRoom: ConstraintLayout? = null

    /**
     * Appended to every fetched page in processDataBeforeAddInAdapter before the page is sorted.
     */
    private val selfTopicList = ArrayList<ChatRoomTopicListEntity>()

    /**
     * Assigned inside the layoutResId getter, not at construction, so it reads false until that
     * getter has run. initListView, createAdapter, createRequest and createEmptyView all branch on
     * it.
     */
    private var selfTopicRoom: Boolean = false

    override val layoutResId: Int get() {
        // Missing arguments or a missing key both fall back to the general topic list.
        selfTopicRoom = arguments?.getBoolean("ENTER_CHAT_SELF_TOPIC_ROOM") ?: false
        return if (selfTopicRoom) R.layout.fragment_self_chat_room_topics_list else R.layout.fragment_chat_room_topics_list
    }

    override fun initListView() {
        EventBusHelper.register(this)

        rvList.addLinearItemDecoration(false, 16.dp2Px(), false, true)

        // The arrow row leads to the classification screen and also carries the badge dot wired in
        // initBadge.
        csMyTopicRoom = findViewByIdMyBeNull(R.id.topicArrow)

        csMyTopicRoom?.click {
            go("/message/classificationActivity")
        }

        imgCreateTopic.click {
            AnalysisHelper.logEvent("TOPIC_ROOM_CREATE")
            // A null user counts as not gold because of the == true comparison, so such users get
            // the tip dialog instead of the create dialog.
            if (UserManager.getInstance().user?.isGold() == true) {
                ChatRoomCreateTopicDialog(requireContext(), this) { _ ->
                }.show()
            } else {
                context?.let {
                    CreateChatRoomTipDialog(it).show()
                }
            }
        }
        ivJumpTop.click {
            // Scrolling to position 0 leaves the scroll offset at 0, so the button is hidden at
            // once rather than waiting for the next onScrolled call.
            rvList.scrollToPosition(0)
            ivJumpTop.visible(false)
        }
        if (selfTopicRoom) {
            searchRoom.visible(false)
        } else {
            // In the general list the search view is hidden here too, but its callbacks and the
            // welcome check are still wired up for this mode only.
            searchRoom.visible(false)
            // While a search is shown, the refresh container and create button are hidden.
            // onSearchEnd restores both and jumps back to the top if the list has items.
            searchRoom.onSearchStart = {
                srlContent.visible(false)
                imgCreateTopic.visible(false)
            }
            searchRoom.onSearchEnd = {
                srlContent.visible(true)
                imgCreateTopic.visible(true)
                if (dataList.isNotEmpty()) {
                    rvList.scrollToPosition(0)
                }
            }
            // Runs on every resume. showWelcome keeps the dialog to once per user through a stored
            // flag.
            lifecycle.addObserver(LifecycleEventObserver { _, event ->
                when (event) {
                    Lifecycle.Event.ON_RESUME -> {
                        showWelcome()
                    }
                    else -> {}
                }
            })
        }
        // Registered in both modes, so the keyboard is always dismissed when the fragment pauses.
        lifecycle.addObserver(LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_PAUSE -> {
                    searchRoom.hideKeyBoard()
                }
                else -> {}
            }
        })
        // These flags record which slide was last started. Because onScrolled fires for every
        // small scroll step, they stop the same animation from being restarted. At the bottom, the
        // first call sets tag0 and returns early on later calls until the list leaves the bottom.
        var animRunningTag0 = false
        var animRunningTag1 = false
        // One shared ViewPropertyAnimator with a 100 ms duration; each translationY call retargets
        // it from the current position.
        val propertyAnim = imgCreateTopic.animate().apply {
            duration = 100
        }
        rvList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING)
                    this@ChatRoomTopicListFragment.searchRoom.hideKeyBoard()
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // With no rows, the create button is neither moved nor is the jump button updated.
                if (dataList.isEmpty()) return
                if (isSlideToBottom(recyclerView)) {
                    if (animRunningTag0) return
                    propertyAnim.translationY(52.dp.toFloat())
                    animRunningTag0 = true
                    animRunningTag1 = false
                } else {
                    if (animRunningTag1) return
                    propertyAnim.translationY(0F)
                    animRunningTag1 = true
                    animRunningTag0 = false
                }

                // An offset of 0 means the first row is at the top, so the jump button is only
                // shown after scrolling away from it.
                if (recyclerView.computeVerticalScrollOffset() <= 0) {
                    ivJumpTop.visible(false)
                } else {
                    ivJumpTop.visible(true)
                }
            }
        })

        llNoMore = UIHelper.inflate(requireContext(), R.layout.layout_no_more_topic) as LinearLayout
        llNoMore.findViewById<TextView>(R.id.tvCreateChatRoom).apply {
            // LinkMovementMethod is what lets the clickable span inside this TextView receive
            // taps.
            movementMethod = LinkMovementMethod.getInstance()
            val sp = SpannableStringBuilder().apply {
                append(string(R.string.no_more_topic_room_tip0))
                append(" ")
                // The middle phrase is tappable and repeats the gold check used by the create
                // button, so the create dialog or the tip dialog opens the same way.
                clickable(string(R.string.no_more_topic_room_tip_to_create)) {
                    AnalysisHelper.logEvent("TOPIC_ROOM_CREATE")
                    if (UserManager.getInstance().user?.isGold() == true) {
                        showChatRoomCreateDialog()
                    } else {
                        CreateChatRoomTipDialog(requireContext()).show()
                    }
                }
                append(" ")
                append(string(R.string.no_more_topic_room_tip2))
            }
            // Wraps the builder in an immutable SpannedString before assigning it as the text.
            text = SpannedString(sp)
        }
        // 红点小气泡
        initBadge()
    }

    /**
     * Only the general list shows the dot. The observer is tied to the fragment's lifecycle, and
     * the dot is visible when either new-message count is non-zero. For example, counts of 0 and 3
     * give size 1, so the dot shows.
     */
    private fun initBadge() {
        if (!selfTopicRoom) csMyTopicRoom?.apply {
            val msgTip = findViewById<View>(R.id.msgTip)
            BadgeManager.getInstance().badgeLiveData.observe(this@ChatRoomTopicListFragment) { badges ->
                val size = if (badges.newInMyTopicGrp == 0 && badges.newInJoinedTopicGrp == 0) 0 else 1
                msgTip?.visible(size > 0)
            }
        }
    }

    private fun showChatRoomCreateDialog() {
        ChatRoomCreateTopicDialog(requireContext(), this) { _ ->
        }.show()
    }

    /**
     * True when the visible extent plus the scrolled offset reaches the total range. For example,
     * extent 800 plus offset 1200 against range 2000 gives true.
     */
    private fun isSlideToBottom(rv: RecyclerView?): Boolean {
        if (rv == null) {
            return false
        }
        return rv.computeVerticalScrollExtent() + rv.computeVerticalScrollOffset() >= rv.computeVerticalScrollRange()
    }

    /**
     * Turns a freshly created room into a list row already marked as joined. When the list has
     * rows, the new orderValue is one above dataList[0], which is the highest value after the last
     * descending sort. For example, 7 becomes 8, so the new room sorts first in setDataToAdapter.
     */
    private fun createTopicRoomSuccessCallback(chatRoomTopicCreateEntity: ChatRoomTopicCreateEntity) {

        val entity = ChatRoomTopicListEntity().apply {
            title = chatRoomTopicCreateEntity.title
            description = chatRoomTopicCreateEntity.description
            roomId = chatRoomTopicCreateEntity.roomId
            ownerId = chatRoomTopicCreateEntity.userId
            coverId = chatRoomTopicCreateEntity.coverId
            coverUrl = chatRoomTopicCreateEntity.coverUrl
            joined = true
        }

        if (dataList.isEmpty()) {
            dataList.add(entity)
        } else {
            entity.orderValue = dataList[0].orderValue + 1
            dataList.add(0, entity)
            rvList.scrollToPosition(0)

        }

        setDataToAdapter(dataList)
    }

    /**
     * The adapter callback passes a row position; positions at or past dataList.size are ignored
     * before the menu opens.
     */
    override fun createAdapter(): BaseQuickAdapter<ChatRoomTopicListEntity, BaseViewHolder> {
        return ItemTopicAdapter(selfTopicRoom) {
            if (it >= dataList.size) return@ItemTopicAdapter
            showMoreDialog(it)
        }
    }

    /**
     * Both endpoints are cast to the same Flowable type so the two branches share one return type;
     * pageNum comes from the base class.
     */
    @Suppress("UNCHECKED_CAST")
    override fun createRequest(): Flowable<HttpResult<List<ChatRoomTopicListEntity>>> {
        return (if (selfTopicRoom) {
            ApiService.api.getSelfChatRoomTopicsList(pageNum)
        } else {
            ApiService.api.getChatRoomTopicsList(pageNum)
        }) as Flowable<HttpResult<List<ChatRoomTopicListEntity>>>
    }

    /**
     * Merges selfTopicList into the page and sorts by orderValue from low to high;
     * setDataToAdapter later re-sorts from high to low. Rows without a cover URL get a random
     * local background on every call, so that list must not be empty, because random() throws on
     * an empty collection.
     */
    override fun processDataBeforeAddInAdapter(it: List<ChatRoomTopicListEntity>): List<ChatRoomTopicListEntity> {

        val list = it.toMutableList().apply {
            addAll(selfTopicList)
            if (size > 1) {
                sortBy { entity -> entity.orderValue }
            }
        }

        list.forEach { entity ->
            if (entity.coverUrl.isEmpty()) {
                val coverEntity =
                    TopicRoomBackgroundManager.getInstance().getLocalTopicRoomBackground().random()
                entity.coverResource = coverEntity.coverResource
            }
        }

        return super.processDataBeforeAddInAdapter(list)
    }

    /**
     * The first page replaces dataList. With at least 20 rows, paging stays on and the footer is
     * hidden. With fewer, the empty view is set and refresh and load-more are turned off.
     */
    override fun onSuccess(list: List<ChatRoomTopicListEntity>, pageNum: Int) {
        if (pageNum == START_PAGE_NUM) {
            srlContent.finishRefresh()
            dataList.clear()
            dataList.addAll(list)
            setDataToAdapter(dataList)

            if (dataList.isNotEmpty() && dataList.size >= 20) {
                if (adapter.hasFooterLayout()) {
                    adapter.footerLayout?.gone()
                }
            } else {
                adapter.setEmptyView(emptyView)
                setCanRefreshOrLoadMore(false)
            }
        } else {
            srlContent.finishLoadMore()
            if (list.isEmpty()) {
                // An empty later page rolls pageNum back, so the next load-more asks for the same
                // page again.
                this.pageNum--
                onLoadNoMore()
            } else {
                // Later pages go through processDataBeforeAddInAdapter here before being appended.
                val mList = processDataBeforeAddInAdapter(list)
                dataList.addAll(mList)
                setDataToAdapter(dataList)

                if (adapter.hasFooterLayout()) {
                    adapter.footerLayout?.gone()
                }
            }
        }
    }

    /**
     * Reuses the existing footer if there is one, so llNoMore is never added twice.
     */
    private fun addNoMoreView() {
        if (adapter.hasFooterLayout()) {
            adapter.footerLayout?.visible()
        } else {
            adapter.addFooterView(llNoMore)
        }
    }

    /**
     * Keeps the first row seen for each roomId, then sorts from high to low orderValue. For
     * example, [A(3), B(5), A'(9)] keeps A and B and shows B before A. showCreateTopic runs first,
     * but de-duplication never empties a non-empty list, so its result is unchanged.
     */
    private fun setDataToAdapter(list: List<ChatRoomTopicListEntity>) {
        showCreateTopic()
        // 按 roomId 去重
        val set = HashSet<String>()
        val list1 = ArrayList<ChatRoomTopicListEntity>()
        for (s in list) {
            if (set.add(s.roomId)) list1.add(s)
        }

        val list2 = list1.sortedByDescending { it.orderValue }
        // list is often dataList itself; list1 and list2 are separate copies, so clearing dataList
        // here loses nothing.
        dataList.clear()
        dataList.addAll(list2)
        adapter.setList(dataList)
    }

    /**
     * Pull-to-refresh stays disabled whatever canDo is; only the base class settings follow the
     * argument.
     */
    override fun setCanRefreshOrLoadMore(canDo: Boolean) {
        super.setCanRefreshOrLoadMore(canDo)
        srlContent.setEnableRefresh(false)
    }

    /**
     * The menu shows EDIT first and DISMISS second, because the items are added by index 1 and
     * then index 0.
     */
    private fun showMoreDialog(position: Int) {

        val arrayListMenu = arrayListOf(
            Pair(
                MoreDialog.Item(
                    R.drawable.ic_block,
                    "DISMISS CHATROOM",
                ),
                {
                    showDismissTopicDialog(position)
                }
            ),
            Pair(
                MoreDialog.Item(
                    R.drawable.ic_block,
                    "EDIT CHATROOM",
                ),
                {
                    editTopic(position)
                }
            ),
        )

        MoreDialog.Builder(requireContext())
            .addItem(
                arrayListMenu[1]
            )
            .addItem(
                arrayListMenu[0]

            )
            .cancelButton()
            .build().show()
    }

    /**
     * The position is captured when the menu opens. The dialog's result overwrites that held item
     * in place and redraws only that row.
     */
    private fun editTopic(position: Int) {

        val data = adapter.getItem(position)
        ChatRoomCreateTopicDialog(requireContext(),
            this,
            data.title,
            data.description,
            data.coverId,
            data.roomId,
            data.ownerId) {
            data.title = it.title
            data.description = it.description
            data.roomId = it.roomId
            data.ownerId = it.userId
            data.coverId = it.coverId
            data.coverUrl = it.coverUrl
            adapter.notifyItemChanged(position)

        }.show()

    }

    /**
     * The roomId is read from the adapter only when DISMISS is tapped. On success the row at the
     * captured position is removed and the create button's visibility is updated; on failure the
     * error message is shown as a toast.
     */
    private fun showDismissTopicDialog(position: Int) {
        CustomAlertDialog(requireContext(),
            title = string(R.string.sure_dismiss_this_topic_chatroom),
            content = string(R.string.content_dismiss_topic),
            leftText = "CANCEL",
            rightText = "DISMISS",
            leftBtnColor = R.color.color_666666,
            rightBtnColor = R.color.text_theme,
            leftFont = com.ralrofen.libs.R.font.mm_hind_bold,
            rightFont = com.ralrofen.libs.R.font.mm_hind_bold,
            rightAction = {
                ApiService.api.dismissTopicRoom(adapter.getItem(position).roomId)
                    .compose(RxUtil.ioMain())
                    .compose(withLoading())
                    .subscribe(
                        HttpResultSubscriber(this@ChatRoomTopicListFragment, {
                            deleteItem(position)
                            showCreateTopic()
                        }, {
                            ToastUtils.textToast(it.message)
                        })
                    )
            }).show()
    }

    /**
     * Left empty, so an empty later page only rolls pageNum back and changes nothing on screen.
     */
    override fun onLoadNoMore() {
    }

    override fun createEmptyView(): View {
        val view = UIHelper.inflate(requireContext(), R.layout.layout_empty_topic_room)
        // Delegates to the create button's click so the analytics event and gold check are not
        // duplicated.
        view.findViewById<View>(R.id.btCreateTopic).click {
            imgCreateTopic.performClick()
        }

        val textView = view.findViewById<TextView>(R.id.tvEmptyContent)

        textView.text = if (selfTopicRoom) {
            string(R.string.no_topic_rooms_create)
        } else {
            string(R.string.no_topic_rooms_found)
        }

        return view
    }

    /**
     * The flag key includes the userId, so each account sees the welcome once. The flag is stored
     * only after the dialog is actually shown, and isAdded skips the check when the fragment is
     * detached.
     */
    private fun showWelcome() {
        if (UserManager.getInstance().user != null && isAdded) {
            if (!SharedPreferenceUtil.get("showWelcomeTopic" + UserManager.getInstance().user?.userId,
                    false)
            ) {
                activity?.let {
                    TopicListWelcomeDialog(it).show()
                    SharedPreferenceUtil.put("showWelcomeTopic" + UserManager.getInstance().user?.userId,
                        true)
                }
            }
        }
    }


    override fun onDestroy() {
        // Pairs with the registration in initListView; without it the bus would keep delivering
        // events to a destroyed fragment.
        EventBusHelper.unregister(this)
        super.onDestroy()
    }

    /**
     * Removes the first row whose roomId matches from both the adapter and dataList. The loop
     * stops right after the removal, so it never keeps iterating over a list that has just
     * changed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onTopicRoomDismissEvent(event: TopicRoomDismissEvent) {
        for (s in adapter.data) {
            if (s.roomId == event.roomId) {
                if (adapter.data.contains(s)) {
                    deleteItem(adapter.data.indexOf(s))
                    dataList.remove(s)
                }
                break
            }
        }
        showCreateTopic()
    }

    /**
     * A created room is inserted through createTopicRoomSuccessCallback. An edit instead rewrites
     * every row with the same roomId and marks it joined.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onTopicRoomUpdateSuccessEvent(event: TopicRoomEditEvent) {
        // 如果是创建房间需要执行房间创建成功回调
        if (event.initCreate) {
            createTopicRoomSuccessCallback(event.topicCreateEntity)
        } else {
            // 如果不是则是编辑房间，需要刷新
            for ((i, s) in adapter.data.withIndex()) {
                if (s.roomId == event.topicCreateEntity.roomId) {
                    adapter.getItem(i).let {
                        it.title = event.topicCreateEntity.title
                        it.description = event.topicCreateEntity.description
                        it.roomId = event.topicCreateEntity.roomId
                        it.ownerId = event.topicCreateEntity.userId
                        it.coverId = event.topicCreateEntity.coverId
                        it.coverUrl = event.topicCreateEntity.coverUrl
                        it.joined = true
                    }
                    adapter.notifyItemChanged(i)
                }
            }
        }
    }

    /**
     * Uses the last matching row. Marking it joined and clearing hasNew each redraw it. Once no
     * row still has hasNew == 1, both topic badge counters are reset to 0; for example, clearing
     * the only flagged row resets them.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onTopicRoomJoinSuccessEvent(event: TopicRoomJoinEvent) {

        val i = adapter.data.indexOfLast {
            it.roomId == event.roomId
        }

        if (i == -1) return

        if (!adapter.data[i].joined) {
            adapter.data[i].joined = true
            adapter.notifyItemChanged(i)
        }

        if (adapter.data[i].hasNew == 1) {
            adapter.data[i].hasNew = 0
            adapter.notifyItemChanged(i)


            val size = adapter.data.count {
                it.hasNew == 1
            }
            if (size == 0) {
                BadgeManager.getInstance().changeValueBadges(0, "newJoinTopicRoom")
                BadgeManager.getInstance().changeValueBadges(0, "newMyTopicRoom")
            }
        }
    }

    /**
     * Unknown room IDs are ignored; otherwise the last matching row is marked as not joined and
     * redrawn.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onTopicRoomQuitEvent(event: TopicRoomQuitEvent) {
        val i = adapter.data.indexOfLast {
            it.roomId == event.roomId
        }

        if (i == -1) return
        adapter.data[i].joined = false
        adapter.notifyItemChanged(i)
    }


    /**
     * The create button is visible only while dataList has rows; the empty view offers its own
     * create button instead.
     */
    private fun showCreateTopic() {
        imgCreateTopic.visible(dataList.isNotEmpty())
    }


}
