/*
 * Shows the members of a chat room, either a topic room or a common room, in a paged list, and
 * keeps a top banner in step with the WebSocket connection state. In a common room it also lets
 * the current user pick their own online status from a popup. initListView reads the fragment
 * arguments first, because roomGroupType then drives the toolbar title, the endpoint in
 * createRequest, whether the status selector is shown and some badges in the adapter. processData
 * filters each page and, on the first page, puts the owner and the current user at the front. A
 * status change is sent over the socket, and the label and self row only change when the
 * SET_GROUP_STATUS echo comes back to the listener, which onDestroyView unregisters.
 */
package com.ralrofen.message.fragment

import com.ralrofen.common.extend.getValueByKey
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.request.RequestOptions
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.BaseListFragment
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.data.config.toFilterSortTypeEntityList
import com.ralrofen.common.data.entity.FilterSortTypeEntity
import com.ralrofen.common.data.entity.ListUserEntity
import com.ralrofen.common.data.entity.SendMessageEntity
import com.ralrofen.common.dialog.FilterPopupWindow
import com.ralrofen.common.manager.BlockedUserIdManager
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.result.HttpResult
import com.ralrofen.common.router.goProfile
import com.ralrofen.common.router.goUpgrade
import com.ralrofen.common.router.provider.MessageProvider
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.util.UserHelper
import com.ralrofen.common.util.userNeedShowVerifyIncomeIcon
import com.ralrofen.common.util.userNeedShowVerifyMIcon
import com.ralrofen.common.widget.bubbleview.Utils
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.dp
import com.ralrofen.libs.extend.hiddenInputMethod
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.toIntExt
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.Flog
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.libs.widget.ThemeImageView
import com.ralrofen.message.R
import com.ralrofen.message.TopReminder
import com.ralrofen.message.entity.CommonMessageResponseEntity
import com.ralrofen.message.msgenum.MessageRoomType
import com.ralrofen.message.msgenum.MessageTypeEnum

import io.reactivex.Flowable

import java.util.Locale
import java.util.UUID

import ok.WsManager
import ok.listener.WsStatusListener

import okhttp3.Response

import okio.ByteString

class ChatRoomOptionFragment : BaseListFragment<ListUserEntity>() {

    companion object {
        private const val TAG = "ChatRoomFragment"
    }

    /**
     * The status entry marked as chosen in the popup. It is seeded from the socket's self status,
     * falls back to the first entry when the popup is built while it is still null, and is
     * replaced on each accepted choice.
     */
    private var currentType: FilterSortTypeEntity? = null
    private val llOnlineContent: LinearLayout by bind(R.id.llOnlineContent)
    private val tvOnlineStatus: TextView by bind(R.id.tvOnlineStatus)
    private val arrowImage: ThemeImageView by bind(R.id.arrow)
    private val mTopReminder: TopReminder by bind(R.id.mChatRoomTopReminder)

    /**
     * Both room fields are overwritten from the arguments in initListView; a missing argument
     * gives an empty group id and the COMMON type.
     */
    private var roomGroupId = ""
    private var roomGroupType = MessageRoomType.COMMON.value

