package com.ralrofen.message.fragment

import android.view.View
import android.widget.ImageView
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.extend.load
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.util.DateUtils
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.message.ChatBoostTopView
import com.ralrofen.message.R
import com.ralrofen.message.adapter.diffUtil.DiffChatUsersCallback
import com.ralrofen.message.db.MessageRepository
import com.ralrofen.message.db.MessageUsers
import com.ralrofen.message.db.MessageUtil
import com.ralrofen.message.entity.ChatUsersListEntity
import com.ralrofen.message.entity.CommonMessageResponseEntity
import com.ralrofen.message.msgenum.MessageTypeEnum
import com.ralrofen.message.net.ChatApiService
import com.ralrofen.message.viewmodel.MessageUsersViewModel
import ok.WsManager
import ok.listener.WsStatusListener
import java.util.Date

/**
 * The Messages page's conversation list: every user I have a conversation with, newest first, as
 * the local database keeps it, refreshed from the server when the page opens and kept up by each
 * chat message the socket brings. Tapping one opens the chat. Above it, the strip of the members a
 * boost reaches.
 */
class ConversationAndUnreadMessageFragment : BaseFragment() {

    override val layoutResId: Int = R.layout.fragment_conversation_and_unread_message

    private val rvList: RecyclerView by bind(R.id.rv_list)
    private val tvApprovedMembersTip: View by bind(R.id.tvAllApprovedMembersCanChatTip)
    private val boostStrip: ChatBoostTopView by bind(R.id.chat_boost_result)
    private var approvedMembersCanChat: (() -> Unit)? = null

    private val viewModel: MessageUsersViewModel by lazy {
        ViewModelProvider(this, object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                MessageUsersViewModel(MessageRepository.getInstance()) as T
        }).get(MessageUsersViewModel::class.java)
    }

    private val adapter = object : BaseQuickAdapter<ChatUsersListEntity, BaseViewHolder>(R.layout.item_chat_users) {
        override fun convert(holder: BaseViewHolder, item: ChatUsersListEntity) {
            holder.getView<ImageView>(R.id.imgAvatar).load(item.avatar, "option_circle", placeholder = com.ralrofen.common.R.drawable.default_avatar)
            holder.setText(R.id.tvUserName, item.username)
            holder.setText(R.id.tvLastMessage, item.draft.ifEmpty { item.lastMessage })
            holder.setText(R.id.tvTime, if (item.lastMessageCreated > 0) DateUtils.transformMessageTime(Date(item.lastMessageCreated * 1000)) else "")
            holder.setText(R.id.tvUnreadMessage, item.newMessageCnt.toString())
            holder.setGone(R.id.tvUnreadMessage, item.newMessageCnt <= 0)
        }
    }

    private val wsListener = object : WsStatusListener() {
        override fun <T> onMessage(text: String?, data: T) {
            val message = data as? CommonMessageResponseEntity ?: return
            if (message.type != MessageTypeEnum.SAY.value) return
            // What I send only moves the last message of a conversation already stored.
            if (message.fromUid == UserManager.instance.user?.userId) return viewModel.upDateLastMessage(
                MessageUsers(userId = message.toUid, lastMessage = message.content, lastMessageSenderId = message.fromUid, lastMessageCreated = message.time))
            // A new sender's conversation starts from what the message tells of the sender.
            viewModel.getUsersByIds(arrayOf(message.fromUid)) { stored ->
                viewModel.insertMessageUsers((stored.firstOrNull() ?: MessageUsers(userId = message.fromUid, username = message.fromName,
                    avatar = message.avatar, roomId = message.roomId, lastActiveTime = message.time.toString())).apply {
                    lastMessage = message.content; lastMessageSenderId = message.fromUid
                    created = message.time; lastMessageCreated = message.time; newMessageCnt++
                })
            }
        }
    }

    /** Runs when the tip about members who may chat in topic rooms is tapped. */
    fun approvedMembersCanChatCallback(callback: () -> Unit) {
        approvedMembersCanChat = callback
    }

    override fun initView(root: View) {
        rvList.layoutManager = LinearLayoutManager(context)
        adapter.setDiffCallback(DiffChatUsersCallback())
        rvList.adapter = adapter
        adapter.setOnItemClickListener { _, _, position ->
            val item = adapter.getItem(position)
            viewModel.cleanUpUnReadCount(item.userId)
            go("/message/messageChat") {
                withString("chat_user_item_data_key", JsonUtil.toJson(item))
                withString("chat_user_open_from", "Message_List")
            }
        }
        tvApprovedMembersTip.click { approvedMembersCanChat?.invoke() }
        viewModel.chatUsersList.observe(viewLifecycleOwner) { adapter.setDiffNewData(it.toMutableList()) }
        WsManager.getDefault()?.setWsStatusListener(wsListener)
        // The server's list is merged into the stored one, which the list above shows.
        ChatApiService.chat_api.chatUsers(pageNum = 1)
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(this, onSuccess = {
                viewModel.pullToRefresh(MessageUtil.chatUserToMessageUser(it)) {}
            }))
        // The members my boost reaches now, in a strip above the list while there are any.
        BoostResultListFragment.request(1)
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(this, onSuccess = {
                boostStrip.setList(it)
                boostStrip.visible(it.isNotEmpty())
            }))
    }

    override fun onDestroyView() {
        WsManager.getDefault()?.removeListener(wsListener)
        super.onDestroyView()
    }
}
