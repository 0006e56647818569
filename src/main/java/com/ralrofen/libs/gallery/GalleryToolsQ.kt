/*
 * Loads one page of image and video assets from MediaStore, newest modification first, optionally
 * only from the album with the given bucket display name. getQueryBundle packs the selection, its
 * arguments and the sort order, and from Android R on it also adds an SQL limit and offset.
 * cursorWithRange walks the cursor, skipping to the page itself on Q and earlier, and each row
 * becomes an AssetEntity.
 */
package com.ralrofen.libs.gallery

import android.content.ContentResolver
import android.content.Context
import android.database.Cursor
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore

import com.ralrofen.libs.gallery.entity.AssetEntity

object GalleryToolsQ: IGalleryTools {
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
        val resultList = ArrayList<AssetEntity>()
        val args = ArrayList<String>().apply {
            if (!albumName.isNullOrEmpty()) {
                add(albumName)
            }
        }
        // The key arrays are concatenated and may share column names, so distinct keeps each
        // column once in the projection.
        val keys = assetKeys().distinct().toTypedArray()
        val condFromType = getCondFromType(types, args, minDurationSeconds, maxDurationSeconds, minPhotoWidthStr, minPhotoHeightStr)
        // When an album name is given, it is the first entry of args and fills this leading
        // placeholder; the trailing space lets the type condition be appended directly.
        val selection = if (albumName.isNullOrEmpty()) "bucket_display_name IS NOT NULL " else "bucket_display_name = ? "
        context.contentResolver.query(
            GalleryConstant.getAllUri(),
            keys,
            getQueryBundle("$selection$condFromType", args.toTypedArray(), size, page),
            null
        )?.use { cursor ->
            cursor.cursorWithRange(page * size, size) {
                // Rows for which toAssetEntity returns null are dropped, so a page can hold fewer
                // than size entries.
                toAssetEntity(context)?.let(resultList::add)
            }
        }
        return resultList
    }

    private fun assetKeys(): List<String> {
        return (GalleryConstant.storeImageKeys + GalleryConstant.storeVideoKeys + GalleryConstant.typeKeys + arrayOf("relative_path"))
    }

    private fun getQueryBundle(selection: String, selectionArgs: Array<String>, limitCount: Int, pageIndex: Int): Bundle {
        val orderBy = MediaStore.MediaColumns.DATE_MODIFIED + " DESC"
        return Bundle().apply {
            putString(ContentResolver.QUERY_ARG_SQL_SELECTION, selection)
            putStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS, selectionArgs)
            putString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER, orderBy)
            // SQL limit/offset in query arguments is only honoured from Android R on
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q && pageIndex > -1) {
                // For example, limitCount 20 and pageIndex 2 give "20 offset 40", which returns
                // rows 40 to 59.
                putString(ContentResolver.QUERY_ARG_SQL_LIMIT, "$limitCount offset ${limitCount * pageIndex}")
            }
        }
    }

    private fun Cursor.cursorWithRange(offset: Int, limit: Int, item: Cursor.() -> Unit) {
        // On Q the query has no SQL limit, so the rows before offset are skipped here. Then up to
        // limit rows are read, stopping once moveToNext fails.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) moveToPosition(offset - 1)
        repeat(limit) {
            if (moveToNext()) item()
        }
    }
}
