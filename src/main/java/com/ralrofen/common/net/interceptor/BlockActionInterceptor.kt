package com.ralrofen.common.net.interceptor

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Added only when chat rooms are on. Block state comes back in the response codes
 * (ERROR_YOU_BLOCKED, ERROR_BLOCKED_YOU), which the subscribers hand on, so requests pass unchanged.
 */
class BlockActionInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response = chain.proceed(chain.request())
}
