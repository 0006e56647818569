/*
 * Holds a mutable reference to a list of selected item strings.
 */
package com.ralrofen.common.event

class ReportHistorySelectEvent(var itemSelectList: List<String>) {
}
