package com.ralrofen.common.router.provider

import com.alibaba.android.arouter.launcher.ARouter

/**
 * Holds the module's IGoogleProvider found through ARouter; null when the module is not in the app.
 */
class GoogleProvider private constructor() {

    companion object {
        val instance by lazy { GoogleProvider() }
    }

    @JvmField
    val service: IGoogleProvider? = ARouter.getInstance().navigation(IGoogleProvider::class.java)
}
