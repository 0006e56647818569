package com.ralrofen.common.topicroom

import android.graphics.drawable.Drawable
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.ralrofen.common.data.entity.TopicCoverEntity
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.libs.BaseApplication
import java.io.File

/**
 * Keeps a downloaded topic room background as <prefix><coverId>.jpg in the app's files, and
 * stores the prefix under KEY_TOPIC_ROOM_BACKGROUND_LOCAL_PREFIX where TopicRoomBackgroundManager
 * looks for it.
 */
class ThemeBackgroundFileTarget(private val theme: TopicCoverEntity) : CustomTarget<File>() {
    override fun onResourceReady(resource: File, transition: Transition<in File>?) {
        val dir = File(BaseApplication.gContext.filesDir, "topic_room_background").apply { mkdirs() }
        val prefix = dir.absolutePath + File.separator
        resource.copyTo(File(prefix + theme.coverId + ".jpg"), overwrite = true)
        SharedPreferenceUtil.put("KEY_TOPIC_ROOM_BACKGROUND_LOCAL_PREFIX", prefix)
    }

    override fun onLoadCleared(placeholder: Drawable?) {}
}
