/*
 * Fetches the launch advertisement list and caches only the entries that can be shown without
 * further downloads. Entries with dynamic_json count as ready at once; the rest get their image
 * fetched as a File by Glide, and each FileTarget adds its entry to a list shared across the
 * response. Whichever step brings that list up to the response size serializes the ready entries
 * to JSON and stores them in CacheManager, while an empty response stores an empty string.
 * getMemberCount separately saves a member count to shared preferences.
 */
package com.ralrofen.common.manager

import android.annotation.SuppressLint
import android.graphics.drawable.Drawable
import android.text.TextUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.ralrofen.common.data.entity.OpenAppAdvertisementEntity
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.cache.CacheManager
import com.ralrofen.libs.utils.json.JsonUtil
import java.io.File

class OpenAppAdvertisementManager {

    companion object {
        const val KEY_AD_ = "video"

        const val OPEN_IN_APP_PAGE_VIDEO = "video"
        const val OPEN_IN_APP_PAGE_BLOG = "blog"
        const val OPEN_IN_APP_PAGE_MOMENT = "timeline"
        const val OPEN_IN_APP_PAGE_CHATROOM = "chatroom"//聊天室
        const val OPEN_IN_APP_PAGE_TOPIC_CHATROOM = "topic_chatroom"//话题聊天室
        const val OPEN_IN_APP_PAGE_ANONYMOUS_CHATROOM = "anonymous_chatroom"//聊天室
        const val OPEN_IN_APP_PAGE_LADIES_ONLY_CHATROOM = "ladies_only_chatroom"//聊天室
        const val OPEN_IN_APP_PAGE_APP_CENTER = "app_center"
        const val OPEN_IN_APP_PAGE_DATING_GALLERY = "dating_gallery"

        val instance: OpenAppAdvertisementManager by lazy { OpenAppAdvertisementManager() }

        /**
         * Keeps entries that have dynamic content or a local file path; for example, an entry
         * whose image download failed and that has neither is dropped from the cached JSON.
         */
        private fun readyAds(ads: List<OpenAppAdvertisementEntity>) =
            ads.filter { !TextUtils.isEmpty(it.dynamic_json) || !TextUtils.isEmpty(it.fileprovider1) }
    }

    @SuppressLint("CheckResult")
    fun getOpenAppAdvertisement(activity: BaseActivity) {
        ApiService.api.getOpenAppAdvertisement()
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(activity, { list ->
                if (list.isNotEmpty()) {
                    // This list is shared by every FileTarget started for this response. The cache
                    // is written only when its size equals the response size, so an entry whose
                    // download has not finished keeps the cache unwritten.
                    var advertisementList = mutableListOf<OpenAppAdvertisementEntity>()
                    list.forEach {
                        if (TextUtils.isEmpty(it.dynamic_json)) {//无动态素材，先下载图片
                            // Glide downloads image_url into its own disk cache and hands the file
                            // to FileTarget; the entry is counted only when that callback runs,
                            // not in this loop.
                            Glide.with(activity).asFile().load(it.image_url)
                                .into(FileTarget(advertisementList, it, list))
                        } else {
                            // The contains check stops an entry from being counted twice toward
                            // the size match.
                            if (!advertisementList.contains(it)) {
                                advertisementList.add(it)
                            }
                            // Example: a response of three entries, two with dynamic_json, reaches
                            // size 2 here, and the write happens only when the third entry's
                            // download callback adds it.
                            if (advertisementList.size == list.size) {
                                CacheManager.getInstance()
                                    .put("key_open_app_advertisement", JsonUtil.toJson(readyAds(advertisementList))!!)
                            }
                        }
                    }
                } else {
                    CacheManager.getInstance().put("key_open_app_advertisement", "")
                }
            }, {}))
    }

    private class FileTarget(
        val advertisementList: MutableList<OpenAppAdvertisementEntity>,
        val advertisementEntity: OpenAppAdvertisementEntity,
        val list: List<OpenAppAdvertisementEntity>
    ) :
        CustomTarget<File>() {
        override fun onResourceReady(resource: File, transition: Transition<in File>?) {
            if (resource.absolutePath == null) return
            // Setting the path is what lets readyAds keep this entry and puts the local path into
            // the cached JSON.
            advertisementEntity.fileprovider1 = resource.absolutePath
            if (!advertisementList.contains(advertisementEntity)) {
                advertisementList.add(advertisementEntity)
            }
            if (advertisementList.size == list.size) {
                CacheManager.getInstance().put("key_open_app_advertisement", JsonUtil.toJson(readyAds(advertisementList))!!)
            }
        }

        override fun onLoadFailed(errorDrawable: Drawable?) {
            // A failed download still counts toward the size match; the entry is left out of the cache.
            if (!advertisementList.contains(advertisementEntity)) {
                advertisementList.add(advertisementEntity)
            }
            if (advertisementList.size == list.size) {
                CacheManager.getInstance().put("key_open_app_advertisement", JsonUtil.toJson(readyAds(advertisementList))!!)
            }
        }

        override fun onLoadCleared(placeholder: Drawable?) {
        }
    }

    /**
     * Passes no lifecycle owner and no failure callback; only a successful response writes
     * KEY_APP_MEMBER_COUNT.
     */
    @SuppressLint("CheckResult")
    fun getMemberCount() {
        ApiService.api.getMemberCounter()
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(null, {
                SharedPreferenceUtil.put("KEY_APP_MEMBER_COUNT", it.memberCount)
            }))
    }
}
