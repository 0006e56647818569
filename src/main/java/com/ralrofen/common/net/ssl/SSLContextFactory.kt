package com.ralrofen.common.net.ssl

import javax.net.ssl.SSLContext

/**
 * Makes the TLS context of the http client, checking certificates with [SimpleX509TrustManager].
 */
class SSLContextFactory private constructor() {

    companion object {
        @get:JvmName("instance")
        private val instance by lazy { SSLContextFactory() }
        fun getInstance(): SSLContextFactory = instance
    }

    fun makeContext(): SSLContext {
        val context = SSLContext.getInstance("TLS")
        context.init(null, arrayOf(SimpleX509TrustManager()), null)
        return context
    }
}
