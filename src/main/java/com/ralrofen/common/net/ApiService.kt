/*
 * Holds one Retrofit-built Api client, created on first access to ApiService.
 */
package com.ralrofen.common.net

import com.ralrofen.common.net.helper.ApiHelper

object ApiService {

    /**
     * Renaming the getter keeps the property from clashing with getApi() in JVM signatures.
     */
    @get:JvmName("api")
    val api: Api = ApiHelper.createRetrofitBuilder()
        .baseUrl(Host.API_URL)
        .build()
        .create(Api::class.java)

    fun getApi(): Api = api

}
