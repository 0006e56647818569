package com.ralrofen.common.net

object Host {
    /**
     * Mutable, and ApiService reads it only when it is first built. The system property app.api.url,
     * when set, points it at another server.
     */
    var API_URL = System.getProperty("app.api.url") ?: "https://api.app.example/"
    /**
     * Ends with "token=", so the token is appended directly with no separator.
     */
    var IM_CONNECT_URL_PREFIX = System.getProperty("app.im.url") ?: "wss://chat.app.example/ws?platform=2&token="
}
