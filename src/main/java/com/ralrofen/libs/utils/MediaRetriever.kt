package com.ralrofen.libs.utils

import android.media.MediaMetadataRetriever

/**
 * A retriever opened on the video file at [path], for its frames and metadata; the caller releases
 * it. When the file can't be opened, the retriever is released before the error is passed on.
 */
fun openMediaRetriever(path: String): MediaMetadataRetriever =
    MediaMetadataRetriever().apply {
        try {
            setDataSource(path)
        } catch (e: Exception) {
            release()
            throw e
        }
    }
