/*
 * An ARouter IProvider contract that MessageProvider looks up by class, so other modules can reach
 * the message module's socket lifecycle, message and call-status sending, and chat preloading
 * while the implementation lives in that module.
 */
package com.ralrofen.common.router.provider

import android.content.Context
import com.alibaba.android.arouter.facade.template.IProvider
import com.ralrofen.common.data.entity.VideoStatus

/**
 * What the message module offers to the others.
 */
interface IMessageProvider : IProvider {
    fun initSocketOrReconnect(token: String?)
    fun disconnect()
    fun destroy()
    /**
     * The type argument defaults to 1 when callers omit it; the Boolean result comes from the
     * implementing module.
     */
    fun sendMessage(content: String, userId: String, roomId: String, type: Int = 1): Boolean
    fun receiverMessageError(code: Int)
    fun sendTRTCToWebSocket(videoStatus: VideoStatus, toId: String?, roomId: String?, localId: String?, duration: Int)
    fun saveVideoChatNet(fromId: String?, toId: String?)
    fun preLoadChatTheme(context: Context)
    fun getAnonymousName()
    fun getTenorCategories()
}
