/*
 * Data class holding one mutable nullable profile id, so equal ids give equal instances.
 */
package com.ralrofen.common.event

data class DeleteConversationEvent(var profileId: String?)