    /**
     * One config serves two purposes: getValueByKey turns a status into its label, and
     * toFilterSortTypeEntityList builds the popup entries whose value is the status as a string.
     */
    private val typeList = TypeConfig.instance.typeChatRoomOnLineStatus
    /**
     * Registered in initCheckWebSocketConnect and removed in onDestroyView; its callbacks touch
     * views and the adapter, so it must not outlive the view.
     */
    private val wsSocketListener = object : WsStatusListener() {
        override fun onOpen(response: Response?) {
            super.onOpen(response)
            mTopReminder.dismiss()
        }

        override fun <T> onMessage(text: String?, data: T) {
            super.onMessage(text, data)
            // Payloads of any other type are ignored, and only GROUP_ERROR and SET_GROUP_STATUS
            // are acted on.
            if (data !is CommonMessageResponseEntity) return
            when (data.type) {
                MessageTypeEnum.GROUP_ERROR.value -> {
                    Flog.d(TAG, "MessageTypeEnum.ERROR.value:$text")
                    ToastUtils.textToast(data.message)
                }
                // 设置群聊房间在线状态
                MessageTypeEnum.SET_GROUP_STATUS.value -> {
                    val userEntity = UserManager.instance.user
                    if (userEntity?.userId == data.imChatRoomUserId) {
                        tvOnlineStatus.text = typeList.getValueByKey(data.chatroomStatus)
                        // Only status echoes about the current user change the label. The self row is
                        // patched in place, and a list without it is left untouched.
                        val selfIndex = adapter.data.indexOfFirst { it.userId == userEntity?.userId }
                        if (selfIndex < 0) return
                        adapter.data[selfIndex].chatroomOnlineStatus = data.chatroomStatus
                        adapter.notifyItemChanged(selfIndex)
                    }
                }
            }
        }

        override fun onMessage(bytes: ByteString?) {
            super.onMessage(bytes)
        }

        override fun onClosing(code: Int, reason: String?) {
            super.onClosing(code, reason)
        }

        override fun onClosed(code: Int, reason: String?) {
            super.onClosed(code, reason)
        }

        override fun onFailure(t: Throwable?, response: Response?) {
            super.onFailure(t, response)
            // 提示用户连接失败
            mTopReminder.setTheme(2)
            // Unlike onDisconnect, this failure banner shows no loading spinner.
            mTopReminder.show(string(R.string.tips_im_unreachable), isAutoDismiss = false, isShowLoading = false) {
                MessageProvider.instance.service?.initSocketOrReconnect(UserManager.instance.accessToken?.accessToken)
            }
        }

        override fun onConnecting() {
            super.onConnecting()
            mTopReminder.setTheme(3)
            mTopReminder.show(string(R.string.tips_connecting), isAutoDismiss = false, isShowLoading = true) {
                MessageProvider.instance.service?.initSocketOrReconnect(UserManager.instance.accessToken?.accessToken)
            }
        }

        override fun onReconnect() {
            super.onReconnect()
            mTopReminder.setTheme(3)
            mTopReminder.show(string(R.string.tips_connecting), isAutoDismiss = false, isShowLoading = true) {
                MessageProvider.instance.service?.initSocketOrReconnect(UserManager.instance.accessToken?.accessToken)
            }
        }

        override fun onDisconnect() {
            super.onDisconnect()
            // 提示用户连接失败
            mTopReminder.setTheme(2)
            mTopReminder.show(string(R.string.tips_im_unreachable), isAutoDismiss = false, isShowLoading = true) {
                MessageProvider.instance.service?.initSocketOrReconnect(UserManager.instance.accessToken?.accessToken)
            }
        }
    }

    /**
     * Layout that supplies llOnlineContent, tvOnlineStatus, the arrow and the top reminder bound
     * above.
     */
    override val layoutResId get(): Int {
        return R.layout.fragment_chat_room_option
    }

    /**
     * The title depends on roomGroupType, so this must run after the arguments are read. Tapping
     * the title scrolls the list back to the top; back hides the keyboard before finishing the
     * activity.
     */
    private fun initToolBar() {
        toolbar.apply {
            if (roomGroupType == MessageRoomType.TOPIC.value) {
                center(string(R.string.label_group_members_uppercase))
                    .click {
                        rvList.scrollToPosition(0)
                    }
            } else {
                center(string(R.string.label_online_members_uppercase))
                    .click {
                        rvList.scrollToPosition(0)
                    }
            }
            left(com.ralrofen.common.R.drawable.icon_back)
                .click {
                    this@ChatRoomOptionFragment.hiddenInputMethod()
                    requireActivity().finish()
                }
        }
    }

    override fun initListView() {
        roomGroupId = arguments?.getString("CHAT_ROOM_GROUP_ID") ?: ""
        roomGroupType = arguments?.getString("CHAT_ROOM_TYPE") ?: MessageRoomType.COMMON.value
        // Order matters: the toolbar, the listener registration and the status selector all read
        // roomGroupType, which is set just above.
        initToolBar()
        initCheckWebSocketConnect()
        initChatRoomOnlineStatus()
    }

