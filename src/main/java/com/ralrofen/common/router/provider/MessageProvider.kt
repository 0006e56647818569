package com.ralrofen.common.router.provider

import com.alibaba.android.arouter.launcher.ARouter

/**
 * Holds the module's IMessageProvider found through ARouter; null when the module is not in the app.
 */
class MessageProvider private constructor() {

    companion object {
        @get:JvmName("instance")
        val instance by lazy { MessageProvider() }
        fun getInstance() = instance
    }

    @JvmField
    val service: IMessageProvider? = ARouter.getInstance().navigation(IMessageProvider::class.java)
}
