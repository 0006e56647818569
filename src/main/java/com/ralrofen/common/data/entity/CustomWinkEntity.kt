/*
 * Serializable record of a wink's content, id and integer status.
 */
package com.ralrofen.common.data.entity

import java.io.Serializable

data class CustomWinkEntity(
    var content: String = "",
    var id: String = "",
    var status: Int = 0
) : Serializable
