/*
 * Data class where only userId is required; the access request and attachId default to null, and
 * index to 0.
 */
package com.ralrofen.common.event

data class PhotoBrowserEvent(val userId: String, var requestPrivateAlbumAccess: Int? = null, var attachId: String? = null, var index: Int = 0)
