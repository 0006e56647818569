/*
 * Runs ML Kit face detection on frames handed to it by BaseImageAnalyzer, using one detector built
 * in fast mode with contour detection turned off. detectInImage passes each InputImage straight to
 * that detector and returns its Task. Results given to onSuccess go unchanged to the dealFaceList
 * callback supplied at construction, failures are only logged, and stop closes the detector.
 */
package com.ralrofen.user.face_detection

import android.util.Log
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.Face
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetector
import com.google.mlkit.vision.face.FaceDetectorOptions
import com.ralrofen.user.camerax.BaseImageAnalyzer
import java.io.IOException

class FaceContourDetectionProcessor(override val dealFaceList: (List<Face>) -> Unit) :
    BaseImageAnalyzer<List<Face>>() {
    private val realTimeOpts: FaceDetectorOptions = FaceDetectorOptions.Builder()
        .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_FAST)
        .setContourMode(FaceDetectorOptions.CONTOUR_MODE_NONE)
        .build()

    /**
     * Created once per processor and shared by every detectInImage call until stop closes it.
     */
    private val detector: FaceDetector = FaceDetection.getClient(realTimeOpts)

    override fun detectInImage(image: InputImage): Task<List<Face>> {
        return detector.process(image)
    }

    override fun stop() {
        try {
            detector.close()
        } catch (e: IOException) {
            Log.e(
                TAG,
                "Exception thrown while trying to close Face Detector: $e"
            )
        }
    }

    override fun onSuccess(
        results: List<Face>,
        dealFaceList: (List<Face>) -> Unit
    ) {
        dealFaceList.invoke(results)
    }

    override fun onFailure(e: Exception) {
        Log.w(TAG, "Face Detector failed.$e")
    }

    companion object {
        private const val TAG = "FaceDetectorProcessor"
    }
}
