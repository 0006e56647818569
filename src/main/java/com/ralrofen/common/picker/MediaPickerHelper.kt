/*
 * Keeps one process-wide holder that passes picker and clip-edit results from the code that
 * produces them to a single registered callback of each kind. A fixed lifecycle observer, once the
 * caller adds it to an owner, forwards each event to the observer set last. On ON_DESTROY it
 * unregisters itself and clears both callbacks and the forward target.
 */
package com.ralrofen.common.picker

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.ralrofen.common.widget.clip.ImageClipData
import com.ralrofen.libs.gallery.entity.AssetEntity

class MediaPickerHelper {
    companion object {
        @get:JvmName("instance")
        private val instance: MediaPickerHelper by lazy { MediaPickerHelper() }

        fun getInstance() = instance
    }

    private var onEditCallback: ((List<ImageClipData>) -> Unit)? = null
    private var onMediaChooseCallback: ((List<AssetEntity>) -> Unit)? = null
    private var currentObserver: LifecycleEventObserver? = null


    private val lifecycleObserver = object : LifecycleEventObserver {
        override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
            // Forwarding runs before release so the forward target still sees ON_DESTROY.
            currentObserver?.onStateChanged(source, event)
            if (event == Lifecycle.Event.ON_DESTROY) {
                source.lifecycle.removeObserver(this)
                release()
            }
        }
    }


    fun setEditCallback(callback: (List<ImageClipData>) -> Unit) {
        onEditCallback = callback
    }

    fun setMediaChooseCallback(callback: (List<AssetEntity>) -> Unit) {
        onMediaChooseCallback = callback
    }

    /**
     * With no callback set, the result is dropped.
     */
    fun setEditResult(result: List<ImageClipData>) {
        onEditCallback?.invoke(result)
    }

    fun setMediaChooseResult(result: List<AssetEntity>) {
        onMediaChooseCallback?.invoke(result)
    }

    fun getSingleObserver(): LifecycleEventObserver {
        return lifecycleObserver
    }

    fun observerEvent(observer: LifecycleEventObserver) {
        currentObserver = observer
    }

    fun removeObserver() {
        currentObserver = null
    }


    fun release() {
        onEditCallback = null
        onMediaChooseCallback = null
        currentObserver = null
    }
}
