/*
 * Shows ChatRoomTopicListFragment under a back-and-title toolbar. The fragment is passed the
 * ENTER_CHAT_SELF_TOPIC_ROOM flag set to true so it opens in the user's own topic-room mode.
 */
package com.ralrofen.user.activity

import android.os.Bundle
import com.ralrofen.common.topicroom.ChatRoomTopicListFragment
import com.ralrofen.common.R as CommonR
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.string
import com.ralrofen.user.R

class SelfChatTopicRoomActivity : BaseActivity() {

    override fun getLayoutId(): Int = R.layout.activity_self_topic_room

    override fun initView() {
        toolbar.left(CommonR.drawable.icon_back).click { finish() }
        toolbar.center(string(R.string.my_topic_chatrooms))
        // The null check skips adding when the fragment manager already restored one after
        // recreation, which avoids stacking a duplicate. commitNow attaches the fragment before
        // initView returns.
        if (supportFragmentManager.findFragmentById(R.id.self_chat_room_topic) == null) supportFragmentManager
            .beginTransaction()
            .add(R.id.self_chat_room_topic, ChatRoomTopicListFragment().apply {
                arguments = Bundle().apply {
                    putBoolean("ENTER_CHAT_SELF_TOPIC_ROOM", true)
                }
            })
            .commitNowAllowingStateLoss()
    }
}
