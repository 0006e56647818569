/*
 * Holds a reply id and a boolean result, defaulting to zero and false.
 */
package com.ralrofen.common.data.entity

class CommentHelpCenterResultEntity {

    var commentId: Int = 0// 回复Id
    var ret: Boolean = false // 返回
}
