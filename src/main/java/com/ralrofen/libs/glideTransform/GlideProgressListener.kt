package com.ralrofen.libs.glideTransform

/** Download progress of a Glide load, 0 to 100. */
interface GlideProgressListener {
    fun onProgress(progress: Int) {}
}
