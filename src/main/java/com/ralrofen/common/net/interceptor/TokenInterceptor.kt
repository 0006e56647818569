package com.ralrofen.common.net.interceptor

import com.google.gson.JsonParser
import com.ralrofen.common.data.entity.AccessToken
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.TokenKey
import com.ralrofen.libs.utils.json.JsonUtil
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Sends the session's access token, when there is one, in the Token header. An answer of the app's
 * server that grants a token (sign-in, sign-up, refresh) leaves it in UserManager before the caller
 * sees the answer, so the user that the caller then sets is saved with it.
 */
class TokenInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val token = UserManager.instance.accessToken?.accessToken
        val request = if (token.isNullOrEmpty()) chain.request()
        else chain.request().newBuilder().header(TokenKey.TOKEN, token).build()
        val response = chain.proceed(request)
        if (response.body?.contentType()?.subtype == "json") {
            val data = runCatching { JsonParser.parseString(response.peekBody(Long.MAX_VALUE).string()).asJsonObject.get("data") }.getOrNull()
            if (data != null && data.isJsonObject && data.asJsonObject.has("access_token")) {
                UserManager.instance.accessToken = JsonUtil.fromJson(data.toString(), AccessToken::class.java)
            }
        }
        return response
    }
}
