/*
 * Holds lazily filled lists of wink types, user and photo report options, and block reasons, plus
 * a sensitive-word replacement map, behind one lazily created instance. When a list getter finds
 * its list empty, it fills it on read. Winks and block reasons come from a SharedPreferences JSON
 * cache if one exists, otherwise from a bundled asset file; report lists come straight from
 * assets. The request methods fetch the same data over the network and deliver results tied to the
 * given LifecycleOwner. Each then replaces the in-memory field, writes the SharedPreferences
 * cache, or both. Empty responses change nothing.
 */
package com.ralrofen.common.manager

import androidx.lifecycle.LifecycleOwner
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.ralrofen.common.R
import com.ralrofen.common.data.config.BlockReasonsEntity
import com.ralrofen.common.data.config.ReportItemEntity
import com.ralrofen.common.data.config.ReportListEntity
import com.ralrofen.common.data.config.WinkEntity
import com.ralrofen.common.data.config.WinkEntityList
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.libs.BaseApplication
import com.ralrofen.libs.extend.boolean__4
import com.ralrofen.libs.utils.json.JsonUtil
import java.io.BufferedReader
import java.io.InputStreamReader

/**
 * 管理和Wink.Report、屏蔽原因等配置接口和缓存
 */
class ItemsCacheManager private constructor() {
    /**
     * Backing value for winkItems. Reads go through getField, so an empty list is swapped for the
     * cached or asset copy on each read without being stored back.
     */
    private var wink: WinkEntityList = WinkEntityList()
        get() = getField(field)

    // 举报选项
    var reportItems: MutableList<ReportItemEntity> = mutableListOf()
        get() {
            // Fills from the first report group only, and only while empty; requestReportItems can
            // later replace the list with server data.
            field.takeIf { it.isEmpty() }?.apply { addAll(reportList[0].items) }
            return field
        }

    /**
     * While this is empty, every read parses report_items.json from assets again, because
     * getReportNative's result is not assigned to the field.
     */
    private var reportList: MutableList<ReportListEntity> = mutableListOf()
        get() = getReportNative(field)

    //举报图片
    var reportPhotoItems: MutableList<ReportItemEntity> = mutableListOf()
        get() {
            // Same pattern as reportItems, but backed by reportPhotoList, which falls back to the
            // same report_items.json asset.
            field.takeIf { it.isEmpty() }?.apply { addAll(reportPhotoList[0].items) }
            return field
        }

    private var reportPhotoList: MutableList<ReportListEntity> = mutableListOf()
        get() = getReportNative(field)

    // 屏蔽原因
    var blockReasons: MutableList<BlockReasonsEntity> = mutableListOf()
        get() {
            // Unlike the report lists, the fallback is stored in the field, so the cache or asset
            // is read only until a non-empty list is obtained.
            field.takeIf { it.isEmpty() }?.apply { field = blockNative.toMutableList() }
            return field
        }

    var winkItems: MutableList<WinkEntity> = mutableListOf()
        get() {
            field.takeIf { it.isEmpty() }?.apply {
                // Entries with isCustomType equal to 1 are left out; three wink types with one
                // custom type give two items.
                wink.winkTypes.filterNot { it.isCustomType == 1 }.forEach { field.add(it) }
            }
            return field
        }
    // 敏感词替换
    var replaceWords : Map<String,String> = HashMap()

    /**
     * Returns the argument unchanged when it already has wink types. Otherwise it prefers the JSON
     * saved under TYPE_WINK by requestWink and falls back to the bundled wink_items.json.
     */
    private fun getField(wink: WinkEntityList): WinkEntityList =
        wink.takeIf { it.winkTypes.isEmpty() }?.let {
            SharedPreferenceUtil.get(TYPE_WINK, "").takeIf { cache -> cache.isNotEmpty() }
                ?.let { JsonUtil.fromJson<WinkEntityList>(it, WinkEntityList::class.java) }
                ?: JsonUtil.fromJson(getAssetsString("wink_items.json"), WinkEntityList::class.java)

        } ?: wink

    private fun getReportNative(report: MutableList<ReportListEntity>): MutableList<ReportListEntity> =
        report.takeIf { it.isNotEmpty() } ?: Gson().fromJson(
            getAssetsString("report_items.json"), object : TypeToken<MutableList<ReportListEntity>>() {}.type
        )

    /**
     * Recomputed on every read: the JSON saved by requestBlockReasons wins over the bundled
     * block_reasons.json asset.
     */
    private val blockNative: List<BlockReasonsEntity>
        get() = SharedPreferenceUtil.get(TYPE_BLOCK, "").takeIf { it.isNotEmpty() }?.let {
            JsonUtil.fromJson<List<BlockReasonsEntity>>(it, object : TypeToken<List<BlockReasonsEntity>>() {}.type)!!
        }
            ?: JsonUtil.fromJson<List<BlockReasonsEntity>>(getAssetsString("block_reasons.json"), object : TypeToken<List<BlockReasonsEntity>>() {}.type)!!

