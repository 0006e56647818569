/*
 * Pairs a state id with its name; both are required and read-only.
 */
package com.ralrofen.common.data.entity

data class StateEntity(
    val stateId: String,
    val stateName: String
)
