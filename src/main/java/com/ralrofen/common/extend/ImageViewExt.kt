/*
 * Turns the flags of one load call into a single Glide request on an ImageView. Options such as
 * placeholder, error image, size, caching and priority are set first. Then bitmap transformations
 * are collected in a fixed order (crop, blur, grey, then shape) and joined into one
 * MultiTransformation. The request manager follows the given lifecycle owner or else the view, and
 * an optional progress listener is attached for both the GIF and the drawable path. The three
 * private transformations give Glide a disk cache key and equals/hashCode, so results with the
 * same settings share cache entries.
 */
package com.ralrofen.common.extend

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.widget.ImageView
import androidx.annotation.DrawableRes
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.gif.GifDrawable
import com.bumptech.glide.request.target.Target
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LifecycleOwner
import com.ralrofen.libs.glideTransform.GlideProgressListener
import com.bumptech.glide.load.Transformation
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.ralrofen.common.R
import com.ralrofen.common.data.entity.CropInfoEntity
import java.security.MessageDigest

/**
 * Loads [url] (a link, path, Uri, File or drawable id) with Glide. [option] shapes it:
 * "option_circle" a circle, "option_corner" corners of [radius] px, anything else as it is.
 * [cropInfo] first cuts the image to the user's crop (pixels of the original); [isBlur] blurs it
 * and [grayScale] takes its colours out.
 * An avatar without its own placeholder gets the default avatar. [listener] hears 100 when the
 * load ends; [lifecycleOwner] ties the load to that page. Nothing is loaded for a context that is
 * gone.
 */
fun ImageView.load(
    url: Any?,
    option: String = "option_normal",
    isAvatar: Boolean = false,
    @DrawableRes placeholder: Int = 0,
    @DrawableRes error: Int = 0,
    radius: Int = 0,
    isBlur: Boolean = false,
    useCache: Boolean = true,
    size: Int = 0,
    cropInfo: CropInfoEntity? = null,
    priority: Priority = Priority.NORMAL,
    requestListener: RequestListener<Drawable>? = null,
    isCircle: Boolean = false,
    cacheSource: Boolean = false,
    listener: GlideProgressListener? = null,
    lifecycleOwner: LifecycleOwner? = null,
    isGif: Boolean = false,
    grayScale: Boolean = false
) {
    // Stops before any Glide call, because Glide refuses to start a load for a destroyed activity.
    if (!context.isAvailable()) return
    // For example, isAvatar with placeholder 0 gives default_avatar, while an explicit placeholder
    // is always used as given.
    val holder = if (placeholder == 0 && isAvatar) R.drawable.default_avatar else placeholder
    var options = RequestOptions().priority(priority)
    if (holder != 0) options = options.placeholder(holder)
    // The error image falls back to the placeholder; when both are 0 no error drawable is set.
    if (error != 0 || holder != 0) options = options.error(if (error != 0) error else holder)
    // A single size value makes Glide decode to a size x size target.
    if (size > 0) options = options.override(size)
    // With useCache false, the disk and memory caches are both skipped and cacheSource is ignored;
    // DATA keeps only the original downloaded data on disk.
    if (!useCache) options = options.diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true)
    else if (cacheSource) options = options.diskCacheStrategy(DiskCacheStrategy.DATA)
    val transforms = mutableListOf<Transformation<Bitmap>>()
    // The crop rectangle is in pixels of the original image, so downsampling is turned off to keep
    // the decoded bitmap at that size and the coordinates lined up.
    if (cropInfo != null && !cropInfo.isNotCrop()) { transforms += CropTransformation(cropInfo); options = options.downsample(DownsampleStrategy.NONE) }
    if (isBlur) transforms += BlurTransformation()
    if (grayScale) transforms += GrayScaleTransformation()
    // Shapes are added last, so they apply to the cropped, blurred or grey result; isCircle wins
    // over option_corner.
    when {
        isCircle || option == "option_circle" -> transforms += CircleCrop()
        // CenterCrop first fills the view's size and RoundedCorners then rounds that; with radius
        // 0 only the centre crop is done.
        option == "option_corner" -> { transforms += CenterCrop(); if (radius > 0) transforms += RoundedCorners(radius) }
    }
    // MultiTransformation runs the list in order; with no transformations the image loads
    // untouched.
    if (transforms.isNotEmpty()) options = options.transform(MultiTransformation(transforms))
    // A Fragment or FragmentActivity owner stops and clears the load with that page; any other
    // owner falls back to the view's own context.
    val manager = when (lifecycleOwner) {
        is Fragment -> Glide.with(lifecycleOwner)
        is FragmentActivity -> Glide.with(lifecycleOwner)
        else -> Glide.with(this)
    }
    // This is null when no progress listener is given; it is typed on Any so the same object can
    // be cast for both the GIF and the drawable request.
    val done = listener?.let { progress ->
        object : RequestListener<Any> {
            override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Any>?, isFirstResource: Boolean): Boolean {
                progress.onProgress(100)
                // Returning false lets Glide go on as usual and show the error image.
                return false
            }

            override fun onResourceReady(resource: Any?, model: Any?, target: Target<Any>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                progress.onProgress(100)
                // Returning false lets Glide put the resource into the view as usual.
                return false
            }
        }
    }
    // On the GIF path only the progress listener is attached, not requestListener.
    if (isGif) {
        manager.asGif().load(url).apply(options).listener(done as RequestListener<GifDrawable>?).into(this)
    } else {
        // listener sets the caller's requestListener and addListener adds the progress one, so
        // both are called.
        manager.load(url).apply(options).listener(requestListener).addListener(done as RequestListener<Drawable>?).into(this)
    }
}

