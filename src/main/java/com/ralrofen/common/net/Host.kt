package com.ralrofen.common.net

object Host {
    /**
     * Mutable, and ApiService reads it only when it is first built.
     */
    var API_URL = "https://api.app.example/"
    /**
     * Ends with "token=", so the token is appended directly with no separator.
     */
    var IM_CONNECT_URL_PREFIX = "wss://chat.app.example/ws?platform=2&token="
}
