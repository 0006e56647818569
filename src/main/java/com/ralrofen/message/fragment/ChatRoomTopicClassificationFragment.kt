/*
 * Hosts a three-page topic chatroom pager whose tabs show the titles in titleList, each with its
 * own badge. The pager's selected page drives both the search icon's visibility and the
 * topicTabIndicatorPosition value in the TopicViewModel shared with the parent fragment. EventBus
 * is registered when the view is built and unregistered when it is destroyed, so a
 * JoinedTopicChatroomEvent can switch pages only while a view exists.
 */
package com.ralrofen.message.fragment

import android.view.View
import android.widget.ImageView

import androidx.fragment.app.viewModels
import androidx.viewpager2.widget.ViewPager2

import com.ralrofen.common.event.JoinedTopicChatroomEvent
import com.ralrofen.common.extend.CustomMasonRecyclerIndicatorView
import com.ralrofen.common.extend.bindTitle2Indicator
import com.ralrofen.common.extend.chatRoomTabUpdateRedText
import com.ralrofen.common.manager.BadgeManager
import com.ralrofen.common.router.go
import com.ralrofen.common.topicroom.ChatRoomTopicListFragment
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.message.R
import com.ralrofen.message.viewmodel.TopicViewModel

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ChatRoomTopicClassificationFragment : BaseFragment() {

    private val ivTopicSearch by bind<ImageView>(R.id.ivTopicSearch)
    private val topView by bind<CustomMasonRecyclerIndicatorView>(R.id.topView)
    private val contentVP by bind<ViewPager2>(R.id.vpContent)
    /**
     * Index order matters: positions 0, 1 and 2 line up with titleList, the badge updates in
     * initBadge and the index in JoinedTopicChatroomEvent.
     */
    private val fragmentList = arrayListOf<BaseFragment>()
    private val titleList by lazy { arrayOf("ALL", "CREATED", "JOINED") }

    // Shared with the parent fragment
    private val topicViewModel by viewModels<TopicViewModel>({ requireParentFragment() })

    override val layoutResId get(): Int = R.layout.fragment_chat_room_topic_classification

    override fun initView(root: View) {
        EventBusHelper.register(this)
        initFragments()
        contentVP.bindTitle2Indicator(topView, titleList.toList(), fragmentList, childFragmentManager, lifecycle,
            com.ralrofen.common.R.color.color_1B1B1B, com.ralrofen.common.R.color.color_999999, com.ralrofen.common.R.layout.item_tab_title_fisrt_level_with_scrollbar)
        // Posted so that the badge observer is attached only after initView has finished.
        contentVP.post {
            initBadge()
        }
        contentVP.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                // The search icon is hidden on page 1 only and shown on pages 0 and 2.
                ivTopicSearch.visible(position != 1)
                topicViewModel.topicTabIndicatorPosition.value = position
            }
        })

        ivTopicSearch.click {
            go("/message/chatTopicRoomSearchActivity") {
                // Passes the current page index so the search screen knows which tab it was opened
                // from.
                withInt("TOPIC_ROOM_CURRENT_SHOW_POSITION", contentVP.currentItem)
            }
        }

    }

    private fun initFragments() {
        // fragmentList is a field that outlives the view, so without clearing, a recreated view
        // would append three more pages.
        fragmentList.clear()
        fragmentList.add(ChatRoomTopicListFragment())
        fragmentList.add(MyTopicChatroomFragment())
        fragmentList.add(MyJoinedTopicChatroomFragment())
    }

    private fun initBadge() {
        // If the view is destroyed before the posted runnable runs, this returns without
        // observing.
        BadgeManager.getInstance().badgeLiveData.observe(viewLifecycleOwnerLiveData.value ?: return) {
            topView.chatRoomTabUpdateRedText(0, it.hasNewMsgInTopicGrp, true)
            topView.chatRoomTabUpdateRedText(1, it.newInMyTopicGrp, true)
            topView.chatRoomTabUpdateRedText(2, it.newInJoinedTopicGrp, true)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        EventBusHelper.unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onJoinChantRoomEvent(event: JoinedTopicChatroomEvent) {
        // Passing false jumps straight to the page without a scroll animation.
        contentVP.setCurrentItem(event.index, false)
    }
}
