package com.ralrofen.common.event

import com.ralrofen.common.data.entity.UserEntity

/**
 * Photo [attachId] of a user was liked.
 */
class LikeUserPhotoEvent(var user: UserEntity?, var attachId: String)
