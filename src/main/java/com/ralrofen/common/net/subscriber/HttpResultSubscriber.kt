/*
 * Routes a response stream: a success code hands the payload to onSuccess, while any other code or
 * a thrown failure becomes an ApiException. Token codes go to tokenError() and the rest to
 * onError. With an owner, it observes that owner's lifecycle and disposes itself when the owner is
 * destroyed.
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
import com.ralrofen.common.net.result.HttpResult
import io.reactivex.subscribers.DisposableSubscriber

/**
 * Sends the data of a passing HttpResult to onSuccess and every failure to onError (token errors
 * to tokenError() instead); onComplete runs after either. With an owner, it disposes itself when
 * that owner is destroyed.
 */
open class HttpResultSubscriber<T>(
    owner: LifecycleOwner? = null,
    val onSuccess: (T & Any) -> Unit = {},
    val onError: (ApiException) -> Unit = { ErrorCode.handleCode(it.code, it.message ?: "") },
    val onComplete: (() -> Unit)? = null
) : DisposableSubscriber<HttpResult<T>?>(), DefaultLifecycleObserver {

    init {
        owner?.lifecycle?.addObserver(this)
    }

    override fun onDestroy(owner: LifecycleOwner) {
        if (!isDisposed) dispose()
        super.onDestroy(owner)
    }

    override fun onNext(result: HttpResult<T>?) {
        if (result != null && result.next()) {
            onSuccess(unchecked(result.data))
        } else {
            // A null result becomes UNKNOWN; the payload is kept on the exception, since a failed
            // sign-in's details are read into an HttpResult<Any>.
            val error = ApiException(result?.code ?: ErrorCode.UNKNOWN.code, result?.msg ?: ErrorCode.UNKNOWN.message, result?.data)
            if (error.isTokenError()) tokenError() else onError.invoke(error)
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun <R> unchecked(value: Any?): R = value as R

    override fun onError(t: Throwable) {
        val error = t.error()
        if (error.isTokenError()) {
            tokenError()
        } else {
            onError.invoke(error)
        }
        // A stream that fails never calls onComplete(), so the callback runs here, after token
        // errors too.
        onComplete?.invoke()
    }

    override fun onComplete() {
        onComplete?.invoke()
    }
}
