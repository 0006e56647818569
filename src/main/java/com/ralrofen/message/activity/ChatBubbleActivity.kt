/*
 * Hosts a single chat screen that is opened from an intent carrying a serialized map under "extra"
 * and is sized as a top-anchored window half the screen tall. managerMessage runs on first
 * creation and again for every new intent: it parses the conversation, publishes it to the shared
 * view model, swaps in a fresh ChatFragment and clears that user's grouped notification. The
 * parsed user stays in extraUserData so later EventBus block events can close the screen for that
 * user. Touches are intercepted before normal dispatch so a press outside the fragment's input
 * area collapses its bottom panel and the keyboard.
 */
package com.ralrofen.message.activity

import android.content.Intent
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import androidx.activity.viewModels
import com.google.gson.JsonSyntaxException
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.entity.ListUserEntity
import com.ralrofen.common.event.UpdateUserStateEvent
import com.ralrofen.common.extend.myIsDigitsOnly
import com.ralrofen.common.notification.NotificationUtil
import com.ralrofen.common.util.StringUtils
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.hiddenInputMethod
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.Flog
import com.ralrofen.libs.utils.LifecycleHandler
import com.ralrofen.libs.utils.ScreenUtil
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.message.R
import com.ralrofen.message.entity.ChatUsersListEntity
import com.ralrofen.message.fragment.ChatFragment
import com.ralrofen.message.viewmodel.ChatUsersListViewModel
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ChatBubbleActivity : BaseActivity() {

    override fun getLayoutId(): Int {
        return R.layout.activity_chat
    }

    private lateinit var extraUserData: ChatUsersListEntity
    private lateinit var chatFragment: ChatFragment
    private val chatListItemViewModel by viewModels<ChatUsersListViewModel>()
    private var conversationItem: ChatUsersListEntity? = null
    private var openFromPage:String = ""
    /**
     * setIntent makes later getIntent calls return this new intent; managerMessage then rebuilds
     * the screen and replaces the previous fragment.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        setIntent(intent)
        managerMessage(intent)
    }

    override fun initView() {
        managerMessage(intent)

    }

    /**
     * Runs on every intent, so it can register with EventBus more than once per instance. Each
     * early return leaves the previous fragment and user data in place.
     */
    private fun managerMessage(intent: Intent?){
        EventBusHelper.register(this)
        intent?.let {
            val bundle = it.extras
            bundle?.let { extras ->
                val extra = extras.getSerializable("extra")
                extra?.let { itex ->
                    val map = itex as HashMap<String, Any?>

                    if (map.isEmpty()) {
                        return
                    }
                    Flog.e("onReceive", map.toString())

                    // A missing or unparsable "chatUserItem" becomes null and is not an error, so
                    // the extra-based user below is used instead.
                    conversationItem = try {
                        JsonUtil.fromJson(
                            map["chatUserItem"].toString(),
                            ChatUsersListEntity::class.java
                        )
                    } catch (_: Exception) {
                        null
                    }
                    // Stops unless the map has a non-null "type"; the value itself is not used
                    // further.
                    map["type"] as String? ?: return
                    var extraData: HashMap<String, Any>? = null

                    try {
                        extraData = JsonUtil.fromJson(
                            map["extra"] as String?,
                            HashMap::class.java
                        ) as HashMap<String, Any>?
                    } catch (_: JsonSyntaxException) {

                    }
                    var userId = ""
                    var userAvatar = ""
                    var userName = ""
                    var newMessageCnt = 0
                    var roomId = ""
                    // With no usable extra JSON the defaults stay: empty ids, name and avatar and
                    // a count of 0.
                    if (extraData != null && extraData.isNotEmpty()) {
                        userId = extraData["userId"].toString()
                        userAvatar = extraData["avatarUrl"].toString()

                        extraData["timelineId"].toString()

                        roomId = extraData["roomId"].toString()

                        userName = extraData["userName"].toString()
                        userName = StringUtils.deleteSugar(userName)

                        openFromPage = extraData["chat_user_open_from"].toString()

                        // Only an all-digit string is converted, so a missing key (which gives
                        // "null") or a value such as "3.0" leaves the count at 0.
                        extraData["newMessageCnt"].toString().also { newMsgCount ->
                            if (newMsgCount.myIsDigitsOnly()) {
                                newMessageCnt = newMsgCount.toInt()
                            }
                        }
                    }
                    // Serializing a ListUserEntity and parsing the JSON as a ChatUsersListEntity
                    // copies across the fields whose JSON names match.
                    extraUserData = JsonUtil.fromJson(
                        JsonUtil.toJson(
                            ListUserEntity(
                            roomId = roomId,
                            avatar = userAvatar,
                            newMessageCnt = newMessageCnt,
                            username = userName,
                            userId = userId
                        )),
                        ChatUsersListEntity::class.java
                    )
                    // A full conversation item wins; extraUserData is still used below for the
                    // notification id and for the block check.
                    chatListItemViewModel.chatUsersListItem.value = conversationItem ?: extraUserData
                    chatFragment = ChatFragment.newInstance(openFromPage)
                    supportFragmentManager.beginTransaction()
                        .replace(R.id.chat_fragment, chatFragment.apply {
                            // If newInstance set no arguments bundle, nothing is stored here.
                            this.arguments?.putString("Chat_Open", openFromPage)
                        })
                        .commitNowAllowingStateLoss()
                    NotificationUtil.cancelGroupNotification(extraUserData.userId)

                    window?.run {
                        setGravity(Gravity.TOP)
                        attributes.width = ScreenUtil.screenWidth

                        //设置这个activity的高度为屏幕高度的一半
                        attributes.height = ScreenUtil.screenHeight / 2
                    }
                    //Temporary_啾啾点击
                    AnalysisHelper.logEvent("Temporary_Click——in app")
                }
            }
        }
    }

    /**
     * extraUserData is lateinit, so calling this before managerMessage has built the user throws.
     */
    fun getUserId_2():String{
        return extraUserData.userId
    }

    override fun onDestroy() {
        super.onDestroy()
        hiddenInputMethod()
        EventBusHelper.unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdateUserStateEvent(event: UpdateUserStateEvent) {
        // The initialized check covers events that arrive before any intent was parsed; only a
        // block (isBlocked == 1) of the current user closes the screen.
        if (::extraUserData.isInitialized && extraUserData.userId == event.userId && event.isBlocked == 1) {
            finish()
        }
    }

    /**
     * super is always called, so the press still reaches the views after the panel is hidden.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (::chatFragment.isInitialized && ev.isMotionMove()) {
            if (needHideInput(chatFragment.layoutInput, ev)) {
               chatFragment.hideBottomView()
                // The keyboard is hidden 100 ms after the bottom panel.
                LifecycleHandler(this).postDelayed({
                    hiddenInputMethod()
                }, 100)
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    private fun MotionEvent?.isMotionMove(): Boolean {
        // True only for ACTION_DOWN, so each press is checked once.
        return this != null && action == MotionEvent.ACTION_DOWN
    }

    /**
     * Compares the touch with the view's bounds in window coordinates, using strict inequalities,
     * so a touch exactly on an edge counts as outside. For example, a view at top 1000 with height
     * 200 makes a tap at y = 900 return true. A null view returns false.
     */
    private fun needHideInput(v: View?, event: MotionEvent): Boolean {
        if (v != null) {
            val l = intArrayOf(0, 0)
            v.getLocationInWindow(l)
            val left = l[0]
            val top = l[1]
            val bottom = top + v.height
            val right = left + v.width
            return !(event.x > left && event.x < right && event.y > top && event.y < bottom)
        }
        return false
    }

}
