package com.ralrofen.common.event

/**
 * One more photo, at [photoUrl], was picked.
 */
class SelectMorePhotoUrlEvent(var photoUrl: String)
