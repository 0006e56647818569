// Stand-in for EpMedia's EpVideo (ffmpeg video editing; not served): it takes the clip range that
// EpEditor's stand-in can't apply.
package VideoHandle

class EpVideo(val videoPath: String?) {

    fun clip(start: Float, duration: Float): EpVideo = this
}
