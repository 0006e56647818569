/*
 * Serializable value record of a tag; as a data class it compares and copies field by field.
 */
package com.ralrofen.message.entity

import java.io.Serializable

data class Tag(
    val image: String,
    val name: String,
    val path: String,
    val searchterm: String
) : Serializable
