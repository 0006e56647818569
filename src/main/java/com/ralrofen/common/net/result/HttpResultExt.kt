/*
 * Result subclass whose JSON "data" field deserializes into a string-keyed map of T.
 */
package com.ralrofen.common.net.result

import com.google.gson.annotations.SerializedName

class HttpResultExt<T> : Result() {
    //扩展的data
    @SerializedName("data")
    var data: Map<String, T>? = null
}
