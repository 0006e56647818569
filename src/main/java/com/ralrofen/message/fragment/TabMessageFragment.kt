/*
 * Builds the message tab: a swipe-disabled ViewPager2 of child pages with a custom indicator above
 * it, where page 0 is the conversation list, the next pages are chat rooms enabled by boolean
 * resources, and server-provided topic rooms are appended later. The parallel lists fragments and
 * pageTitles drive both adapters, and most navigation maps a title back to its index. initView
 * sets up, in order, the right-hand icons, the indicator spacing, the badge, the pages, the pager
 * binding, and then the asynchronous topic-room fetch. After that, route observers, indicator
 * clicks, a popup menu and EventBus events move the pager and update labels, badges and red marks.
 * Selecting a room page sends a join_group socket message and clears that room's badge.
 */
package com.ralrofen.message.fragment

import com.ralrofen.common.extend.bottomNavigation
import android.animation.ArgbEvaluator
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.airbnb.lottie.LottieAnimationView
import com.blankj.utilcode.util.LogUtils
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.badgeview.QBadgeView
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.dialog.MoreDialog
import com.ralrofen.common.event.ChangeGenderEvent
import com.ralrofen.common.event.TopicRoomDismissEvent
import com.ralrofen.common.event.TopicRoomEditEvent
import com.ralrofen.common.extend.CustomMasonRecyclerIndicatorView
import com.ralrofen.common.extend.chatRoomTabUpdateRedText
import com.ralrofen.common.extend.updateTabMessageUnread
import com.ralrofen.common.manager.BadgeManager
import com.ralrofen.common.manager.MainTabClickNotification
import com.ralrofen.common.manager.PageManger
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.extend.addLinearItemDecoration
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.dimen
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.drawable
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.hiddenInputMethod
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.AppUtil
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.Flog
import com.ralrofen.libs.widget.ThemeImageView
import com.ralrofen.message.R
import com.ralrofen.message.dialog.ChatRoomMenuPopupWindow
import com.ralrofen.message.msgenum.MessageRoomType
import com.ralrofen.message.msgenum.ReceiveChatRoomMsgEvent
import com.ralrofen.message.net.ChatApiService
import com.ralrofen.message.viewmodel.TopicViewModel
import com.shizhefei.view.indicator.Indicator
import kotlin.math.max
import kotlin.properties.Delegates
import ok.WsManager
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Tab - Message
 */
internal class TabMessageFragment : BaseFragment() {

    /**
     * Swiping is turned off in initViewPager, so this pager only moves through indicator
     * selection, the popup menu, route observers and direct currentItem assignments.
     */
    private val vpContent: ViewPager2 by bind(R.id.vp_content)
    /**
     * Only items 0 and 1 show a title. Item chatRootMenuOffset also acts as the room menu: it
     * shows the name of whichever room page is selected.
     */
    private val chatIndicator: CustomMasonRecyclerIndicatorView by bind(R.id.chat_indicator)
    private val ivTopMessage: LottieAnimationView by bind(R.id.ivMessageTopRightIcon)
    private val ivMoreChatRoom: ImageView by bind(R.id.ivMoreChatroom)

    private val topicViewModel: TopicViewModel by viewModels()

    /**
     * Set once in initFragments; the apply block links its approved-members callback to the topic
     * page switch.
     */
    private var conversationFragment: ConversationAndUnreadMessageFragment? = null
    /**
     * The lateinit room fragments are assigned only when their resource flag (and, for
     * millionaires, the user check) allows it. Some callers guard with isInitialized; others rely
     * on their page title being present.
     */
    private lateinit var chatRoomFragment: ChatRoomCommonFragment
    private lateinit var chatRoomFemaleFragment: ChatRoomFemaleFragment
    private lateinit var chatRoomMaleFragment: ChatRoomMaleFragment
    private lateinit var chatRoomMillionaireFragment: ChatRoomMillionaireFragment
    private lateinit var anonymousRoomFragment: ChatRoomAnonymousFragment

    /**
     * fragments and pageTitles are kept index-aligned: pageTitles[i] is the label of fragments[i].
     * Both are filled together in initFragments and appended together in getHeavyTopicRooms.
     */
    private val fragments = ArrayList<BaseFragment>()
    private val pageTitles = ArrayList<String>()
    /**
     * Set by the page-change callback in initView and used to index pageTitles and fragments.
     */
    private var currentPosition = 0
    /**
     * Indicator item 1 carries the dropdown arrow, and the popup lists pageTitles from this index
     * to the end.
     */
    private val chatRootMenuOffset = 1


    /**
     * Number of pages built locally by initFragments; any position at or above it is a topic room
     * added by getHeavyTopicRooms (e.g. 4 local pages means positions 4 and up are heavy rooms).
     */
    private var originalRoomSize = 0

    private lateinit var topMessageBadgeView: QBadgeView

    private var currentTopicIndicatorPosition: Int = 0

    /**
     * Plain topic label, used for prefix matching because the stored title may carry a count
     * suffix.
     */
    private val topicTitle = string(R.string.label_chat_room_topics_list)

