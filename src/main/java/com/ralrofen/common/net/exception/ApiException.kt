/*
 * Wraps a failed API call as an unchecked exception holding its numeric code, message and optional
 * payload. isNetError treats only the ErrorCode parse and I/O failure codes as network errors.
 */
package com.ralrofen.common.net.exception

class ApiException : RuntimeException {

    var code: Int
    var data: Any? = null

    constructor(code: Int, message: String, data: Any? = null) : super(message) {
        this.code = code
        if (data != null) {
            this.data = data
        }
    }

    override fun toString(): String {
        return "ApiException(code=$code, message=$message)"
    }

    val isNetError: Boolean
        get() = code == ErrorCode.ERROR_PARSE.code ||
                code == ErrorCode.ERROR_IO_FAILED.code
}
