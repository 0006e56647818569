/*
 * Holds a single type string, which defaults to empty.
 */
package com.ralrofen.common.data.entity

data class TentorCardXInfo(
    var type: String = ""
)
