/*
 * Adds a matched value, zero by default, to BooleanEntity's fields.
 */
package com.ralrofen.common.data.entity

class LikeUserResultEntity(var matched: Int = 0): BooleanEntity() {

}
