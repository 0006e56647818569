package com.ralrofen.profile.adapter

import android.view.View
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.glideTransform.GlideProgressListener

/**
 * Hides the loading animation of a photo that [host] shows once its load ends (progress 100). The
 * progress may arrive off the main thread, so the view is hidden through its own queue.
 */
class ProfilePhotoProgressListener(
    private val loadingView: View,
    val host: BaseItemProvider<PhotoEntity>
) : GlideProgressListener {
    override fun onProgress(progress: Int) {
        if (progress >= 100) loadingView.post { loadingView.gone() }
    }
}
