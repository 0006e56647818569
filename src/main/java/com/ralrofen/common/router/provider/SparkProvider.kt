package com.ralrofen.common.router.provider

import com.alibaba.android.arouter.launcher.ARouter

/**
 * Holds the module's ISparkProvider found through ARouter; null when the module is not in the app.
 */
class SparkProvider private constructor() {

    companion object {
        @get:JvmName("instance")
        val instance by lazy { SparkProvider() }
        fun getInstance() = instance
    }

    @JvmField
    val service: ISparkProvider? = ARouter.getInstance().navigation(ISparkProvider::class.java)
}
