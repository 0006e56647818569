/*
 * Mutable data class whose every field has a default, so it can be built with no arguments.
 */
package com.ralrofen.common.event

/**
 * albumId defaults to -1, while userId and attachId default to empty strings and the count to
 * zero.
 */
data class NewProfilePhotoCommentEvent(var userId:String="",
                                       var attachId:String="",
                                       var photoCommentCnt:Int=0,
                                       var albumId:Int = -1)
