/*
 * Turns push payloads into system notifications. Each payload is a string map with the keys type,
 * title, message and extra, where extra is JSON parsed into a map that may carry userId,
 * avatarUrl, canPushLocalMsg and newMessageCnt. Each show function maps the type to a PushEnum and
 * then to its PushGroupEnum, and creates a channel named after the type. It then resolves an
 * ARouter path into a content intent, fills a NotificationCompat builder, and posts either at once
 * or after Glide loads a circle-cropped avatar. Per-notification ids come from getNewNId, which
 * keeps exitNIdSet across calls, while chat notifications post under their group id so a newer one
 * replaces the older.
 */
package com.ralrofen.common.notification

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.Application
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.TaskStackBuilder
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.alibaba.android.arouter.core.LogisticsCenter
import com.alibaba.android.arouter.launcher.ARouter
import com.blankj.utilcode.util.ConvertUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.google.gson.JsonSyntaxException
import com.ralrofen.common.R
import com.ralrofen.common.extend.myIsDigitsOnly
import com.ralrofen.common.manager.BadgeManager
import com.ralrofen.common.manager.NotificationManager as AppNotificationManager
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.common.util.StringUtils
import com.ralrofen.libs.BaseApplication
import com.ralrofen.libs.extend.drawable
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.glideTransform.BlurTransformation
import com.ralrofen.libs.utils.AppUtil
import com.ralrofen.libs.utils.Flog
import com.ralrofen.libs.utils.json.JsonUtil

/**
 * A Kotlin object, so exitNIdSet is one set kept for the whole process and shared by every show
 * call.
 */
object NotificationUtil {


    /**
     * 获取一个新的通知Id
     */
    @SuppressLint("MissingPermission")
    private fun getNewNId(): Int {
        // activeNotifications lists this app's notifications still on screen; their ids are merged
        // in first so a fresh id never collides with one showing now.
        val notificationManager = BaseApplication.gContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notifications = notificationManager.activeNotifications
        for (noti in notifications) {
            exitNIdSet.add(noti.id)
        }
        var nMaxId = 0
        // Returns the smallest non-negative id not in exitNIdSet. With active ids {0, 1, 3} it
        // returns 2. The returned id is added to the set, so a later call skips it.
        while (exitNIdSet.contains(nMaxId)) {
            nMaxId++
        }
        // Ids are only ever added to exitNIdSet in this object, so an id once returned is not
        // handed out again even after its notification is dismissed.
        exitNIdSet.add(nMaxId)
        return nMaxId
    }

    /**
     * Holds the ids reserved by getNewNId plus the ids seen among active notifications; only
     * getNewNId reads or extends it.
     */
    private val exitNIdSet = HashSet<Int>()

