/*
 * Pairs a SharePrivatePhoto value with a user id string, and both must be supplied.
 */
package com.ralrofen.common.event

data class SharePrivatePhotoEvent(
    var hadSharePrivatePhoto: SharePrivatePhoto,
    var userId: String
)
