/*
 * Base Application that stores itself and its base context in companion fields, so code without a
 * Context can reach them. It records the debug flag at attach time and clears Glide's memory cache
 * under memory pressure, but only in the main process. attachBaseContext runs before onCreate, so
 * gContext is set before instance is.
 */
package com.ralrofen.libs

import android.app.Application
import android.content.Context

import com.bumptech.glide.Glide
import com.ralrofen.libs.utils.AppUtil

import kotlin.jvm.JvmStatic

/**
 * application 基类
 */
open class BaseApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        gContext = base
        AppUtil.syncIsDebug(base)
    }

    override fun onLowMemory() {
        super.onLowMemory()
        if (AppUtil.isMainProcess()) {
            Glide.get(this).clearMemory()
        }
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        if (AppUtil.isMainProcess()) {
            when (level) {
                // Only the UI-hidden level clears the cache; every other trim level keeps it.
                TRIM_MEMORY_UI_HIDDEN -> Glide.get(this).clearMemory()
            }
        }
    }

    /*---------------------------------------------------- shared Data ---------------------------------------------*/


    companion object {
        private lateinit var instance: BaseApplication


        var showTokenInvalid = false//toke是否失效

        /**
         * Reading this before it is set throws, so callers that may run early should check
         * mAppContextIsInit or call initializeContext first.
         */
        @JvmStatic
        lateinit var gContext: Context
            private set

        fun getInstance(): BaseApplication {
            return instance
        }

        fun initializeContext() {
            // Fills gContext from the application only when attachBaseContext has not set it yet;
            // it needs onCreate to have set instance.
            if (!this::gContext.isInitialized) {
                gContext = getInstance().applicationContext
            }
        }

        fun mAppContextIsInit():Boolean {
            return this::gContext.isInitialized
        }
    }
}
