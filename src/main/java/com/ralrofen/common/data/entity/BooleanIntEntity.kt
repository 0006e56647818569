/*
 * Open wrapper where JSON ret fills an Int result, -1 until set.
 */
package com.ralrofen.common.data.entity

import com.google.gson.annotations.SerializedName

open class BooleanIntEntity {
    @SerializedName("ret")
    var result: Int = -1
    var msg: String = ""
}
