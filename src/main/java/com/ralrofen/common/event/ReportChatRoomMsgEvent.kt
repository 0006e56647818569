/*
 * Holds selected item strings; not a data class, so equality is by reference.
 */
package com.ralrofen.common.event

class ReportChatRoomMsgEvent(var itemSelectList: List<String>) {
}
