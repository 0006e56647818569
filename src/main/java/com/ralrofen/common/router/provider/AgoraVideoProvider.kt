package com.ralrofen.common.router.provider

import com.alibaba.android.arouter.launcher.ARouter

/**
 * Holds the module's IVideoProvider found through ARouter; null when the module is not in the app.
 */
class AgoraVideoProvider private constructor() {

    companion object {
        val instance by lazy { AgoraVideoProvider() }
    }

    @JvmField
    val service: IVideoProvider? = ARouter.getInstance().build("/agora/videoProvider").navigation() as? IVideoProvider
}
