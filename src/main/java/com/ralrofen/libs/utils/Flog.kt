package com.ralrofen.libs.utils

import android.util.Log

/**
 * Log that writes only in debug builds (AppUtil.isDebug). Without a tag, "Flog" is used.
 */
object Flog {
    private const val TAG = "Flog"

    @JvmStatic
    fun v(msg: Any?) = v(TAG, msg)

    @JvmStatic
    fun v(tag: String, msg: Any?) {
        if (AppUtil.isDebug) Log.v(tag, msg.toString())
    }

    @JvmStatic
    fun d(msg: Any?) = d(TAG, msg)

    @JvmStatic
    fun d(tag: String, msg: Any?) {
        if (AppUtil.isDebug) Log.d(tag, msg.toString())
    }

    @JvmStatic
    fun i(msg: Any?) = i(TAG, msg)

    @JvmStatic
    fun i(tag: String, msg: Any?) {
        if (AppUtil.isDebug) Log.i(tag, msg.toString())
    }

    @JvmStatic
    fun e(msg: Any?) = e(TAG, msg)

    /** A Throwable is logged with its stack trace. */
    @JvmStatic
    fun e(tag: String, msg: Any?) {
        if (!AppUtil.isDebug) return
        if (msg is Throwable) Log.e(tag, msg.message, msg) else Log.e(tag, msg.toString())
    }

    @JvmStatic
    fun e(tag: String, msg: String?, t: Throwable?) {
        if (AppUtil.isDebug) Log.e(tag, msg, t)
    }
}
