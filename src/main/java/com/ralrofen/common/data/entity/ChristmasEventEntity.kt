/*
 * Pairs an event identifier with a mutable boolean status flag.
 */
package com.ralrofen.common.data.entity

data class ChristmasEventEntity(var eventId: String, var status: Boolean)
