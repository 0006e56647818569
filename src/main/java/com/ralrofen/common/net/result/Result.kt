package com.ralrofen.common.net.result

import com.google.gson.annotations.SerializedName

/**
 * The envelope of every response: code 200 is success, any other code comes with msg.
 */
open class Result {
    @SerializedName("code")
    var code: Int = 0

    @SerializedName("msg")
    var msg: String = ""
}
