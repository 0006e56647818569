package com.ralrofen.common.data.entity

import java.io.Serializable

/**
 * A single number that the server answers with.
 */
data class IntEntity(
    var ret: Int = 0
) : Serializable
