/*
 * Holds one Int changed value, zero by default, in a class left open for subclassing.
 */
package com.ralrofen.common.data.entity

open class CheckChangeCountryEntity {

    var changed: Int = 0

}
