package com.ralrofen.user.camerax

import android.annotation.SuppressLint
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.common.InputImage

/**
 * Runs each camera frame through detectInImage and hands the result to onSuccess with
 * dealFaceList; the frame is closed once detection is done, so the next one can come.
 */
abstract class BaseImageAnalyzer<T> : ImageAnalysis.Analyzer {

    abstract val dealFaceList: (T) -> Unit

    @SuppressLint("UnsafeOptInUsageError")
    override fun analyze(imageProxy: ImageProxy) {
        val mediaImage = imageProxy.image ?: return imageProxy.close()
        detectInImage(InputImage.fromMediaImage(mediaImage, imageProxy.imageInfo.rotationDegrees))
            .addOnSuccessListener { onSuccess(it, dealFaceList) }
            .addOnFailureListener { onFailure(it) }
            .addOnCompleteListener { imageProxy.close() }
    }

    protected abstract fun detectInImage(image: InputImage): Task<T>

    abstract fun stop()

    protected abstract fun onSuccess(results: T, dealFaceList: (T) -> Unit)

    protected abstract fun onFailure(e: Exception)
}
