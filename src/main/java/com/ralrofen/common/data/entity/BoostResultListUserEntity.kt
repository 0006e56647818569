/*
 * Pairs a ListUserEntity profile with a LocationEntity, each default-constructed when not given.
 */
package com.ralrofen.common.data.entity

data class BoostResultListUserEntity(
    val profile: ListUserEntity = ListUserEntity(),
    val location: LocationEntity = LocationEntity()
)
