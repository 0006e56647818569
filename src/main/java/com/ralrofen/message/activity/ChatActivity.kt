/*
 * Opens a chat with one user and hosts the ChatFragment for it. initUser builds the conversation
 * data from the intent, in one of two forms: a JSON string, or a map extra holding nested JSON. It
 * puts the result into ChatUsersListViewModel, installs the fragment, and clears the user's
 * notification group. onNewIntent runs the same setup again for the new intent. EventBus
 * subscribers react to block and unblock changes and to greeting photo choices. The touch override
 * hides the input panel and keyboard when the user taps outside the fragment's input layout.
 */
package com.ralrofen.message.activity

import android.content.Intent
import android.view.MotionEvent
import android.view.View
import androidx.activity.viewModels
import com.blankj.utilcode.util.LogUtils
import com.google.gson.JsonSyntaxException
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.entity.ListUserEntity
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.event.MoreCardPhotoEvent
import com.ralrofen.common.event.UpdateUserStateEvent
import com.ralrofen.common.extend.myIsDigitsOnly
import com.ralrofen.common.notification.NotificationUtil
import com.ralrofen.common.util.StringUtils
import com.ralrofen.common.util.prohibitScreenshot
import com.ralrofen.common.viewmodel.GreetingCardViewModel
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.hiddenInputMethod
import com.ralrofen.libs.extend.isLikelyJson
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.Flog
import com.ralrofen.libs.utils.LifecycleHandler
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.message.R
import com.ralrofen.message.SurveyUserOriginManager
import com.ralrofen.message.entity.ChatUsersListEntity
import com.ralrofen.message.fragment.ChatFragment
import com.ralrofen.message.msgenum.MessageTypeIdEnum
import com.ralrofen.message.recall.MsgRecallEditHelper
import com.ralrofen.message.viewmodel.ChatUsersListViewModel

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

open class ChatActivity : BaseActivity() {

    private var chatFragment: ChatFragment? = null
    private val photoViewModel: GreetingCardViewModel by viewModels()
    private val chatListItemViewModel: ChatUsersListViewModel by viewModels()
    /**
     * Set by initUser on every path that does not finish the activity; most later methods read its
     * userId.
     */
    private lateinit var extraUserData: ChatUsersListEntity
    /**
     * Filled only from the map form's "chatUserItem"; when present it takes precedence over
     * extraUserData in the view model.
     */
    private var conversationItem: ChatUsersListEntity? = null
    override fun getLayoutId() = R.layout.activity_chat
    private var openFromPage = ""

    override fun initView() {
        prohibitScreenshot(window)//本页面禁止截屏
        EventBusHelper.register(this)
        initUser()
        MsgRecallEditHelper.getInstance().initialize()
    }

