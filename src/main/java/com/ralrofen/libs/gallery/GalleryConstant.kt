/*
 * Collects the shared settings for gallery queries: duration and size bounds, the integer codes
 * callers use to ask for images or videos, and the MediaStore column lists that make up query
 * projections. The key lists are built once, when the companion is first used. The date-taken
 * column joins them only on Android Q and above, so the projection differs by platform level.
 * getAllUri points queries at the Files table of the external volume, where images and videos sit
 * in one set of rows.
 */
package com.ralrofen.libs.gallery

import android.net.Uri
import android.os.Build
import android.provider.MediaStore

class GalleryConstant {
    companion object {
        const val MIN_VIDEO_DURATION = 11
        const val MAX_VIDEO_DURATION = 60

        const val MIN_IMAGE_WIDTH = 600
        const val MIN_IMAGE_HEIGHT = 800

        const val MAX_IMAGE_WIDTH = 10000
        const val MAX_IMAGE_HEIGHT = 10000

        /**
         * These codes fill the types list that GallerySource hands to the query helpers, and
         * GallerySource asks for both by default.
         */
        const val typeImage = 1
        const val typeVideo = 2

        /**
         * True on Q itself as well as above it.
         */
        fun isAboveAndroidQ() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q

        /**
         * The API check inside runs once, when the list is built, giving twelve columns below Q
         * and thirteen from Q on.
         */
        val storeImageKeys: List<String> = mutableListOf<String>().apply {
            add(MediaStore.Images.Media.DISPLAY_NAME)
            add(MediaStore.Images.Media.DATA)
            add(MediaStore.Images.Media._ID)
            add(MediaStore.Images.Media.TITLE)
            add(MediaStore.Images.Media.BUCKET_ID)
            add(MediaStore.Images.Media.BUCKET_DISPLAY_NAME)
            add(MediaStore.Images.Media.WIDTH)
            add(MediaStore.Images.Media.HEIGHT)
            add(MediaStore.Images.Media.ORIENTATION)
            add(MediaStore.Images.Media.DATE_ADDED)
            add(MediaStore.Images.Media.DATE_MODIFIED)
            add(MediaStore.Images.Media.MIME_TYPE)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                add(MediaStore.Images.Media.DATE_TAKEN)
            }
        }

        /**
         * Most of these names match the image list; GalleryTools merges both lists and removes the
         * repeats with distinct before querying.
         */
        val storeVideoKeys: List<String> = mutableListOf<String>().apply {
            add(MediaStore.Video.Media.DISPLAY_NAME)
            add(MediaStore.Video.Media.DATA)
            add(MediaStore.Video.Media._ID)
            add(MediaStore.Video.Media.TITLE)
            add(MediaStore.Video.Media.BUCKET_ID)
            add(MediaStore.Video.Media.BUCKET_DISPLAY_NAME)
            add(MediaStore.Video.Media.DATE_ADDED)
            add(MediaStore.Video.Media.WIDTH)
            add(MediaStore.Video.Media.HEIGHT)
            add(MediaStore.Video.Media.ORIENTATION)
            add(MediaStore.Video.Media.DATE_MODIFIED)
            add(MediaStore.Video.Media.MIME_TYPE)
            add(MediaStore.Video.Media.DURATION)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                add(MediaStore.Video.Media.DATE_TAKEN)
            }
        }

        /**
         * The media type column lets a single Files table row be told apart as image or video.
         */
        val typeKeys: Array<String> =
            arrayOf(MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.Files.FileColumns.DISPLAY_NAME)

        val locationKeys: Array<String> =
            arrayOf(MediaStore.Images.Media.LONGITUDE, MediaStore.Images.Media.LATITUDE)

        const val durationKey = MediaStore.Video.Media.DURATION
        /**
         * The width and height names come from the image columns, but GalleryTools reads them for
         * video rows as well.
         */
        const val widthKey = MediaStore.Images.Media.WIDTH
        const val heightKey = MediaStore.Images.Media.HEIGHT

        fun getAllUri(): Uri = MediaStore.Files.getContentUri("external")
    }
}
