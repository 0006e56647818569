/*
 * Mutable serializable record for a companion entry; every field has a default, so it can be built
 * with no arguments.
 */
package com.ralrofen.message.entity

import com.ralrofen.common.data.entity.LocationEntity

import java.io.Serializable

data class CompanionInfo(
    var companionId: String = "",
    var expectedTime: Long = 0,
    var departureTime: Long = 0,
    var active: Int = 0,
    var title: String = "",
    var destination: LocationEntity? = null,
    var type: Int = 0,
    var inviteType: Int = 0,
    var otherEventDesc: String = "",
    var buttonStatus: Int = 0,
    var joinStatus: Int = 0,
) : Serializable {
    companion object {
        /**
         * Fixed ID keeps previously serialized instances readable after class changes.
         */
        private const val serialVersionUID = 6003468930927589562L
    }
}
