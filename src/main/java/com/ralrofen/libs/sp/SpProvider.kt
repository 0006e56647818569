package com.ralrofen.libs.sp

import android.content.Context

/**
 * Holds the shared-preferences service a module registers for CompLibs.SpProviderRouter.PATH;
 * null while none is registered.
 */
class SpProvider private constructor() {

    interface SpService {
        fun initSharedPreferences(context: Context)
    }

    var service: SpService? = null

    companion object {
        private val sInstance by lazy { SpProvider() }

        fun getInstance(): SpProvider = sInstance
    }
}
