/*
 * Two read times from JSON, both zero until set; the first maps from key ireadTime.
 */
package com.ralrofen.common.data.entity

import com.google.gson.annotations.SerializedName

class BoltInfoEntity {
    @SerializedName("ireadTime")
    var iReadTime: Long = 0
    var oppositeReadTime: Long = 0
}
