/*
 * Shows a two-tab pager labelled CREATED and JOINED, with one fragment behind each tab. Each tab
 * carries a badge that follows BadgeManager's LiveData. initView fills the fragment list, binds it
 * to the indicator, and then posts the badge setup so that it runs later on the main thread.
 */
package com.ralrofen.message.activity

import androidx.viewpager2.widget.ViewPager2
import com.ralrofen.common.extend.CustomMasonRecyclerIndicatorView
import com.ralrofen.common.extend.bindTitle2Indicator
import com.ralrofen.common.extend.chatRoomTabUpdateRedText
import com.ralrofen.common.manager.BadgeManager
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.message.R
import com.ralrofen.message.fragment.MyJoinedTopicChatroomFragment
import com.ralrofen.message.fragment.MyTopicChatroomFragment

class ChatRoomTopicClassificationActivity : BaseActivity() {
    private val topView: CustomMasonRecyclerIndicatorView by bind(R.id.topView)
    private val contentVP: ViewPager2 by bind(R.id.vpContent)
    /**
     * Position must match titleList: index 0 holds the created-rooms fragment and index 1 the
     * joined-rooms fragment. It is filled by initFragments before the pager is bound.
     */
    private val fragmentList = ArrayList<BaseFragment>()
    private val titleList: Array<String> by lazy { arrayOf("CREATED", "JOINED") }

    override fun getLayoutId(): Int {
        return R.layout.activity_chat_room_topic_classification
    }

    override fun initView() {
        toolbar.left(com.ralrofen.common.R.drawable.icon_back).click {
            finish()
        }
        toolbar.center("MY TOPIC CHATROOMS")

        initFragments()
        contentVP.bindTitle2Indicator(
            topView,
            titleList.toList(),
            fragmentList,
            supportFragmentManager,
            lifecycle,
            layoutId = com.ralrofen.common.R.layout.item_tab_title_fisrt_level_with_scrollbar
        )
        // Posted to the pager's queue, so badge observation starts only after initView has
        // returned.
        contentVP.post {
            initBadge()
        }
    }

    private fun initFragments() {
        // Clearing first means a repeat call does not append a second pair and push the list out
        // of step with the two titles.
        fragmentList.clear()
        fragmentList.add(MyTopicChatroomFragment())
        fragmentList.add(MyJoinedTopicChatroomFragment())
    }

    private fun initBadge() {
        with(BadgeManager.instance) {
            // The activity is the lifecycle owner, so updates stop once it is destroyed. Each
            // emission refreshes both badges: tab 0 from newInMyTopicGrp and tab 1 from
            // newInJoinedTopicGrp.
            badgeLiveData.observe(this@ChatRoomTopicClassificationActivity) {
                topView.chatRoomTabUpdateRedText(
                    0,
                    it.newInMyTopicGrp,
                    true
                )
                topView.chatRoomTabUpdateRedText(
                    1,
                    it.newInJoinedTopicGrp,
                    true
                )
            }
        }
    }
}
