package com.ralrofen.message.db

/**
 * All fields default to empty strings, allowing a no-argument constructor.
 */
data class Location(
    var city: String = "",
    var cityId: String = "",
    var country: String = "",
    var countryId: String = "",
    var state: String = "",
    var stateId: String = ""
) {

}
