/*
 * Rounds the image's corners through Glide's TransformationUtils, with a radius in px for each
 * corner, and ties the disk cache key, equals and hashCode to all four radii so different shapes
 * are cached apart.
 */
package com.ralrofen.libs.glideTransform

import android.graphics.Bitmap
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import com.bumptech.glide.load.resource.bitmap.TransformationUtils
import java.nio.ByteBuffer
import java.security.MessageDigest

/**
 * Rounds each corner by its own radius in px: top left, top right, bottom right, bottom left; or all
 * four by one radius.
 */
class CustomRoundedCorners(
    private val topLeft: Int,
    private val topRight: Int,
    private val bottomRight: Int,
    private val bottomLeft: Int
) : BitmapTransformation() {

    constructor(radius: Int) : this(radius, radius, radius, radius)

    /**
     * The radii are passed in TransformationUtils.roundedCorners' own order: top left, top right,
     * bottom right, bottom left.
     */
    override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap =
        TransformationUtils.roundedCorners(
            pool, toTransform, topLeft.toFloat(), topRight.toFloat(), bottomRight.toFloat(), bottomLeft.toFloat()
        )

    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        messageDigest.update(ID.toByteArray())
        // The buffer takes 16 bytes, four ints of 4 bytes each, so every radius is part of the
        // key.
        messageDigest.update(ByteBuffer.allocate(16).putInt(topLeft).putInt(topRight).putInt(bottomRight).putInt(bottomLeft).array())
    }

    override fun equals(other: Any?): Boolean = other is CustomRoundedCorners && other.topLeft == topLeft &&
            other.topRight == topRight && other.bottomRight == bottomRight && other.bottomLeft == bottomLeft

    /**
     * Built from the same four radii that equals compares, so equal objects get equal hashes.
     */
    override fun hashCode(): Int = ID.hashCode() + 31 * (topLeft + 31 * (topRight + 31 * (bottomRight + 31 * bottomLeft)))

    private companion object {
        const val ID = "com.ralrofen.libs.glideTransform.CustomRoundedCorners"
    }
}
