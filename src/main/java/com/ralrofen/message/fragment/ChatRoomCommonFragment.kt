package com.ralrofen.message.fragment

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import androidx.recyclerview.widget.RecyclerView
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.libs.BaseFragment
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.ralrofen.common.data.entity.SendMessageEntity
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.router.CompUser
import com.ralrofen.common.router.goProfile
import com.ralrofen.common.net.result.HttpResult
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.message.R
import com.ralrofen.message.adapter.ChatRoomProviderMultiAdapter
import com.ralrofen.message.entity.ChatMessageViewEntity
import com.ralrofen.message.entity.CommonMessageResponseEntity
import com.ralrofen.message.msgenum.MessageRoomType
import com.ralrofen.message.msgenum.MessageTypeEnum
import com.ralrofen.message.net.ChatApiService
import com.ralrofen.message.viewmodel.ViewModelWithFlag
import com.ralrofen.message.viewmodel.ChatRoomViewModel
import com.ralrofen.message.db.MessageRepository
import io.reactivex.Flowable
import ok.WsManager
import ok.listener.WsStatusListener

/**
 * The public chat room, and the base of every other room: it joins the room's group on the chat
 * socket, pages the room's history in, shows the room's new messages as they come, and sends what is
 * typed. A room names itself by overriding the group id, its join frame and its history request.
 */
open class ChatRoomCommonFragment : BaseFragment() {

    companion object {
        const val START_PAGE_NUM = 1
    }

    /** The rows: each history entry or socket message wrapped with its report-selection state. */
    protected var dataList = ArrayList<ViewModelWithFlag>()
    protected lateinit var rvList: RecyclerView
    protected lateinit var adapter: BaseQuickAdapter<ViewModelWithFlag, BaseViewHolder>
    protected lateinit var srlContent: SmartRefreshLayout
    protected var pageNum = START_PAGE_NUM

    open var groupIdCacheKey: String =
        "${UserManager.instance.user?.userId}_chat_room_${MessageRoomType.COMMON.value}"

    /** Whether the list goes back to the newest message after a page loads. */
    open var needRequestSuccessScrollBottom: Boolean = true

    var imGroupId: String = ""
    var roomGroupType: String = MessageRoomType.COMMON.value
    @set:JvmName("groupSendMessageTypeValue")
    var groupSendMessageType: String = MessageTypeEnum.SAY_TO_GROUP.value
    private var anonymousName: String = ""

    /** Whether tapping a sender opens the profile; the anonymous room turns it off. */
    var goProfile = true

    /** For the report screens: the first visible row and how far the list is scrolled. */
    var currentScrollPosition = 0
    var rvListHeightFixOffset = 0

    protected val etInput: EditText by bind(R.id.etInput)
    val editText: EditText
        get() = etInput
    protected val llTipMoney: View by bind(R.id.llTipMoney)
    protected val imgTipMoneyClose: View by bind(R.id.imgTipMoneyClose)
    protected val tvMoneyTip: TextView by bind(R.id.tvMoneyTip)

    private val wsListener = object : WsStatusListener() {
        override fun <T> onMessage(text: String?, data: T) {
            val message = data as? CommonMessageResponseEntity ?: return
            // The room's group id is known once the socket confirms the join.
            if (message.type == MessageTypeEnum.GROUP_CONNECTED.value) {
                imGroupId = getGroupId()
                return
            }
            if (message.groupId.isEmpty() || message.groupId != imGroupId) return
            if (!message.type.startsWith(MessageTypeEnum.SAY.value)) return
            val entity = ViewModelWithFlag(ChatMessageViewEntity(webSocketData = message))
            dataList.add(0, entity)
            adapter.addData(0, entity)
            rvList.scrollToPosition(0)
        }

        override fun onConnected() {
            imGroupId = getGroupId()
            joinGroup()
        }
    }

    override val layoutResId get(): Int = R.layout.fragment_chat_room

