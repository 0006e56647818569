/*
 * A Glide request listener tied to one loading animation: constructing it shows and starts the
 * animation, and either callback stops and hides it. The constructor is the only place that starts
 * the animation, so each load needs its own instance.
 */
package com.ralrofen.common.activity.photo.browser

import android.graphics.drawable.Drawable
import com.airbnb.lottie.LottieAnimationView
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.ralrofen.common.data.entity.PhotoEntity

/**
 * Shows the loading animation of a browser page while its photo loads and hides it when the load
 * ends either way.
 */
class LoadingProgressListener(
    private val loading: LottieAnimationView,
    private val provider: BaseItemProvider<PhotoEntity>
) : RequestListener<Drawable> {

    init {
        loading.visibility = android.view.View.VISIBLE
        loading.playAnimation()
    }

    private fun done() {
        loading.cancelAnimation()
        loading.visibility = android.view.View.GONE
    }

    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
        done()
        // Returning false lets Glide carry on with its usual failure handling on the target; this
        // listener only hides the animation.
        return false
    }

    override fun onResourceReady(
        resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean
    ): Boolean {
        done()
        // False again, so Glide still puts the drawable on the target itself.
        return false
    }
}
