package com.ralrofen.common.router.provider

import com.alibaba.android.arouter.launcher.ARouter
import com.ralrofen.common.router.CompVideo

/**
 * Holds the module's IVideoProvider found through ARouter; null when the module is not in the app.
 */
class VideoProvider private constructor() {

    companion object {
        val instance by lazy { VideoProvider() }
    }

    @JvmField
    val service: IVideoProvider? = ARouter.getInstance().build(CompVideo.Provider.PATH).navigation() as? IVideoProvider
}
