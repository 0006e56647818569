/*
 * Holds the signed-in session as a lazily created singleton. The access token and user are cached
 * in memory and loaded from shared preferences as JSON on first read. Their setters write to
 * storage, or on null tear the whole session down through clearCache. requestProfileInfo refreshes
 * the user and pushes autoRenew and verified to LiveData, and may show a verification dialog. A
 * per-account cache of other users' profiles lives in CacheManager and is capped at
 * MAX_USER_INFO_SIZE ids. The class also keeps the last notification-dialog time, the keyboard
 * height and the user font scale.
 */
package com.ralrofen.common.manager

import android.view.Gravity
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import com.alibaba.android.arouter.launcher.ARouter
import com.blankj.utilcode.util.SPUtils
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.ralrofen.common.R
import com.ralrofen.common.data.entity.AccessToken
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.helper.VerifyUserHelper
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.notification.NotificationUtil
import com.ralrofen.common.router.provider.AgoraVideoProvider
import com.ralrofen.common.router.provider.MessageProvider
import com.ralrofen.common.router.provider.VideoProvider
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.libs.ActivityStackManager
import com.ralrofen.libs.BaseApplication
import com.ralrofen.libs.cache.CacheManager
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.utils.ScreenUtil
import com.ralrofen.libs.utils.json.JsonUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class UserManager private constructor() {

    companion object {
        private const val KEY_TOKEN = "KEY_CACHE_TOKEN"
        private const val KEY_USER = "KEY_CACHE_USER"

        /**
         * Both prefixes are followed by the signed-in user's id, so cached profiles of other users
         * are kept apart per account.
         */
        private const val KEY_CACHE_USER_IDS = "key_cache_user_ids_"
        private const val KEY_CACHE_USER_INFO = "key_cache_user_info_"

        private const val KEY_CACHE_LAST_SHOW_NOTIFICATION_DIALOG_TIME =
            "key_cache_last_show_notification_dialog_time"

        /**
         * putUserInfo trims the id set back to this many entries once an add takes it past the
         * limit.
         */
        private const val MAX_USER_INFO_SIZE = 100

        /**
         * Created on first access; getInstance returns the same object for Java callers.
         */
        @get:JvmName("instance")
        val instance by lazy {
            UserManager()
        }
        fun getInstance() = instance
    }

    var accessToken: AccessToken? = null
        get() {
            // A null field means nothing is loaded yet, so preferences are read again. An empty
            // stored string yields null.
            if (field == null) {
                val json = SharedPreferenceUtil.get(KEY_TOKEN, "")
                field = if (json.isNotEmpty()) {
                    JsonUtil.fromJson(json, AccessToken::class.java)
                } else {
                    null
                }
            }
            return field
        }
        set(value) {
            field = value
            // Assigning null clears every stored and in-memory piece of the session, not just the
            // token.
            if (value == null) {
                clearCache()
            } else if (user != null) {
                saveToken()
            }
        }
    /**
     * Loaded lazily from preferences like accessToken. A non-null assignment stores both the user
     * and the current token.
     */
    @get:JvmName("user")
    var user: UserEntity? = null
        get() {
            if (field == null) {
                val json = SharedPreferenceUtil.get(KEY_USER, "")
                field = if (json.isNotEmpty()) {
                    JsonUtil.fromJson(json, UserEntity::class.java)
                } else {
                    null
                }
            }
            return field
        }
        set(value) {
            field = value
            if (value == null) {
                clearCache()
            } else {
                saveUser()
                saveToken()
            }
        }

    /**
     * Backing copies of the values last pushed to the LiveData fields; requestProfileInfo updates
     * both together.
     */
    private var autoRenew: Int = 0
    var autoRenewLiveData = MutableLiveData<Int>(autoRenew)

    private var verified: Int = 0
    var verifiedLiveData = MutableLiveData<Int>(verified)

    /**
     * Nothing is requested when there is no user or user id, and in that case requestFinish is not
     * called either.
     */
    fun requestProfileInfo(owner: LifecycleOwner? = null,
                           showVerifyFailDialog: Boolean = true,
                           requestFinish: (() -> Unit)? = null) {
        user?.userId?.let { userId ->
            ApiService.api.getProfileInfo(userId)
                .compose(RxUtil.ioMain())
                .subscribe(HttpResultSubscriber(owner, {
                    // Going through the user setter persists the refreshed profile and the token.
                    user = it
                    it.autoRenew.let { status ->
                        autoRenew = status
                        instance.autoRenewLiveData.value = autoRenew
                    }
                    it.verified.let { status ->
                        verified = status
                        instance.verifiedLiveData.value = verified

                        // The dialog appears only for status 3 with a non-blank reject reason, and
                        // only when the caller allows it.
                        if (verified == 3 && showVerifyFailDialog
                            && it.verifyPhotoRejectReason.isNotBlank()
                        ) {
                            showVerifyFailedDialog(it.verifyPhotoRejectReason)
                        }
                    }
                }, {}, {
                    // requestFinish is handed to the subscriber as its last callback. The error
                    // callback does nothing.
                    requestFinish?.invoke()
                }))
        }
    }

    private fun showVerifyFailedDialog(msg: String) {
        // The flag is stored even when no current activity exists to show the dialog.
        SharedPreferenceUtil.put("KEY_VERIFY_FAIL_TIP_(user_id)", true)

        // The right button opens the verification flow with is_show_reject_dialog set to false.
        ActivityStackManager.instance.currentActivity()?.let {
            CustomAlertDialog(
                it,
                R.string.title_verify_fail_notice1.string(),
                msg,
                R.string.label_try_again.string(),
                R.string.label_maybe_later.string(),
                rightBtnColor = R.color.text_theme,
                contentGravity = Gravity.START,
                rightAction = {
                    VerifyUserHelper.instance.goVerify {
                        it.withBoolean("is_show_reject_dialog", false)
                    }
                }
            ).show()
        }
    }

    fun getUser(): UserEntity? = user

    @get:JvmName("loginValue")
    val isLogin: Boolean get() = isLogin()

    /**
     * Both getters may read preferences, so this can return true after a restart, before anything
     * has been set.
     */
    fun isLogin(): Boolean {
        return accessToken != null && user != null
    }

    /**
     * The local session is cleared before routing to the login page or, by default, the splash
     * page.
     */
    fun signOut(jumpLogin: Boolean = false) {
        clearCache()
        if (jumpLogin) {
            ARouter.getInstance().build("/sign/login").navigation()
        } else {
            ARouter.getInstance().build("/sign/splash").navigation()
        }
    }

    /**
     * clear() removes the stored values first, but the in-memory token and user still hold theirs.
     * As a result, isLogin() further down still reports the session that is being torn down.
     */
    fun clearCache() {
        clear()
        // 取消掉所有通知
        NotificationUtil.cancelAllNotification()
        // 清除boost相关信息
        BoostManager.instance.cancelAll()
        // 清除Plan Data
        PaymentPlanManager.instance.cancelAll()
        // 登出聊天
        MessageProvider.instance.service?.let {
            it.disconnect()
            it.destroy()
        }
        // 清除自定义表情缓存
        CustomStickerManager.instance.clearCustomSticker()
        // 处理视频相关
        if (isLogin() && BaseApplication.gContext.boolean(R.bool.need_video_chat)) {
            if (R.bool.use_agora_video_chat.boolean()) {
                AgoraVideoProvider.instance.service?.destroy(
                    BaseApplication.gContext.boolean(R.bool.need_video_chat)
                )
            } else {
                VideoProvider.instance.service?.destroy(
                    BaseApplication.gContext.boolean(R.bool.need_video_chat)
                )
            }
        }
        // 清空token
        if (accessToken != null) {
            accessToken = null
        }
        // 清空user
        if (user != null) {
            user = null
        }
        // 清除 Firebase 用户绑定
        Firebase.crashlytics.setUserId("")
    }

    /**
     * With no user, an empty id is sent to Crashlytics and Analytics and nothing is written to
     * preferences.
     */
    fun saveUser() {
        val uId = user?.userId ?: ""
        Firebase.crashlytics.setUserId(user?.userId ?: uId)
        FirebaseAnalytics.getInstance(BaseApplication.gContext).setUserId(uId)
        user?.run {
            // 保存用户信息
            SharedPreferenceUtil.put(KEY_USER, JsonUtil.toJson(this))
            // 保存用户上次登录的邮箱
            SharedPreferenceUtil.put("key_last_login_email", email)
        }
    }

    /**
     * Writes nothing when the token is null, so an earlier stored token is left as it is.
     */
    private fun saveToken() {
        // 保存token
        accessToken?.let {
            SharedPreferenceUtil.put(KEY_TOKEN, JsonUtil.toJson(it))
        }
    }

    private fun clear() {
        SharedPreferenceUtil.remove(KEY_TOKEN)
        SharedPreferenceUtil.remove(KEY_USER)
        SharedPreferenceUtil.remove("key_identify_key_(user_id)")
    }

    /**
     * Every listed text field must be non-empty and every numeric field positive. Photos and
     * privateAlbum must also be non-empty. With no user the result is false.
     */
    fun profileComplete(): Boolean {
        return user?.run {
            username.isNotEmpty()
                    // 生日
                    && birthday.isNotEmpty()
                    && gender > 0
                    // 地区
                    && location.toDotAddress().isNotEmpty()
                    && headline.isNotEmpty()
                    && about.isNotEmpty()
                    && income > 0
                    && height > 0
                    && body > 0
                    && eyes > 0
                    && hair > 0
                    && sign > 0
                    && education > 0
                    && ethnicity > 0
                    && language > 0
                    && politicalBelief > 0
                    && religion > 0
                    && occupation > 0
                    && smoke > 0
                    && drink > 0
                    && haveChildren > 0
                    && wantChildren > 0
                    && pet > 0
                    && matchAbout.isNotEmpty()
                    && matchGender > 0
                    && matchAge.max > 0
                    && matchAge.min > 0
                    && matchRelationship > 0
                    && personality > 0
                    && hobby > 0
                    && favoriteMusic > 0
                    && photos.isNotEmpty()
                    && privateAlbum.isNotEmpty()
        } ?: false
    }

    /**
     * In-memory copy of the id set, replaced by whatever CacheManager currently holds for the
     * account.
     */
    private var cacheUserIds: HashSet<String> = hashSetOf<String>()

    /**
     * Returns null when no one is signed in or the id is not listed.
     */
    fun getUserInfo(userId: String): UserEntity? {
        if (user == null) {
            return null
        }
        CacheManager.instance.get(getCacheIdsKey())?.let {
            cacheUserIds = it as HashSet<String>
        }
        val id = cacheUserIds.firstOrNull {
            userId == it
        } ?: return null
        // If the id is listed but its entry is gone, for example after removeUserInfo, the id is
        // pruned and the set is written back.
        return CacheManager.instance.get(getCacheUserKey(id))?.let {
            it as UserEntity
        } ?: run {
            val iterator = cacheUserIds.iterator()
            while (iterator.hasNext()) {
                val eId = iterator.next()
                if (eId == id) {
                    iterator.remove()
                    break
                }
            }
            CacheManager.instance.put(getCacheIdsKey(), cacheUserIds)
            null
        }
    }

    fun removeUserInfo(userId: String) {
        if (user == null) {
            return
        }
        // Runs on the IO dispatcher and returns at once. The id stays in the set until getUserInfo
        // finds its entry missing.
        CoroutineScope(Dispatchers.IO).launch {
            CacheManager.instance.get(getCacheIdsKey())?.let {
                cacheUserIds = it as HashSet<String>
            }
            val id = cacheUserIds.firstOrNull {
                userId == it
            } ?: return@launch
            CacheManager.instance.remove(getCacheUserKey(id))
        }
    }

    /**
     * Runs asynchronously on IO. The profile entry is written even when its id was already in the
     * set.
     */
    fun putUserInfo(userInfo: UserEntity) {
        if (user == null) {
            return
        }
        CoroutineScope(Dispatchers.IO).launch {
            val userIds: HashSet<String> =
                (CacheManager.instance.get(getCacheIdsKey()) as HashSet<String>?) ?: hashSetOf<String>()

            val added = userIds.add(userInfo.userId)
            // add userInfo cache
            CacheManager.instance.put(getCacheUserKey(userInfo.userId), userInfo)
            // 大于100就删除
            if (userIds.size > MAX_USER_INFO_SIZE) {
                // With 101 ids the list is cut to the last 100 in the set's iteration order. The
                // one id outside it has its entry removed and is dropped from the set.
                val maxUserIds = userIds.toList().takeLast(MAX_USER_INFO_SIZE)
                val iterator = userIds.iterator()
                while (iterator.hasNext()) {
                    val eId = iterator.next()
                    if (!maxUserIds.contains(eId)) {
                        CacheManager.instance.remove(getCacheUserKey(eId))
                        iterator.remove()
                    }
                }
            }
            // The id set is written back only when a new id was added. Re-adding
            // an id that is already listed leaves the stored set as it was.
            if (added) {
                CacheManager.instance.put(getCacheIdsKey(), userIds)
            }
        }
    }

    private fun getCacheIdsKey(): String {
        return "$KEY_CACHE_USER_IDS${user?.userId}"
    }

    /**
     * With current user 7 and userId 9 the key is key_cache_user_info_7_9.
     */
    private fun getCacheUserKey(userId: String): String {
        return "$KEY_CACHE_USER_INFO${user?.userId}_$userId"
    }

    // 上次推送dialog显示的时间
    var lastNotificationShowTime: Long = 0L
        private set
        get() {
            // Zero doubles as "not loaded", so a stored time of 0 is read from preferences again
            // on every access.
            if (field == 0L) {
                field = SharedPreferenceUtil.get(
                    KEY_CACHE_LAST_SHOW_NOTIFICATION_DIALOG_TIME,
                    0L
                ).toLong()
            }
            return field
        }

    /**
     * Updates the in-memory value and the stored one together.
     */
    fun putNotificationShowTime(time: Long) {
        lastNotificationShowTime = time
        SharedPreferenceUtil.put(KEY_CACHE_LAST_SHOW_NOTIFICATION_DIALOG_TIME, time)
    }

    fun isImpersonate(): Boolean {
        return user?.impersonate == 1
    }

    // for Screen
    var defaultKeyHeight = ScreenUtil.screenHeight * 40 / 100

    /**
     * Starts at 40% of screen height; a 2000-pixel screen gives 800.
     */
    var keyBordHeight = defaultKeyHeight

    @get:JvmName("userSetFontScale")
    val userSetFontScale: Float get() = getUserSetFontScale()

    /**
     * Returns 1f when the app resource flag disables in-app text size or when reading the stored
     * float throws.
     */
    fun getUserSetFontScale(): Float {
        return if (com.ralrofen.libs.R.bool.app_can_change_text_size_in_app.boolean()) {
            try {
                SPUtils.getInstance().getFloat("FONT_USER_SET_CONFIG", 1f)
            } catch (e: Exception) {
                1f
            }
        } else 1f
    }
}
