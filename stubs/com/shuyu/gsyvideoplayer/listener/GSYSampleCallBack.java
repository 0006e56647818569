// Stand-in for GSYVideoPlayer's GSYSampleCallBack (not served): the callbacks the app overrides.
package com.shuyu.gsyvideoplayer.listener;

public class GSYSampleCallBack {
    public void onPrepared(String url, Object... objects) { }

    public void onClickStartIcon(String url, Object... objects) { }
}
