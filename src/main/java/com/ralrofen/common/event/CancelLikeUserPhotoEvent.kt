package com.ralrofen.common.event

import com.ralrofen.common.data.entity.UserEntity

/**
 * The like on photo [attachId] of a user was taken back.
 */
class CancelLikeUserPhotoEvent(var user: UserEntity?, var attachId: String)
