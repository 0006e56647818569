/*
 * Immutable pair of a nullable user id and the non-null daftStr text.
 */
package com.ralrofen.common.event

class ChatSaveDraftEvent(val userId: String?, val daftStr: String)
