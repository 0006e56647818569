package com.ralrofen.user.activity

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import java.io.File

/**
 * Copies the recorded video at [uri] to [outputPath] and returns a retriever opened on the copy,
 * for its first frame and its duration and size. The caller releases it.
 */
internal fun mediaMetadataRetriever(context: Context, uri: Uri, outputPath: String): MediaMetadataRetriever {
    context.contentResolver.openInputStream(uri)?.use { input ->
        File(outputPath).outputStream().use { input.copyTo(it) }
    }
    return MediaMetadataRetriever().apply { setDataSource(outputPath) }
}
