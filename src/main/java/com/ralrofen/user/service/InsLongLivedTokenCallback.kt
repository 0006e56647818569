/*
 * Handles the Retrofit reply for a long-lived token and saves the returned access token to shared
 * preferences. A failed call is only logged.
 */
package com.ralrofen.user.service

import android.util.Log
import com.ralrofen.common.data.entity.InsLongLivedTokenEntity
import com.ralrofen.common.net.result.HttpResult
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.libs.utils.Flog
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * 获取ins长期token回调
 */
internal class InsLongLivedTokenCallback: Callback<HttpResult<InsLongLivedTokenEntity>> {
    override fun onResponse(
        call: Call<HttpResult<InsLongLivedTokenEntity>>,
        response: Response<HttpResult<InsLongLivedTokenEntity>>
    ) {
        // body() is null for a non-2xx reply or an empty body. The let still runs, so the logs
        // report the body as absent and nothing is saved.
        response.body().let {
            Log.d("GetInsLongLivedService", "获取ins长期token成功 => response present:${it != null}")
            Log.d("GetInsLongLivedService", "获取ins长期token成功 => entity present:${it?.data != null}")
            it?.data?.let {
                it.let {
                    Log.d("GetInsLongLivedService", "获取ins长期token成功 => access_token received")
                    // This is reached only when both the body and its data are non-null.
                    SharedPreferenceUtil.put("key_ins_long_lived_token", it.accessToken, false)
                }
            }
        }
    }

    /**
     * Network or conversion errors land here. Nothing is written, so any token saved earlier
     * stays.
     */
    override fun onFailure(call: Call<HttpResult<InsLongLivedTokenEntity>>, t: Throwable) {
        Flog.e(t)
    }
}
