/*
 * Formats a location as a comma-separated "city, state, country" string and drops placeholder
 * values "NA" and "N/A". The instance method chooses which fields to use, and the companion
 * function joins them. Whether the country appears depends on the current user's country code.
 */
package com.ralrofen.common.data.entity

import com.ralrofen.common.manager.UserManager
import java.io.Serializable

data class Location(
    val city: String,
    val cityId: String,
    val countAbbr: String,
    val countCode: String,
    val country: String,
    val countryId: String,
    val state: String,
    val stateAbbr: String,
    val stateId: String
) : Serializable {

    fun toDotAddress(): String {
        val city = if (city.isEmpty() || city == "NA" || city == "N/A") "" else city
        val state =
            if (stateAbbr.isNotEmpty() && stateAbbr != "NA" && stateAbbr != "N/A") stateAbbr else getStateStr()
        // The country code is preferred over the full country name whenever it is non-empty.
        val country = if (countCode.isNotEmpty()) countCode else country
        return toDotAddress(city, state, country)
    }

    fun getStateStr(): String{
        return if (state.isNotEmpty() && state != "NA" && state != "N/A") state else ""
    }

    companion object {
        fun toDotAddress(
            city: String,
            state: String,
            countCode: String
        ): String {
            val builder = StringBuilder()
            if (city.isNotEmpty()) {
                builder.append(city).append(", ")
            }
            if (state.isNotEmpty()) {
                builder.append(state).append(", ")
            }
            builder.apply {
                // The country is skipped only when something precedes it and it matches the user's
                // own code: "Austin", "TX", "US" with user "US" gives "Austin, TX"; with user "CA"
                // it gives "Austin, TX, US".
                val toDotCountry: Boolean =
                    if (length != 0 && !countCode.isNullOrEmpty()) {
                        (UserManager.getInstance().getUser()?.location?.countCode != countCode)
                    } else {
                        true
                    }
                if (toDotCountry) {
                    builder.append(countCode).append(", ")
                }
                // Each appended part ends in ", ", so trailing commas and spaces are stripped
                // here, including those left by an empty country code.
                while (length > 0 && (get(length - 1) == ' ' || get(length - 1) == ',')) {
                    deleteCharAt(length - 1)
                }
            }
            return builder.toString()
        }

    }
}
