/*
 * Exposes one shared ChatApi Retrofit proxy, built on first access from the common builder and the
 * API host.
 */
package com.ralrofen.message.net

import com.ralrofen.common.net.Host
import com.ralrofen.common.net.helper.ApiHelper

object ChatApiService {

    val chat_api: ChatApi = ApiHelper
        .createRetrofitBuilder()
        .baseUrl(Host.API_URL)
        .build()
        .create(ChatApi::class.java)

}