/** Cuts the rectangle of a [CropInfoEntity], kept inside the bitmap. */
private class CropTransformation(private val crop: CropInfoEntity) : BitmapTransformation() {
    /**
     * Text values that cannot be parsed fall back to the whole bitmap; the ranges keep the
     * rectangle at least 1 px and inside the bitmap.
     */
    override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap {
        val left = (crop.left.toFloatOrNull() ?: 0f).toInt().coerceIn(0, toTransform.width - 1)
        val top = (crop.top.toFloatOrNull() ?: 0f).toInt().coerceIn(0, toTransform.height - 1)
        // For example, with a 100x80 bitmap, left "90" and width "30", left stays 90 and width is
        // cut to 10.
        val width = (crop.imageWidth.toFloatOrNull()?.toInt() ?: toTransform.width).coerceIn(1, toTransform.width - left)
        val height = (crop.imageHeight.toFloatOrNull()?.toInt() ?: toTransform.height).coerceIn(1, toTransform.height - top)
        return Bitmap.createBitmap(toTransform, left, top, width, height)
    }

    /**
     * The key holds all four crop values, so different crops of one image are cached apart.
     */
    override fun updateDiskCacheKey(messageDigest: MessageDigest) =
        messageDigest.update("crop${crop.left},${crop.top},${crop.imageWidth},${crop.imageHeight}".toByteArray())

    /**
     * Two crops count as equal when their CropInfoEntity values are equal, which lets Glide reuse
     * a cached result.
     */
    override fun equals(other: Any?) = other is CropTransformation && other.crop == crop
    override fun hashCode() = crop.hashCode()
}

/** Blurs by scaling down to a tenth and back up with filtering. */
private class BlurTransformation : BitmapTransformation() {
    override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap {
        // For example, 400x300 shrinks to 40x30 and is stretched back with filtering, which smears
        // the detail; coerceAtLeast(1) keeps images under 10 px valid.
        val small = Bitmap.createScaledBitmap(toTransform, (toTransform.width / 10).coerceAtLeast(1),
            (toTransform.height / 10).coerceAtLeast(1), true)
        return Bitmap.createScaledBitmap(small, toTransform.width, toTransform.height, true)
    }

    /**
     * This transformation has no parameters, so a fixed key and equality by type are enough.
     */
    override fun updateDiskCacheKey(messageDigest: MessageDigest) = messageDigest.update("blur10".toByteArray())
    override fun equals(other: Any?) = other is BlurTransformation
    override fun hashCode() = "blur10".hashCode()
}

/** Takes the colours out. */
private class GrayScaleTransformation : BitmapTransformation() {
    override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap {
        // The output bitmap is taken from Glide's pool at the source size and drawn through a
        // saturation-0 colour matrix.
        val out = pool.get(toTransform.width, toTransform.height, Bitmap.Config.ARGB_8888)
        val paint = Paint().apply { colorFilter = ColorMatrixColorFilter(ColorMatrix().apply { setSaturation(0f) }) }
        Canvas(out).drawBitmap(toTransform, 0f, 0f, paint)
        return out
    }

    override fun updateDiskCacheKey(messageDigest: MessageDigest) = messageDigest.update("gray".toByteArray())
    override fun equals(other: Any?) = other is GrayScaleTransformation
    override fun hashCode() = "gray".hashCode()
}
