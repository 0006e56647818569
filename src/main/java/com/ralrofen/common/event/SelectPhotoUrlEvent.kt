package com.ralrofen.common.event

/**
 * A photo at [photoUrl] was picked.
 */
class SelectPhotoUrlEvent(var photoUrl: String)
