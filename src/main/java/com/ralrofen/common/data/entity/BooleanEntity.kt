/*
 * Open result wrapper: JSON key ret fills result, and msg keeps its name.
 */
package com.ralrofen.common.data.entity

import com.google.gson.annotations.SerializedName

open class BooleanEntity {
    @SerializedName("ret")
    var result: Boolean = false
    var msg: String = ""

}
