package com.ralrofen.discover.net

import com.ralrofen.common.data.entity.ListUserEntity
import com.ralrofen.common.net.result.HttpResult
import com.ralrofen.discover.entity.ExtSearchEntity
import io.reactivex.Flowable
import retrofit2.http.GET
import retrofit2.http.QueryMap

/**
 * The discover part's search API. The map holds the filter as find[...] keys, page and offset, and
 * refresh=1 on the first page.
 */
interface DiscoverApi {

    @GET("v1/search")
    fun search(@QueryMap params: Map<String, @JvmSuppressWildcards Any?>): Flowable<HttpResult<List<ListUserEntity>>>

    @GET("v1/new/search")
    fun newSearch(@QueryMap params: Map<String, @JvmSuppressWildcards Any?>): Flowable<HttpResult<List<ListUserEntity>>>

    // ---- members whose own preferences the signed-in user matches
    @GET("v1/reverse_match")
    fun reverseMatch(@QueryMap params: Map<String, @JvmSuppressWildcards Any?>): Flowable<HttpResult<List<ListUserEntity>>>

    // ---- the exact matches in list, and the near ones in extends
    @GET("v1/ext/search")
    fun extSearch(@QueryMap params: Map<String, @JvmSuppressWildcards Any?>): Flowable<HttpResult<ExtSearchEntity>>
}
