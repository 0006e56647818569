/*
 * Holds a single provider path constant in a nested object.
 */
package com.ralrofen.common.router

//音视频模块

object CompAgoraVideo {

    object Provider {
        const val PATH = "/agora/videoProvider"
    }

}