    override fun initView(root: View) {
        srlContent = findViewById(R.id.srl_content)
        rvList = findViewById(R.id.rv_list)
        // History comes newest first, so the newest message sits at the bottom; set here, so the
        // rooms that build their own list keep it.
        rvList.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, true)
        initListView()
        adapter = createAdapter()
        // A tap on another member's avatar opens the profile, or where goProfile is off asks to see it.
        adapter.addChildClickViewIds(R.id.imgAvatar)
        adapter.setOnItemChildClickListener { _, _, position ->
            val item = adapter.getItem(position).item
            val senderId = item.webSocketData?.fromUid ?: item.sender.profile.userId
            if (senderId == UserManager.instance.user?.userId) return@setOnItemChildClickListener
            if (goProfile) goProfile(senderId, from = CompUser.UserProfile.PAGE_FROM_MESSAGE_CHAT_ROOM) else requestAccessProfile(senderId, anonymousName, null)
        }
        rvList.adapter = adapter
        // Older history comes in when the list is pulled past its oldest row.
        srlContent.setEnableRefresh(false)
        srlContent.setOnLoadMoreListener { httpRequest(pageNum + 1) }
        httpRequest(START_PAGE_NUM)
        imGroupId = getGroupId()
        if (imGroupId.isNotEmpty()) SharedPreferenceUtil.put(groupIdCacheKey, imGroupId)
        WsManager.getDefault()?.setWsStatusListener(wsListener)
        if (WsManager.getDefault()?.isWsConnected == true) joinGroup()
        initInputHint()
        initMoneyTip()
        showMoneyTip()
        findViewById<View>(R.id.btnSend).click { sendGroupMessage(etInput.text.toString().trim()) }
    }

    open fun initListView() {
        rvList.addOnScrollListener(object : androidx.recyclerview.widget.RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: androidx.recyclerview.widget.RecyclerView, dx: Int, dy: Int) {
                currentScrollPosition = (rvList.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
                rvListHeightFixOffset = rvList.computeVerticalScrollOffset()
            }
        })
    }

    open fun createAdapter(): BaseQuickAdapter<ViewModelWithFlag, BaseViewHolder> = ChatRoomProviderMultiAdapter()

    open fun createRequest(): Flowable<HttpResult<List<ChatMessageViewEntity>>> =
        ChatApiService.chat_api.historyChatRoomMessages(startId = if (dataList.isEmpty()) "" else dataList.last().item.historyId)

    protected open fun httpRequest(pageNum: Int) {
        this.pageNum = pageNum
        createRequest().compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(this, { onSuccess(it, pageNum) }, {
                if (pageNum != START_PAGE_NUM) this.pageNum--
                srlContent.finishLoadMore(false)
            }))
    }

    /** The first page replaces the rows, later pages add older rows after them. */
    open fun onSuccess(list: List<ChatMessageViewEntity>, pageNum: Int) {
        srlContent.finishLoadMore()
        val rows = processSelData(list.map { ViewModelWithFlag(it) })
        if (pageNum == START_PAGE_NUM) dataList.clear()
        dataList.addAll(rows)
        adapter.setList(dataList)
        if (needRequestSuccessScrollBottom && pageNum == START_PAGE_NUM) rvList.scrollToPosition(0)
    }

    override fun onDestroyView() {
        WsManager.getDefault()?.removeListener(wsListener)
        super.onDestroyView()
    }

    /** The room's group id from the socket, or the one kept from an earlier visit. */
    open fun getGroupId(): String {
        setGroupRoomType(MessageRoomType.COMMON.value)
        setGroupSendMessageType(MessageTypeEnum.SAY_TO_GROUP.value)
        val id = WsManager.getDefault()?.groupId
        return if (id.isNullOrEmpty()) SharedPreferenceUtil.get(groupIdCacheKey, "") else id
    }

    open fun joinGroup() {
        WsManager.getDefault()?.sendMessage("{\"type\":\"join_group\",\"group_type\":\"${MessageRoomType.COMMON.value}\"}")
    }

    fun setGroupRoomType(type: String) {
        roomGroupType = type
    }

    fun setGroupSendMessageType(type: String) {
        groupSendMessageType = type
    }

    /** The name my messages carry in the anonymous room; the avatar is not sent with them. */
    fun setChatRoomAnonymousName(name: String, avatar: String) {
        anonymousName = name
    }

    open fun initInputHint() {
        etInput.hint = getInputHint(UserManager.instance.user?.username ?: "")
    }

    open fun getInputHint(name: String?): String = string(R.string.hint_formal_message_send)

    open fun initMoneyTip() {
        imgTipMoneyClose.click { llTipMoney.visibility = View.GONE }
    }

    open fun showMoneyTip() {
        llTipMoney.visibility = View.GONE
    }

    open fun requestAccessProfile(profId: String, anonymousName: String, requestSuccess: (() -> Unit)?) {}

    /** The room's messages kept on this device; set up once the room's group id is known. */
    var chatRoomViewModel: ChatRoomViewModel? = null

    fun initChatRoomViewModel() {
        chatRoomViewModel = ChatRoomViewModel(MessageRepository.getInstance(), imGroupId)
    }

    /** A room has no panel below its input, so a touch outside the input has nothing to fold. */
    fun hideBottomView() {}

    open fun showTopicRoomCreateSuccess() {}

    open fun getSelfTopicInfo() {}

    /** The report screens keep their ticked rows through a reload here. */
    open fun processSelData(list: List<ViewModelWithFlag>): List<ViewModelWithFlag> = list

    /** Sends [text] to the room as the group message type the room set; nothing goes out when empty. */
    private fun sendGroupMessage(text: String) {
        if (text.isEmpty() || imGroupId.isEmpty()) return
        val entity = SendMessageEntity(
            type = groupSendMessageType,
            message = text,
            localId = System.currentTimeMillis().toString(),
            imGroupId = imGroupId,
            groupType = roomGroupType,
            sendUserAnonymousName = anonymousName
        )
        if (WsManager.getDefault()?.sendMessage(JsonUtil.toJson(entity)) == true) etInput.setText("")
    }
}
