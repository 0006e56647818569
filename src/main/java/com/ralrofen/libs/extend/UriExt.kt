package com.ralrofen.libs.extend

import android.content.ContentResolver
import android.net.Uri
import android.provider.MediaStore
import com.ralrofen.libs.BaseApplication

/**
 * The file path behind the uri: the path of a file uri, or the DATA column of a content uri.
 * Null when the resolver knows no path.
 */
fun Uri.getTruePath(): String? {
    if (scheme == null || scheme == ContentResolver.SCHEME_FILE) return path
    return BaseApplication.gContext.contentResolver
        .query(this, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)?.use {
            if (it.moveToFirst()) it.getString(0) else null
        }
}
