package com.ralrofen.common.picker

import androidx.lifecycle.Lifecycle

/**
 * A picker step: onResult takes the callback, withLifecycle holds the result back until an event
 * of the caller's lifecycle, launch opens the screen.
 */
interface MediaPickerInterface<T> {
    fun onResult(result: (T) -> Unit): MediaPickerInterface<T>

    fun withLifecycle(event: Lifecycle.Event): MediaPickerInterface<T>

    fun launch()
}
