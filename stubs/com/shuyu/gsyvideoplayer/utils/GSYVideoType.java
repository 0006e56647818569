// Stand-in for GSYVideoPlayer's GSYVideoType (not served): the render type, always TEXTURE.
package com.shuyu.gsyvideoplayer.utils;

public class GSYVideoType {
    public static final int TEXTURE = 0;
    public static final int SUFRACE = 1;

    public static int getRenderType() { return TEXTURE; }
}
