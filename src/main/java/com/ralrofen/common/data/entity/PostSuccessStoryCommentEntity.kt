/*
 * Serializable result wrapper carrying a single Int ret, defaulting to 0.
 */
package com.ralrofen.common.data.entity

import java.io.Serializable

data class PostSuccessStoryCommentEntity(var ret: Int = 0) : Serializable
