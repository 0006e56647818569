/*
 * Exposes one app-wide MutableLiveData through a lazily created single instance, so main-tab
 * clicks posted to mainPage reach every observer.
 */
package com.ralrofen.common.manager

import androidx.lifecycle.MutableLiveData

/**
 * 管理主页tab点击的通知
 */
class MainTabClickNotification private constructor() {

    val mainPage = MutableLiveData<String>()

    companion object {
        fun getInstance(): MainTabClickNotification {
            return instance
        }

        @get:JvmName("instance")
        val instance: MainTabClickNotification by lazy {
            MainTabClickNotification()
        }
    }
}
