package com.ralrofen.common.net.interceptor

import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.TokenKey
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Sends the session's access token, when there is one, in the Token header.
 */
class TokenInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val token = UserManager.instance.accessToken?.accessToken
        val request = if (token.isNullOrEmpty()) chain.request()
        else chain.request().newBuilder().header(TokenKey.TOKEN, token).build()
        return chain.proceed(request)
    }
}
