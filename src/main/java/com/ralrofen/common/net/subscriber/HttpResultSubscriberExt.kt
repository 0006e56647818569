/*
 * Routes an HttpResultExt stream like HttpResultSubscriber but has no completion callback. On a
 * success code, the first value of the data map goes to onNext. A failure code and a thrown
 * failure both end in onError(Throwable), where token codes go to tokenError() and the rest to the
 * onError lambda.
 */
package com.ralrofen.common.net.subscriber

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.ralrofen.common.net.exception.ApiException
import com.ralrofen.common.net.exception.ErrorCode
import com.ralrofen.common.net.helper.error
import com.ralrofen.common.net.helper.isTokenError
import com.ralrofen.common.net.helper.next
import com.ralrofen.common.net.helper.tokenError
import com.ralrofen.common.net.result.HttpResultExt
import io.reactivex.subscribers.DisposableSubscriber

/**
 * HttpResultSubscriber for an HttpResultExt: onNext gets the single value of the data map (for
 * example the id of a created comment).
 */
class HttpResultSubscriberExt<T>(
    owner: LifecycleOwner? = null,
    val onNext: (T & Any) -> Unit = {},
    val onError: (ApiException) -> Unit = { ErrorCode.handleCode(it.code, it.message ?: "") }
) : DisposableSubscriber<HttpResultExt<T>?>(), DefaultLifecycleObserver {

    init {
        owner?.lifecycle?.addObserver(this)
    }

    override fun onDestroy(owner: LifecycleOwner) {
        if (!isDisposed) dispose()
        super.onDestroy(owner)
    }

    override fun onNext(result: HttpResultExt<T>?) {
        if (result != null && result.next()) {
            // firstOrNull gives null for an empty or missing map.
            onNext.invoke(unchecked(result.data?.values?.firstOrNull()))
        } else {
            // This call resolves to the overridden onError(Throwable), not the lambda, so the
            // token check there applies; the payload is not kept.
            onError(ApiException(result?.code ?: ErrorCode.UNKNOWN.code, result?.msg ?: ErrorCode.UNKNOWN.message))
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun <R> unchecked(value: Any?): R = value as R

    override fun onError(t: Throwable) {
        val error = t.error()
        if (error.isTokenError()) tokenError() else onError.invoke(error)
    }

    override fun onComplete() {
    }
}
