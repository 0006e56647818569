/*
 * Serializable record of a locally cached moment draft with text, photo paths, tags, poll data,
 * progress and state. isEnable decides whether the draft is usable, and equality looks only at
 * localId, content and photoPath.
 */
package com.ralrofen.moment.entity

import android.os.Build

import com.ralrofen.common.data.entity.TagEntity

import java.io.File
import java.io.Serializable

/**
 * 本地缓存的Moment
 */
data class CacheMoment(
    var localId: Long = 0,
    var content: String = "",
    var photoPath: MutableList<String> = mutableListOf(),
    var momentTags: MutableList<TagEntity> = mutableListOf(),
    var progress: Int = 0,
    var state: Int = 0,
    var pollOptions: MutableList<String> = mutableListOf(),
    var pollDuration: Long = 0
) : Serializable {

    /**
     * 判断数据是否有效
     */
    fun isEnable(): Boolean{
        // A draft with no photos, text or tags is never valid; the poll fields are not consulted
        // here.
        if (photoPath.isEmpty() && content.isEmpty() && momentTags.isEmpty()) {
            return false
        }
        // Below Android 10 every local photo file must still exist
        if (photoPath.isEmpty() || Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return true
        } else {
            photoPath.forEach {
                // One missing file, such as the second of three paths, makes the whole draft
                // invalid.
                if (!File(it).exists()) {
                    return false
                }
            }
        }
        return true
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as CacheMoment

        // Progress, state, tags and poll fields are ignored, so two copies differing only in
        // upload progress compare equal.
        if (localId != other.localId) return false
        if (content != other.content) return false
        if (photoPath != other.photoPath) return false

        return true
    }

    /**
     * Hashes the same three fields that equals compares, keeping hash-based collections consistent
     * with it.
     */
    override fun hashCode(): Int {
        var result = localId.hashCode()
        result = 31 * result + content.hashCode()
        result = 31 * result + photoPath.hashCode()
        return result
    }


}
