package com.ralrofen.module_center.morestory

import android.view.View
import android.widget.TextView
import com.shuyu.gsyvideoplayer.listener.GSYSampleCallBack

/**
 * Hides the row's duration label once playback starts from the start icon.
 */
class VideoCallBackListener(private val videoDuration: TextView) : GSYSampleCallBack() {
    override fun onClickStartIcon(url: String?, vararg objects: Any?) {
        super.onClickStartIcon(url, *objects)
        videoDuration.visibility = View.INVISIBLE
    }
}
