/*
 * Puts a ChatRoomTopicInviteFragment in the frame layout and passes it five invite values taken
 * from the intent. It also watches touches so that pressing outside the fragment's layoutInput
 * hides the soft keyboard. initView builds and commits the fragment, and dispatchTouchEvent then
 * reads that fragment on every touch. Until initView has run, the fragment is null and the touch
 * check always answers false.
 */
package com.ralrofen.message.activity

import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import com.blankj.utilcode.util.LogUtils
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.hiddenInputMethod
import com.ralrofen.libs.utils.LifecycleHandler
import com.ralrofen.message.R
import com.ralrofen.message.fragment.ChatRoomTopicInviteFragment

class ChatRoomInviteActivity : BaseActivity() {
    private val frameLayout: FrameLayout by bind(R.id.frame_layout)
    /**
     * Set once in initView. While it is still null, needHideInput receives null and returns false,
     * so no keyboard hiding is scheduled.
     */
    private var topicInviteFragment: ChatRoomTopicInviteFragment? = null

    override fun getLayoutId() = R.layout.activity_chat_room_invite

    override fun initView() {
        toolbar.left(com.ralrofen.common.R.drawable.icon_back).click { finish() }

        // Each missing extra falls back to "" or false, so the fragment always receives all five
        // keys with a value.
        val extraGroupId = intent?.extras?.getString("CHAT_ROOM_GROUP_ID", "") ?: ""
        val extraGroupTitle = intent?.extras?.getString("CHAT_ROOM_GROUP_TITLE", "") ?: ""
        val inviteType = intent?.extras?.getBoolean("COMPANION_IS_INVITE_TYPE", false) ?: false
        val inviteId = intent?.extras?.getString("COMPANION_ID_INVITE", "") ?: ""
        val inviteTitle = intent?.extras?.getString("CHAT_INVITE_TITLE", "") ?: ""

        topicInviteFragment = ChatRoomTopicInviteFragment().apply {
            arguments = Bundle().apply {
                putString("CHAT_INVITE_TITLE", inviteTitle)
                putString("CHAT_ROOM_GROUP_ID", extraGroupId)
                putString("CHAT_ROOM_GROUP_TITLE", extraGroupTitle)
                putBoolean("COMPANION_IS_INVITE_TYPE", inviteType)
                putString("COMPANION_ID_INVITE", inviteId)
            }
        }.also {
            // replace removes any fragment already in the frame. commitNowAllowingStateLoss runs
            // the transaction synchronously and does not throw if the state was already saved.
            supportFragmentManager.beginTransaction()
                .replace(frameLayout.id, it)
                .commitNowAllowingStateLoss()
        }
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // An exception in the check is only logged. The touch still reaches super below, so normal
        // dispatch is never skipped.
        try {
            if (isMotionMove(ev) && needHideInput(topicInviteFragment?.layoutInput, ev)) {
                LifecycleHandler(this).postDelayed({
                    hiddenInputMethod()
                }, 100)
            }
        } catch (e: Exception) {
            LogUtils.eTag(javaClass.name, e.message)
        }
        return super.dispatchTouchEvent(ev)
    }

    private fun isMotionMove(ev: MotionEvent?): Boolean {
        // True only for ACTION_DOWN, so the outside-press check runs once per gesture and not on
        // every move.
        return ev != null && ev.action == MotionEvent.ACTION_DOWN
    }

    private fun needHideInput(
        v: View?,
        event: MotionEvent,
    ): Boolean {
        var res = false
        if (v != null) {
            val location = intArrayOf(0, 0)
            v.getLocationInWindow(location)
            val left: Int = location[0]
            val top: Int = location[1]
            val bottom: Int = top + v.height
            val right: Int = left + v.width
            // Edges count as outside. For a view at left 100 with width 200, right is 300, so a
            // press at x 300 returns true.
            if (event.x <= left || event.x >= right || event.y <= top || event.y >= bottom) {
                res = true
            }
        }

        return res
    }
}
