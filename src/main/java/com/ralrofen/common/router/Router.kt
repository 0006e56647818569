package com.ralrofen.common.router

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.fragment.app.Fragment
import com.alibaba.android.arouter.core.LogisticsCenter
import com.alibaba.android.arouter.facade.Postcard
import com.alibaba.android.arouter.facade.callback.NavCallback
import com.alibaba.android.arouter.launcher.ARouter
import com.ralrofen.common.data.entity.ListUserEntity
import com.ralrofen.common.data.entity.ProfileVideoEntity
import com.ralrofen.common.net.exception.ErrorCode
import com.ralrofen.common.util.ToastUtils

/**
 * Opens the page at [path]; [params] fills in the extras. With an activity as [context] and a
 * [requestCode] of 0 or more, the page is started for a result. [success] runs once the page has
 * been opened. A path that names a fragment returns the new fragment.
 */
fun go(path: String, context: Context? = null, requestCode: Int = -1, success: (() -> Unit)? = null,
       params: Postcard.() -> Unit = {}): Any? {
    val postcard = ARouter.getInstance().build(path).apply(params)
    val callback = success?.let {
        object : NavCallback() {
            override fun onArrival(postcard: Postcard?) = it()
        }
    }
    return if (context is Activity && requestCode >= 0) {
        postcard.navigation(context, requestCode, callback)
    } else {
        postcard.navigation(context, callback)
    }
}

fun go(path: String, context: Context?, success: () -> Unit, with: Postcard.() -> Unit = {}) =
    go(path, context, -1, success, with)

fun String.go(context: Context? = null, with: Postcard.() -> Unit = {}) = go(this, context, params = with)

fun String.go(context: Context?, requestCode: Int, with: Postcard.() -> Unit = {}) =
    go(this, context, requestCode, params = with)

fun Postcard.with(block: Postcard.() -> Unit): Postcard = apply(block)

/**
 * Starts the postcard's page from a fragment, so the result comes back to that fragment.
 */
fun Fragment.fragmentNavigation(postcard: Postcard, requestCode: Int) {
    LogisticsCenter.completion(postcard)
    val intent = Intent(requireActivity(), postcard.destination).putExtras(postcard.extras)
    startActivityForResult(intent, requestCode)
}

/**
 * Opens a profile; a hidden one is not opened, the user is told instead.
 */
fun goProfile(userId: String, from: String = "", hidden: Boolean = false, context: Context? = null) {
    if (hidden) {
        ToastUtils.textToast(ErrorCode.ERROR_USER_HIDDEN.message)
        return
    }
    go(CompUser.UserProfile.PATH, context) {
        withString(CompUser.UserProfile.PROFILE_USER_ID, userId)
        withString(CompUser.UserProfile.PAGE_FROM, from)
    }
}

/** Opens [user]'s profile, as the list pages call it with the row's user. */
fun goProfile(user: ListUserEntity, from: String = "", hidden: Boolean = false, context: Context? = null) =
    goProfile(user.userId, from, hidden, context)

/**
 * Opens the payment page on the banner [bannerType] and the plan at [index]; [from] tells where
 * the user came from.
 */
fun goUpgrade(bannerType: String = "", index: Int = 0, avatar: String? = null, from: String = "") {
    go(CompPayment.Payment.PATH) {
        withString(CompPayment.Payment.PAYMENT_BANNER_TYPE, bannerType)
        withInt(CompPayment.Payment.PAYMENT_ITEM_CURRENT_SELECT_INDEX, index)
        withString(CompPayment.Payment.PAYMENT_BANNER_USER_AVATAR, avatar)
        withString(CompPayment.Payment.PAYMENT_OPEN_FROM, from)
    }
}

/**
 * Plays a profile video, or the video at [videoUrl].
 */
fun goPlayVideo(video: ProfileVideoEntity? = null, userId: String? = null, videoUrl: String? = null) {
    go(CompCommon.PlayVideo.PATH) {
        withSerializable(CompCommon.PlayVideo.PARAM_VIDEO_ENTITY, video)
        withString(CompCommon.PlayVideo.PARAM_USER_ID, userId)
        withString("video_url", videoUrl)
    }
}

/**
 * Opens [url] in the phone's browser.
 */
@JvmName("jumpPhoneBrowserOf")
fun jumpPhoneBrowser(context: Context, url: String, title: String = "") {
    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

fun Context.jumpPhoneBrowser(url: String, title: String = "") = jumpPhoneBrowser(this, url, title)
