package com.ralrofen.message

import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.message.net.ChatApiService

/**
 * The name and avatar the user goes by in the anonymous chat room, fetched once and kept until sign-out.
 */
class GetAnonymousChatNameManger private constructor() {

    companion object {
        @get:JvmName("instance")
        private val instance by lazy { GetAnonymousChatNameManger() }

        @JvmStatic
        fun getInstance() = instance
    }

    var anonymousName: String = ""
    var anonymousAvatar: String = ""

    /**
     * Hands over the kept name and avatar, or fetches them first when there is no name yet.
     */
    fun getAnonymousInfo(callback: (name: String, avatar: String) -> Unit) {
        if (anonymousName.isNotEmpty()) {
            callback(anonymousName, anonymousAvatar)
            return
        }
        ChatApiService.chat_api.getAnonymousName()
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(onSuccess = {
                anonymousName = it.anonymousName
                anonymousAvatar = it.anonymousAvatar
                callback(anonymousName, anonymousAvatar)
            }))
    }
}
