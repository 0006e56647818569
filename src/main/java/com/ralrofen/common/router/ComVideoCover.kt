/*
 * Holds one path constant and one key string in a nested object.
 */
package com.ralrofen.common.router

object ComVideoCover {

    object VideoCover {
        const val PATH = "/videoCover/select"
        const val KEY_VIDEO_PATH = "video_path"
    }

}
