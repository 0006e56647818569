/*
 * Stores each Serializable value in its own file under a "CacheManager" folder of the app's cache
 * directory, with an expiry time in ms written before the value. put writes both, get reads the
 * time first and deletes the file when it has passed or cannot be read, and remove deletes the
 * file. Every file access locks the one shared instance.
 */
package com.ralrofen.libs.cache

import android.content.Context
import com.ralrofen.libs.BaseApplication
import com.ralrofen.libs.extend.md5
import java.io.File
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.Serializable

/**
 * Disk cache of Serializable values, one file per key in the app's cache dir. A value put with a
 * saveTime (seconds) is gone once that time has passed; -1 keeps it until removed.
 */
class CacheManager private constructor() {
    private var dir: File? = null

    fun init(context: Context) {
        dir = File(context.cacheDir, "CacheManager").apply { mkdirs() }
    }

    private fun fileOf(key: String): File {
        // When init was never called, the folder is set up from the application context here
        // instead.
        val root = dir ?: File(BaseApplication.gContext.cacheDir, "CacheManager").also { dir = it }
        root.mkdirs()
        return File(root, key.md5())
    }

    fun put(key: String, value: Serializable?, saveTime: Int = -1) {
        if (value == null) {
            remove(key)
            return
        }
        // A saveTime of 60 put at 1_000_000 ms stores 1_060_000; any negative saveTime stores -1,
        // which get never treats as expired.
        val expireAt = if (saveTime < 0) -1L else System.currentTimeMillis() + saveTime * 1000L
        synchronized(this) {
            ObjectOutputStream(fileOf(key).outputStream()).use {
                it.writeLong(expireAt)
                it.writeObject(value)
            }
        }
    }

    operator fun get(key: String): Any? = synchronized(this) {
        val file = fileOf(key)
        if (!file.exists()) return null
        try {
            ObjectInputStream(file.inputStream()).use {
                val expireAt = it.readLong()
                // Expired means 0 <= expireAt < now, so -1 always passes; a stored time in the
                // past yields null without reading the value.
                if (expireAt in 0 until System.currentTimeMillis()) null else it.readObject()
            }.also { if (it == null) file.delete() }
        } catch (e: Exception) {
            // A file that cannot be read back, such as a broken or incompatible one, is deleted
            // and reads as absent.
            file.delete()
            null
        }
    }

    fun remove(key: String) {
        synchronized(this) { fileOf(key).delete() }
    }

    companion object {
        /**
         * Without this name the property's getter would compile to getInstance() and clash with
         * the function below.
         */
        @get:JvmName("instanceValue")
        val instance: CacheManager by lazy { CacheManager() }

        fun getInstance(): CacheManager = instance
    }
}
