/*
 * Builds the networking stack shared by API calls: one lazily created OkHttp client with request
 * limits, timeouts, interceptors and TLS settings, and a Retrofit builder factory wiring that
 * client to RxJava2 call adapters and a Gson converter. Callers take a builder from
 * createRetrofitBuilder, add a base URL and create services, so all services share one connection
 * pool and interceptor chain.
 */
package com.ralrofen.common.net.helper

import com.google.gson.FieldNamingPolicy
import com.google.gson.GsonBuilder
import com.ralrofen.common.R
import com.ralrofen.common.net.factory.SafeGsonConverterFactory
import com.ralrofen.common.net.interceptor.BlockActionInterceptor
import com.ralrofen.common.net.interceptor.RecaptchaInterceptor
import com.ralrofen.common.net.interceptor.TokenInterceptor
import com.ralrofen.common.net.result.HttpResult
import com.ralrofen.common.net.result.HttpResultExt
import com.ralrofen.common.net.result.Result
import com.ralrofen.common.net.ssl.SSLContextFactory
import com.ralrofen.common.net.ssl.SimpleX509TrustManager
import com.ralrofen.common.net.ssl.TrustedHostnameVerifier
import com.ralrofen.libs.extend.boolean__4
import com.ralrofen.libs.utils.Flog

import java.util.concurrent.TimeUnit

import okhttp3.ConnectionSpec
import okhttp3.Dispatcher
import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory

import unnamed.DebugInit

object ApiHelper {

    /**
     * Returns a new builder on each call with no base URL, so callers must set one before build.
     * Gson maps camelCase fields to snake_case, e.g. userName to user_name, and leaves characters
     * such as < and & unescaped.
     */
    fun createRetrofitBuilder(): Retrofit.Builder = Retrofit.Builder()
            .client(HttpClient.CLIENT)
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .addConverterFactory(SafeGsonConverterFactory
                    .create(GsonBuilder()
                            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                            .registerTypeAdapter(HttpResult::class.java, CustomDeserializer<Any>())
                            .registerTypeAdapter(HttpResultExt::class.java, CustomDeserializer<Any>())
                            .registerTypeAdapter(Result::class.java, CustomDeserializer<Any>())
                            .disableHtmlEscaping()
                            .create()))

    object HttpClient {
        // Kotlin's default lazy is synchronized, so the client is built once on first use even
        // under concurrent access.
        val CLIENT by lazy { createHttpClient() }

        private fun createHttpClient(): OkHttpClient {

            val dispatcher = Dispatcher()
            dispatcher.maxRequests = 64
            // Allows up to 64 requests in flight overall and 15 to a single host; further calls
            // wait in the dispatcher queue.
            dispatcher.maxRequestsPerHost = 15

            val builder = OkHttpClient.Builder()
            builder.connectTimeout(20L, TimeUnit.SECONDS)
            builder.readTimeout(30L, TimeUnit.SECONDS)
            builder.writeTimeout(60L, TimeUnit.SECONDS)
            builder.dispatcher(dispatcher)
            builder.addInterceptor(TokenInterceptor())
            // Application interceptors run in the order added, so TokenInterceptor sees each
            // request before RecaptchaInterceptor, the optional BlockActionInterceptor and the
            // debug interceptors.
            builder.addInterceptor(RecaptchaInterceptor())
            //不需要 chatroom,也不需要检查是否 block 了朋友
            if (boolean__4(R.bool.need_chat_room)) {
                builder.addInterceptor(BlockActionInterceptor())
            }

            DebugInit.debugInterceptorList.forEach { builder.addInterceptor(it) }
            builder.retryOnConnectionFailure(true)
            // If any TLS step throws, the error is only logged and the client is still built.
            // Settings applied before the failure stay in effect.
            try {
                builder.connectionSpecs(arrayListOf(
                        ConnectionSpec.MODERN_TLS,
                        ConnectionSpec.CLEARTEXT))
                val trustedVerifier = TrustedHostnameVerifier.getTrustedVerifier()
                builder.hostnameVerifier(trustedVerifier)
                val factory = SSLContextFactory.getInstance().makeContext().socketFactory
                val manager = SimpleX509TrustManager()
                builder.sslSocketFactory(factory, manager)
            } catch (e: Exception) {
                Flog.e(e.message)
            }
            return builder.build()
        }
    }

}
