/*
 * Field-less class with an empty body, not a data class, so instances compare only by reference.
 */
package com.ralrofen.common.event

class DeleteRoomEvent {
}
