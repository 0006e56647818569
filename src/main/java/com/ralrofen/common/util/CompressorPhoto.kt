/*
 * Compresses a list of photo paths in a coroutine tied to a lifecycle, then hands back either the
 * resulting files or a multipart form builder holding them. Compression runs on the IO dispatcher,
 * and the callback runs after the coroutine returns to the lifecycle scope's context.
 */
package com.ralrofen.common.util

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import java.io.File

class CompressorPhoto {
    fun start(
        lifecycleOwner: LifecycleOwner,
        photos: List<String>,
        result: (List<File>) -> Unit
    ) {
        // The coroutine is cancelled together with the owner's lifecycle, so result may never be
        // called if the owner is destroyed first.
        lifecycleOwner.lifecycleScope
            .launch {
                photos.compressPhotos(result)
            }
    }

    fun startByBody(
        lifecycleOwner: LifecycleOwner,
        photos: List<String>,
        result: (MultipartBody.Builder) -> Unit
    ) {
        start(lifecycleOwner,photos){
            // If no photo compressed, result is not called at all, and every part uses the field
            // name file.
            if (it.isNotEmpty()){
                val body = MultipartBody.Builder().setType(MultipartBody.FORM)
                it.forEach {file->
                    body.addFormDataPart(
                        "file", "IMG_" + System.currentTimeMillis(),
                        file.asRequestBody("multipart/form-data".toMediaTypeOrNull())
                    )
                }
                result(body)
            }
        }
    }
}

/**
 * Compresses the photos at these paths off the main thread and hands the files that came out to
 * [result]; a photo that cannot be read is left out.
 */
private suspend fun List<String>.compressPhotos(result: (List<File>) -> Unit) {
    val files = withContext(Dispatchers.IO) {
        mapNotNull { path -> runCatching { ImageCompressorUtils.getCompressor(filePath = path)?.get() }.getOrNull() }
    }
    result(files)
}
