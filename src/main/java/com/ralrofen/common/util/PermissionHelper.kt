/*
 * Wraps XXPermissions to request or check storage, notification and arbitrary permissions, with
 * the storage set chosen in one place. Storage lists come from createStoragePermission, and
 * callers may edit them through permOpt before the request or check. Request failures are caught
 * and printed instead of thrown.
 */
package com.ralrofen.common.util

import android.content.Context
import android.os.Build
import com.hjq.permissions.OnPermissionCallback
import com.hjq.permissions.Permission
import com.hjq.permissions.XXPermissions
import com.ralrofen.libs.BaseApplication

object PermissionHelper {
    /**
     * The media-read permissions are always listed; write storage is added only on API 28 and
     * below.
     */
    private val STORAGE_PERM_T =
        when {
            Build.VERSION.SDK_INT <=  Build.VERSION_CODES.P -> arrayOf(
                Permission.READ_MEDIA_IMAGES,
                Permission.READ_MEDIA_VIDEO,
                Permission.WRITE_EXTERNAL_STORAGE
            )
            else -> arrayOf(
                Permission.READ_MEDIA_IMAGES,
                Permission.READ_MEDIA_VIDEO
            )
        }

    private fun createStoragePermission(): MutableList<String> {
        // The choice follows the app's target SDK, not the device's: targeting 33 or later uses
        // the set above, otherwise the library's storage group.
        return if (BaseApplication.gContext.applicationInfo.targetSdkVersion >= Build.VERSION_CODES.TIRAMISU) {
            STORAGE_PERM_T.toMutableList()
        } else {
            Permission.Group.STORAGE.toMutableList()
        }
    }

    fun requestStorage(
        context: Context,
        permOpt: (MutableList<String>.() -> Unit)? = null,
        callback: OnPermissionCallback? = null
    ) {
        val permission = createStoragePermission()
        try {
            // permOpt runs inside the try, so an exception it throws is swallowed along with
            // request errors.
            permOpt?.invoke(permission)
            XXPermissions.with(context)
                .permission(permission)
                .request(callback)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun isGranted(
        context: Context,
        array: Array<String?>,
        callback: ((Boolean) -> Unit)? = null
    ): Boolean {
        // The result is returned and also passed to callback, so either style works.
        return XXPermissions.isGranted(context , arrayOf(*array)).also {
            callback?.invoke(it)
        }
    }

    fun isGrantedStorage(
        context: Context,
        permOpt: (MutableList<String>.() -> Unit)? = null,
        callback: ((Boolean) -> Unit)? = null
    ): Boolean {
        val permission = createStoragePermission()
        permOpt?.invoke(permission)
        return XXPermissions.isGranted(context, permission).also {
            callback?.invoke(it)
        }
    }

    fun requestNotification(context: Context, callback: OnPermissionCallback?) {
        try {
            XXPermissions.with(context)
                .permission(Permission.NOTIFICATION_SERVICE)
                .request(callback)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun requestByPhoto(context: Context, onGranted: () -> Unit) {
        requestStorage(context, callback = object : OnPermissionCallback {
            override fun onGranted(permissions: MutableList<String>, allGranted: Boolean) {
                // Partial grants are ignored: onGranted runs only when every requested permission
                // was granted, and denials are not reported.
                if (allGranted) {
                    onGranted.invoke()
                }
            }
        })
    }
}
