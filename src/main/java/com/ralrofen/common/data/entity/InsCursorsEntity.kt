/*
 * Serializable pair of before and after strings, both defaulting to empty.
 */
package com.ralrofen.common.data.entity

import java.io.Serializable

data class InsCursorsEntity(
    var before: String = "",
    var after: String = ""
):Serializable
