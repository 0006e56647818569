// Stand-in for GSYVideoPlayer's Exo2PlayerManager (gsyVideoPlayer-exo2, not served): a class to name only.
package tv.danmaku.ijk.media.exo2;

public class Exo2PlayerManager {
}