    private fun initChatRoomOnlineStatus() {
        // With no default socket manager the let yields null, so the label is cleared and
        // currentType stays null until createSortPopupWindow defaults it.
        tvOnlineStatus.text = WsManager.getDefault()?.let { ws ->
            val selfChatroomStatus = ws.selfChatroomStatus
            // The int status is matched against the string values of the popup entries, for
            // example status 2 matches the entry whose value is "2".
            currentType = typeList.data.toFilterSortTypeEntityList().find { it.value == selfChatroomStatus.toString() }
            typeList.getValueByKey(selfChatroomStatus)
        }

        // The selector only exists for common rooms; topic rooms hide it.
        llOnlineContent.visible(roomGroupType == MessageRoomType.COMMON.value)
        llOnlineContent.click {
            val location = IntArray(2)
            llOnlineContent.getLocationOnScreen(location)
            val createSortPopupWindow = createSortPopupWindow()
            // The popup's left edge lines up with the row, and its top sits 10dp above the row's
            // bottom so it overlaps slightly. For example, a row at y=300 px, 120 px tall, on a 3x
            // screen gives y = 300 + 120 - 30 = 390.
            createSortPopupWindow.showAtLocation(
                llOnlineContent
                , Gravity.NO_GRAVITY
                , location[0], location[1] + llOnlineContent.measuredHeight - Utils.dp2px(10)
            )
            // The window is dimmed and the arrow flipped while the popup is open; the dismiss
            // listener undoes both.
            updateWindowAlpha(0.9f)
            arrowImage.rotation = 180f
        }
    }

    private fun createSortPopupWindow(): FilterPopupWindow {
        val typeEntityList = typeList.data.toFilterSortTypeEntityList()
        // first() throws if the config list is empty.
        if (currentType == null) currentType = typeEntityList.first()

        val popWindow = FilterPopupWindow(
            requireContext(),
            typeEntityList,
            currentType!!,
            onChooseItem = confirm@{ typeEntity ->
                if (typeEntity.needGold) {
                    // A gold-only entry sends non-gold users to the upgrade screen and leaves
                    // currentType unchanged. A null user compares as not false, so it is not
                    // redirected.
                    if (UserManager.instance.user?.isGold == false) {
                        goUpgrade(from = "CHAT_ROOM_Message_Send")
                        return@confirm
                    }
                }

                // The choice is stored before the connection check, so it stays selected even when
                // only the unreachable toast is shown.
                currentType = typeEntity

                // region 点击设置在线状态出接口
                val sendMessageEntity = SendMessageEntity(
                    MessageTypeEnum.SET_GROUP_STATUS.value,
                    message_id = UUID.randomUUID().toString(),
                    imGroupId = WsManager.getDefault()?.groupId ?: "",
                    chatroom_status = currentType?.value.toIntExt(),
                    user_id = UserManager.instance.user?.userId
                )
                // Sending does not update the label directly; that waits for the server's
                // SET_GROUP_STATUS echo handled in the listener.
                if (WsManager.getDefault()?.isWsConnected() == true) {
                    WsManager.getDefault()?.sendMessage(JsonUtil.toJson(sendMessageEntity))
                } else {
                    ToastUtils.textToast(string(R.string.tips_im_unreachable))
                }
                // endregion
            },
            isNeedShowGold = UserManager.instance.user?.isGold == false
        )
        popWindow.setPopWidth(220.dp.toInt())
        popWindow.translationArrow(170)
        popWindow.setOnDismissListener {
            // 在弹出窗口消失时重置箭头方向和窗口透明度
            arrowImage.rotation = 0f
            updateWindowAlpha(1.0f)
        }
        return popWindow
    }

