/*
 * Shows a paged list of users who can be invited, either to a topic chat room or, when the
 * COMPANION_IS_INVITE_TYPE argument is set, to a companion event, and adds a debounced username
 * search over the same users. The base list is loaded through createRequest and filtered in
 * processData. Search results go through httpInviteSearchRequest into inviterSearchDataList. Both
 * lists are shown by one InviteUserAdapter instance, whose contents are swapped between
 * allInviterDataList and the search list as the input text becomes empty or not. Each invite goes
 * out over the websocket or an HTTP call, and hasInviterDataList carries invited users across
 * reloads and searches so they stay marked.
 */
package com.ralrofen.message.fragment

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.BaseListFragment
import com.ralrofen.common.BaseListRefreshFooter
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.entity.BooleanEntity
import com.ralrofen.common.data.entity.ChatRoomInviteInfo
import com.ralrofen.common.data.entity.SendInviteEntity
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.exception.ErrorCode
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.result.HttpResult
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.goUpgrade
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.libs.BaseApplication
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.hiddenInputMethod
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.message.R
import com.ralrofen.message.adapter.InviteUserAdapter
import com.ralrofen.message.entity.ChatListTotalEntity
import com.ralrofen.message.entity.ChatUsersListEntity
import com.ralrofen.message.msgenum.MessageTypeEnum
import com.ralrofen.message.msgenum.MessageTypeIdEnum
import com.ralrofen.message.net.ChatApiService
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener
import io.reactivex.Flowable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.launch
import ok.WsManager
import java.util.UUID

class ChatRoomTopicInviteFragment : BaseListFragment<ChatUsersListEntity>() {

    /**
     * Read once from arguments in initListView; it selects the request endpoints, the invite path
     * and which empty layout is shown.
     */
    private var isCompanion = false
    /**
     * Assigned in initListView before any search can start, so httpInviteSearchRequest and
     * searchSuccess can rely on it being set.
     */
    private lateinit var llEmptyLayout: LinearLayout
    private val llSearchInput: LinearLayout by bind(R.id.llSearchInput)
    private val etChatSearch: EditText by bind(R.id.etChatSearch)
    private val imgChatSearchClear: ImageView by bind(R.id.imgChatSearchClear)
    private val llChatSearchNo: LinearLayout by bind(R.id.llChatSearchNo)
    private val llInviteEventSearchNo: LinearLayout by bind(R.id.llInviteEventSearchNo)
    private val tvChatSearchNo: TextView by bind(R.id.tvChatSearchNo)//搜索结果为空提示
    private val pbSearchLoading: LottieAnimationView by bind(R.id.pbSearchLoading)//搜索loading
    private val rvChatSearchList: RecyclerView by bind(R.id.rvChatSearchList)//搜索结果列表
    private val srlContentInvite: SmartRefreshLayout by bind(R.id.srl_content_chat_search)
    private val clInviteSearch: ConstraintLayout by bind(R.id.clInviteSearch)//搜索布局
    private val tvInviteTitle: TextView by bind(R.id.tvInviteTitle)
    /**
     * One adapter instance serves both the base list, through createAdapter, and the search
     * RecyclerView; its contents are replaced with setList.
     */
    private val chatSearchAdapter = InviteUserAdapter()
    /**
     * Holds the pages of the current search collected so far, filtered in onInviteSearchSuccess;
     * it is cleared whenever a new non-blank query arrives.
     */
    private val inviterSearchDataList = arrayListOf<ChatUsersListEntity>()//用于更新已邀请的列表
    /**
     * Carries each text change into launchSearch. As a StateFlow it drops a value equal to the
     * current one, so submitting unchanged text does not start a new search.
     */
    private val searchStateFlow: MutableStateFlow<String> = MutableStateFlow("")//防抖
    private var searchWording = ""//输入框文本
    /**
     * Set before each search request is sent and stepped back when a later page fails or comes
     * back empty, so the next load-more retries the same page.
     */
    private var inviterSearchPageNum: Int = CHAT_INVITE_SEARCH_START_PAGE_NUM//分页参数
    /**
     * Kept so that a newer companion search can dispose the previous subscription before its
     * response arrives.
     */
    private var searchTotalSubscriber: HttpResultSubscriber<ChatListTotalEntity>? = null//超级搜索结果
    /**
     * Room-mode counterpart of searchTotalSubscriber, disposed the same way when a newer search
     * starts.
     */
    private var roomSearchSubscriber: HttpResultSubscriber<List<ChatUsersListEntity>>? = null
    private var groupRoomTitle: String = ""//小组通信群标题
    private var groupRoomId: String = ""//小组群id
    private var groupDescription: String = ""
    private var groupOwnerId: String = ""
    private var groupCoverId: String = ""
    private var companionId = ""
    /**
     * Grows as invites succeed and as processData finds users already invited; it can hold
     * repeats, so readers dedupe by userId with distinctBy.
     */
    private val hasInviterDataList = arrayListOf<ChatUsersListEntity>() //保存已经邀请的成员
    /**
     * Snapshot of the first page of the unsearched list, put back into the adapter when the search
     * text is cleared.
     */
    private val allInviterDataList = arrayListOf<ChatUsersListEntity>() //保存所有的成员

