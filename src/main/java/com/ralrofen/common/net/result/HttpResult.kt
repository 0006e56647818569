package com.ralrofen.common.net.result

import com.google.gson.annotations.SerializedName

/**
 * Result whose payload, read from the JSON key data, is a T.
 */
class HttpResult<T> : Result() {
    @SerializedName("data")
    var data: T? = null
}
