/*
 * Sets up the Jzvd-based player once from intent extras and ties its playback to the screen's
 * lifecycle.
 */
package com.ralrofen.common.activity.video

import cn.jzvd.Jzvd
import com.ralrofen.common.R
import com.ralrofen.common.data.entity.ProfileVideoEntity
import com.ralrofen.common.router.CompCommon
import com.ralrofen.common.widget.jzvd.MsJzvdStd
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind

/**
 * `/common/playVideo`: plays a profile video (PARAM_VIDEO_ENTITY) or a plain "video_url", with its
 * description under it; leaving the screen releases the player.
 */
class PlayVideoActivity : BaseActivity() {
    private val videoView: MsJzvdStd by bind(R.id.videoView)

    override fun getLayoutId() = R.layout.activity_play_video

    override fun initView() {
        val video = intent.getSerializableExtra(CompCommon.PlayVideo.PARAM_VIDEO_ENTITY) as? ProfileVideoEntity
        // A ProfileVideoEntity's url wins over the "video_url" extra. With neither, the url is
        // empty: setUp still runs, but playback never starts.
        val url = video?.url ?: intent.getStringExtra("video_url").orEmpty()
        videoView.setUp(url, "")
        videoView.setDescription(video?.descr.orEmpty())
        if (url.isNotEmpty()) videoView.startVideo()
    }

    override fun onPause() {
        super.onPause()
        // goOnPlayOnPause is a static Jzvd call on the current player, so playback pauses when the
        // screen leaves the foreground.
        Jzvd.goOnPlayOnPause()
    }

    override fun onDestroy() {
        // Being static, this releases every Jzvd player, not only this screen's.
        Jzvd.releaseAllVideos()
        super.onDestroy()
    }
}
