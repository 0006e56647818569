/*
 * Reads gallery items from MediaStore on devices below Android Q and turns each row into an
 * AssetEntity. getAssetList builds a selection from the album name and the type and size filters.
 * It asks the Files table for one page sorted by last change, then converts the rows one by one
 * with the cursor extension. When the table holds zero for either dimension, conversion reads
 * width and height from the file itself. It then swaps them for items turned by 90 or 270 degrees,
 * so the values match how the item is shown.
 */
package com.ralrofen.libs.gallery

import android.content.Context
import android.database.Cursor
import android.media.MediaMetadataRetriever
import android.provider.MediaStore
import androidx.exifinterface.media.ExifInterface
import com.ralrofen.libs.gallery.GalleryConstant.Companion.getAllUri
import com.ralrofen.libs.gallery.GalleryConstant.Companion.heightKey
import com.ralrofen.libs.gallery.GalleryConstant.Companion.locationKeys
import com.ralrofen.libs.gallery.GalleryConstant.Companion.storeImageKeys
import com.ralrofen.libs.gallery.GalleryConstant.Companion.storeVideoKeys
import com.ralrofen.libs.gallery.GalleryConstant.Companion.typeKeys
import com.ralrofen.libs.gallery.GalleryConstant.Companion.widthKey
import com.ralrofen.libs.gallery.entity.AssetEntity
import com.ralrofen.libs.utils.Flog
import java.io.File

object GalleryTools : IGalleryTools {

    override fun getAssetList(
        context: Context,
        types: ArrayList<Int>,
        albumName: String?,
        page: Int,
        size: Int,
        maxDurationSeconds: Int,
        minDurationSeconds: Int,
        minPhotoWidthStr: String?,
        minPhotoHeightStr: String?
    ): ArrayList<AssetEntity> {
        // Null and empty both mean all albums; only a named album adds a bound argument.
        val allAlbum = albumName.isNullOrEmpty()
        val assetList = ArrayList<AssetEntity>()
        val args = ArrayList<String>()
        if (!allAlbum) {
            // Added before getCondFromType receives the same list, so the album name binds to the
            // first ? in the selection, which comes ahead of the condition text.
            args.add(albumName!!)
        }
        val cond = getCondFromType(
            types,
            args,
            minDurationSeconds,
            maxDurationSeconds,
            minPhotoWidthStr,
            minPhotoHeightStr
        )
        // Both lists share most names, so distinct keeps each column once in the projection. Image
        // and video rows of the Files table answer to the same column names.
        val keys =
            (storeImageKeys + storeVideoKeys + typeKeys + locationKeys).distinct()
                .toTypedArray()
        val selection = if (allAlbum) {
            "bucket_display_name IS NOT NULL $cond"
        } else {
            "bucket_display_name = ? $cond"
        }
        // The paging clause rides on the sort string. Example: page 2 with size 50 gives LIMIT 50
        // OFFSET 100, which is rows 101 to 150 in newest-first order.
        val orderBy = "date_modified DESC LIMIT $size OFFSET ${page * size}"
        // A null cursor yields an empty list rather than an error.
        val cursor =
            context.contentResolver.query(getAllUri(), keys, selection, args.toTypedArray(), orderBy)
                ?: return assetList
        cursor.use {
            while (it.moveToNext()) {
                // Called without the existence flag, so its default applies. Rows that come back
                // null are left out, which can make a page shorter than size.
                val entity = it.toAssetEntity(context)
                if (entity != null) {
                    assetList.add(entity)
                }
            }
        }
        return assetList
    }


    override fun Cursor.toAssetEntity(
        context: Context,
        checkIfExists: Boolean
    ): AssetEntity? {
        // The file check comes first, so a missing file skips all further reads; a blank path
        // skips the check and the row is kept.
        val path = getString(MediaStore.Files.FileColumns.DATA)
        if (checkIfExists && path.isNotBlank()) {
            val file = File(path)
            if (!file.exists()) {
                return null
            }
        }

        val id = getLong(MediaStore.Files.FileColumns._ID)
        val date = getLong(MediaStore.Images.Media.DATE_ADDED)
        val type = getInt(MediaStore.Files.FileColumns.MEDIA_TYPE)
        val mineType = getString(MediaStore.Files.FileColumns.MIME_TYPE)

        // Images get zero duration; every other type, video included, reads the duration column.
        val duration: Long = if (type == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE) {
            0L
        } else {
            getLong(MediaStore.Video.Media.DURATION)
        }


        var width = getInt(widthKey)
        var height = getInt(heightKey)
        val displayName = getString(MediaStore.MediaColumns.DISPLAY_NAME)
        val dateModified = getLong(MediaStore.MediaColumns.DATE_MODIFIED)
        var orientation = getInt(MediaStore.Images.Media.ORIENTATION)
        // The fallback runs only when either dimension is zero in the table. Values found replace
        // the stored ones, and any error is logged and leaves the values as they were read.
        if (width == 0 || height == 0) {
            try {
                when (type) {
                    MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE -> {
                        // SVG images are skipped here, so they keep the size read from the table.
                        if (!mineType.contains("svg")){
                            val uri = getUri(id, getMediaType(type))
                            context.contentResolver.openInputStream(uri)?.let { input ->
                                input.use {
                                    val exif = ExifInterface(it)
                                    exif.getAttribute(ExifInterface.TAG_IMAGE_WIDTH)
                                        ?.let { width = (it.toInt()) }
                                    exif.getAttribute(ExifInterface.TAG_IMAGE_LENGTH)
                                        ?.let { height = (it.toInt()) }
                                }
                            }
                        }
                    }

                    MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO -> {
                        val retriever = MediaMetadataRetriever()
                        try {
                            // Reads from the file path, not a content Uri. A null metadata value
                            // sets that dimension to zero, while the rotation replaces orientation
                            // only when it is present.
                            retriever.setDataSource(path)
                            width = (retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH))
                                ?.toInt() ?: 0
                            height =
                                (retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT))
                                    ?.toInt() ?: 0
                            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)
                                ?.let { orientation = it.toInt() }
                        } finally {
                            // Released in finally, so the retriever is freed even when
                            // setDataSource or a parse throws.
                            retriever.release()
                        }
                    }

                    else -> {

                    }
                }
            } catch (e: Throwable) {
                Flog.e(e)
            }
        }



        // Example: a row of width 1080 and height 1920 with orientation 90 comes out as width 1920
        // and height 1080.
        if (orientation == 90 || orientation == 270) {
            val temp = height
            height = width
            width = temp
        }

        // Only mimeType is passed by name; the other arguments depend on their position in the
        // AssetEntity constructor.
        return AssetEntity(
            id,
            path,
            duration,
            date,
            width,
            height,
            getMediaType(type),
            displayName,
            dateModified,
            orientation,
            mimeType = mineType
        )
    }
}