    override val layoutResId get(): Int {
        return R.layout.fragment_chat_room_invite
    }

    override val layoutInput: View
        get() = llSearchInput

    /**
     * Reads arguments before launchSearch and createRequest depend on groupRoomId, companionId and
     * isCompanion; a missing string argument becomes an empty string and missing arguments leave
     * the flag false.
     */
    override fun initListView() {
        groupRoomId = arguments?.getString("CHAT_ROOM_GROUP_ID") ?: ""
        groupRoomTitle = arguments?.getString("CHAT_ROOM_GROUP_TITLE") ?: ""
        groupDescription = arguments?.getString("CHAT_ROOM_TOPIC_DESCRIPTION") ?: ""
        groupOwnerId = arguments?.getString("CHAT_ROOM_TOPIC_OWNER_ID") ?: ""
        groupCoverId = arguments?.getString("CHAT_ROOM_TOPIC_COVER_ID") ?: ""
        isCompanion = arguments?.getBoolean("COMPANION_IS_INVITE_TYPE") ?: false
        chatSearchAdapter.adapterIsCompanion = (isCompanion)
        chatSearchAdapter.adapterGroupRoomId = (groupRoomId)
        companionId = arguments?.getString("COMPANION_ID_INVITE") ?: ""
        val title = arguments?.getString("CHAT_INVITE_TITLE") ?: ""
        if (title.isNotEmpty()) {
            tvInviteTitle.text = title
        }

        // Companion mode has its own no-result layout; every later show or hide of the empty state
        // goes through llEmptyLayout.
        llEmptyLayout = if (isCompanion) llInviteEventSearchNo else llChatSearchNo

        // Collects the search flow in the fragment's lifecycleScope, so collection follows the
        // fragment lifecycle rather than the view's.
        launchSearch()

        // Each tap on a row's invite action goes to the HTTP event invite or the websocket room
        // invite, depending on the mode.
        chatSearchAdapter.setInviteCallback {
            if (isCompanion) {
                //event invite
                companionInvite(it)
            } else {
                sendTopicMsg(it)
            }
        }

        //search when text doing changed.
        etChatSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                searchWording = s.toString()
                // Every edit, including deleting down to empty, is pushed into the flow; blank
                // values are dropped later by the filter in launchSearch.
                searchStateFlow.tryEmit(searchWording)

                // Whitespace-only text also counts as empty, which matches the blank filter, so
                // the main list returns and no search is sent. Example: "  " hides clInviteSearch
                // and restores allInviterDataList.
                if (searchWording.trim().isEmpty()) {
                    //clear input text
                    clInviteSearch.visible(false)
                    imgChatSearchClear.visible(false)
                    srlContent.visible()
                    emptyNameReduction()
                } else {
                    // While text is present the search container replaces the main list.
                    // srlContentInvite stays hidden until a result page decides whether to show it
                    // or the empty layout.
                    clInviteSearch.visible(true)
                    srlContentInvite.visible(false)
                    imgChatSearchClear.visible(true)
                    srlContent.visible(false)
                }
            }
        })

        //clear input text when click input text clear.
        imgChatSearchClear.click {
            // Setting empty text fires afterTextChanged, which restores the main list; this
            // handler only has to hide the no-result view.
            etChatSearch.setText("")
            llChatSearchNo.visible(false)
        }
        //init rv
        rvChatSearchList.adapter = chatSearchAdapter
        rvChatSearchList.layoutManager = LinearLayoutManager(context)

        // The search list starts with load-more off; it is turned on after a search response.
        setSearchInviteListCanRefreshOrLoadMore(false)
        srlContentInvite.setOnRefreshLoadMoreListener(inviteSearchOnRefreshLoadMoreListener())

        context?.let {
            srlContentInvite.setRefreshFooter(BaseListRefreshFooter(it))
        }

        // The keyboard search key pushes the current text into the same debounced flow, and
        // StateFlow ignores it if it equals the last value. The keyboard is hidden for any action
        // id, and returning false leaves the action unconsumed.
        etChatSearch.setOnEditorActionListener { view, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                searchStateFlow.value = view.text.toString()
            }
            hiddenInputMethod()
            false
        }
    }

    /**
     * Copies invitedRoom from entries in hasInviterDataList onto the users with the same userId in
     * the saved first-page snapshot, then shows that snapshot, so invites made during a search
     * appear on the restored list.
     */
    private fun emptyNameReduction(){
        // 将已经更新过的列表再传入
        allInviterDataList.forEach { all ->
            hasInviterDataList.forEach { has ->
                if (has.userId == all.userId) {
                    all.invitedRoom = has.invitedRoom
                }
            }
        }
        chatSearchAdapter.setList(allInviterDataList)
    }

    /**
     * The analytics event is logged even when nothing is sent. The invite goes out only if a
     * websocket manager exists and reports a live connection; otherwise no message or toast is
     * shown.
     */
    private fun sendTopicMsg(entity: ChatUsersListEntity) {
        AnalysisHelper.logEvent("TOPIC_ROOM_INVITE")
        WsManager.getDefault()?.let {
            if (it.isWsConnected) {
                sendInviteTopicWs(entity)
            }
        }
    }

    /**
     * Builds the room-invite message with a client id of the form android-<random UUID>, the room
     * details serialized as JSON, and the room title quoted in the text.
     */
    private fun sendInviteTopicWs(entity: ChatUsersListEntity) {
        val fromDir = "android"
        val clientMsgId = "$fromDir-${UUID.randomUUID()}"
        val chatRoomInviteInfo = ChatRoomInviteInfo(
            groupRoomId, groupRoomTitle, groupDescription, groupOwnerId, groupCoverId
        )
        val sendInviteEntity = SendInviteEntity(
            MessageTypeEnum.SAY.value,
            entity.userId,
            "Come and join me in the topic chatroom \"$groupRoomTitle\".",
            clientMsgId,
            JsonUtil.toJson(chatRoomInviteInfo),
            MessageTypeIdEnum.MESSAGE_TYPE_CHAT_ROOM_INVITE.value
        )
        // Local state changes only when sendMessage returns true; a false result leaves both lists
        // unchanged and shows no toast.
        if (WsManager.getDefault().sendMessage(JsonUtil.toJson(sendInviteEntity))) {
            ToastUtils.textToast(
                string(R.string.chat_room_invite_success), BaseApplication.gContext,
                ToastUtils.TOAST_LEVEL_SUCCESS, Toast.LENGTH_LONG, 0
            )
            //更新原数据
            dataList.forEachIndexed { index, chatUsersListEntity ->
                if (chatUsersListEntity.userId == entity.userId) {
                    (dataList[index]).invitedRoom = 1
                    // Stores the invite per room and user with a save time of 7 days: 7 * 24 * 60
                    // * 60 * 1000 = 604,800,000 ms.
                    SharedPreferenceUtil.putWithSaveTime(
                        "key_topic_invite_action_$groupRoomId${entity.userId}",
                        true,
                        7 * 24 * 60 * 60 * 1000L
                    )
                    // The row is refreshed by its position in dataList.
                    adapter.notifyItemChanged(index)
                    if (!hasInviterDataList.contains(entity)){
                        hasInviterDataList.add(entity)
                    }
                }
            }
            //更新列表数据
            inviterSearchDataList.forEachIndexed { index, chatUsersListEntity ->
                if (chatUsersListEntity.userId == entity.userId) {
                    // The search list is patched as well, so the user shows as invited in
                    // whichever list is on screen.
                    inviterSearchDataList[index].invitedRoom = 1
                    chatSearchAdapter.notifyItemChanged(index)
                    if (!hasInviterDataList.contains(entity)){
                        hasInviterDataList.add(entity)
                    }
                }
            }
        }
    }

    private fun checkCanChat(entity: ChatUsersListEntity, senderId: Int, receiveId: Int) {
        ChatApiService.chat_api.canChat(senderId, receiveId)
            .compose(RxUtil.newMain())
            .compose(withLoading())
            .subscribe(HttpResultSubscriber<BooleanEntity>(onSuccess = {
                if (it.result) {
                    sendInviteTopicWs(entity)
                }
            }, onError = {
                if (it.code == ErrorCode.ERROR_IM_CAN_NOT_SEND.code) {
                    goUpgrade(
                        "PAYMENT_BANNER_INDEX_MESSAGE",
                        entity.gender,
                        if (!entity.isHideProfile && entity.blockedMe != 1 && !arrayOf(3, 4, 5).contains(entity.status)) entity.avatar else "",
                        "CHAT_ROOM_INVITE_PAY"
                    )
                    if (isAdded) {
                        requireActivity().finish()
                    }
                } else {
                    ToastUtils.textToast(it.message)
                }
            }))
    }

    /**
     * Invites the user to the companion event over HTTP. Unlike the room path, local state changes
     * only in onSuccess and no toast is shown.
     */
    private fun companionInvite(entity: ChatUsersListEntity) {
        ApiService.api.companionInvite(companionId, entity.userId)
            .compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(HttpResultSubscriber<BooleanEntity>(onSuccess = {
                //更新原数据
                dataList.forEachIndexed { index, chatUsersListEntity ->
                    if (chatUsersListEntity.userId == entity.userId) {
                        (dataList[index]).joinedEvent = true
                        (dataList[index]).invitedRoom = 1
                        // Both joinedEvent and invitedRoom are set before the row is refreshed.
                        adapter.notifyItemChanged(index)
                        if (!hasInviterDataList.contains(entity)){
                            hasInviterDataList.add(entity)
                        }
                    }
                }
                //更新列表数据
                inviterSearchDataList.forEachIndexed { index, chatUsersListEntity ->
                    if (chatUsersListEntity.userId == entity.userId) {
                        inviterSearchDataList[index].joinedEvent = true
                        inviterSearchDataList[index].invitedRoom = 1
                        chatSearchAdapter.notifyItemChanged(index)
                        if (!hasInviterDataList.contains(entity)){
                            hasInviterDataList.add(entity)
                        }
                    }
                }
            }))
    }

    /**
     * Returns the shared instance, so the base list and the search results render in the same
     * adapter.
     */
    override fun createAdapter(): BaseQuickAdapter<ChatUsersListEntity, BaseViewHolder> {
        return chatSearchAdapter
    }

    /**
     * pageNum comes from the base list; companion mode filters by companionId and room mode by
     * groupRoomId.
     */
    override fun createRequest(): Flowable<HttpResult<List<ChatUsersListEntity>>> {
        return if (isCompanion) {
            ChatApiService.chat_api.chatUsers(pageNum = pageNum, companionId = companionId)
        } else {
            ChatApiService.chat_api.chatUsers(pageNum = pageNum, roomId = groupRoomId)
        }
    }

    /**
     * Runs on each base-list page. It marks users already in hasInviterDataList, drops support
     * accounts, users blocked in either direction, users whose status is not 1 and team channels,
     * and records users the server reports as invited.
     */
    override fun processData(list: List<ChatUsersListEntity>): List<ChatUsersListEntity> {
        val hasInvitedList = hasInviterDataList.distinctBy { it.userId }
        val userList = list.toMutableList()
        val iter = userList.iterator()
        while (iter.hasNext()) {
            val ele = iter.next()
            val inviteEntity = hasInvitedList.firstOrNull { it.userId == ele.userId }
            if (inviteEntity != null) {
                ele.invitedRoom = 1
            }
            if (isSupport(ele.username) || ele.blocked == 1 || ele.blockedMe == 1 || ele.status != 1 || ele.isTeamChannel()) {
                iter.remove()
            }
            // The same user can be recorded again across pages or reloads, which is why reads of
            // hasInviterDataList use distinctBy.
            if (ele.hasInvited()) {
                hasInviterDataList.add(ele)
            }
        }
        // Only the first page of a load made with empty search text is saved, so restoring after a
        // search shows that page. A load made while text is typed keeps the previous snapshot.
        if (pageNum == START_PAGE_NUM && searchWording.isEmpty()) {
            allInviterDataList.clear()
            allInviterDataList.addAll(userList)
        }
        return super.processData(userList)
    }

    /**
     * Waits 500 ms after the last emitted text, skips blank text, then empties the search list and
     * requests page 1. Example: typing "ab" quickly sends one search for "ab", not one for "a".
     */
    private fun launchSearch() {
        lifecycleScope.launch {
            searchStateFlow
                .debounce(500)
                .filter { query ->
                    query.isNotBlank()
                }.collect { newText ->
                    //search when input text become not empty.
                    inviterSearchDataList.clear()
                    chatSearchAdapter.setList(inviterSearchDataList)
                    //用户输入后，根据用户输入新的字符串请求新的服务器数据
                    updateNewSearchResult(newText)
                }
        }
    }

    private fun setSearchInviteListCanRefreshOrLoadMore(canDo: Boolean) {
        // Pull-to-refresh stays off whatever canDo is; only load-more is toggled.
        srlContentInvite.setEnableRefresh(false)
        srlContentInvite.setEnableLoadMore(canDo)
    }

    private fun updateNewSearchResult(searchInput: String) {
        httpInviteSearchRequest(CHAT_INVITE_SEARCH_START_PAGE_NUM, searchInput)
    }

    /**
     * 上拉加载分页结果
     */
    private fun inviteSearchOnRefreshLoadMoreListener(): OnRefreshLoadMoreListener {
        // onLoadMore asks for the page after inviterSearchPageNum. Example: after page 2 the
        // request is for page 3, and httpInviteSearchRequest stores 3 before sending.
        return object : OnRefreshLoadMoreListener {
            override fun onRefresh(refreshLayout: RefreshLayout) {
                httpInviteSearchRequest(CHAT_INVITE_SEARCH_START_PAGE_NUM, searchWording, true)
            }

            override fun onLoadMore(refreshLayout: RefreshLayout) {
                val pageNumForSearch = inviterSearchPageNum.plus(1)
                httpInviteSearchRequest(pageNumForSearch, searchWording, true)
            }
        }
    }

    /**
     * Stores the page before sending, hides the empty layout, shows the loading animation only for
     * a fresh search, and disposes the previous subscriber of the same mode so only the latest
     * query delivers results. In both modes onComplete ends the animation and onError turns
     * load-more back on.
     */
    private fun httpInviteSearchRequest(
        pageNumForSearch: Int,
        searchUsername: String,
        isRefreshOrLoadMore: Boolean = false
    ) {
        inviterSearchPageNum = pageNumForSearch
        if (isRefreshOrLoadMore) {
            pbSearchLoading.visible(false)
        } else {
            pbSearchLoading.visible(true)
        }
        llEmptyLayout.visible(false)

        if (isCompanion) {
            searchTotalSubscriber?.dispose()
            searchTotalSubscriber = null
            searchTotalSubscriber = HttpResultSubscriber(this, onSuccess = {
                searchSuccess(it.list, pageNumForSearch)
            }, onError = {
                setSearchInviteListCanRefreshOrLoadMore(true)
                onInviteSearchFailed(pageNumForSearch)
            }, onComplete = {
                pbSearchLoading.visible(false)
            })
            // The companion search response wraps the users, and only its list is passed to
            // searchSuccess.
            ChatApiService.chat_api.searchTotalUser(
                uids = companionId, username = searchUsername, page = pageNumForSearch
            ).compose(RxUtil.ioMain()).subscribe(searchTotalSubscriber)
        } else {
            roomSearchSubscriber?.dispose()
            roomSearchSubscriber = null
            val subscriber = HttpResultSubscriber<List<ChatUsersListEntity>>(this, onSuccess = { list ->
                    searchSuccess(list, pageNumForSearch)
                }, onError = {
                    setSearchInviteListCanRefreshOrLoadMore(true)
                    onInviteSearchFailed(pageNumForSearch)
                }, onComplete = {
                    pbSearchLoading.visible(false)
                })
            roomSearchSubscriber = subscriber
            // Room search is limited to groupRoomId.
            ChatApiService.chat_api.chatUsersRoomSearch(pageNumForSearch, username = searchUsername, room_id = groupRoomId)
                .compose(RxUtil.ioMain())
                .subscribe(subscriber)
        }
    }

    /**
     * If the field was emptied while the request was running, the result is discarded and the main
     * list is shown; otherwise load-more is turned on and the page is merged.
     */
    private fun searchSuccess(list: List<ChatUsersListEntity>, page: Int) {
        if (etChatSearch.text.isNullOrEmpty()) {
            llEmptyLayout.visible(false)
            imgChatSearchClear.visible(false)
            srlContentInvite.visible(false)
            srlContent.visible(true)
        } else {
            setSearchInviteListCanRefreshOrLoadMore(true)
            onInviteSearchSuccess(list, page)
        }
    }

    /**
     * Page 1 replaces the search list and shows either the results or the empty layout, while
     * later pages are appended. The parameter shadows the field, so the field is reached through
     * this.
     */
    private fun onInviteSearchSuccess(list: List<ChatUsersListEntity>, inviterSearchPageNum: Int) {
        chatSearchAdapter.removeEmptyView()
        if (inviterSearchPageNum == CHAT_INVITE_SEARCH_START_PAGE_NUM) {
            srlContentInvite.finishRefresh()
            inviterSearchDataList.clear()
            inviterSearchDataList.addAll(list)
            if (inviterSearchDataList.isEmpty()) {
                setSearchInviteListCanRefreshOrLoadMore(false)
                llEmptyLayout.visible(true)
                srlContentInvite.visible(false)
            } else {
                llEmptyLayout.visible(false)
                srlContentInvite.visible(true)
            }
        } else {
            srlContentInvite.finishLoadMore()
            if (list.isEmpty()) {//page++ failure, so need to set page--
                // Example: a load-more for page 4 that returns nothing sets the field back to 3,
                // so the next load-more asks for page 4 again.
                this.inviterSearchPageNum--
            }
            inviterSearchDataList.addAll(list)
        }
        // Filtering runs over the whole collected list after every page. Status -1 is kept here,
        // unlike in processData, and users already in hasInviterDataList are removed, so invited
        // users drop out of the search results on the next response.
        val hasInvitedList = hasInviterDataList.distinctBy { it.userId }
        val iter = inviterSearchDataList.iterator()
        while (iter.hasNext()) {
            val ele = iter.next()
            val inviteEntity = hasInvitedList.firstOrNull { it.userId == ele.userId }
            if (inviteEntity != null) {
                ele.invitedRoom = 1
            }
            if (isSupport(ele.username) || ele.blocked == 1 || ele.blockedMe == 1 || (ele.status != 1 && ele.status != -1) || hasInviterDataList.contains(ele)) {
                iter.remove()
            }
        }
        chatSearchAdapter.setList(inviterSearchDataList)
    }

    /**
     * A failed first page empties the search list and turns load-more off. A failed later page
     * steps the counter back one, for example 4 to 3, so load-more retries it.
     */
    private fun onInviteSearchFailed(inviterSearchPageNum: Int) {
        if (inviterSearchPageNum == CHAT_INVITE_SEARCH_START_PAGE_NUM) {
            srlContent.finishRefresh(false)
            this.inviterSearchDataList.clear()
            chatSearchAdapter.setList(this.inviterSearchDataList)
            chatSearchAdapter.removeEmptyView()
            setSearchInviteListCanRefreshOrLoadMore(false)
        } else {
            srlContentInvite.finishLoadMore(false)
            this.inviterSearchPageNum--
        }
    }

    /**
     * Case-insensitive match against three reserved names; such accounts are dropped from both the
     * base list and the search results.
     */
    fun isSupport(username: String): Boolean {
        return "support".equals(username, true) || "LiveSupport".equals(username, true) || "Live Support".equals(username, true)
    }

    companion object {
        /**
         * Search pages are numbered from 1; onInviteSearchSuccess and onInviteSearchFailed treat
         * this page as a fresh search.
         */
        const val CHAT_INVITE_SEARCH_START_PAGE_NUM: Int = 1
    }

}
