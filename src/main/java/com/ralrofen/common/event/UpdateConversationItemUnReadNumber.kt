/*
 * Holds a read-only user id and open-from value, and either may be null.
 */
package com.ralrofen.common.event

class UpdateConversationItemUnReadNumber(
    val userId:String?,
    val openFrom:String?
)
