/*
 * Opens a full chat screen from an out-of-app entry point, first cutting the activity stack back
 * to this screen and the main tab page. It also points the page manager at the message tab and
 * conversation sub-page. managerMessage runs on creation and on each new intent: it parses the
 * serialized "extra" map into a user, publishes it to the shared view model, replaces the
 * ChatFragment and clears that user's grouped notification. The stored user lets EventBus block
 * events close the screen, and touches outside the fragment's input area collapse its bottom panel
 * and the keyboard.
 */
package com.ralrofen.message.activity

import android.content.Intent
import android.view.MotionEvent
import android.view.View
import androidx.activity.viewModels
import com.alibaba.android.arouter.core.LogisticsCenter
import com.alibaba.android.arouter.launcher.ARouter
import com.google.gson.JsonSyntaxException
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.entity.ListUserEntity
import com.ralrofen.common.event.UpdateUserStateEvent
import com.ralrofen.common.extend.myIsDigitsOnly
import com.ralrofen.common.manager.PageManger
import com.ralrofen.common.notification.NotificationUtil
import com.ralrofen.common.util.StringUtils
import com.ralrofen.libs.ActivityStackManager
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.hiddenInputMethod
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.Flog
import com.ralrofen.libs.utils.LifecycleHandler
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.message.R
import com.ralrofen.message.entity.ChatUsersListEntity
import com.ralrofen.message.fragment.ChatFragment
import com.ralrofen.message.viewmodel.ChatUsersListViewModel
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ChatOutAppActivity : BaseActivity() {

    override fun getLayoutId(): Int {
        return R.layout.activity_chat
    }

    private lateinit var extraUserData: ChatUsersListEntity
    private lateinit var chatFragment: ChatFragment
    private val chatListItemViewModel by viewModels<ChatUsersListViewModel>()
    private var conversationItem: ChatUsersListEntity? = null
    private var openFromPage: String = ""

    /**
     * LogisticsCenter.completion fills in the routing data for "/main/mainTab" so that its
     * destination activity class can be read.
     */
    private fun BaseActivity.clearTaskExcMain() {
        val mainDestination =
            ARouter.getInstance().build("/main/mainTab").apply { LogisticsCenter.completion(this) }
                .destination

        ActivityStackManager.instance.sActivities.run {
            val middlePos = size - 1
            // Walks the stack from the top down so that removeAt never shifts an index not yet
            // visited. For example, [Main, A, ChatOutApp, B] is walked from B down to Main and
            // ends as [Main, ChatOutApp].
            for (ind in middlePos downTo 0) {
                val currActivity = get(ind)
                // Matching is by simple class name, so every instance of this activity class or of
                // the main class is kept. Activities already finishing are skipped.
                if (currActivity.javaClass.simpleName != this@clearTaskExcMain.javaClass.simpleName
                    && currActivity.javaClass.simpleName != mainDestination.simpleName && !currActivity.isFinishing
                ) {
                    removeAt(ind)
                    currActivity.finish()
                }
            }
        }
    }

    /**
     * setIntent keeps getIntent in step with the newest intent before the screen is rebuilt.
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
     * The stack cleanup, the page-manager values and the EventBus registration happen before any
     * parsing, so they take effect even when the intent carries no usable data. Repeated intents
     * register again.
     */
    private fun managerMessage(intent: Intent?) {
        clearTaskExcMain()
        PageManger.getInstance().mainPage.value = "/message/messageTab"
        PageManger.getInstance().subPage.value = "/message/conversation"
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

                    // A missing or unparsable "chatUserItem" yields null, and the extra-based user
                    // is used instead.
                    conversationItem = try {
                        JsonUtil.fromJson(
                            map["chatUserItem"].toString(),
                            ChatUsersListEntity::class.java
                        )
                    } catch (_: Exception) {
                        null
                    }
                    // Returns unless "type" is a non-null string; its value is not otherwise read.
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
                    // Without usable extra JSON the user fields stay empty, the count stays 0, and
                    // openFromPage keeps its earlier value.
                    if (extraData != null && extraData.isNotEmpty()) {
                        userId = extraData["userId"].toString()
                        userAvatar = extraData["avatarUrl"].toString()

                        roomId = extraData["roomId"].toString()

                        userName = extraData["userName"].toString()
                        userName = StringUtils.deleteSugar(userName)

                        // This fixed source label is set only when extra data is present.
                        openFromPage = "Offline_Push_bubble_out_app"

                        // Only all-digit text is converted; "null" or "3.0" leave the count at 0.
                        extraData["newMessageCnt"].toString().also { newMsgCount ->
                            if (newMsgCount.myIsDigitsOnly()) {
                                newMessageCnt = newMsgCount.toInt()
                            }
                        }
                    }
                    // Round-tripping through JSON copies the ListUserEntity fields into a
                    // ChatUsersListEntity wherever the JSON names match.
                    extraUserData = JsonUtil.fromJson(
                        JsonUtil.toJson(
                            ListUserEntity(
                                roomId = roomId,
                                avatar = userAvatar,
                                newMessageCnt = newMessageCnt,
                                username = userName,
                                userId = userId
                            )
                        ),
                        ChatUsersListEntity::class.java
                    )
                    // A parsed conversation item takes precedence; extraUserData still drives the
                    // notification cancel and the block check.
                    chatListItemViewModel.chatUsersListItem.value = conversationItem ?: extraUserData
                    chatFragment = ChatFragment.newInstance(openFromPage)
                    supportFragmentManager.beginTransaction()
                        .replace(R.id.chat_fragment, chatFragment.apply {
                            // Does nothing when the fragment was created without an arguments
                            // bundle.
                            this.arguments?.putString("Chat_Open", openFromPage)
                        })
                        .commitNowAllowingStateLoss()
                    NotificationUtil.cancelGroupNotification(extraUserData.userId)

                    //Temporary_啾啾点击

                    AnalysisHelper.logEvent("Temporary_Click——out app")
                }
            }
        }
    }

    /**
     * Throws if extraUserData has not yet been built by managerMessage.
     */
    fun getUserId_2(): String {
        return extraUserData.userId
    }

    override fun onDestroy() {
        super.onDestroy()
        hiddenInputMethod()
        EventBusHelper.unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdateUserStateEvent(event: UpdateUserStateEvent) {
        // Closes only on a block of the user shown here, and the initialized check ignores events
        // that arrive before any intent was parsed.
        if (::extraUserData.isInitialized && extraUserData.userId == event.userId && event.isBlocked == 1) {
            finish()
        }
    }

    /**
     * The event is always passed on to super after the panel and keyboard handling.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (::chatFragment.isInitialized && ev.isMotionMove()) {
            if (needHideInput(chatFragment.layoutInput, ev)) {
                chatFragment.hideBottomView()
                // The keyboard is hidden 100 ms after hideBottomView.
                LifecycleHandler(this).postDelayed({
                    hiddenInputMethod()
                }, 100)
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    private fun MotionEvent?.isMotionMove(): Boolean {
        // True only for ACTION_DOWN, so a gesture is tested once, at its start.
        return this != null && action == MotionEvent.ACTION_DOWN
    }

    /**
     * Checks the touch against the view's window-coordinate bounds with strict comparisons, so
     * edge touches count as outside. For example, with a view at top 1000 and height 200, a tap at
     * y = 1100 returns false and a tap at y = 900 returns true. A null view returns false.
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
