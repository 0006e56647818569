/*
 * Data class with one mutable integer status, which stays -1 unless a value is passed.
 */
package com.ralrofen.common.event

data class ForegroundEvent(
    var status: Int = -1
)
