/*
 * Immutable value holding one event-type string; equality and hashing compare only that string.
 */
package com.ralrofen.message.fragment

 data class MorePanelItemClickEvent(val eventType: String)
