/*
 * Data class where only userId is required; hasRequestedPhoto and attachId default to null, and
 * index to 0.
 */
package com.ralrofen.common.event

data class PhotoBrowserRemindEvent(val userId: String, var hasRequestedPhoto: Int? = null, var attachId: String? = null, var index: Int = 0)
