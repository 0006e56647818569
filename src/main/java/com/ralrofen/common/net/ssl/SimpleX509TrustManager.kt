/*
 * Hands every client and server certificate check to the platform's default X509 trust manager,
 * which is looked up once when the instance is made.
 */
package com.ralrofen.common.net.ssl

import java.security.KeyStore
import java.security.cert.X509Certificate
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

/**
 * The system's trust manager, as one X509TrustManager.
 */
class SimpleX509TrustManager : X509TrustManager {

    /**
     * A null KeyStore makes the factory use the system's CA store; first() throws if no
     * X509TrustManager comes back, so construction then fails.
     */
    private val system: X509TrustManager = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        .apply { init(null as KeyStore?) }
        .trustManagers.filterIsInstance<X509TrustManager>().first()

    override fun checkClientTrusted(chain: Array<out X509Certificate>, authType: String) =
        system.checkClientTrusted(chain, authType)

    override fun checkServerTrusted(chain: Array<out X509Certificate>, authType: String) =
        system.checkServerTrusted(chain, authType)

    override fun getAcceptedIssuers(): Array<X509Certificate> = system.acceptedIssuers
}
