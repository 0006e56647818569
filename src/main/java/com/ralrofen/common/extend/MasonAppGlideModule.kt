/*
 * Glide app module that sets the sizes of Glide's caches and pools and sends Glide URL loading
 * through a shared OkHttp client. Glide calls applyOptions while it builds its instance and calls
 * registerComponents afterwards. Modules declared in the manifest are not read.
 */
package com.ralrofen.common.extend

import android.content.Context
import com.bumptech.glide.Glide
import com.bumptech.glide.GlideBuilder
import com.bumptech.glide.Registry
import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.engine.bitmap_recycle.LruArrayPool
import com.bumptech.glide.load.engine.bitmap_recycle.LruBitmapPool
import com.bumptech.glide.load.engine.cache.ExternalPreferredCacheDiskCacheFactory
import com.bumptech.glide.load.engine.cache.LruResourceCache
import com.bumptech.glide.load.engine.cache.MemorySizeCalculator
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.module.AppGlideModule
import com.bumptech.glide.request.RequestOptions
import com.ralrofen.libs.BaseApplication
import com.ralrofen.libs.utils.Flog
import okhttp3.OkHttpClient
import java.io.InputStream
import java.util.concurrent.TimeUnit

@GlideModule
class MasonAppGlideModule : AppGlideModule() {

    /**
     * This is 100 MiB in bytes, the limit passed to the disk cache factory that prefers external
     * storage.
     */
    private val diskSize = 100 * 1024 * 1024 //100M
    /**
     * One eighth of the VM heap limit, used for both the memory cache and the bitmap pool, so
     * together they can reach a quarter of the heap. With a 256 MB limit, each gets 32 MB.
     */
    private val memorySize = (Runtime.getRuntime().maxMemory()).toInt() / 8

    override fun applyOptions(context: Context, builder: GlideBuilder) {
        /**
         * Glide 使用了 Options Pattern，你可以在不同的地方定制你 Glide 的选项来适应你的应用程序的使用。
         * 像Glide一样支持 option 有很多，比如 bitmapPool, memoryCache, diskCache,decodeFormat 等等。
         * 查看 GlideBuilder 的 builder.setBitmapPool
         */
        val maxMemory: Long = Runtime.getRuntime().maxMemory()
        // Logs the heap limit, total heap and free heap in MB, each found by dividing bytes by
        // 1024 twice.
        Flog.e("MasonAppGlideModule maxMemory:${maxMemory / 1024 / 1024}M\ntotal:${Runtime.getRuntime().totalMemory() / 1024 / 1024}M\n free:${Runtime.getRuntime().freeMemory() / 1024 / 1024}M")
        // Glide's own calculator is used only for the array pool size. The memory cache and the
        // bitmap pool are sized from memorySize instead.
        val calculator = MemorySizeCalculator.Builder(BaseApplication.gContext).build()
        val arrayPoolSize = calculator.arrayPoolSizeInBytes

        //硬盘缓存，优先使用外部存储
        builder.setDiskCache(ExternalPreferredCacheDiskCacheFactory(context, "cache", diskSize.toLong()))
        //Glide 支持高质量的位图,你可以使用你应用程序中的 android.graphics.Bitmap.Config 来配置默认的位图配置
        builder.setDefaultRequestOptions(RequestOptions().format(DecodeFormat.PREFER_ARGB_8888))
        builder.setMemoryCache(LruResourceCache(memorySize.toLong()))
        builder.setBitmapPool(LruBitmapPool(memorySize.toLong()))
        // The array pool gets half of the size the calculator works out.
        builder.setArrayPool(LruArrayPool(arrayPoolSize / 2))
    }

    /**
     *  替换掉 Glide 中用于处理 http 请求的模块，集成 okhttp
     */
    val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(60L, TimeUnit.SECONDS)
        .readTimeout(120L, TimeUnit.SECONDS)
        .writeTimeout(120L, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    /**
     * Replaces Glide's default loader for GlideUrl to InputStream with OkHttp. Image requests then
     * use the client's 60 s connect timeout, 120 s read and write timeouts, and retry on
     * connection failure.
     */
    override fun registerComponents(context: Context, glide: Glide, registry: Registry) {
        //替换掉 Glide 中用于处理 http 请求的模块，集成 okhttp
        registry.replace(GlideUrl::class.java, InputStream::class.java, OkHttpUrlLoader.Factory(client))
    }

    /**
     * Returning false skips the scan of the manifest for older Glide modules.
     */
    override fun isManifestParsingEnabled(): Boolean {
        return false
    }

}