    /**
     * An inner class so that binding can read roomGroupType from the fragment.
     */
    inner class ChatroomOptionAdapter : BaseQuickAdapter<ListUserEntity, BaseViewHolder>(R.layout.item_chat_room_online_users) {

        override fun convert(holder: BaseViewHolder, item: ListUserEntity) {
            // A hidden profile is greyed, gets the placeholder avatar and loses the verify, gold
            // and income badges.
            val isHidden = item.isHideProfile
            holder.getView<TextView>(R.id.tvUsername).apply {
                setTextColor(color(if (isHidden) com.ralrofen.common.R.color.color_888888 else com.ralrofen.common.R.color.text_theme))
                // Locale.ROOT keeps the upper-casing the same whatever the device locale.
                text = if (boolean(com.ralrofen.common.R.bool.username_need_cap)) {
                    item.username.uppercase(Locale.ROOT)
                } else {
                    item.username
                }
            }
            holder.getView<ImageView>(R.id.ivVerifyPhoto).visible(item.isVerified && !isHidden && !item.isBlockedMe())
            holder.getView<TextView>(R.id.tvChatRoomInfo).apply {
                // Checked in order: a hidden profile wins over a pending one (status 0), and only
                // other rows get the address, age and gender line.
                when {
                    isHidden -> {
                        text = string(com.ralrofen.common.R.string.hidden_profile)
                        setTextColor(color(com.ralrofen.common.R.color.color_888888))
                    }
                    item.status == 0 -> {
                        text = string(R.string.pending_profile)
                        setTextColor(color(com.ralrofen.common.R.color.text_theme))
                    }
                    else -> {
                        text = UserHelper.getAddress2Age2Gender(item.location.toDotAddress(), item.age, item.gender)
                        setTextColor(color(com.ralrofen.common.R.color.text_theme))
                    }
                }
            }

            holder.getView<View>(R.id.ivGold).visible(item.isGold && !isHidden && !item.isBlockedMe())
            // The time view from the shared item layout is never used here.
            holder.getView<View>(R.id.tvTime).visible(false)
            holder.getView<View>(R.id.tvOwner).visible(item.isOwner && roomGroupType == MessageRoomType.TOPIC.value)
            // The live socket status is read on every bind, which is why notifyItemChanged in the
            // listener is enough to refresh this icon. It only shows on the current user's row in
            // a common room when that status is 2.
            holder.getView<View>(R.id.ivSelfOnlineStatus).visible(
                roomGroupType == MessageRoomType.COMMON.value
                        && WsManager.getDefault()?.getSelfChatroomStatus() == 2
                        && item.userId == UserManager.instance.user?.userId
            )

            val ivAvatar = holder.getView<ImageView>(R.id.sdvAvatar)
            // A null model makes Glide fall back to the error drawable, which is the same
            // hidden-profile icon as the placeholder.
            val avatar = if (!isHidden && item.blockedMe != 1) {
                item.avatar
            } else null
            Glide.with(ivAvatar)
                .asBitmap()
                .placeholder(com.ralrofen.common.R.drawable.icon_hiden_userprofile)
                .error(com.ralrofen.common.R.drawable.icon_hiden_userprofile)
                .load(avatar)
                .apply(RequestOptions.bitmapTransform(CircleCrop()))
                .into(ivAvatar)

            // Either the income or the multi-millionaire check, each judged by gender, is enough,
            // but the badge also needs status 1 and a visible, non-blocking user.
            val showIncomeOutcomeVerified =
                (item.incomeVerified().userNeedShowVerifyIncomeIcon(item.gender)
                        || item.multiMillionaireVerified().userNeedShowVerifyMIcon(item.gender))
            holder.getView<View>(R.id.ivVerifyIncome).visible(!item.isBlockedMe() && !isHidden && item.status == 1 && showIncomeOutcomeVerified)
        }
    }

    override fun createAdapter(): BaseQuickAdapter<ListUserEntity, BaseViewHolder> {
        return ChatroomOptionAdapter().apply {
            setOnItemClickListener { adapter, _, position ->
                val item = dataList[position]
                // Hidden, not-yet-approved (status other than 1) and support users are not
                // clickable.
                if ((item.isHideProfile) || item.status != 1 || item.isSupport()) {
                    return@setOnItemClickListener
                }
                goProfile((adapter.data[position] as ListUserEntity).userId, from = "Message_Chat")
            }
        }
    }

    override fun createRequest(): Flowable<HttpResult<List<ListUserEntity>>> {
        // pageNum comes from the base list; topic rooms and common rooms use different member
        // endpoints for the same group id.
        return if (roomGroupType == MessageRoomType.TOPIC.value) {
            ApiService.api.getTopicChatRoomOnlineMembers(pageNum, groupId = roomGroupId)
        } else {
            ApiService.api.getChatRoomOnlineMembersNoNeedProfileIds(pageNum, groupId = roomGroupId)
        }
    }

