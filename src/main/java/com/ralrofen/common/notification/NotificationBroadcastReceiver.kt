/*
 * Handles taps on push notifications. It reads a serialized "extra" map from the intent, parses
 * the JSON payload nested inside that map, and uses the push type to choose a target tab or a
 * navigation action. Every path ends in openNullActivity. For a logged-in user, that method either
 * brings the running task forward and runs the action, or starts the main tab with the page keys
 * and passes the action as the success callback. A logged-out user only gets the app's launch
 * intent. goChat and isMainActivityExist resolve ARouter paths to activity classes so they can be
 * compared with the activity stack.
 */
package com.ralrofen.common.notification

import android.app.ActivityManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.text.TextUtils
import com.alibaba.android.arouter.core.LogisticsCenter
import com.alibaba.android.arouter.launcher.ARouter
import com.google.gson.JsonSyntaxException
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.entity.ListUserEntity
import com.ralrofen.common.manager.PageManger
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.router.go
import com.ralrofen.common.router.goUpgrade
import com.ralrofen.common.util.StringUtils
import com.ralrofen.libs.ActivityStackManager
import com.ralrofen.libs.BaseApplication
import com.ralrofen.libs.utils.AppUtil
import com.ralrofen.libs.utils.Flog
import com.ralrofen.libs.utils.json.JsonUtil

class NotificationBroadcastReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val bundle = intent.extras
        // A missing extras bundle or a missing "extra" entry falls back to opening the app with no
        // target page and no action.
        val extraMap: HashMap<String, Any> =
            bundle?.getSerializable("extra") as HashMap<String, Any>?
                ?: run {
                    openNullActivity(context)
                    return
                }
        if (extraMap.isEmpty()) {
            openNullActivity(context)
            return
        }
        Flog.e("onReceive", extraMap.toString())
        // "type" is required: without it no routing is attempted.
        val pushType = extraMap["type"] as String? ?: run {
            openNullActivity(context)
            return
        }
        // The payload is a JSON string nested inside the map. Malformed JSON yields null, so the
        // ids below stay empty strings instead of aborting the tap.
        val payload = extraMap["extra"] as String?
        val extraJson =
            try {
                JsonUtil.fromJson(payload, HashMap::class.java) as HashMap<String, Any>?
            } catch (e: JsonSyntaxException) {
                null
            }
        var userId = ""
        var timeLineId = ""
        var roomId = ""
        var userName = ""
        extraJson?.apply {
            if (!isEmpty()) {
                // toString on a missing key produces the text "null", not an empty string.
                userId = this["userId"].toString()
                timeLineId = this["timelineId"].toString()
                roomId = this["roomId"].toString()
                userName = StringUtils.deleteSugar(this["userName"].toString())
            }
        }

        // Defaults are a no-op action and empty page keys. In the foreground case,
        // openNullActivity skips empty keys.
        var runnable = {}
        var mainPage = ""
        var subPage = ""
        // Chat-like types open a conversation, View and Like only switch tabs, and the blog types
        // and UserNoRegister set nothing. An unmatched type likewise only opens the app.
        when {
            pushType == PushEnum.Message.pushType ||
                    pushType == PushEnum.Image.pushType ||
                    pushType == PushEnum.Match.pushType ||
                    pushType == PushEnum.Wink.pushType ||
                    pushType == PushEnum.RequestPhoto.pushType ||
                    pushType == PushEnum.AcceptPhoto.pushType ||
                    pushType == PushEnum.SharePhoto.pushType ||
                    pushType == PushEnum.NewPhotoUploadRequest.pushType ||
                    pushType == PushEnum.WeeklyProfileInsights.pushType ||
                    pushType == PushEnum.ProfileTips.pushType ->
                runnable = {
                    goChat(userId, roomId, userName)
                    NotificationUtil.cancelGroupNotification(userId)
                }
            pushType == PushEnum.View.pushType -> {
                mainPage = "/contact/contactTab"
                subPage = "/contact/viewedMeTab"
            }
            pushType == PushEnum.Like.pushType -> {
                mainPage = "/contact/contactTab"
                subPage = "/contact/likesMeTab"
            }
            pushType == PushEnum.LikeTimeline.pushType
                    || pushType == PushEnum.CommentTimeline.pushType ->
                runnable = {
                    go("/moment/momentDetail") {
                        withString("key_moment_id", timeLineId)
                    }
                }
            pushType == PushEnum.ProfileComment.pushType ->
                runnable = {
                    go("/user/profileComment")
                }
            pushType == PushEnum.BlogComment.pushType
                    || pushType == PushEnum.LikeBlog.pushType
                    || pushType == PushEnum.BlogCommentReply.pushType -> {}
            // The gold check runs inside the lambda, so it reads the user's state when the action
            // executes, not when the intent arrives.
            pushType == PushEnum.GracePeriodBegins.pushType
                    || pushType == PushEnum.OnHoldBegins.pushType
                    || pushType == PushEnum.ExpiringDate.pushType ->
                runnable = {
                    val user = UserManager.getInstance().user
                    if (user != null && user.isGold) {
                        go("/user/authority")
                    } else {
                        go("/user/AuthorityForNotGold") {
                            withBoolean("SHOW_GOLD_PARAM", true)
                        }
                    }
                }
            pushType == PushEnum.AlreadyExpiredFirst.pushType
                    || pushType == PushEnum.DiscountOffPromotionSecond.pushType
                    || pushType == PushEnum.GuideForNeverPremium.pushType
            -> runnable = { goUpgrade() }
            pushType == PushEnum.UserNoRegister.pushType -> {}
        }
        openNullActivity(context, mainPage, subPage, runnable)
        // The event name embeds the raw type: type "like" logs "Push_like_Touch". It is logged
        // after navigation has been started.
        AnalysisHelper.logEvent("Push_${pushType}_Touch")
    }

    private fun openNullActivity(
        context: Context, mainPage: String = "", subPage: String = "",
        successRun: () -> Unit = {}
    ) {
        // Login is checked first, so no page or action applies to a logged-out user.
        if (UserManager.getInstance().isLogin()) {
            if (isMainActivityExist()) {
                // successRun runs after the task is brought forward and before the page values are
                // set.
                bringAppBackForeground()
                successRun()
                if (!TextUtils.isEmpty(mainPage)) {
                    // The main activity already exists, so the tab switch is passed through
                    // PageManger's shared values rather than through intent extras.
                    PageManger.getInstance().mainPage.value = mainPage
                }
                if (!TextUtils.isEmpty(subPage)) {
                    PageManger.getInstance().subPage.value = subPage
                }
            } else {
                // When the main tab is not in the stack, the page keys travel as
                // "main_page"/"sub_page" extras, possibly empty. The action runs through go's
                // success callback.
                go("/main/mainTab", success = successRun) {
                    withString("main_page", mainPage)
                    withString("sub_page", subPage)
                }
            }
        } else {
            // For a logged-out user the launcher intent is used and the push target is dropped.
            val packageManager = context.packageManager
            val launchIntentForPackage = packageManager.getLaunchIntentForPackage(AppUtil.packageName)
            context.startActivity(launchIntentForPackage)
        }
    }

    private fun goChat(userId: String, roomId: String, userName: String) {
        // Presets the message tab and the conversation list, so the main screen under the chat
        // shows them.
        PageManger.getInstance().mainPage.value = "/message/messageTab"
        PageManger.getInstance().subPage.value = "/message/conversation"
        val current = ActivityStackManager.getInstance().currentActivity()
        // completion fills in the route's destination class, which is then compared with the top
        // activity's localClassName.
        val activity = ARouter.getInstance().build("/message/messageChat")
        LogisticsCenter.completion(activity)
        val realPath = activity.getDestination()
        // If a chat is already on top, the same user means nothing happens. A different user means
        // the open chat is finished before the new one starts.
        if (null != current && current.localClassName == realPath.name) {
            val itemJson = current.intent.extras?.getString("chat_user_item_data_key", "")
            val item = JsonUtil.fromJson(itemJson, ListUserEntity::class.java)
            if (item.userId == userId) {
                return
            }
            current.finish()
        }
        // Only the id, name and room are known from the push, so the entity carries just those.
        val userEntity = ListUserEntity(
            userId = userId,
            username = userName,
            roomId = roomId
        )
        go("/message/messageChat") {
            withString("chat_user_item_data_key", JsonUtil.toJson(userEntity))
            withString("chat_user_open_from", "Offline_Push")
        }
    }

    /**
     * True when the main tab's resolved activity class is in ActivityStackManager's stack.
     */
    private fun isMainActivityExist(): Boolean {
        val postcard = ARouter.getInstance().build("/main/mainTab")
        LogisticsCenter.completion(postcard)
        val destination = postcard.destination
        return ActivityStackManager.getInstance().containActivity(destination.name)
    }

    @Suppress("DEPRECATION")
    private fun bringAppBackForeground() {
        val activity = ActivityStackManager.getInstance().currentActivity()
        // With no current activity, the springboard is started from the application context, which
        // needs FLAG_ACTIVITY_NEW_TASK.
        if (activity == null) {
            val intent = Intent(BaseApplication.gContext, NotificationSpringboardActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            BaseApplication.gContext.startActivity(intent)
        } else {
            try {
                val activityManager = activity.getSystemService(Context.ACTIVITY_SERVICE)
                        as ActivityManager
                // Moves the current activity's existing task forward. If a NullPointerException is
                // thrown, the current activity's own intent is relaunched with request code 0
                // instead.
                activityManager.moveTaskToFront(activity.taskId, ActivityManager.MOVE_TASK_WITH_HOME)
            } catch (e: NullPointerException) {
                activity.startActivityIfNeeded(activity.intent, 0)
            }
        }
    }

}
