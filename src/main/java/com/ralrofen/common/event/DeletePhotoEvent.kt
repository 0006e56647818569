/*
 * Data class pairing an integer photo type with a non-null attachId string, both mutable.
 */
package com.ralrofen.common.event

data class DeletePhotoEvent(var photoType: Int, var attachId: String)
