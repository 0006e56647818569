/*
 * Immutable pair of a pin-top Boolean flag and a user id string.
 */
package com.ralrofen.common.event

class ChatPinTopEvent(val pinTop: Boolean, val userId: String)
