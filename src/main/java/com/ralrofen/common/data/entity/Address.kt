/*
 * Gson model of a postal address whose eight fields are all non-null strings, each bound to a JSON
 * key.
 */
package com.ralrofen.common.data.entity

import com.google.gson.annotations.SerializedName

data class Address(
    @SerializedName("city")
    val city: String,
    @SerializedName("country")
    val country: String,
    @SerializedName("latitude")
    val latitude: String,
    @SerializedName("longitude")
    val longitude: String,
    @SerializedName("state")
    val state: String,
    @SerializedName("state_abbr")
    val stateAbbr: String,
    @SerializedName("street")
    val street: String,
    @SerializedName("zip")
    val zip: String
)
