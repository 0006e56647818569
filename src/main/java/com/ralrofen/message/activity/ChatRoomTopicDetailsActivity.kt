/*
 * Hosts a ChatRoomTopicDetailsFragment for one topic room. initView reads the room data from
 * intent extras, builds a cleaned toolbar title and forwards the same data to the fragment as
 * arguments. The toolbar's more icon calls the fragment's editTopicRoom. A press outside the
 * fragment's layoutInput hides the fragment's bottom view and, after a delay, the keyboard. The
 * activity registers for EventBus in initView and unregisters in onDestroy. Between those two
 * points, a DeleteRoomEvent hides the more icon.
 */
package com.ralrofen.message.activity

import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentContainerView
import com.blankj.utilcode.util.LogUtils
import com.ralrofen.common.event.DeleteRoomEvent
import com.ralrofen.common.util.StringUtils
import com.ralrofen.common.util.prohibitScreenshot
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.dp
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.hiddenInputMethod
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.LifecycleHandler
import com.ralrofen.message.R
import com.ralrofen.message.fragment.ChatRoomTopicDetailsFragment
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ChatRoomTopicDetailsActivity : BaseActivity() {
    private val topicDetailContainer: FragmentContainerView by bind(R.id.chat_room_topic_details_fragment)
    /**
     * These fields are set from extras in initView, defaulting to "". Reading them before initView
     * runs throws UninitializedPropertyAccessException.
     */
    lateinit var groupId: String
    lateinit var title: String
    lateinit var ownerId: String
    lateinit var description: String
    lateinit var coverId: String
    private var selfTopicRoom = false
    /**
     * Assigned only when the room is not the women-only room. That is why setCenterTitle checks
     * isInitialized before writing.
     */
    lateinit var centerTextView: TextView
    lateinit var ivRight: ImageView

    private var topicFragment: ChatRoomTopicDetailsFragment? = null

    override fun getLayoutId() = R.layout.activity_chat_room_details

    override fun initView() {
        registerEventBus()

        prohibitScreenshot(window)

        groupId = intent?.extras?.getString("CHAT_ROOM_GROUP_ID", "") ?: ""
        title = intent?.extras?.getString("CHAT_ROOM_GROUP_TITLE", "") ?: ""
        ownerId = intent?.extras?.getString("CHAT_ROOM_TOPIC_OWNER_ID", "") ?: ""
        description = intent?.extras?.getString("CHAT_ROOM_TOPIC_DESCRIPTION", "") ?: ""
        coverId = intent?.extras?.getString("CHAT_ROOM_TOPIC_COVER_ID", "") ?: ""
        selfTopicRoom = intent?.extras?.getBoolean("ENTER_CHAT_SELF_TOPIC_ROOM", false) ?: false
        val firstCreate = intent?.extras?.getBoolean("ENTER_CHAT_SELF_TOPIC_ROOM_FIRST_CREATE", false) ?: false
        toolbar.left(com.ralrofen.common.R.drawable.icon_back).click { finish() }

        // Worked example: "Hi\n  there" loses the newline and becomes "Hi  there", then the run of
        // two spaces collapses to one, giving "Hi there".
        val realTitle = title
            .replace("\\n".toRegex(), "")//去除换行
            .replace("\\s{2,}".toRegex(), " ")//多个空白符替换为一个
            .replace("(?m)^\\s*$(\\n|\\r\\n)".toRegex(), "")//移除无字符行
        val titleStr = StringUtils.deleteSugar(realTitle)
        // The women-only room gets a custom title layout and 10dp of top padding on the container.
        // Other rooms get a text title built from the cleaned string.
        if (groupId == string(R.string.women_only_topic_chatroom_id)) {
            topicDetailContainer.setPadding(0, 10.dp.toInt(), 0, 0)
            toolbar.center(R.layout.layout_topic_chatroom_women_only_title, false)
        } else {
            centerTextView = toolbar.center(titleStr)
        }
        ivRight = toolbar.right(com.ralrofen.common.R.drawable.icon_more)
        ivRight.click {
            editTopicRoom()
        }

        // A fragment already in the container is reused if it has the right type. Otherwise a new
        // one is built from the extras read above.
        topicFragment = (supportFragmentManager.findFragmentById(R.id.chat_room_topic_details_fragment) as? ChatRoomTopicDetailsFragment)
            ?: ChatRoomTopicDetailsFragment().apply {
            arguments = Bundle().apply {
                putString("CHAT_ROOM_GROUP_ID", groupId)
                putString("CHAT_ROOM_GROUP_TITLE", title)
                putString("CHAT_ROOM_TOPIC_COVER_ID", coverId)
                putString("CHAT_ROOM_TOPIC_DESCRIPTION", description)
                putString("CHAT_ROOM_TOPIC_OWNER_ID", ownerId)
                // Both flags are passed on unchanged. firstCreate reaches only the fragment and is
                // not kept on the activity.
                putBoolean("ENTER_CHAT_SELF_TOPIC_ROOM_FIRST_CREATE", firstCreate)
                putBoolean("ENTER_CHAT_SELF_TOPIC_ROOM", selfTopicRoom)
            }
        }.also {
            supportFragmentManager.beginTransaction()
                .add(R.id.chat_room_topic_details_fragment, it)
                .commitNowAllowingStateLoss()
        }
    }

    private fun editTopicRoom() {
        // Does nothing while the fragment is null.
        topicFragment?.editTopicRoom()
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        try {
            // The bottom view is hidden at once. The keyboard is hidden 100 ms later through
            // LifecycleHandler.
            if (isMotionMove(ev) && needHideInput(topicFragment?.layoutInput, ev)) {
                topicFragment?.hideBottomView()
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
        // True only for ACTION_DOWN, so the check runs once per gesture.
        return ev != null && ev.action == MotionEvent.ACTION_DOWN
    }

    // 判断用户点击的是否在输入框之外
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
            // Edges count as outside. For a view at top 50 with height 40, bottom is 90, so a
            // press at y 90 returns true.
            if (event.x <= left || event.x >= right || event.y <= top || event.y >= bottom) {
                res = true
            }
        }

        return res
    }

    fun setCenterTitle(title: String) {
        // Skipped for the women-only room, where no text view was created.
        if (::centerTextView.isInitialized) {
            centerTextView.text = title
        }
    }

    override fun onDestroy() {
        // Undoes the registerEventBus call made in initView.
        EventBusHelper.unregister(this)
        super.onDestroy()
    }

    /**
     * Delivered on the main thread, so the icon can be hidden directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: DeleteRoomEvent) {
        ivRight.gone()
    }
}
