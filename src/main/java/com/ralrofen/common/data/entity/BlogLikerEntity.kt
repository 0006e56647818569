/*
 * Models one user who liked a blog post, adding its post id and a Gson-mapped creation time to
 * inherited user status.
 */
package com.ralrofen.common.data.entity

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * @Description 日志点赞者数据
 */
data class BlogLikerEntity(
    var blogId: String = "",
    @SerializedName(value = "created") var created: Int = 0
) : BaseUserStatusEntity(), Serializable {
    companion object {
        /**
         * A fixed serial id keeps Java-serialized copies readable after compatible class changes.
         */
        private const val serialVersionUID = 1003429430927589566L
    }
}
