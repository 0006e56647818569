/*
 * Holds a profile id and a removal size that defaults to zero. It also holds a comment list, and
 * each instance gets its own new list by default.
 */
package com.ralrofen.common.event

import com.ralrofen.common.data.entity.ProfileCommentEntity

class UpdateProfileCommentEvent(
    var profId:String,
    var needRemoveSize:Int = 0,
    var lastProfileComment:MutableList<ProfileCommentEntity> = mutableListOf()) {
}