    /**
     * The topic label plus the suffix from getCountStr, e.g. label + " (12)". The page callback
     * compares titles against this exact text.
     */
    private var topicTitleWithNumber = string(R.string.label_chat_room_topics_list)

    override val layoutResId get(): Int {
        return R.layout.fragment_tab_message
    }

    override fun onResume() {
        super.onResume()
        // Logged on every resume, including returns from other screens.
        AnalysisHelper.logEvent("Messages_Page_View")
    }

    override fun initView(root: View) {
        // Registration must come before the setup calls so events posted during setup reach the
        // @Subscribe handlers; it is undone in onDestroy.
        EventBusHelper.register(this)
        initRightIcon()
        // initToolBar must run before the page-change callback below, because showHideRightIcon
        // reads the lateinit topMessageBadgeView.
        initIndicatorView()
        initToolBar()
        initFragments()
        initViewPager()
        getHeavyTopicRooms()
        // Maps sub-page routes to pager positions, but only while the main page is this tab's
        // route. Titles are resolved to indexes with indexOf, and max(...,0) sends a route whose
        // room is not in pageTitles (indexOf gives -1) to the conversation page.
        PageManger.getInstance().subPage.observe(this) { fragment ->
            if (PageManger.getInstance().mainPage.value != "/message/messageTab") {
                return@observe
            }
            // Set before the route is matched, so it is set even for routes not listed below.
            PageManger.getInstance().isConversationTab.value = true
            when (fragment) {
                "/common/chat_topic_room_list" -> {
                    changeIndicatorToTopic()
                }

                "/message/chat_room_common" -> {
                    changeIndicatorToChatRoom()
                }

                "/message/chat_room_anonymous" -> {
                    vpContent.currentItem =
                        max(pageTitles.indexOf(string(R.string.label_anonymous_chat_room)), 0)
                }

                "/message/male_chatroom" -> {
                    vpContent.currentItem =
                        max(pageTitles.indexOf(string(R.string.label_men_chat_room)), 0)
                }

                "/message/female_chatroom" -> {
                    vpContent.currentItem =
                        max(pageTitles.indexOf(string(R.string.label_laddies_chat_room)), 0)
                }

                "/message/millionaires_chatroom" -> {
                    vpContent.currentItem =
                        max(pageTitles.indexOf(string(R.string.label_chat_room_millionaires)), 0)
                }

                "/message/conversation" -> {
                    vpContent.currentItem = 0
                }
            }
        }

        // Each selection records the position, hides the keyboard, re-evaluates the right icons,
        // and for room pages sends the join request for that room type.
        vpContent.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                currentPosition = position

                // Guarded because the common room exists only when need_chat_room is true and may
                // not yet be attached.
                if (this@TabMessageFragment::chatRoomFragment.isInitialized && chatRoomFragment.isAdded) {
                    hiddenInputMethod(requireContext(), chatRoomFragment.editText)
                }

                showHideRightIcon()

                if (position == 0) {
                    ivTopMessage.setAnimation("notification_right.json")
                } else {
                    // Guards against a position beyond the title list before indexing it.
                    if (position >= pageTitles.size) return
                    // Matching is by exact title, so heavy topic rooms and other titles fall
                    // through without joining any room. The topic entry matches only while its
                    // title equals the current numbered text.
                    when (pageTitles[position]) {
                        string(R.string.label_chat_rooms) -> {
                            joinChatRoom(MessageRoomType.COMMON)
                        }
                        string(R.string.label_anonymous_chat_room) -> {
                            AnalysisHelper.logEvent("anonymous_chat_click_entrance")
                            joinChatRoom(MessageRoomType.ANONYMOUS)
                        }
                        string(R.string.label_men_chat_room) -> {
                            AnalysisHelper.logEvent("male_chat_click_entrance")
                            joinChatRoom(MessageRoomType.MALE)
                        }
                        string(R.string.label_laddies_chat_room) -> {
                            AnalysisHelper.logEvent("female_chat_click_entrance")
                            joinChatRoom(MessageRoomType.FEMALE)
                        }
                        string(R.string.label_chat_room_millionaires) -> {
                            AnalysisHelper.logEvent("millionaires_chat_room_click_entrance")
                            joinChatRoom(MessageRoomType.MILLIONAIRES)
                        }
                        topicTitleWithNumber -> {
                            AnalysisHelper.logEvent("TOPIC ROOM TOPIC CLICK")
                        }
                    }
                }
            }
        })

        // Re-tapping this tab in the main navigation jumps to the conversation page without
        // animation and plays the bell animation when there are unread items.
        MainTabClickNotification.getInstance().mainPage.observe(this) { options ->
            if (options == "/message/messageTab") {
                vpContent.setCurrentItem(0, false)
                if (topMessageBadgeView.badgeNumber > 0) {
                    playAnimation()
                }
            }
        }

        topicViewModel.topicTabIndicatorPosition.observe(this) { position ->
            currentTopicIndicatorPosition = position
            showTopicSearchIcon()
        }
    }

    private fun showTopicSearchIcon() {}

    /**
     * The notification icon is 40dp wide on the conversation page and zero-width elsewhere, with
     * its badge shown or hidden to match. The more icon appears for titles starting with one of
     * the five room labels. The last check then forces it visible on heavy topic rooms, overriding
     * the earlier branch: with originalRoomSize 4, position 5 shows it.
     */
    private fun showHideRightIcon() {
        // ivTopMessage
        if (currentPosition == 0) {
            ivTopMessage.layoutParams.width = 40.dp2Px()
            topMessageBadgeView.visible()
        } else {
            ivTopMessage.layoutParams.width = 0
            topMessageBadgeView.gone()
        }

        // ivMoreChatRoom
        if (!pageTitles[currentPosition].startsWith(string(R.string.label_chat_rooms))
            && !pageTitles[currentPosition].startsWith(string(R.string.label_anonymous_chat_room))
            && !pageTitles[currentPosition].startsWith(string(R.string.label_laddies_chat_room))
            && !pageTitles[currentPosition].startsWith(string(R.string.label_chat_room_millionaires))
            && !pageTitles[currentPosition].startsWith(string(R.string.label_men_chat_room))
        ) {
            ivMoreChatRoom.layoutParams.width = 0
            ivMoreChatRoom.gone()
        } else {
            ivMoreChatRoom.layoutParams.width = 35.dp2Px()
            ivMoreChatRoom.visible()
        }

        // Topic Fragment
        if (currentPosition > originalRoomSize - 1) {
            ivMoreChatRoom.layoutParams.width = 35.dp2Px()
            ivMoreChatRoom.visible()
        }
    }

    /**
     * Sends {"type":"join_group","group_type":"<value>"} through the default socket manager,
     * skipping the send when getDefault returns null. The badge for that group type is deleted in
     * either case.
     */
    private fun joinChatRoom(roomType: MessageRoomType) {
        val type = roomType.value
        val joinGroup = "{\"type\":\"join_group\",\"group_type\":\"$type\"}"
        LogUtils.eTag("WsManager:", "joinChatRoom  group_type:\$$type")
        WsManager.getDefault()?.sendMessage(joinGroup)
        BadgeManager.getInstance().deleteChatRoomBadge(type)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBusHelper.unregister(this)
    }


    /**
     * Runs on the main thread. For common or anonymous room messages, it marks that room's
     * indicator item when the room is not the page on screen. The position comes from fragments,
     * which matches the indicator index because the lists are aligned. Other room types are
     * ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun receiveChatRoomMsgEvent(event: ReceiveChatRoomMsgEvent) {
        when (event.roomGroupType) {
            MessageRoomType.COMMON.value -> {
                if (::chatRoomFragment.isInitialized) {
                    val position = fragments.indexOf(chatRoomFragment)
                    if (currentPosition != position) {
                        chatIndicator.chatRoomTabUpdateRedText(position, 1, true)
                    }
                }
            }
            MessageRoomType.ANONYMOUS.value -> {
                if (::anonymousRoomFragment.isInitialized) {
                    val position = fragments.indexOf(anonymousRoomFragment)
                    if (currentPosition != position) {
                        chatIndicator.chatRoomTabUpdateRedText(position, 0, true)
                    }
                }
            }
        }
    }

    /**
     * Binds titles, pages and indicator with the first-level tab layout, then wires the room menu
     * once the indicator has laid out its items.
     */
    private fun initViewPager() {
        bindTitle2Indicator(
            vpContent,
            chatIndicator,
            fragments,
            customLayout = com.ralrofen.common.R.layout.item_tab_msg_title_fisrt_level,
            unSelectTextSize = 16
        )
        vpContent.isUserInputEnabled = false

        if (boolean(com.ralrofen.common.R.bool.need_chat_room)) {
            // Applied only when the common chat room is present.
            vpContent.offscreenPageLimit = 1
        }

        // Posted so that getItemView(1) can return a laid-out view. With two or fewer pages, item
        // 1 is an ordinary tab, so its arrow and message tip are hidden.
        chatIndicator.post {
            val moreChatRoomView = chatIndicator.getItemView(chatRootMenuOffset)
            indicatorArrow =
                moreChatRoomView?.findViewById(com.ralrofen.common.R.id.iv_arrow_more)
            val msgTip =
                moreChatRoomView?.findViewById<View>(R.id.msgTip)
            if (pageTitles.size > 2) {
                indicatorArrow?.visible()
                msgTip?.visible()
            } else {
                indicatorArrow?.gone()
                msgTip?.gone()
            }
            // The listener returns false for short page lists, for a topic-labelled item tapped
            // from the conversation page, and for every item except the menu item. For the menu
            // item it opens the room popup and returns whether the item is showing a room other
            // than the first one while off the conversation page.
            chatIndicator.setOnIndicatorItemClickListener { clickView: View, position: Int ->
                if (pageTitles.size <= 2) {
                    return@setOnIndicatorItemClickListener false
                }
                // Closes any popup still open from an earlier tap before a new one is built.
                chatRoomMenuPopupWindow?.dismiss()
                val title = clickView.findViewById<View>(com.ralrofen.common.R.id.tvIndicator)
                val tvTopicIndicator = title as TextView
                if (tvTopicIndicator.text.contains(topicTitle)) {
                    if (vpContent.currentItem == 0) {
                        return@setOnIndicatorItemClickListener false
                    }
                }
                if (position == chatRootMenuOffset) {
                    indicatorArrow?.apply {
                        animate().rotation(180f)
                        // The selected index passed to the popup is relative to the sublist, e.g.
                        // titles [Message, Rooms, Anonymous, Topics] with the item showing
                        // Anonymous gives 2 - 1 = 1. The arrow rotates to 180° while open and back
                        // to 0° in the dismiss callback.
                        val popupWindow = ChatRoomMenuPopupWindow(
                            requireContext(),
                            this,
                            pageTitles,
                            pageTitles.indexOf(title.text) - chatRootMenuOffset
                        ) {
                            animate().rotation(0f)
                        }

                        // The callback's first argument is used directly as the pager position and
                        // as the pageTitles index for the new menu label.
                        chatRoomMenuPopupWindow = popupWindow.addItem(
                            pageTitles.subList(
                                chatRootMenuOffset,
                                pageTitles.size
                            )
                        ).setItemSelectedCallback { offsetIndex, _ ->
                            vpContent.setCurrentItem(offsetIndex)
                            tvTopicIndicator.text = pageTitles[offsetIndex]
                        }
                        chatRoomMenuPopupWindow?.show()
                    }
                    return@setOnIndicatorItemClickListener tvTopicIndicator.text != pageTitles[chatRootMenuOffset]
                            && currentPosition != 0
                } else {
                    return@setOnIndicatorItemClickListener false
                }
            }
        }

    }

    /**
     * Finds the topic page by prefix (its title may already carry a count), rebuilds the numbered
     * label, stores it back into pageTitles, jumps there without animation and copies the label
     * onto menu item 1. Example: count text "7" gives label + " (7)".
     */
    private fun changeIndicatorToTopic() {
        pageTitles.forEachIndexed { index, s ->
            if (s.startsWith(topicTitle)) {
                topicTitleWithNumber = topicTitle + getCountStr()
                pageTitles[index] = topicTitleWithNumber
                vpContent.setCurrentItem(index, false)
                val moreChatRoomView = chatIndicator.getItemView(chatRootMenuOffset)
                moreChatRoomView?.let {
                    val moreChatRoomTitle =
                        it.findViewById<TextView>(com.ralrofen.common.R.id.tvIndicator)
                    if (moreChatRoomTitle != null)
                        moreChatRoomTitle.text = pageTitles[index]
                }
            }
        }
    }

    /**
     * Moves both the pager and the indicator to the common room page and renames menu item 1 to
     * match. Nothing happens when no title starts with the chat-rooms label.
     */
    private fun changeIndicatorToChatRoom() {
        pageTitles.forEachIndexed { index, s ->
            if (s.startsWith(string(R.string.label_chat_rooms))) {
                vpContent.currentItem = index
                chatIndicator.setCurrentItem(index)
                val moreChatRoomView = chatIndicator.getItemView(chatRootMenuOffset)
                moreChatRoomView?.let {
                    val moreChatRoomTitle =
                        it.findViewById<TextView>(com.ralrofen.common.R.id.tvIndicator)
                    if (moreChatRoomTitle != null)
                        moreChatRoomTitle.text = pageTitles[index]
                }
            }

        }
    }

    /**
     * The lists are cleared first so a repeated call does not duplicate pages. Insertion order
     * fixes the positions: conversation, common, anonymous, topics, female, male, millionaires,
     * each present only if its flag allows.
     */
    private fun initFragments() {
        fragments.clear()
        pageTitles.clear()

        conversationFragment = ConversationAndUnreadMessageFragment().apply {
            approvedMembersCanChatCallback {
                changeIndicatorToTopic()
            }
        }
        fragments.add(conversationFragment!!)
        pageTitles.add(string(R.string.label_message))

        if (boolean(com.ralrofen.common.R.bool.need_chat_room)) {
            chatRoomFragment = ChatRoomCommonFragment()
            fragments.add(chatRoomFragment)
            pageTitles.add(string(R.string.label_chat_rooms))
        }

        // 匿名聊天室
        if (boolean(com.ralrofen.common.R.bool.need_anonymous_chat_room)) {
            anonymousRoomFragment = ChatRoomAnonymousFragment()
            fragments.add(anonymousRoomFragment)
            pageTitles.add(string(R.string.label_anonymous_chat_room))
        }

        if (boolean(com.ralrofen.common.R.bool.need_chat_room_topics)) {
            fragments.add(ChatRoomTopicClassificationFragment())
            pageTitles.add(topicTitle)
        }


        if (boolean(com.ralrofen.common.R.bool.need_gender_chat_room)) {
            chatRoomFemaleFragment = ChatRoomFemaleFragment()
            fragments.add(chatRoomFemaleFragment)
            pageTitles.add(string(R.string.label_laddies_chat_room))
            chatRoomMaleFragment = ChatRoomMaleFragment()
            fragments.add(chatRoomMaleFragment)
            pageTitles.add(string(R.string.label_men_chat_room))
        }
        if (boolean(com.ralrofen.common.R.bool.need_millions_chatroom)) {
            // The millionaire room needs both the flag and the current user's check to be true; a
            // null user skips it.
            if (UserManager.getInstance().user?.showCerMillionsChatRoom() == true) {
                chatRoomMillionaireFragment = ChatRoomMillionaireFragment()
                fragments.add(chatRoomMillionaireFragment)
                pageTitles.add(string(R.string.label_chat_room_millionaires))
            }
        }
        // Requests the topic count during setup, subject to that method's flag and throttle.
        getChatRoomTopicsCount()
        // Observed with viewLifecycleOwner so the conversation tab's unread marker follows the
        // badge data only while the view exists.
        BadgeManager.getInstance().badgeLiveData.observe(
            viewLifecycleOwner
        ) {
            chatIndicator.updateTabMessageUnread(0, it.newMessage)
        }
        // Recorded after all local pages are added and before any heavy topic rooms arrive, so it
        // marks the boundary used by showHideRightIcon and the more icon.
        originalRoomSize = fragments.size
    }

    private fun initIndicatorView() {
        // Puts 16dp spacing between indicator items and fades 100px at the horizontal edges.
        chatIndicator.addLinearItemDecoration(
            true,
            16.dp2Px(),
            true,
            false
        )
        chatIndicator.setFadingEdgeLength(100)
        chatIndicator.isHorizontalFadingEdgeEnabled = true
    }

    private fun initToolBar() {
        // Builds the badge on the bell icon, styled from common dimensions, drawable and colour
        // resources, and keeps it in topMessageBadgeView for showHideRightIcon and the main-tab
        // observer.
        val badgeView = QBadgeView(requireContext())
        badgeView.bindTarget(ivTopMessage)
        badgeView.setBadgeGravity(Gravity.END or Gravity.TOP)
        badgeView.setShowShadow(false)
        badgeView.setBadgeTextSize(
            badgeView.dimen(com.ralrofen.common.R.dimen.badge_text_size).toFloat(),
            false
        )
        badgeView.setBadgePadding(
            badgeView.dimen(com.ralrofen.common.R.dimen.badge_padding).toFloat(),
            false
        )
        badgeView.setBadgeBackground(badgeView.drawable(com.ralrofen.common.R.drawable.bg_badge))
        badgeView.setBadgeTextColor(badgeView.color(com.ralrofen.common.R.color.badge_text_color))
        topMessageBadgeView = badgeView


        // Each badge update sets the unread count; the badge is shown only when the count is
        // positive and the conversation page is selected. It also recomputes the red mark on
        // indicator item 1.
        BadgeManager.getInstance().badgeLiveData.observe(this) { badge ->
            topMessageBadgeView.setBadgeNumber(badge.unReadCount)
            if (topMessageBadgeView.badgeNumber > 0) {
                topMessageBadgeView.visible(vpContent.currentItem == 0)

            } else {
                topMessageBadgeView.gone()
            }
            // A missing user defaults to -1. If TypeConfig treats that as neither female nor male,
            // msg stays false.
            val gender = UserManager.getInstance().user?.gender ?: -1
            val msg = if (TypeConfig.getInstance().isFemale(gender)) {
                badge.newMsgGroups.contains("female_group")
            } else if (TypeConfig.getInstance().isMale(gender)) {
                badge.newMsgGroups.contains("male_group")
            } else {
                false
            }

            // 聊天室
            val hasNew = badge.newMsgGroups.any { group ->
                when (group) {
                    "female_group", "male_group", "anonymous" -> false
                    else -> true
                }
            }

            val hasTopic = badge.newInMyTopicGrp != 0 || badge.newInJoinedTopicGrp != 0
            // Item 1 gets 1 when the user's gendered room, another room or a topic group has news,
            // and 0 otherwise.
            chatIndicator.chatRoomTabUpdateRedText(1, if (msg || hasNew || hasTopic) 1 else 0, true)
        }

    }

    private fun getHeavyTopicRooms() {
        // Requests the first page of topic rooms with showType 2. On success it appends trimmed,
        // upper-cased titles and matching fragments, then reports the inserted range to the pager
        // adapter. For example, 4 local pages plus 3 results gives an insert at position 4 with
        // count 3. An empty result changes nothing.
        ApiService.getApi().getChatRoomTopicsList(1, showType = 2)
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(onSuccess = { list ->
                if (list.isEmpty()) return@HttpResultSubscriber
                val map = list.map { it.title.trim().uppercase() }
                val fragments = list.map { ChatRoomHeavyFragment.newInstance(it) }
                pageTitles.addAll(map)
                this.fragments.addAll(fragments)
                vpContent.adapter?.notifyItemRangeInserted(
                    this.fragments.size - list.size,
                    list.size
                )
            }))
    }

    // 导航栏右上角图标
    private fun initRightIcon() {
        // The bell opens the notification screen and logs an analytics event.
        ivTopMessage.click {
            go("/Notification/notification")
            AnalysisHelper.logEvent("TOPIC ROOM TOPIC SEARCH CLICK")
        }
        // On a heavy topic room, the more icon defers to that room's own dialog and stops.
        // Otherwise it opens a dialog with a single report item that leads to a room-specific
        // report history.
        ivMoreChatRoom.click {
            if (currentPosition > (originalRoomSize - 1)) {
                val fragment = fragments[currentPosition]
                if (fragment is ChatRoomHeavyFragment) {
                    fragment.showMoreDialog()
                }
                return@click
            }
            val reportHistoryItem = MoreDialog.Item(
                com.ralrofen.common.R.drawable.ic_report,
                "REPORT CHATROOM MESSAGES"
            )

            MoreDialog.Builder(requireContext())
                .addItem(
                    reportHistoryItem to {
                        // The route is chosen by title prefix and receives the room fragment's
                        // scroll position and list height. Any title matching none of the four
                        // prefixes falls to the anonymous route, which reads the lateinit
                        // anonymousRoomFragment.
                        when {
                            pageTitles[currentPosition].startsWith(string(R.string.label_chat_rooms)) -> go(
                                "/message/chatRoomReportHistory"
                            ) {
                                withInt(
                                    "CHATROOM_CURRENT_SHOW_POSITION",
                                    chatRoomFragment.currentScrollPosition
                                )
                                withInt(
                                    "CHATROOM_LIST_HEIGHT",
                                    chatRoomFragment.rvListHeightFixOffset
                                )
                            }

                            pageTitles[currentPosition].startsWith(string(R.string.label_laddies_chat_room)) -> go(
                                "/message/chatRoomFemaleReportHistory"
                            ) {
                                withInt(
                                    "CHATROOM_CURRENT_SHOW_POSITION",
                                    chatRoomFemaleFragment.currentScrollPosition
                                )
                                withInt(
                                    "CHATROOM_LIST_HEIGHT",
                                    chatRoomFemaleFragment.rvListHeightFixOffset
                                )
                            }

                            pageTitles[currentPosition].startsWith(string(R.string.label_chat_room_millionaires)) -> go(
                                "/message/chatRoomMillionaireReportHistory"
                            ) {
                                withInt(
                                    "CHATROOM_CURRENT_SHOW_POSITION",
                                    chatRoomMillionaireFragment.currentScrollPosition
                                )
                                withInt(
                                    "CHATROOM_LIST_HEIGHT",
                                    chatRoomMillionaireFragment.rvListHeightFixOffset
                                )
                            }

                            pageTitles[currentPosition].startsWith(string(R.string.label_men_chat_room)) -> go(
                                "/message/chatRoomMaleReportHistory"
                            ) {
                                withInt(
                                    "CHATROOM_CURRENT_SHOW_POSITION",
                                    chatRoomMaleFragment.currentScrollPosition
                                )
                                withInt(
                                    "CHATROOM_LIST_HEIGHT",
                                    chatRoomMaleFragment.rvListHeightFixOffset
                                )
                            }

                            else -> go("/message/chatRoomAnonymousReportHistory") {
                                withInt(
                                    "CHATROOM_CURRENT_SHOW_POSITION",
                                    anonymousRoomFragment.currentScrollPosition
                                )
                                withInt(
                                    "CHATROOM_LIST_HEIGHT",
                                    anonymousRoomFragment.rvListHeightFixOffset
                                )
                            }
                        }
                    }
                ).cancelButton().build().show()
        }
    }

    /**
     * Set from indicator item 1 after layout; it is rotated by the popup and tinted by the
     * transition listener.
     */
    private var indicatorArrow: ThemeImageView? = null

    /**
     * Kept so the next indicator tap can dismiss the previous popup.
     */
    private var chatRoomMenuPopupWindow: ChatRoomMenuPopupWindow? = null

    /**
     * Latest count returned by the server; 0 until the first response.
     */
    private var currentTopicCount = 0
    /**
     * Time of the last count request, used for the 3-second throttle. It starts at 0, so the first
     * call is never throttled.
     */
    private var requestTopicsCountTime = 0L
    /**
     * Holds the count text that getCountStr reads. It starts as "0", which yields no suffix.
     */
    private var listenerTopicsCountProperty by Delegates.observable("0") { _, _, _ ->

    }


    /**
     * Enables safe mode on the Lottie view before playing, and does not restart an animation that
     * is already running.
     */
    private fun playAnimation() {
        ivTopMessage.setSafeMode(true)
        if (ivTopMessage.isAnimating) return
        ivTopMessage.playAnimation()
    }


    /**
     * Callable from outside. It returns at once when topic rooms are disabled, and passes the
     * result to changeTopicCount.
     */
    fun getChatRoomTopicsCount() {

        Flog.d("getChatRoomTopicsCount：$requestTopicsCountTime")
        if (!boolean(com.ralrofen.common.R.bool.need_chat_room_topics)) return
        // Throttle requests to at most one every 3 seconds
        if (System.currentTimeMillis() - requestTopicsCountTime < 3000) return
        // The timestamp is taken before the request, so a failing request still blocks further
        // calls for 3 seconds.
        requestTopicsCountTime = System.currentTimeMillis()
        ChatApiService.chat_api.getChatRoomTopicsCount()
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(this, {
                changeTopicCount(it.ret)
            }, onError =
            {
                if (AppUtil.isDebug()) {
                    ToastUtils.textToast(it.message)
                }
            }))
    }

    /**
     * Returns the stored title at the current position; for the topic page this may include the
     * count suffix.
     */
    fun getCurrentPageTitle(): String {
        return pageTitles[currentPosition]
    }

    /**
     * Converts the count to text, "" for zero or negative and the digits otherwise, and stores it
     * for getCountStr. Menu item 1 is relabelled only if it currently shows the topic label, e.g.
     * count 5 gives label + " (5)". Otherwise the new suffix appears the next time
     * changeIndicatorToTopic runs.
     */
    private fun changeTopicCount(count: Int) {
        currentTopicCount = count
        val countText = when {
            count <= 0 -> {
                ""
            }

            count > 999 -> {
                "$count"
            }

            else -> {
                "$count"
            }
        }
        listenerTopicsCountProperty = countText
        chatIndicator.getItemView(chatRootMenuOffset)?.let { itemView ->
            val textView = itemView.findViewById<TextView>(com.ralrofen.common.R.id.tvIndicator)
            if (textView != null && textView.text.startsWith(topicTitle)) {
                topicTitleWithNumber = topicTitle + getCountStr()
                val topicIndex = pageTitles.indexOfFirst { it.startsWith(topicTitle) }
                if (topicIndex >= 0) pageTitles[topicIndex] = topicTitleWithNumber
                textView.text = topicTitleWithNumber
            }
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onTopicRoomUpdateSuccessEvent(event: TopicRoomEditEvent) {
        // Only newly created topic rooms trigger a recount; other edits are ignored.
        if (event.initCreate) {
            getChatRoomTopicsCount()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onTopicRoomDismissEvent(event: TopicRoomDismissEvent) {
        // A dismissed topic room triggers a recount, which the 3-second throttle can suppress.
        getChatRoomTopicsCount()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun changeGenderEvent(event: ChangeGenderEvent) {
        // With gender rooms enabled, a gender change resets menu item 1 to the chat-rooms label
        // and returns to the conversation page.
        if (boolean(com.ralrofen.common.R.bool.need_gender_chat_room)) {
            chatIndicator.getItemView(chatRootMenuOffset)?.let { itemView ->
                val textView = itemView.findViewById<TextView>(com.ralrofen.common.R.id.tvIndicator)
                textView?.text = string(R.string.label_chat_rooms)
            }
            vpContent.currentItem = 0
        }
    }


    /**
     * Gives "" when the stored text is empty or "0", and " (n)" otherwise, e.g. "12" becomes "
     * (12)".
     */
    fun getCountStr(): String {
        return if (listenerTopicsCountProperty.isEmpty() || listenerTopicsCountProperty == "0") {
            ""
        } else {
            " (" + listenerTopicsCountProperty + ")"
        }
    }

    /**
     * Connects the indicator and pager in both directions. The indicator adapter reads pageTitles
     * and the pager adapter reads pages, which works only while the two lists stay aligned.
     * Indicator selection moves the pager, and pager selection moves the indicator with animation.
     */
    private fun bindTitle2Indicator(
        viewPager2: ViewPager2,
        indicator: Indicator,
        pages: List<BaseFragment>,
        selectColor: Int = com.ralrofen.common.R.color.text_theme,
        unselectColor: Int = com.ralrofen.common.R.color.text_theme,
        @LayoutRes customLayout: Int = com.ralrofen.common.R.layout.item_tab_title_second_level,
        selectTextSize: Int = 16,
        unSelectTextSize: Int = 16,
        selectTypeface: Int = com.ralrofen.libs.R.font.mm_hind_bold,
        needTitleAllCaps: Boolean = true,
        selectedScrollbarColor: Int = com.ralrofen.common.R.color.text_theme,
        unSelectedScrollbarColor: Int = com.ralrofen.common.R.color.white
    ) {
        indicator.setAdapter(object : Indicator.IndicatorAdapter() {
            override fun getCount(): Int {
                return pageTitles.size
            }

            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                var retView = convertView
                if (retView == null) {
                    retView =
                        LayoutInflater.from(context).inflate(customLayout, parent, false)
                }
                // Items past index 1 are inflated with their title and container hidden, so the
                // visible bar shows only the conversation tab and the menu item; the other rooms
                // are reached through the popup.
                val constraint = retView!!.findViewById<View>(com.ralrofen.common.R.id.constraint)
                constraint.visible(position <= 1)
                val titleTextV = retView.findViewById<TextView>(com.ralrofen.common.R.id.tvIndicator)
                titleTextV.text = pageTitles[position]
                titleTextV.visible(position <= 1)

                val parentLinearLayout = parent as LinearLayout
                parentLinearLayout.gravity = Gravity.CENTER
                titleTextV.isAllCaps = needTitleAllCaps
                //第一次切换到二级title，设置第一个为选中字体
                if (indicator.currentItem == position) {
                    titleTextV.typeface = ResourcesCompat.getFont(titleTextV.context, selectTypeface)
                }
                return retView
            }
        })

        // For each transition step, text and underline colours are blended from unselected to
        // selected by selectPercent; at 0.5, for example, each is halfway between the two colours.
        indicator.setOnTransitionListener { _, position, selectPercent ->
            val textColor = ArgbEvaluator().evaluate(
                selectPercent,
                color(unselectColor),
                color(selectColor)
            ) as Int
            val scrollerColor = ArgbEvaluator().evaluate(
                selectPercent,
                color(unSelectedScrollbarColor),
                color(selectedScrollbarColor)
            ) as Int
            val scroller =
                indicator.getItemView(position)?.findViewById<View>(com.ralrofen.common.R.id.indicatorScroller)
            val titleView =
                indicator.getItemView(position)!!.findViewById<View>(com.ralrofen.common.R.id.tvIndicator) as TextView
            // Only the first two tabs blend colors while scrolling; the others switch directly
            if (indicator.currentItem != 0 && indicator.currentItem != 1) {
                // When a room past index 1 is current, item 0 is forced to the unselected style
                // and any other item to the selected style. When the transition completes, the
                // item's title is replaced by the current room's title, which is how item 1 comes
                // to name the selected room.
                if (position == 0) {
                    titleView.setTextColor(titleView.color(unselectColor))
                    scroller?.setBackgroundColor(titleView.color(unSelectedScrollbarColor))
                    titleView.setTextSize(unSelectTextSize.toFloat())
                    titleView.typeface =
                        ResourcesCompat.getFont(titleView.context, com.ralrofen.libs.R.font.mm_hind_bold)
                } else {
                    if (selectPercent == 1f) {
                        titleView.text = pageTitles[indicator.currentItem]
                    }
                    titleView.setTextColor(titleView.color(selectColor))
                    scroller?.setBackgroundColor(titleView.color(selectedScrollbarColor))
                    titleView.setTextSize(selectTextSize.toFloat())
                    titleView.typeface = ResourcesCompat.getFont(titleView.context, selectTypeface)
                }
            } else {
                // On the first two items the blended colours apply, and the selected font and size
                // are used once the item is current or the transition has completed.
                titleView.setTextColor(textColor)
                scroller?.setBackgroundColor(scrollerColor)
                titleView.typeface = ResourcesCompat.getFont(
                    titleView.context,
                    if (indicator.currentItem != position && selectPercent != 1f) com.ralrofen.libs.R.font.mm_hind_bold else selectTypeface
                )
                titleView.setTextSize(
                    (if (indicator.currentItem == position || selectPercent == 1f) selectTextSize else unSelectTextSize).toFloat()
                )
            }
            // The dropdown arrow is re-tinted to the theme text colour on every transition step.
            indicatorArrow?.setFixedColor(titleView.color(com.ralrofen.common.R.color.text_theme))
        }
        indicator.setOnItemSelectListener(Indicator.OnItemSelectedListener { _, select, preSelect ->
            (activity as? BaseActivity)?.bottomNavigation?.visible(true)
            if (select == preSelect) return@OnItemSelectedListener
            // When leaving the conversation page, the target is the room named on item 1 rather
            // than item 1 itself. For example, if item 1 shows Anonymous at index 2, the pager
            // goes to 2. If item 1 cannot be found, the selected index is used.
            val index = if (preSelect == 0) {
                val textView =
                    indicator.getItemView(chatRootMenuOffset)
                        ?.findViewById<TextView>(com.ralrofen.common.R.id.tvIndicator)
                textView?.let {
                    pageTitles.indexOf(it.text.toString())
                } ?: select
            } else {
                select
            }
            viewPager2.currentItem = index
        })
        // Returns the prebuilt instances from pages, so pager positions map one-to-one onto the
        // fragments list.
        viewPager2.adapter =
            object : FragmentStateAdapter(childFragmentManager, lifecycle) {
                override fun getItemCount(): Int {
                    return pages.size
                }

                override fun createFragment(position: Int): Fragment {
                    return pages[position]
                }
            }
        viewPager2.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                // Keeps the indicator in step when the pager is moved in code, for example by
                // routes, the popup or re-tapping the main tab.
                indicator.setCurrentItem(position, true)
            }
        })
    }


}
