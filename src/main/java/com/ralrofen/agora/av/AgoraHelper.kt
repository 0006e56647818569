package com.ralrofen.agora.av

import android.annotation.SuppressLint
import com.ralrofen.common.data.entity.AgoraTokenEntity
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import io.agora.chat.callkit.listener.EaseCallGetUserAccountCallback
import io.agora.chat.callkit.listener.EaseCallKitTokenCallback

/**
 * The look-ups the call kit asks the app for. The RTC uid is the app's user id as a number.
 */
class AgoraHelper private constructor() {

    companion object {
        val instance by lazy { AgoraHelper() }
    }

    /**
     * Fetches the channel's RTC token from the server and hands it on with the uid it is for.
     */
    @SuppressLint("CheckResult")
    fun getAgoraTokenForRtc(agoraUid: Int, channelName: String, callback: EaseCallKitTokenCallback?) {
        ApiService.api.getAgoraTokenForRtc(channelName).compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber<AgoraTokenEntity?>(null, {
                callback?.onSetToken(it?.token ?: "", agoraUid)
            }, {
                callback?.onGetTokenError(it.code, it.message ?: "")
            }))
    }

    fun getUserIdByAgoraUid(uid: Int, callback: EaseCallGetUserAccountCallback?) {
        callback?.onUserAccount(uid, uid.toString())
    }
}
