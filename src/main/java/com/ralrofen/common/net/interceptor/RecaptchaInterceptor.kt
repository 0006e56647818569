package com.ralrofen.common.net.interceptor

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Place of the reCAPTCHA step in the client chain. The challenge itself is answered by the screen
 * that gets ERROR_NEED_VERIFY_RECAPTCHA, so requests pass unchanged.
 */
class RecaptchaInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response = chain.proceed(chain.request())
}
