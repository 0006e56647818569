package com.ralrofen.common.extend

import android.net.Uri
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.controller.ControllerListener
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.image.ImageInfo
import com.facebook.imagepipeline.request.ImageRequestBuilder

/**
 * Shows [uri] with Fresco, rendered progressively and with animations playing; the old controller
 * is reused by a recycled view. (The message providers carry the same function as a member.)
 */
fun SimpleDraweeView.setUriToFresco(uri: Uri, controllerListener: ControllerListener<ImageInfo>? = null) {
    val request = ImageRequestBuilder.newBuilderWithSource(uri).setProgressiveRenderingEnabled(true).build()
    controller = Fresco.newDraweeControllerBuilder()
        .setControllerListener(controllerListener)
        .setUri(uri)
        .setImageRequest(request)
        .setAutoPlayAnimations(true)
        .setOldController(controller)
        .build()
}
