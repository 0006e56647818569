/*
 * A serializable pair naming a companion and its owner for an invitation.
 */
package com.ralrofen.common.data.entity

import java.io.Serializable

data class CompanionInviteEntity(
    val companionId: String = "",
    val companionOwnerId: String = "",
) : Serializable
