/*
 * Serializable location record with an id, a name and two abbreviation fields.
 */
package com.ralrofen.common.data.config

import java.io.Serializable

data class TypeLocationEntity(
        var id: Long = 0,
        var name: String = "",
        var abbr: String = "",
        var abbrCode: String = "",
) : Serializable
