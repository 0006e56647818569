/*
 * Plain class holding a single read-only boolean isLike, without data class equality or copy.
 */
package com.ralrofen.common.event

class LikeUserPhotosEvent(val isLike: Boolean) {
}
