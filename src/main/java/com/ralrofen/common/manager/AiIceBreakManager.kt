/*
 * Supplies AI ice-break lists per target user id, fetching them from the API and keeping up to 100
 * of them in CacheManager, scoped to the logged-in account. Reads go through
 * getCacheAiIceBreakByUserId and writes through putCacheAiIceBreak. Both reload an index set of
 * cached ids from storage into cacheUserIds while holding the manager's monitor, so a read and a
 * background write never interleave. Each successful request hands its list to the caller first
 * and then stores it.
 */
package com.ralrofen.common.manager

import androidx.lifecycle.LifecycleOwner
import com.ralrofen.common.data.entity.AiIceBrokenEntity
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.libs.cache.CacheManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class AiIceBreakManager private constructor() {

    fun getAiIceBreakList(
        owner: LifecycleOwner? = null,
        userId: String,
        isRefresh: Boolean = true,
        successUnit: (MutableList<AiIceBrokenEntity>) -> Unit = {}
    ) {
        // isRefresh true always hits the network. false serves a copy of the cached list and only
        // requests on a cache miss or when no user is logged in.
        if (isRefresh) {
            requestAiIceBreakList(owner, userId, successUnit)
        } else {
            getCacheAiIceBreakByUserId(userId)?.apply {
                successUnit.invoke(toMutableList())
            } ?: requestAiIceBreakList(owner, userId, successUnit)
        }
    }

    private fun requestAiIceBreakList(
        owner: LifecycleOwner? = null,
        userId: String,
        successUnit: (MutableList<AiIceBrokenEntity>) -> Unit = {}
    ) {
        ApiService.api.getAiIceBreakingList(userId)
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(owner, {
                successUnit.invoke(it)
                // The cache write is launched on an IO coroutine, so a read right after this
                // callback may still miss. The error handler is empty, so on failure successUnit
                // is never called.
                putCacheAiIceBreak(userId, it.toMutableList() as ArrayList<AiIceBrokenEntity>)
            }, {}))
    }

    /**
     * In-memory mirror of the stored index. It is replaced from storage at the start of every read
     * and write, so it is not a source of truth on its own.
     */
    private var cacheUserIds: HashSet<String> = HashSet()

    @Synchronized
    private fun getCacheAiIceBreakByUserId(userId: String): ArrayList<AiIceBrokenEntity>? {
        if (UserManager.instance.getUser() == null) return null
        ((CacheManager.instance.get(getCacheIdsKey()) as? HashSet<String>) ?: HashSet()).apply {
            cacheUserIds = this
        }
        val cacheUserId = cacheUserIds.find { it == userId }
        return if (cacheUserId == null) {
            null
        } else {
            val cacheList =
                CacheManager.instance.get(getCacheIceBreakListKey(cacheUserId)) as? ArrayList<AiIceBrokenEntity>
            // An index entry whose list is gone is dropped and the index is saved again, so the
            // next lookup returns null without a list read.
            if (cacheList == null) {
                cacheUserIds.remove(cacheUserId)
                CacheManager.instance.put(getCacheIdsKey(), cacheUserIds)
            }
            cacheList
        }
    }

    private fun putCacheAiIceBreak(userId: String, iceBreakList: ArrayList<AiIceBrokenEntity>) {
        if (UserManager.instance.getUser() == null) return
        CoroutineScope(Dispatchers.IO).launch { synchronized(this@AiIceBreakManager) {
            ((CacheManager.instance.get(getCacheIdsKey()) as? HashSet<String>) ?: HashSet()).apply {
                cacheUserIds = this
            }
            cacheUserIds.add(userId)
            CacheManager.instance.put(getCacheIceBreakListKey(userId), iceBreakList)
            CacheManager.instance.put(getCacheIdsKey(), cacheUserIds)
            // Eviction removes the first size minus 100 ids in the set's iteration order, together
            // with their lists. For example, 101 ids remove one and leave 100.
            if (cacheUserIds.size > MAX_CACHE_ICE_BREAK_SIZE) {
                val temp = ArrayList(cacheUserIds)
                val removeList =
                    temp.subList(0, temp.size - MAX_CACHE_ICE_BREAK_SIZE)
                val delIt = cacheUserIds.iterator()
                while (delIt.hasNext()) {
                    val next = delIt.next()
                    if (removeList.contains(next)) {
                        CacheManager.instance.remove(getCacheIceBreakListKey(next))
                        delIt.remove()
                    }
                }
                CacheManager.instance.put(getCacheIdsKey(), cacheUserIds)
            }
        } }
    }

    private fun getCacheIdsKey(): String {
        // Keys embed the logged-in user's id, so different accounts keep separate index and list
        // entries.
        return "${KEY_CACHE_ICE_BREAK_IDS}${UserManager.instance.getUser()?.userId}"
    }

    private fun getCacheIceBreakListKey(userId: String): String {
        return "${KEY_CACHE_ICE_BREAK_LIST}${UserManager.instance.getUser()?.userId}_$userId"
    }

    companion object {
        @get:JvmName("instance")
        val instance by lazy { AiIceBreakManager() }
        fun getInstance() = instance

        private const val MAX_CACHE_ICE_BREAK_SIZE = 100

        /**
         * cache key
         */
        private const val KEY_CACHE_ICE_BREAK_IDS = "key_cache_ice_break_ids_"
        private const val KEY_CACHE_ICE_BREAK_LIST = "key_cache_ice_break_list_"

    }
}
