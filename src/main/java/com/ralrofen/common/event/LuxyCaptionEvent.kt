/*
 * Data class wrapping one read-only caption string, with value equality on that string.
 */
package com.ralrofen.common.event

data class LuxyCaptionEvent(val captionStr: String)
