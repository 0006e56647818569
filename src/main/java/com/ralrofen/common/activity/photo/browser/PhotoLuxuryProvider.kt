/*
 * Renders the luxury page type of the photo browser from item_photo_browser_luxury. A tap on the
 * zoomable PhotoView calls finish, and the entity's image loads at high priority with cache use
 * taken from the entity. Glide progress reports show or hide a Lottie spinner while the image
 * loads.
 */
package com.ralrofen.common.activity.photo.browser

import android.view.View
import androidx.lifecycle.LifecycleOwner
import com.airbnb.lottie.LottieAnimationView
import com.bumptech.glide.Priority
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.github.chrisbanes.photoview.PhotoView
import com.ralrofen.common.R
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.extend.load
import com.ralrofen.libs.glideTransform.GlideProgressListener
import com.ralrofen.libs.utils.LifecycleHandler

class PhotoLuxuryProvider(val finish: () -> Unit, val lifecycleOwner: LifecycleOwner) :
    BaseItemProvider<PhotoEntity>() {
    val handler = LifecycleHandler(lifecycleOwner)

    override val layoutId: Int
        get() = R.layout.item_photo_browser_luxury

    /**
     * Items of this type go to this provider; the sibling providers use 1007 and 1008.
     */
    override val itemViewType: Int
        get() = 1003

    override fun convert(helper: BaseViewHolder, item: PhotoEntity) {
        // Throws a ClassCastException unless this provider is attached to a PhotoBrowserAdapter.
        val userEntity = (getAdapter() as PhotoBrowserAdapter).userEntity
        val pv = helper.getView<PhotoView>(R.id.pv)
        val pbLoading = helper.getView<LottieAnimationView>(R.id.pb_loading)
        pv.attacher.setOnClickListener { finish() }
        pv.load(
            item.image,
            isCircle = false,
            placeholder = R.drawable.default_avatar,
            error = R.drawable.default_avatar,
            radius = 0,
            isBlur = false,
            cacheSource = false,
            useCache = item.useCache,
            listener = object : GlideProgressListener {
                override fun onProgress(progress: Int) {
                    // Progress may arrive off the main thread
                    handler.post {
                        // Any value below 100, such as 99, keeps the spinner visible; only 100 or
                        // more hides it.
                        pbLoading.visibility = if (progress < 100) View.VISIBLE else View.GONE
                    }
                }
            },
            lifecycleOwner = lifecycleOwner,
            isGif = false,
            cropInfo = item.cropInfo,
            priority = Priority.HIGH
        )

    }
}