    private fun getAssetsString(fileName: String): String {
        val stringBuilder = StringBuilder()
        // Each line gets a trailing newline, so the text always ends with one. The nested use
        // blocks close reader and stream even if reading throws.
        BaseApplication.gContext.assets.open(fileName).use { inputStream ->
            InputStreamReader(inputStream).use { inputStreamReader ->
                BufferedReader(inputStreamReader).use { bufferReader ->
                    var line: String?
                    while (bufferReader.readLine().also { line = it } != null) {
                        stringBuilder.append(line).append('\n')
                    }
                }
            }
        }
        return stringBuilder.toString()
    }

    fun requestWink(owner: LifecycleOwner) {
        // A fresh wrapper is built so the response is saved in the same shape that getField parses
        // back.
        val winkList = WinkEntityList()
        ApiService.api.getWinkItems().compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(owner, {
                it.takeIf { it.isNotEmpty() }?.apply {
                    winkList.winkTypes = toMutableList()
                    winkList.isBinary = false
                    // Only the cache is written here; the in-memory wink field is untouched and
                    // picks the data up only when it is next read while empty.
                    SharedPreferenceUtil.put(TYPE_WINK, JsonUtil.toJson(winkList))
                }
            }, { }, { }))
    }

    fun requestReportItems(owner: LifecycleOwner) {
        ApiService.api.getReportItems().compose(RxUtil.ioMain()).subscribe(HttpResultSubscriber(owner, {
            it.takeIf { it.isNotEmpty() }?.apply {
                // Replaces the group list and sets the visible items to the first group's items.
                // Nothing is saved to SharedPreferences, so a new process falls back to assets.
                reportList = toMutableList()
                reportItems = this[0].items
            }
        }, { }, { }))
    }

    //获取上传图片举报选项
    fun requestReportPhotoItems(owner: LifecycleOwner) {
        // Passes "5" to the same endpoint that requestReportItems uses; the results go to the
        // photo report fields.
        ApiService.api.getReportItems("5").compose(RxUtil.ioMain()).subscribe(HttpResultSubscriber(owner, {
            it.takeIf { it.isNotEmpty() }?.apply {
                reportPhotoList = toMutableList()
                reportPhotoItems = this[0].items
            }
        }, { }, { }))
    }

    fun requestBlockReasons(owner: LifecycleOwner) {
        ApiService.api.getBlockReasons().compose(RxUtil.ioMain()).subscribe(HttpResultSubscriber(owner, {
            it.takeIf { it.isNotEmpty() }?.apply {
                blockReasons = toMutableList()
                // Stores the response in memory and under TYPE_BLOCK, which blockNative reads when
                // the field is empty.
                SharedPreferenceUtil.put(TYPE_BLOCK, JsonUtil.toJson(it))
            }
        }, { }, { }))
    }

    fun requestReplaceWord(owner: LifecycleOwner){
        //屏蔽敏感化/替换问题 不处理
        if (!R.bool.app_need_pass_sugar_wording.boolean__4()) return
        //缓存
        val words = SharedPreferenceUtil.get(TYPE_REPLACE_WORDS, "")
        // The cached map is applied before the request, so replaceWords is usable even if the call
        // fails. replaceWords.javaClass, the current map's runtime class, is passed as the target
        // class.
        if (words.isNotEmpty()) replaceWords = JsonUtil.fromJson(words,replaceWords.javaClass)
        //接口
        ApiService.api.getReplaceWords().compose(RxUtil.ioMain()).subscribe(HttpResultSubscriber(owner, { list ->
            try {
                // The response is converted to a string and parsed as a map. A parse failure is
                // swallowed, which keeps the cached map.
                replaceWords = JsonUtil.fromJson(list.toString(),replaceWords.javaClass)
                SharedPreferenceUtil.put(TYPE_REPLACE_WORDS, JsonUtil.toJson(replaceWords))
            }catch (_:Exception){}
        },{

        }))
    }

    companion object {
        private const val TYPE_WINK = "wink_items.json"
        private const val TYPE_REPORT = "report_items.json"
        private const val TYPE_BLOCK = "block_reasons.json"
        private const val TYPE_REPLACE_WORDS = "type_replace_words"

        fun getInstance(): ItemsCacheManager {
            return instance
        }

        /**
         * The lazy delegate creates the single instance on first access. Java callers get an
         * instance() getter next to getInstance(), and both return the same object.
         */
        @get:JvmName("instance")
        val instance: ItemsCacheManager by lazy {
            ItemsCacheManager()
        }
    }
}
