/*
 * Runs gallery queries off the main thread and hands the results back to callers on the UI thread.
 * Both load methods follow one path: a coroutine in a new MainScope starts the query on
 * Dispatchers.IO and waits for it. It then posts the callback through the activity, unless the
 * activity is already destroyed, in which case the result is dropped. The filter properties are
 * mutable and are read when each load starts, so a change applies from the next call on. The query
 * helper is picked per call by platform level.
 */
package com.ralrofen.libs.gallery

import android.os.Build
import androidx.fragment.app.FragmentActivity
import com.ralrofen.libs.gallery.GalleryConstant.Companion.MAX_VIDEO_DURATION
import com.ralrofen.libs.gallery.GalleryConstant.Companion.typeImage
import com.ralrofen.libs.gallery.GalleryConstant.Companion.typeVideo
import com.ralrofen.libs.gallery.entity.AlbumEntity
import com.ralrofen.libs.gallery.entity.AssetEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

class GallerySource(
    private val activity: FragmentActivity,
    var types: ArrayList<Int> = arrayListOf(typeImage, typeVideo),
    var maxDurationSeconds: Int = MAX_VIDEO_DURATION,
    var minDurationSeconds: Int = 10,
    var minPhotoHeightStr: String? = null,
    var minPhotoWidthStr: String? = null
) {
    /**
     * With GalleryTools, page counts from zero and the query skips page * pageSize rows, so page 1
     * with the default 50 starts at the 51st item. A null or empty albumName means every album.
     */
    fun loadAssetEntity(
        page: Int,
        pageSize: Int = 50,
        albumName: String? = null,
        loadResult: (ArrayList<AssetEntity>) -> Unit = {}
    ) {
        MainScope().launch {
            val result = async(Dispatchers.IO) {
                getGalleryUtil().getAssetList(
                    activity,
                    types,
                    albumName,
                    page,
                    pageSize,
                    maxDurationSeconds,
                    minDurationSeconds,
                    minPhotoWidthStr,
                    minPhotoHeightStr
                )
            }
            val resultData = result.await()
            // Checked after the IO work finishes, because the activity can be destroyed while the
            // query runs; in that case the callback never fires.
            if (!activity.isDestroyed) {
                activity.runOnUiThread {
                    // 在主线程中处理结果或更新UI
                    loadResult(resultData)
                }
            }
        }
    }

    fun loadAlbumList(loadResult: (List<AlbumEntity>) -> Unit = {}) {
        MainScope().launch {
            val result = async(Dispatchers.IO) {
                getGalleryUtil().getAlbumList(
                    activity,
                    types,
                    maxDurationSeconds,
                    minDurationSeconds,
                    minPhotoWidthStr,
                    minPhotoHeightStr
                )
            }
            val resultData = result.await()
            if (!activity.isDestroyed) {
                activity.runOnUiThread {
                    // 在主线程中处理结果或更新UI
                    loadResult(resultData)
                }
            }
        }
    }

    /**
     * The choice is made on every call rather than stored, but it depends only on the device's
     * platform level.
     */
    private fun getGalleryUtil(): IGalleryTools {
        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            //低于 Android 10 即 Q
            GalleryTools
        } else {
            //高于 Android 10 及以上
            GalleryToolsQ
        }
    }

}
