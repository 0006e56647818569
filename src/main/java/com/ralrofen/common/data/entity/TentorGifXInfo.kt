/*
 * Holds one integer that toString renders as one-field JSON, for example {"tentorGif":3}.
 */
package com.ralrofen.common.data.entity

data class TentorGifXInfo(
    var tentorGif: Int = 0,
) {
    override fun toString(): String {
        return "{\"tentorGif\":$tentorGif}"
    }
}
