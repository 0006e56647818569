/*
 * Bundles a sender's location and profile into one Serializable value.
 */
package com.ralrofen.message.entity

import com.ralrofen.message.db.Location

import java.io.Serializable

data class Sender(
    var location: Location = Location(),
    var profile: Profile = Profile(),
): Serializable {
    companion object {
        /**
         * A fixed serialVersionUID keeps serialized Sender data readable across compatible class
         * changes.
         */
        private const val serialVersionUID = 3003468030927589562L
    }
}