    override fun processData(items: List<ListUserEntity>): List<ListUserEntity> {
        // A copy is filtered so that items stays complete for the owner lookup below.
        val usersDistinct = ArrayList(items)
        val users = usersDistinct.iterator()
        while (users.hasNext()) {
            val user = users.next()
            // Users with chatroom status 2 are dropped unless they are the owner; the later checks
            // still apply to the owner.
            if (user.chatroomOnlineStatus == 2 && !user.isOwner) {
                users.remove()
                continue
            }
            if (BlockedUserIdManager.instance.blockedUserList.contains(user.userId)) {
                users.remove()
                continue
            }
            if (user.isHideProfile) {
                users.remove()
                continue
            }
            if (user.isBlockedMe()) {
                users.remove()
            }
        }

        // Only the first page gets the owner and self rows; later pages go through the base
        // processing.
        if (pageNum == START_PAGE_NUM) {
            // region 房主逻辑
            // 先找房主
            val listUser = items.firstOrNull { it.isOwner }
            // The self row is built locally from UserManager with status 1 and the socket's self
            // status (0 without a manager). With no logged-in user, the page is returned without
            // it.
            UserManager.instance.user?.let { user ->
                val listUserEntity = ListUserEntity(
                    avatar = user.avatar,
                    age = user.age,
                    hiddenGender = user.hiddenGender,
                    chatroomOnlineStatus = WsManager.getDefault()?.selfChatroomStatus ?: 0,
                    status = 1,
                    lastActiveTime = user.lastActiveTime,
                    location = user.location,
                    member = user.member,
                    roomId = user.roomId,
                    userId = user.userId,
                    username = user.username,
                    verified = user.verified,
                    verifiedIncome = user.verifiedIncome,
                    verifiedIncomeType = user.verifiedIncomeType,
                    blockedMe = user.blockedMe,
                    gender = user.gender
                )

                // When the owner survived filtering, the order becomes owner at 0, self at 1. When
                // the page has no owner, self goes to 0. When the owner was found but filtered
                // out, self also goes to 0.
                listUser?.let {
                    // Example: the filtered page [A, Owner, B] becomes [Owner, Self, A, B], while
                    // [A, B] becomes [Self, A, B].
                    if (usersDistinct.contains(listUser)) {
                        usersDistinct.remove(listUser)
                        usersDistinct.add(0, listUser)
                        usersDistinct.add(1, listUserEntity)
                    } else {
                        usersDistinct.add(0, listUserEntity)
                    }
                } ?: run {
                    usersDistinct.add(0, listUserEntity)
                }
            }
            // endregion
            return usersDistinct
        } else {
            return super.processData(usersDistinct)
        }
    }

    /**
     * region 检查WebSocket是否连接，如果没有连接提示用户
     */
    private fun initCheckWebSocketConnect() {
        // With no default manager, no listener is attached and no banner is shown.
        WsManager.getDefault()?.let { ws ->
            ws.setWsStatusListener(wsSocketListener)
            // The first matching state decides the banner. Reconnecting and connecting look the
            // same, and the disconnected banner shows a spinner.
            when {
                ws.isWsConnected() -> {
                    mTopReminder.dismiss()
                }
                ws.isWsReconnect() -> {
                    mTopReminder.setTheme(3)
                    mTopReminder.show(string(R.string.tips_connecting), isAutoDismiss = false, isShowLoading = true)
                }
                ws.isWsConnecting() -> {
                    mTopReminder.setTheme(3)
                    mTopReminder.show(string(R.string.tips_connecting), isAutoDismiss = false, isShowLoading = true)
                }
                ws.isWsDisconnected() -> {
                    mTopReminder.setTheme(2)
                    mTopReminder.show(string(R.string.tips_im_unreachable), isAutoDismiss = false, isShowLoading = true)
                }
            }

            // A reconnect is started whenever the socket is not yet connected, including while it
            // is already connecting or reconnecting.
            if (!ws.isWsConnected()) {
                MessageProvider.instance.service?.initSocketOrReconnect(UserManager.instance.accessToken?.accessToken)
            }
        }
    }
    // endregion

    override fun onDestroyView() {
        // The listener is removed before the view goes away, so no callback reaches the destroyed
        // views.
        WsManager.getDefault()?.removeListener(wsSocketListener)
        super.onDestroyView()
    }

    /**
     * 更新窗口透明度
     * @param alpha 透明度值，范围从0.0（完全透明）到1.0（完全不透明）。
     */
    private fun updateWindowAlpha(alpha: Float) {
        // The attributes must be assigned back for the window to apply the new alpha; nothing
        // happens when the fragment has no activity.
        activity?.window?.run {
            val layoutParams = attributes
            layoutParams.alpha = alpha
            attributes = layoutParams
        }
    }
}
