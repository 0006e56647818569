package com.ralrofen.common.net.ssl

import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection

/**
 * The hostname check of the http client: the platform's default verifier.
 */
object TrustedHostnameVerifier {
    fun getTrustedVerifier(): HostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier()
}
