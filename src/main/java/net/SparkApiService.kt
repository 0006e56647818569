/*
 * Holds one shared SparkApi client built by Retrofit against Host.API_URL.
 */
package net

import com.ralrofen.common.net.Host
import com.ralrofen.common.net.helper.ApiHelper

object SparkApiService {

    val api: SparkApi =
        ApiHelper.createRetrofitBuilder().baseUrl(Host.API_URL).build().create(SparkApi::class.java)

}
