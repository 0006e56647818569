/*
 * Plain class holding a timeline blog id string and a liked flag, compared by reference.
 */
package com.ralrofen.common.event

class LikeTimeLineBlogEvent(val timeLineBlogId: String, val liked: Boolean) {
}
