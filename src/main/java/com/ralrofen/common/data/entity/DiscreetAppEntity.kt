/*
 * Holds an icon id, an icon resource value and a white-background flag.
 */
package com.ralrofen.common.data.entity

data class DiscreetAppEntity(
        var iconId: Int = 0,
        var icon: Int = 0,
        var isWhiteBG: Boolean = false
)
