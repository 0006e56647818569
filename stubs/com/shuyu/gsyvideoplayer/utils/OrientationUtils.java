// Stand-in for GSYVideoPlayer's OrientationUtils (not served): no rotation handling.
package com.shuyu.gsyvideoplayer.utils;

public class OrientationUtils {
    public int backToProtVideo() { return 0; }

    public void setEnable(boolean enable) { }

    public void releaseListener() { }
}
