/*
 * Consumes a reactive stream of Result values and routes each one to a success or failure
 * callback. onNext passes results that next() accepts to onSuccess and wraps the rest in an
 * ApiException for onFailed. onError converts the throwable with error(), sending token errors to
 * tokenError() instead of onFailed. Given an owner, the subscriber observes its lifecycle and
 * disposes itself on destroy.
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
import com.ralrofen.common.net.result.Result
import io.reactivex.subscribers.DisposableSubscriber

class ResultSubscriber(
    owner: LifecycleOwner? = null,
    val onSuccess: ((Result) -> Unit) = {},
    val onFailed: ((ApiException) -> Unit) = {
        ErrorCode.handleCode(it.code, it.message ?: "")
    }
) : DisposableSubscriber<Result>(), DefaultLifecycleObserver {

    init {
        owner?.lifecycle?.addObserver(this)
    }

    override fun onDestroy(owner: LifecycleOwner) {
        // Disposing cancels the upstream subscription, so no callback runs after the owner is
        // destroyed.
        if (!isDisposed) dispose()
        super.onDestroy(owner)
    }

    override fun onComplete() {

    }

    override fun onError(t: Throwable) {
        val error = t.error()
        if (error.isTokenError()) {
            tokenError()
        } else {
            onFailed(error)
        }
    }

    override fun onNext(result: Result) {
        if (result.next()) {
            onSuccess(result)
        } else {
            onFailed(ApiException(result.code, result.msg).error())
        }
    }
}
