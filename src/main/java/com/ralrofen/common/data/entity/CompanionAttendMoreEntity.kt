/*
 * Holds a hidden flag and a gender to hide from; a value of zero turns off each check.
 */
package com.ralrofen.common.data.entity

import java.io.Serializable

data class CompanionAttendMoreEntity(
    val hidden: Int = 0,
    val hiddenGender: Int = 0,
) : Serializable