    /**
     * Posts a reminder-style notification. It returns without showing anything when data is empty,
     * when checkLogin is true and no user is logged in, or when the map has no type key.
     */
    fun showMasonOfflineNotification(data: HashMap<String, String>, checkLogin: Boolean = true) {
        if (data.isEmpty() || checkLogin && !UserManager.getInstance().isLogin()) return
        val pushType = data["type"] ?: return
        val title = data["title"]
        val message = data["message"]
        // A missing or malformed extra leaves jPushExtra null; only JsonSyntaxException is caught
        // and logged. Every later read of the map uses ?., so the notification still shows, just
        // without userId grouping, avatar or chat routing.
        val jPushExtra = try {
            JsonUtil.fromJson(data["extra"], HashMap::class.java) as HashMap<String, Any?>?
        } catch (err: JsonSyntaxException) {
            Flog.e(err.toString())
            null
        }

        if (AppUtil.isAppOnForeground()) {      //app在前台等于用户正在使用app不需要提示相关通知，个别聊天通知需要提示
            // In the foreground only Like, View and Message go on, each gated by its own in-app
            // preference that defaults to true when unset; any other type returns here. In the
            // background every type goes on.
            when (pushType) {
                PushEnum.Like.pushType -> {
                    if (SharedPreferenceUtil.get("KEY_IN_APP_NOTIFICATION_LIKES_YOU", true) != true) return
                }
                PushEnum.View.pushType -> {
                    if (SharedPreferenceUtil.get("KEY_IN_APP_NOTIFICATION_VIEWED_YOU", true) != true) return
                }
                PushEnum.Message.pushType -> {
                    if (SharedPreferenceUtil.get("KEY_IN_APP_NOTIFICATION_NEW_MSG", true) != true) return
                }
                else -> return
            }
        }

        val context = BaseApplication.gContext
        // Unknown types fall back to PushEnum.Default. The group is found through the enum's
        // groupName and falls back to PushGroupEnum.Default, which takes the else branch of
        // isCanShowNotification and so always passes.
        val pe =  (PushEnum.values().firstOrNull { it.pushType == pushType }) ?: PushEnum.Default
        val pg = (PushGroupEnum.values().firstOrNull { it.groupName == pe.groupName }) ?: PushGroupEnum.Default

        if (!isCanShowNotification(pg)) return

        createNotificationChannel(pe.pushType)
        // A userId key whose value is null still yields the non-empty text "null" through
        // toString, so the Messages branch below is entered for it.
        val userID = jPushExtra?.let { it["userId"].toString() }
        var groupId = pg.groupId
        var group = pg.groupName
        // Only Messages pushes are regrouped per sender. Example: userId "42" gives groupId 42 and
        // group "42"; a value the digit check rejects gives groupId 0, which later turns off the
        // summary.
        if (!TextUtils.isEmpty(userID) && pg.groupName == "Messages") {
            groupId = if (userID != null && userID.myIsDigitsOnly()) userID.toInt() else 0
            group = userID?.toString() ?: "0"
        }

        //生成唯一通知id
        val nTempId = getNewNId()

        // ARouter is set up here when BaseApplication reports its context as initialized, before
        // any postcard is built.
        if (BaseApplication.mAppContextIsInit()) {
            ARouter.init(BaseApplication.gContext.applicationContext as Application)
        }
        // With checkLogin true, the push opens the main tab, or the chat screen when extra holds
        // canPushLocalMsg as the string "true" (case ignored). A missing key or a non-string value
        // throws in the cast, and the catch turns that into false. With checkLogin false, the push
        // opens the splash screen.
        val postcard = if (checkLogin) {
            val canPushLocalMsg = try{ (jPushExtra?.get("canPushLocalMsg") as String).toBoolean() }catch (e: Exception){false}
            if(canPushLocalMsg){
                ARouter.getInstance().build("/message/messageChat")
            }else ARouter.getInstance().build("/main/mainTab")
        } else ARouter.getInstance().build("/sign/splash")
        // completion resolves the path into postcard.destination, the activity class the Intent
        // below is built with.
        LogisticsCenter.completion(postcard)

        val notificationIntent = Intent(context, postcard.destination).putExtras(Bundle().apply {
            // The whole raw push map travels as "extra". isOnline is added only when the app is in
            // the foreground while the intent is built.
            putSerializable("extra", data)
            if (AppUtil.isAppOnForeground()) {
                putBoolean("isOnline", true)
            }
        })
        // groupId is the request code, so pushes with the same groupId and destination share one
        // PendingIntent. FLAG_UPDATE_CURRENT then swaps in the latest push's extras.
        val intent = PendingIntent.getActivity(context, groupId , notificationIntent, flagUpdateCurrent(true))
        val mBuilder = NotificationCompat.Builder(context, pe.pushType)
            .setDefaults(Notification.DEFAULT_ALL)
            .setCategory(Notification.CATEGORY_REMINDER)
            .setSmallIcon(R.drawable.icon_push)
            .setColor(context.getColor(R.color.color_notification_icon_bg))
            .setContentText(StringUtils.deleteSugar(message))
            .setPriority(NotificationCompat.PRIORITY_DEFAULT) //level默认
            .setStyle(NotificationCompat.BigTextStyle().bigText(StringUtils.deleteSugar(message)))
            .setAutoCancel(true)
            .setGroup(group)
            .setContentIntent(intent)

        if (!TextUtils.isEmpty(title)) {
            // A title equal to the team_channel_message string is shown as
            // team_channel_notification_title instead.
            if (title == string(R.string.team_channel_message)) {
                mBuilder.setContentTitle(string(R.string.team_channel_notification_title))
            } else {
                mBuilder.setContentTitle(StringUtils.deleteSugar(title))
            }
        }

        val avatarUrl = jPushExtra?.get("avatarUrl") as String?

        val builderFunc = {
            val managerCompat = NotificationManagerCompat.from(context)
            val showedGroup = groupId != 0 && showedThisGroup(group)
            if (showedGroup) mBuilder.setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_SUMMARY)
            managerCompat.notify(nTempId, mBuilder.build())
            if (showedGroup) {
                // A summary is posted only when groupId is not 0 and a notification of this group
                // was already showing before this post. showedThisGroup runs before the child is
                // posted, so the first push of a group gets no summary. GROUP_ALERT_SUMMARY, set
                // above, leaves the sound to the summary.
                mBuilder
                    .setGroupSummary(true)
                    .setContentIntent(null)
                // The summary reuses the same builder without a content intent. Posting it under
                // groupId replaces any earlier summary of that group.
                managerCompat.notify(groupId, mBuilder.build())
            }
        }

