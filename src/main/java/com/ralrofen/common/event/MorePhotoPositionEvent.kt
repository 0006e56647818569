/*
 * Plain class holding one read-only integer, isSelect, with equality by reference only.
 */
package com.ralrofen.common.event

class MorePhotoPositionEvent(val isSelect: Int) {
}
