/*
 * Holds one path, under the trtc_calling group rather than user, plus one key.
 */
package com.ralrofen.common.router

object CompVideo {

    object Provider {
        const val PATH = "/trtc_calling/videoProvider"
        const val KEY_TRTC_VIDEO_CHAT_COUNT = "TRTC_VIDEO_CHAT_COUNT_"
    }

}
