// Stand-in for EpMedia's EpEditor (ffmpeg video editing; not served). Without ffmpeg no video is
// cut or scaled here: exec writes the source video whole to the output path and answers
// onSuccess, or onFailure when the source can't be read.
package VideoHandle

import java.io.File

object EpEditor {

    class OutputOption(val outPath: String) {
        fun setWidth(width: Int) {}

        fun setHeight(height: Int) {}
    }

    @JvmStatic
    fun exec(video: EpVideo, outputOption: OutputOption, listener: OnEditorListener) {
        try {
            File(video.videoPath!!).copyTo(File(outputOption.outPath), true)
        } catch (e: Exception) {
            return listener.onFailure()
        }
        listener.onSuccess()
    }
}
