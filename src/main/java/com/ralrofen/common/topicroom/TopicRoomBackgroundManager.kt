/*
 * Provides a lazily created singleton that holds the eight built-in topic covers, the first one
 * marked as selected, along with a public mutable background list. It can also preload a cover
 * image. The preload checks for a cached file at a stored prefix plus coverId plus ".jpg", and
 * only when no file exists does it download coverUrl through Glide into a
 * ThemeBackgroundFileTarget.
 */
package com.ralrofen.common.topicroom

import com.blankj.utilcode.util.FileUtils
import com.bumptech.glide.Glide
import com.ralrofen.common.R
import com.ralrofen.common.data.entity.TopicCoverEntity
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.libs.BaseApplication
import com.ralrofen.libs.utils.Flog

class TopicRoomBackgroundManager private constructor() {
    companion object {
        /**
         * Renaming the getter keeps it from clashing on the JVM with the explicit getInstance()
         * below, so Java code can call either instance() or getInstance().
         */
        @get:JvmName("instance")
        val instance: TopicRoomBackgroundManager by lazy {
            TopicRoomBackgroundManager()
        }
        fun getInstance() = instance
    }

    private val coverLocalData: Array<TopicCoverEntity> by lazy {
        arrayOf(
            TopicCoverEntity("", coverResource = R.drawable.icon_topic_cover_1, coverSelect = true),
            TopicCoverEntity("", coverResource = R.drawable.icon_topic_cover_2),
            TopicCoverEntity("", coverResource = R.drawable.icon_topic_cover_3),
            TopicCoverEntity("", coverResource = R.drawable.icon_topic_cover_4),
            TopicCoverEntity("", coverResource = R.drawable.icon_topic_cover_5),
            TopicCoverEntity("", coverResource = R.drawable.icon_topic_cover_6),
            TopicCoverEntity("", coverResource = R.drawable.icon_topic_cover_7),
            TopicCoverEntity("", coverResource = R.drawable.icon_topic_cover_8),
        )
    }

    /**
     * Each call returns a new list, but the entities inside are the shared cached objects, so a
     * change to coverSelect on one of them shows up in later calls.
     */
    fun getLocalTopicRoomBackground() = coverLocalData.toMutableList()

    var topicRoomBackgroundList: MutableList<TopicCoverEntity> = mutableListOf()

    private fun preLoadChatThemeBackground(theme: TopicCoverEntity) {
        val themeFilePath = SharedPreferenceUtil.get(
            "KEY_TOPIC_ROOM_BACKGROUND_LOCAL_PREFIX",
            ""
        ) + theme.coverId + ".jpg"
        Flog.e("Exist topic room Background:", themeFilePath)
        var existFile = false
        if (FileUtils.isFileExists(themeFilePath)) {
            existFile = true
        }
        // A file that already exists is never downloaded again, even if coverUrl has changed for
        // the same coverId.
        if (!existFile) {
            Glide.with(BaseApplication.gContext)
                .asFile().load(theme.coverUrl).into(ThemeBackgroundFileTarget(theme))
        }
    }
}
