/*
 * Gson-mapped container pairing a binary flag with a list of WinkEntity types; it defaults to
 * false and an empty list.
 */
package com.ralrofen.common.data.config

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class WinkEntityList(
    @SerializedName("isBinary")
    var isBinary: Boolean = false,
    @SerializedName("winkTypes")
    var winkTypes: List<WinkEntity> = arrayListOf()
) : Serializable