        // With no avatar, the notification posts at once. Otherwise it posts once the image
        // load succeeds or fails.
        if(TextUtils.isEmpty(avatarUrl)){ builderFunc.invoke() } else {
            val user = UserManager.getInstance().user
            // Users without gold get Like and View avatars through BlurTransformation(28, 5) and
            // then CircleCrop. Other users, and every other push type, get the circle crop only.
            if (user?.isGold() != true && (pushType == PushEnum.Like.pushType || pushType == PushEnum.View.pushType)) {
                val multi = MultiTransformation(BlurTransformation(28, 5), CircleCrop())
                Glide.with(context).asBitmap()
                    .apply(RequestOptions.bitmapTransform(multi))
                    .load(avatarUrl)
                    .into(object : CustomTarget<Bitmap>() {
                        // The loaded bitmap becomes the large icon before posting. On failure, the
                        // callback below posts without one, so a bad URL never drops the
                        // notification.
                        override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                            mBuilder.setLargeIcon(resource)
                            builderFunc.invoke()
                        }

                        override fun onLoadFailed(errorDrawable: Drawable?) {
                            builderFunc.invoke()
                        }

                        // Nothing to release, since the bitmap is only handed to the builder.
                        override fun onLoadCleared(placeholder: Drawable?) {}
                    })
            }else{
                Glide.with(context).asBitmap()
                    .apply(RequestOptions.bitmapTransform(CircleCrop()))
                    .load(avatarUrl)
                    .into(object : CustomTarget<Bitmap>() {
                        override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                            mBuilder.setLargeIcon(resource)
                            builderFunc.invoke()
                        }

                        override fun onLoadFailed(errorDrawable: Drawable?) {
                            builderFunc.invoke()
                        }

                        override fun onLoadCleared(placeholder: Drawable?) {}
                    })
            }
        }

        // This runs right away, before any avatar load has finished.
        setLauncherBadger()
    }

    // 可变时在 Android 12 及以上需显式声明 FLAG_MUTABLE
    private fun flagUpdateCurrent(mutable: Boolean): Int {
        // Android 12 (API 31) requires every PendingIntent to state MUTABLE or IMMUTABLE. The
        // mutable branch adds FLAG_MUTABLE only from that level, because the flag does not exist
        // below it.
        return if (mutable) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
            else PendingIntent.FLAG_UPDATE_CURRENT
        } else PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    }

    /**
     * Posts a high-priority, private-visibility chat notification under groupId, so each sender
     * keeps one entry that later pushes replace. This function does not read checkLogin and does
     * not apply the login, foreground-preference or isCanShowNotification checks.
     */
    fun showMessageOfflineNotification(data: HashMap<String, String>, checkLogin: Boolean = true) {
        if (data.isEmpty()) return
        val pushType = data["type"] ?: return
        val title = data["title"]
        val message = data["message"]
        val jPushExtra = try {
            JsonUtil.fromJson(data["extra"], HashMap::class.java) as HashMap<String, Any?>?
        } catch (err: JsonSyntaxException) {
            Flog.e(err.toString())
            null
        }

        val context = BaseApplication.gContext
        val pe =  (PushEnum.values().firstOrNull { it.pushType == pushType }) ?: PushEnum.Default
        val pg = (PushGroupEnum.values().firstOrNull { it.groupName == pe.groupName }) ?: PushGroupEnum.Default

        createNotificationChannel(pe.pushType)
        val userID = jPushExtra?.let { it["userId"].toString() }
        // newMessageCnt defaults to "0" when extra or the key is missing.
        val newMessageCnt = jPushExtra?.get("newMessageCnt")?.toString() ?: "0"
        var groupId = pg.groupId
        var group = pg.groupName
        if (!TextUtils.isEmpty(userID) && pg.groupName == "Messages") {
            groupId = if (userID != null && userID.myIsDigitsOnly()) userID.toInt() else 0
            group = userID?.toString() ?: "0"
        }

        // Both postcards are resolved up front so the foreground check below only picks between
        // two ready destinations: the chat bubble screen in the foreground, the out-of-app screen
        // in the background.
        val notifyChatBubblePostcard = ARouter.getInstance().build("/message/messageChatBubble")
        LogisticsCenter.completion(notifyChatBubblePostcard)
        val notifyAppOutPostcard = ARouter.getInstance().build("/message/messageOutApp")
        LogisticsCenter.completion(notifyAppOutPostcard)

        val notificationIntent = Intent(context, if (AppUtil.isAppOnForeground()) notifyChatBubblePostcard.destination else notifyAppOutPostcard.destination)
            .putExtras(Bundle().apply {
                putSerializable("extra", data)
            })
        // As in the other show functions, groupId is the request code, so one sender's latest push
        // supplies the extras of the shared PendingIntent.
        val intent = PendingIntent.getActivity(context, groupId, notificationIntent, flagUpdateCurrent(true))
        val mBuilder = NotificationCompat.Builder(context, pe.pushType)
            .setDefaults(Notification.DEFAULT_ALL)
            .setCategory(Notification.CATEGORY_MESSAGE)
            .setSmallIcon(R.drawable.icon_push)
            .setColor(context.getColor(R.color.color_notification_icon_bg))
            .setContentText(StringUtils.deleteSugar(message))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setStyle(NotificationCompat.BigTextStyle().bigText(StringUtils.deleteSugar(message)))
            .setAutoCancel(true)
            .setShowWhen(true)
            .setContentIntent(intent)

        if (!TextUtils.isEmpty(title)) {
            // A count above 1 appends a suffix: title "Chat" with newMessageCnt "3" gives "Chat (3
            // new messages)"; "1", "0" or text the digit check rejects adds nothing.
            val countText = if(newMessageCnt.myIsDigitsOnly() && newMessageCnt.toInt()>1){" ($newMessageCnt new messages)"}else ""
            mBuilder.setContentTitle(StringUtils.deleteSugar(title) + countText)
        }

        val avatarUrl = jPushExtra?.get("avatarUrl") as String?

        val builderFunc = {
            val managerCompat = NotificationManagerCompat.from(context)
            managerCompat.notify(groupId, mBuilder.build())
        }
        // With no avatarUrl, a bundled hidden-profile drawable becomes the large icon and the
        // notification posts at once.
        if (TextUtils.isEmpty(avatarUrl)){
            mBuilder.setLargeIcon(ConvertUtils.drawable2Bitmap(drawable(context, R.drawable.icon_hiden_userprofile)))
            builderFunc.invoke()
        }else{
            // Only onResourceReady posts here, so the notification appears once the circle-cropped
            // avatar has loaded.
            Glide.with(context).asBitmap()
                .apply(RequestOptions.bitmapTransform(CircleCrop()))
                .load(avatarUrl)
                .into(object : CustomTarget<Bitmap>() {
                    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                        mBuilder.setLargeIcon(resource)
                        builderFunc.invoke()
                    }

                    override fun onLoadCleared(placeholder: Drawable?) {}
                })
        }

        setLauncherBadger()
    }

    @TargetApi(Build.VERSION_CODES.O)
    private fun createNotificationChannel(pushType: String) {
        // Channels exist only from API 26 (O); below that the builder's own priority and defaults
        // apply.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return

        val notificationManager = BaseApplication.gContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The push type is both channel id and name. Re-creating an existing id keeps the
        // importance the channel already has, so calling this on every push does not reset user
        // choices.
        val channel = NotificationChannel(pushType, pushType, NotificationManager.IMPORTANCE_HIGH)
        notificationManager.createNotificationChannel(channel)
    }

    @SuppressLint("MissingPermission")
    private fun showedThisGroup(groupName: String?): Boolean {
        val notificationManager = BaseApplication.gContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notifications = notificationManager.activeNotifications
        return notifications.any { it.notification.group == groupName }
    }

    /**
     * Messages pass when the server config's new_message is 1 or the in-app message preference is
     * true (true when unset). Connections and Activities need their config flag to be 1, so a null
     * config blocks them. Every other group passes.
     */
    private fun isCanShowNotification(pg: PushGroupEnum): Boolean {
        return when (pg) {
            PushGroupEnum.Messages -> AppNotificationManager.getNotificationConfig()?.new_message == 1
                    || SharedPreferenceUtil.get("KEY_IN_APP_NOTIFICATION_NEW_MSG", true) == true
            PushGroupEnum.Connections -> AppNotificationManager.getNotificationConfig()?.connection == 1
            PushGroupEnum.Activities -> AppNotificationManager.getNotificationConfig()?.activity == 1
            else -> true
        }
    }

    // 移除通知
    @SuppressLint("MissingPermission")
    fun cancelGroupNotification(groupName: String) {
        // Each active notification whose group key equals groupName is cancelled by its id,
        // including the summary, since it is built with the same group.
        val manager = BaseApplication.gContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notifications = manager.activeNotifications
        for (notify in notifications) {
            if (notify.notification.group == groupName) {
                manager.cancel(notify.id)
            }
        }
    }

    // 移除所有通知
    @SuppressLint("MissingPermission")
    fun cancelAllNotification() {
        // Cancels every active notification whose package matches this app's package name, one id
        // at a time.
        val manager = BaseApplication.gContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notifications = manager.activeNotifications
        for (notify in notifications) {
            if (notify.packageName == AppUtil.getPackageName()) {
                manager.cancel(notify.id)
            }
        }
    }

    /**
     * Same flow as showMasonOfflineNotification, but without foreground gating and without the
     * chat route. It opens the main tab, or the splash screen when checkLogin is false. Empty data
     * still returns at the type lookup.
     */
    fun showMasonNotification(data: HashMap<String, String>, checkLogin: Boolean = true) {

        if (checkLogin && !UserManager.getInstance().isLogin()) return
        val pushType = data["type"] ?: return
        val title = data["title"]
        val message = data["message"]
        val jPushExtra = try {
            JsonUtil.fromJson(data["extra"], HashMap::class.java) as HashMap<String, Any?>?
        } catch (err: JsonSyntaxException) {
            Flog.e(err.toString())
            null
        }

        val context = BaseApplication.gContext
        val pe =  (PushEnum.values().firstOrNull { it.pushType == pushType }) ?: PushEnum.Default
        val pg = (PushGroupEnum.values().firstOrNull { it.groupName == pe.groupName }) ?: PushGroupEnum.Default

        if (!isCanShowNotification(pg)) return

        createNotificationChannel(pe.pushType)
        val userID = jPushExtra?.let { it["userId"].toString() }
        var groupId = pg.groupId
        var group = pg.groupName
        if (!TextUtils.isEmpty(userID) && pg.groupName == "Messages") {
            groupId = if (userID != null && userID.myIsDigitsOnly()) userID.toInt() else 0
            group = userID?.toString() ?: "0"
        }

        //生成唯一通知id
        val nTempId = getNewNId()

        if (BaseApplication.mAppContextIsInit()) {
            ARouter.init(BaseApplication.gContext.applicationContext as Application)
        }
        val postcard = if (checkLogin) {
            ARouter.getInstance().build("/main/mainTab")
        } else ARouter.getInstance().build("/sign/splash")
        LogisticsCenter.completion(postcard)

        val notificationIntent = Intent(context, postcard.destination)
            .putExtras(Bundle().apply { putSerializable("extra", data) })

        // TaskStackBuilder adds the destination's declared parent activities, so Back walks up
        // that chain. Request code 0 with FLAG_UPDATE_CURRENT means every push to the same
        // destination updates one PendingIntent, which then carries the latest push's extras.
        val intent = TaskStackBuilder.create(context).run {
            addNextIntentWithParentStack(notificationIntent)
            getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        }

        val mBuilder = NotificationCompat.Builder(context, pe.pushType)
            .setDefaults(Notification.DEFAULT_ALL)
            .setCategory(Notification.CATEGORY_REMINDER)
            .setSmallIcon(R.drawable.icon_push)
            .setContentText(StringUtils.deleteSugar(message))
            .setColor(context.getColor(R.color.color_notification_icon_bg))
            .setPriority(NotificationCompat.PRIORITY_DEFAULT) //level默认
            .setStyle(NotificationCompat.BigTextStyle().bigText(StringUtils.deleteSugar(message)))
            .setAutoCancel(true)
            .setGroup(group)
            .setContentIntent(intent)

        if (!TextUtils.isEmpty(title)){

            if (title == string(R.string.team_channel_message)) {
                mBuilder.setContentTitle(string(R.string.team_channel_notification_title))
            } else {
                mBuilder.setContentTitle(StringUtils.deleteSugar(title))
            }
        }

        val avatarUrl = jPushExtra?.get("avatarUrl") as String?

        val builderFunc = {
            val managerCompat = NotificationManagerCompat.from(context)
            val showedGroup = groupId != 0 && showedThisGroup(group)
            if (showedGroup) mBuilder.setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_SUMMARY)
            managerCompat.notify(nTempId, mBuilder.build())
            if (showedGroup) {
                // Turns the same builder into a summary with no content intent and posts it under
                // groupId, under the same conditions as in showMasonOfflineNotification.
                mBuilder.setGroupSummary(true).setContentIntent(null)
                managerCompat.notify(groupId, mBuilder.build())
            }
        }
        if (TextUtils.isEmpty(avatarUrl)){ builderFunc.invoke() } else {
            val user = UserManager.getInstance().user
            if (user?.isGold() != true && (pushType == PushEnum.Like.pushType || pushType == PushEnum.View.pushType)) {
                val multi = MultiTransformation(BlurTransformation(28, 5), CircleCrop())
                Glide.with(context).asBitmap()
                    .apply(RequestOptions.bitmapTransform(multi))
                    .load(avatarUrl)
                    .into(object : CustomTarget<Bitmap>() {
                        override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                            mBuilder.setLargeIcon(resource)
                            builderFunc.invoke()
                        }

                        override fun onLoadFailed(errorDrawable: Drawable?) {
                            builderFunc.invoke()
                        }

                        override fun onLoadCleared(placeholder: Drawable?) {}
                    })
            }else{
                Glide.with(context).asBitmap()
                    .apply(RequestOptions.bitmapTransform(CircleCrop()))
                    .load(avatarUrl)
                    .into(object : CustomTarget<Bitmap>() {
                        override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                            mBuilder.setLargeIcon(resource)
                            builderFunc.invoke()
                        }

                        override fun onLoadFailed(errorDrawable: Drawable?) {
                            builderFunc.invoke()
                        }

                        override fun onLoadCleared(placeholder: Drawable?) {}
                    })
            }
        }

        // Called right away, so it does not wait for the avatar load started above.
        setLauncherBadger()
    }

    private fun setLauncherBadger() {
        // Returns before touching BadgeManager when BaseApplication's context is not yet
        // initialized.
        if (!BaseApplication.mAppContextIsInit()) return

        BadgeManager.getInstance().badgeLiveData.value?.newMessage
    }
}
