/*
 * Builds the DiscoverApi Retrofit client once, against Host.API_URL, and returns that same
 * instance to every caller.
 */
package com.ralrofen.discover.net

import com.ralrofen.common.net.Host
import com.ralrofen.common.net.helper.ApiHelper

object DiscoverApiService {
    /**
     * Renaming the getter to api() keeps it from clashing on the JVM with the explicit getApi()
     * below.
     */
    @get:JvmName("api")
    val api: DiscoverApi = ApiHelper.createRetrofitBuilder().baseUrl(Host.API_URL).build().create(DiscoverApi::class.java)

    fun getApi(): DiscoverApi = api
}
