/*
 * Base for media picker builders. Subclasses supply goActivity, and launch runs it either directly
 * or after PermissionHelper.requestByPhoto, depending on requestPermission. A subclass wraps its
 * result delivery in linkLifecycleResult, which runs it at once unless withLifecycle was called.
 * In that case the observer registered through MediaPickerHelper runs the stored callback when the
 * chosen lifecycle event arrives, then removes the observer.
 */
package com.ralrofen.common.picker

import android.content.Context
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.ralrofen.common.util.PermissionHelper

abstract class BasePickerProvider<T>(val context: Context) : MediaPickerInterface<T> {

    private var lifecycleForwardCall: (() -> Unit)? = null
    private var withLifecycleEvent: Lifecycle.Event? = null
    private var autoRequestPermission = true

    open fun requestPermission(isEnable: Boolean = true): MediaPickerInterface<T> {
        autoRequestPermission = isEnable
        return this
    }

    protected fun linkLifecycleResult(callback: () -> Unit) {
        lifecycleForwardCall = callback
        // withLifecycle must therefore be called before the result arrives; otherwise delivery is
        // immediate.
        if (withLifecycleEvent == null) {
            callback.invoke()
        }
    }

    override fun withLifecycle(event: Lifecycle.Event): MediaPickerInterface<T> {
        withLifecycleEvent = event
        val mLifecycleObserver = LifecycleEventObserver { _, mEvent ->
            if (event == mEvent) {
                lifecycleForwardCall?.let {
                    it.invoke()
                    MediaPickerHelper.getInstance().removeObserver()
                }
            }
        }
        MediaPickerHelper.getInstance().observerEvent(mLifecycleObserver)
        return this
    }

    protected abstract fun goActivity()

    override fun launch() {
        if (autoRequestPermission) {
            PermissionHelper.requestByPhoto(context) { goActivity() }
        } else {
            goActivity()
        }
    }
}
