// Stand-in for EpMedia's EpEditor (ffmpeg video editing; not served). Without ffmpeg no video is
// cut or scaled here, so exec writes nothing and answers onFailure.
package VideoHandle

object EpEditor {

    class OutputOption(val outPath: String) {
        fun setWidth(width: Int) {}

        fun setHeight(height: Int) {}
    }

    @JvmStatic
    fun exec(video: EpVideo, outputOption: OutputOption, listener: OnEditorListener) {
        listener.onFailure()
    }
}
