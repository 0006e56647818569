/*
 * Pairs a mutable photo list with optional verification info, defaulting null.
 */
package com.ralrofen.common.data.entity

data class AlbumEntity(var photos: MutableList<PhotoEntity>, var verifiedInfo: AvatarVerifiedInfoEntity? = null)
