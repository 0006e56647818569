/*
 * Loads JPEG and PNG images from the external MediaStore, newest modified first, and turns each
 * row that passes the filters into a GalleryModel. start runs getImageTask on an IO coroutine,
 * then hands the list to loadResult on the UI thread unless the activity has been destroyed.
 * getImageTask builds one of two query shapes depending on the SDK level. It then reads the
 * projected columns and drops rows by path, file existence, dimensions and byte size. Both query
 * shapes share the selection, its args, the projection and the date sort column, so a change to
 * any of these affects every SDK level.
 */
package com.ralrofen.common.widget.gallery

import android.annotation.SuppressLint
import android.content.ContentResolver
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.text.TextUtils
import androidx.fragment.app.FragmentActivity
import com.ralrofen.libs.extend.getTruePath
import com.ralrofen.libs.utils.Flog
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

/**
 * With a null activity there is no content resolver, so the query returns an empty list and
 * neither loadResult nor onQueryFinish is invoked.
 */
class GalleryDataSource(
        private val activity: FragmentActivity?,
        val loadResult: (List<GalleryModel>) -> Unit = {},
        var types: ArrayList<String> = arrayListOf(TYPE_IMAGE)
) {

    // page -1 loads every matching row. Otherwise limit and offset select a window, for example
    // page 1, limit 100, offset 200 returns rows 201 to 300. On R and above the window is applied
    // only when page > 0.
    fun start(page: Int = -1, offset: Int = 0, limit: Int = 100, onQueryFinish: ((count: Int) -> Unit)? = null) {
        MainScope().launch {
            // The query runs on an io thread; onQueryFinish and loadResult run on the UI thread.
            val list = async(Dispatchers.IO) {
                // The count is posted back to the UI thread from the IO thread. It is the raw
                // cursor row count, taken before any row is filtered out.
                getImageTask(page, offset, limit) { count -> activity?.runOnUiThread { onQueryFinish?.invoke(count) } }
            }.await()
            activity?.takeIf {
                !it.isDestroyed
            }?.runOnUiThread {
                loadResult.invoke(list)
            }
        }
    }

    @SuppressLint("Range")
    private fun getImageTask(page: Int, offset: Int, limit: Int,onQueryFinish: ((count: Int) -> Unit)?): List<GalleryModel> {
        Flog.d("getImageTask page:$page, limit:$limit, offset:$offset")
        val galleryItems: MutableList<GalleryModel> = ArrayList()
        // R and above pass the paging through a query-args Bundle. Older versions append it to the
        // sort-order string instead, giving for example "date_modified DESC limit 100 offset 200".
        val cursor: Cursor? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val queryArgs = createQueryArgsBundle(getPageSelection(), getPageSelectionArgs(), limit, offset , page)
            activity?.contentResolver?.query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    IMAGE_PROJECTION,
                    queryArgs,
                    null
            )
        } else {
            val sortOrderBase = "$IMAGE_DATE_MODIFIED DESC"
            val sortOrder =
                if (page == -1) sortOrderBase else "$sortOrderBase limit $limit offset $offset"
            // Only this pre-R query is wrapped; if it throws, an empty list is returned and
            // onQueryFinish is never called.
            try {
                activity?.contentResolver?.query(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        IMAGE_PROJECTION,
                        getPageSelection(),
                        getPageSelectionArgs(),
                        sortOrder
                )
            } catch (e: Exception) {
                return galleryItems
            }
        }
        if (cursor == null) {
            return galleryItems
        }
        val idIndex = cursor.getColumnIndex(MediaStore.Images.Media._ID)
        val nameIndex = cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME)
        val dataIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA)
        val dateModifiedIndex = cursor.getColumnIndex(IMAGE_DATE_MODIFIED)
        val widthIndex = cursor.getColumnIndex(MediaStore.Images.Media.WIDTH)
        val heightIndex = cursor.getColumnIndex(MediaStore.Images.Media.HEIGHT)
        val orientationIndex = cursor.getColumnIndex(MediaStore.Images.Media.ORIENTATION)
        val mediaSizeIndex = cursor.getColumnIndex(MediaStore.Images.Media.SIZE)

        while (cursor.moveToNext()) {
            // Once the activity is destroyed the loop stops early, and the partial list is still
            // returned after the count callback runs and the cursor is closed.
            if (activity?.isDestroyed == true) {
                break
            }

            var path: String? = null
            // From Q on, path is a content-URI string built from the row id, so it is never empty.
            // Earlier versions use the DATA column, which can be null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val id = cursor.getLong(idIndex)
                path = realpathandroidQ(id)
            } else {
                path = cursor.getString(dataIndex)
            }
            if (TextUtils.isEmpty(path)) {
                continue
            }

            // The filesystem check only applies before Q, where path is a real file path.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                val fileURI = File(path!!)
                if (!fileURI.exists() || !fileURI.isFile) {
                    continue
                }
            }

            val id = cursor.getLong(idIndex)
            val name = cursor.getString(nameIndex)
            val orientation = cursor.getLong(orientationIndex)
            val dateModified = cursor.getLong(dateModifiedIndex)

            var width: Int
            var height: Int
            // For rotated images the stored dimensions are swapped. For example, orientation 90
            // with width 1920 and height 1080 yields width 1080 and height 1920, and both must
            // reach 640 for the row to be kept.
            if (orientation == 0L || orientation == 180L) {
                width = cursor.getInt(widthIndex)
                height = cursor.getInt(heightIndex)
            } else {
                width = cursor.getInt(heightIndex)
                height = cursor.getInt(widthIndex)
            }

            if (width < MIN_IMAGE_WIDTH || height < MIN_IMAGE_HEIGHT) {
                continue
            }

            // Up to Q, files of 31,457,280 bytes (30 MB) or more are skipped.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
                val size = cursor.getLong(mediaSizeIndex)
                if (size >= 30 * 1024 * 1024) {
                    continue
                }
            }

            galleryItems.add(GalleryModel().also {
                it.id = id
                it.name = name
                it.path = path
                it.width = width
                it.height = height
                it.time = dateModified
                it.type = TYPE_IMAGE

                // 在Android10以下，path就是truePath
                // 适配Android10，path是uri，解析成truePath
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // The content-URI string is parsed and resolved to a filesystem path through
                    // getTruePath.
                    val uri = Uri.parse(path)
                    it.truePath = uri.getTruePath()
                } else {
                    it.truePath = path
                }
            })
        }
        // Rows skipped by the filters are still counted here.
        onQueryFinish?.invoke(cursor.count)
        cursor.close()
        return galleryItems
    }

    // Appends the id as the last path segment of the external files URI, so id 42 yields that URI
    // followed by "/42".
    private fun realpathandroidQ(id: Long): String {
        return MediaStore.Files.getContentUri("external")
                .buildUpon()
                .appendPath(id.toString())
                .build()
                .toString()
    }

    private fun getPageSelectionArgs(): Array<String> {
        return arrayOf("image/jpeg", "image/png")
    }

    private fun getPageSelection(): String {
        return "mime_type in(?, ?) AND _size>0"
    }

    // Only called on R and above, so the O check always passes here. The limit string, for example
    // "100 offset 200", is added only when page > 0; with page 0 or -1 all matching rows are
    // returned.
    private fun createQueryArgsBundle(
            selection: String,
            selectionArgs: Array<String>,
            limitCount: Int,
            offset: Int,
            page: Int
    ): Bundle {
        val queryArgs = Bundle()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The selection that you would normally pass to the query method
            queryArgs.putString(ContentResolver.QUERY_ARG_SQL_SELECTION, selection)
            // The selection arguments that you would normally pass to the query method
            queryArgs.putStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS, selectionArgs)
            // The sort order for the returned rows
            queryArgs.putString(
                    ContentResolver.QUERY_ARG_SQL_SORT_ORDER,
                    "$IMAGE_DATE_MODIFIED DESC"
            )
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                if (page > 0) {
                    queryArgs.putString(
                            ContentResolver.QUERY_ARG_SQL_LIMIT,
                            "$limitCount offset $offset"
                    )
                }
            }
        }
        return queryArgs
    }

    companion object {
        private const val TYPE_IMAGE: String = "image"
        private const val MIN_IMAGE_WIDTH: Int = 640
        private const val MIN_IMAGE_HEIGHT: Int = 640
        private const val IMAGE_DATE_MODIFIED: String = MediaStore.Images.Media.DATE_MODIFIED

        private val IMAGE_PROJECTION: Array<String> = arrayOf(
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DISPLAY_NAME,
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.WIDTH,
                MediaStore.Images.Media.HEIGHT,
                IMAGE_DATE_MODIFIED,
                MediaStore.Images.Media.ORIENTATION,
                MediaStore.Images.Media.SIZE
        )
    }
}
