/*
 * Holds one mutable photo id; as a plain class, equality compares references, not ids.
 */
package com.ralrofen.common.event

class CommentPhotoEvent(var photoId: String)
