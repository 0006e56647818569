package net

import com.ralrofen.common.data.entity.ListUserEntity
import com.ralrofen.common.net.result.HttpResult
import io.reactivex.Flowable
import retrofit2.http.GET
import retrofit2.http.QueryMap

/**
 * The card stack's search API: the same search as the discover list, asked with the spark filter
 * map (find[...] keys, refresh, sparkStep).
 */
interface SparkApi {

    @GET("v1/search")
    fun search(@QueryMap params: Map<String, @JvmSuppressWildcards Any?>): Flowable<HttpResult<List<ListUserEntity>>>

    @GET("v1/new/search")
    fun newSearch(@QueryMap params: Map<String, @JvmSuppressWildcards Any?>): Flowable<HttpResult<List<ListUserEntity>>>
}
