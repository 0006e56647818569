/*
 * Mutable holder for a gesture check code and three picture strings.
 */
package com.ralrofen.common.data.entity

class VerifyGestureEntity {
    var code: Int = 0
    var pic: String = ""
    var horizontalPic: String = ""
    var verticalPic: String = ""
}
