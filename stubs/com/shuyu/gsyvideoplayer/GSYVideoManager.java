// Stand-in for GSYVideoPlayer's GSYVideoManager (not served): nothing plays, so nothing to pause or release.
package com.shuyu.gsyvideoplayer;

import android.content.Context;

public class GSYVideoManager {
    private static final GSYVideoManager INSTANCE = new GSYVideoManager();
    private int playPosition = -1;
    private String playTag = "";

    public static GSYVideoManager instance() { return INSTANCE; }

    public int getPlayPosition() { return playPosition; }

    public String getPlayTag() { return playTag; }

    public static void onPause() { }

    public static void onResume(boolean seek) { }

    public static void releaseAllVideos() { INSTANCE.playPosition = -1; INSTANCE.playTag = ""; }

    public static boolean backFromWindowFull(Context context) { return false; }
}
