/*
 * Loads image albums and album pages from MediaStore, doing the query on the IO dispatcher and
 * calling the callback on the main thread. getAlbum and getImages each start a coroutine in a new
 * Main scope. That coroutine runs loadAlbums or loadImages, which go through query(). On API 26
 * and later, query() packs the selection, the sort order and, from API 30 when paging, the limit
 * into a Bundle from createQueryArgsBundle. Both queries keep only JPEG or PNG images of at least
 * 640 by 640 with a nonzero size. The image query also matches the bucket display name.
 */
package com.ralrofen.common.widget.gallery

import android.content.ContentResolver
import android.content.ContentUris
import android.content.Context
import android.content.res.AssetFileDescriptor
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import com.ralrofen.common.data.gallery.Album
import com.ralrofen.libs.extend.getTruePath
import java.io.FileNotFoundException
import java.io.IOException
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object GalleryDataHelper {

    /**
     * Both minimums are passed as selection arguments, so smaller images are filtered out by the
     * provider rather than in code.
     */
    private const val MIN_IMAGE_WIDTH = 640 // 小于640*640的图片不能显示
    private const val MIN_IMAGE_HEIGHT = 640

    /**
     * Any exception thrown while loading is logged, and the callback then gets an empty list.
     * Otherwise the callback gets the albums on the main thread.
     */
    fun getAlbum(context: Context, onResult: (MutableList<Album>) -> Unit) {
        // 在协程中加载相册列表，异常捕获
        CoroutineScope(Dispatchers.Main + CoroutineExceptionHandler { _, exception ->
            Log.d("GalleryDataHelper", exception.message ?: "")
            onResult(mutableListOf())
        }).launch {
            loadAlbums(onResult, context)
        }
    }

    /**
     * A page of -1 returns the whole album. Paging only takes effect on API 30 and later with a
     * page greater than -1; on older devices every matching row comes back whatever page and limit
     * are.
     */
    fun getImages(context: Context, album: String, page : Int = -1, limit : Int = 100, onResult: (MutableList<GalleryModel>) -> Unit) {
        // 在协程中加载相册图片列表
        CoroutineScope(Dispatchers.Main).launch {
            loadImages(onResult, album, limit, page, context)
        }
    }
    /**
     * The four placeholders are filled in order by getAlbumSelectionArgs, so the two must change
     * together.
     */
    private fun getAlbumSelection() : String
    {
        // 过滤查询条件
        return  (
                "${MediaStore.Images.Media.HEIGHT}>=? AND " +
                "${MediaStore.Images.Media.WIDTH}>=? AND " +
                "${MediaStore.Images.Media.MIME_TYPE} in(?, ?) AND " +
                "${MediaStore.Images.Media.SIZE}>0"
        )
    }

    private fun getAlbumSelectionArgs() : Array<String>
    {
        return  arrayOf<String>(
                MIN_IMAGE_WIDTH.toString(),
                MIN_IMAGE_HEIGHT.toString(),
                "image/jpeg",
                "image/png"
            )
    }

    /**
     * This is the album selection plus one more placeholder, which the album name must match
     * exactly.
     */
    private fun getPageSelection() : String
    {
        // 过滤查询条件
        return  (
            "${MediaStore.Images.Media.HEIGHT}>=? AND " +
            "${MediaStore.Images.Media.WIDTH}>=? AND " +
            "${MediaStore.Images.Media.MIME_TYPE} in(?, ?) AND " +
            "${MediaStore.Images.Media.SIZE}>0 AND " +
            "${MediaStore.Images.Media.BUCKET_DISPLAY_NAME}=?")
    }

    /**
     * The order must match the placeholders in getPageSelection, with the album name last.
     */
    private fun getPageSelectionArgs(albumName: String) : Array<String>
    {
        return arrayOf<String>(
            MIN_IMAGE_WIDTH.toString(),
            MIN_IMAGE_HEIGHT.toString(),
            "image/jpeg",
            "image/png",
            albumName
        )
    }

    /**
     * For example, a limit of 100 and page 2 give "100 offset 200", which selects rows 201 to 300
     * of the newest-first order.
     */
    private fun createQueryArgsBundle(selection: String?, selectionArgs: Array<String>?, limitCount: Int, page: Int) : Bundle {
        // 创建Bundle并添加查询参数
        val queryArgs = Bundle()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // 添加查询参数
            queryArgs.putString(
                ContentResolver.QUERY_ARG_SQL_SELECTION,
                selection
            )
            queryArgs.putStringArray(
                ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS,
                selectionArgs
            )
            // 使用Bundle.putString()方法添加排序条件
            queryArgs.putString(
                ContentResolver.QUERY_ARG_SQL_SORT_ORDER,
                "${MediaStore.Images.Media.DATE_ADDED} DESC"
            )

            // Paging is skipped for page -1, so loadAlbums, which passes -1, always reads every
            // row.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && page>-1) {
                queryArgs.putString(
                    ContentResolver.QUERY_ARG_SQL_LIMIT,
                            "$limitCount offset ${page*limitCount}"
                )
            }
        }
        return queryArgs
    }

    /**
     * The file counts as present if it opens for reading. A null descriptor, FileNotFoundException
     * or IllegalStateException gives false, and an IOException from close is ignored.
     */
    private fun isAndroidQFileExists(context: Context, uri: Uri): Boolean {
        val contentResolver = context.contentResolver
        try {
            val afd: AssetFileDescriptor? = contentResolver.openAssetFileDescriptor(uri, "r")
            if (afd == null) {
                return false
            } else {
                try {
                    afd.close()
                } catch (e: IOException) {
                }
            }
        } catch (e: FileNotFoundException) {
            return false
        } catch (e: IllegalStateException) {
            return false
        }
        return true
    }


    /**
     * loadAlbums reads only _ID and the bucket name; loadImages reads every column listed here.
     */
    private val PROJECTION = arrayOf(
        MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
        MediaStore.Images.Media.WIDTH, MediaStore.Images.Media.HEIGHT, MediaStore.Images.Media.DATE_ADDED
    )

    /**
     * Below API 26 the selection and sort are passed directly and limit and page are not used. A
     * null cursor makes the callers return an empty list.
     */
    private fun query(context: Context, selection: String, selectionArgs: Array<String>, limit: Int, page: Int): Cursor? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.contentResolver.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, PROJECTION,
                createQueryArgsBundle(selection, selectionArgs, limit, page), null
            )
        } else {
            context.contentResolver.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, PROJECTION, selection, selectionArgs,
                "${MediaStore.Images.Media.DATE_ADDED} DESC"
            )
        }

    /** One album per bucket, newest photo first, each shown by its newest photo. */
    private suspend fun loadAlbums(onResult: (MutableList<Album>) -> Unit, context: Context) {
        val albums = withContext(Dispatchers.IO) {
            // A LinkedHashMap keeps buckets in first-seen order. Because rows arrive DATE_ADDED
            // DESC, the first row of each bucket is its newest image and becomes the cover.
            val byName = LinkedHashMap<String, Album>()
            query(context, getAlbumSelection(), getAlbumSelectionArgs(), -1, -1)?.use { cursor ->
                val id = cursor.getColumnIndex(MediaStore.Images.Media._ID)
                val bucket = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME)
                while (cursor.moveToNext()) {
                    // Rows with a null bucket name are skipped, so they belong to no album.
                    val name = cursor.getString(bucket) ?: continue
                    if (name !in byName) {
                        byName[name] = Album(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursor.getLong(id)), name)
                    }
                }
            }
            byName.values.toMutableList()
        }
        onResult(albums)
    }

    /** The album's photos, newest first, one page of limit rows (page -1: all), leaving out missing files. */
    private suspend fun loadImages(onResult: (MutableList<GalleryModel>) -> Unit, album: String, limit: Int, page: Int, context: Context) {
        val images = withContext(Dispatchers.IO) {
            val list = mutableListOf<GalleryModel>()
            query(context, getPageSelection(), getPageSelectionArgs(album), limit, page)?.use { cursor ->
                while (cursor.moveToNext()) {
                    val id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID))
                    val uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id)
                    // Rows whose file cannot be opened are dropped, so a page can hold fewer than
                    // limit entries.
                    if (!isAndroidQFileExists(context, uri)) continue
                    list.add(GalleryModel().apply {
                        this.id = id
                        name = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME))
                        // path holds the content URI string; truePath holds whatever getTruePath
                        // derives from the same URI.
                        path = uri.toString()
                        truePath = uri.getTruePath()
                        width = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.WIDTH))
                        height = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.HEIGHT))
                        // DATE_ADDED is stored as read from the column, without conversion.
                        time = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_ADDED))
                        type = "image"
                    })
                }
            }
            list
        }
        onResult(images)
    }
}