    private fun initUser() {
        // Reset so a value from an earlier intent does not carry over when onNewIntent calls this
        // again.
        openFromPage = ""
        val jsonStr = intent?.getStringExtra("chat_user_item_data_key")
        // First form: the whole conversation comes as one JSON string.
        if (jsonStr.isLikelyJson()) {
            extraUserData =
                JsonUtil.fromJson(jsonStr, ChatUsersListEntity::class.java) as ChatUsersListEntity
        } else {
            // Second form: a map extra that must be non-empty and carry a "type" entry, otherwise
            // the screen is closed.
            val params = intent?.extras?.getSerializable("extra")
            if (params is HashMap<*, *>) {
                if (params.isNotEmpty()) {
                    Flog.e("onReceive", params.toString())
                    val chatUserItemJson = params.get("chatUserItem").toString()
                    // If parsing fails this stays null, and the view model falls back to
                    // extraUserData.
                    conversationItem = try {
                        JsonUtil.fromJson(
                            chatUserItemJson,
                            ChatUsersListEntity::class.java
                        )
                    } catch (e: Exception) {
                        //转换错误忽略，这样就只使用extraUserData保底
                        null
                    }
                    // Without a "type" entry, setup stops here and the screen is closed.
                    params.get("type") as String? ?: run {
                        finish()
                        return
                    }
                    val params1  = params.get("extra") as String?
                    val paramsMap = try {
                            // Malformed inner JSON gives null, which leads to the empty-string
                            // fields below.
                            JsonUtil.fromJson(params1, HashMap::class.java) as HashMap<Any?, Any?>?
                        } catch (e: JsonSyntaxException) {
                            null
                        }

                    val userId: String
                    val avatarUrl: String
                    val roomId: String
                    val userName: String
                    var messageCnt = 0
                    if (paramsMap?.isNotEmpty() == true) {
                        // A missing key gives the text "null" here, because toString is called on
                        // a null value.
                        val obj = paramsMap["userId"].toString()
                        val aUrl = paramsMap["avatarUrl"].toString()
                        val rId = paramsMap["roomId"].toString()
                        val uName = paramsMap["userName"].toString()
                        openFromPage = paramsMap["chat_user_open_from"].toString()
                        val cnt = paramsMap["newMessageCnt"].toString()
                        // The unread count is used only when it passes myIsDigitsOnly; otherwise
                        // it stays 0.
                        if (cnt.myIsDigitsOnly()) {
                            messageCnt = cnt.toInt()
                        }
                        userId = obj
                        avatarUrl = aUrl
                        roomId = rId
                        userName = StringUtils.deleteSugar(uName)
                    } else {
                        userId = ""
                        avatarUrl = ""
                        roomId = ""
                        userName = ""
                    }

                    // The fields are packed as ListUserEntity and sent through JSON, so
                    // ChatUsersListEntity receives only the properties whose names match.
                    val json = JsonUtil.toJson(
                        ListUserEntity(
                            userId = userId,
                            avatar = avatarUrl,
                            roomId = roomId,
                            username = userName,
                            newMessageCnt = messageCnt
                        )
                    )
                    extraUserData =
                        JsonUtil.fromJson(
                            json,
                            ChatUsersListEntity::class.java
                        ) as ChatUsersListEntity

                    // This analytics event is logged only when the intent also carries isOnline
                    // set to true.
                    if (intent.extras?.getBoolean("isOnline", false) == true) {
                        AnalysisHelper.logEvent("In_App_Push_Message_Click")
                    }

                } else {
                    finish()
                    return
                }
            } else {
                finish()
                return
            }
        }

        //来自哪个页面要写上  消息入口埋点字段
        openFromPage = intent?.extras?.getString("chat_user_open_from") ?: openFromPage
        if (openFromPage == "Message_List" || openFromPage == "Message_unread_List") {

        } else {
            // When the chat is opened from anywhere other than the two message lists, a status of
            // -1 is changed to 1.
            if (extraUserData.status == -1) {
                extraUserData.status = 1
            }
        }

        chatListItemViewModel.chatUsersListItem.value = conversationItem ?: extraUserData
        val fragmentTransaction = supportFragmentManager.beginTransaction()
        chatFragment = ChatFragment.newInstance(openFromPage)
        // replace swaps out any fragment from an earlier intent instead of stacking a second one,
        // and commitNow attaches it before the code below runs.
        fragmentTransaction.replace(R.id.chat_fragment, chatFragment!!).commitNowAllowingStateLoss()

        //如果是通过通知进来的 就要消除该通知
        NotificationUtil.cancelGroupNotification(extraUserData.userId)

        //团队频道消息且问卷来源列表为空时初始化
        if (extraUserData.messageType == MessageTypeIdEnum.MESSAGE_TYPE_TEAM_CHANNEL.value.toString()
            && SurveyUserOriginManager.getInstance().surveyUserOriginList.isEmpty()) {
            // Runs only for team-channel chats, and only while the survey origin list is still
            // empty, so it is not loaded twice.
            SurveyUserOriginManager.getInstance().init()
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // setIntent must come first, because initUser reads the extras from getIntent.
        setIntent(intent)
        initUser()
    }

    fun getChatUserId() = extraUserData.userId

    override fun onDestroy() {
        super.onDestroy()
        hiddenInputMethod()
        EventBusHelper.unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdateUserStateEvent(event: UpdateUserStateEvent) {
        // Events about other users are ignored.
        if (extraUserData.userId==event.userId){
            // When isBlocked is 1 the screen closes only if isVisible returns false; any other
            // value calls unBlockAction on the fragment.
            if (event.isBlocked == 1) {
                if (!isVisible()) {
                    finish()
                }
            } else {
                chatFragment?.unBlockAction();
            }

        }

    }

    /**
     * 更多-添加/移除打招呼选定照片
     * @param moreCardPhoto MoreCardPhotoEvent
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(moreCardPhoto: MoreCardPhotoEvent) {
        // For the placeholder url both values are reset: a fresh placeholder entity and position
        // -1. Otherwise the event's own photo and position are used.
        photoViewModel.cardPhotoChoice.value =
            if (moreCardPhoto.photoEntity.url == "photo_placeHolder") PhotoEntity(url = "photo_placeHolder") else moreCardPhoto.photoEntity
        photoViewModel.choicePosition.value =
            if (moreCardPhoto.photoEntity.url == "photo_placeHolder") -1 else moreCardPhoto.photoPosition
    }


    /**
     * Obtain the input box position,When the mobile phone screen is clicked, determine whether the screen click point is inside the input box,Outside is hidden
     * @param ev MotionEvent
     * @return Boolean
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        try {
            // Checked only on ACTION_DOWN. The keyboard is hidden 100 ms after the bottom view
            // closes, through a LifecycleHandler tied to this activity.
            if (isMotionMove(ev) && needHideInput(chatFragment?.layoutInput, ev)) {
                chatFragment?.hideBottomView()
                LifecycleHandler(this).postDelayed({ hiddenInputMethod() }, 100)
            }
        } catch (e: Exception) {
            // Errors are only logged, so the touch still reaches super below.
            LogUtils.eTag(this.javaClass.name, e.message)
        }

        return super.dispatchTouchEvent(ev)
    }

    private fun isMotionMove(ev: MotionEvent?): Boolean {
        // Despite the name, this is true only for ACTION_DOWN.
        return ev != null && ev.action == MotionEvent.ACTION_DOWN
    }

    /**
     * 当点击非输入框区域时，应该隐藏输入法
     * @param v View?
     * @param event MotionEvent
     * @return Boolean
     */
    private fun needHideInput(v: View?, event: MotionEvent): Boolean {
        if (v != null) {
            val leftTop = intArrayOf(0, 0)
            v.getLocationInWindow(leftTop)
            val top = leftTop[1]
            val bottom = top + v.height
            val left = leftTop[0]
            val right = left + v.width

            //判断点击点是否在输入框区域外
            return event.x <= left || event.x >= right || event.y <= top || event.y >= bottom
        }

        // With no input layout there is nothing to compare against, so the input is never hidden.
        return false
    }


    override fun onBackPressed() {
        if (chatFragment?.isAdded == true) {
            // The draft is saved only while the fragment is attached, before the default back
            // handling closes the screen.
            chatFragment?.saveTextDraft()
        }
        super.onBackPressed()
    }

}
