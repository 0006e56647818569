/*
 * Holds one chat page route string as a top-level constant.
 */
package com.ralrofen.common.router

object CompLiveSupport {
    // 拉取一个聊天室
    const val PATH = "/liveChat/chatPage"
}
