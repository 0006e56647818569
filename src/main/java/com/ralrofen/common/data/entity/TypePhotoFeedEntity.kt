/*
 * Mutable, Serializable holder for one photo feed item, where text fields default to empty strings
 * and counters and flags default to zero.
 */
package com.ralrofen.common.data.entity

import java.io.Serializable

class TypePhotoFeedEntity : Serializable {
    var about: String = ""
    var brand: String = ""
    var attachId: String = ""
    var createdDate: String = ""
    var likeCnt: Int = 0
    var commentCnt: Int = 0
    var downLiked: Int = 0            //我是否踩过
    var downVoteCnt: Int = 0        //点踩的数量
    var liked: Int = 0                // 我是否点过赞
    var sort: Int = 0
    var status: Int = 0
    var url: String = ""
    var userData = ListUserEntity()
    /**
     * Defaults to an empty list rather than null.
     */
    var comments: List<ProfilePhotoCommentEntity> = ArrayList()
}
