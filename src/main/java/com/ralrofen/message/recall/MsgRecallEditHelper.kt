/*
 * Keeps a process-wide map from message id to recalled text and reply messages, so their original
 * content can be looked up later. The map is mirrored into shared preferences as JSON, and a
 * WorkManager job is scheduled to drop each entry after the edit window. initialize() restores the
 * stored map before lookups. addCanEditRecallMsg stamps, stores, persists and schedules, in that
 * order.
 */
package com.ralrofen.message.recall

import androidx.work.Data
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import com.google.gson.reflect.TypeToken
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.libs.BaseApplication
import com.ralrofen.libs.extend.isLikelyJson
import com.ralrofen.libs.utils.Flog
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.message.entity.ChatMessageViewEntity
import com.ralrofen.message.msgenum.MessageTypeIdEnum
import java.util.concurrent.TimeUnit

class MsgRecallEditHelper {

    companion object {
        const val KEY_MSG_ID = "recallMsgId"
        /**
         * WorkManager reads this with TimeUnit.MINUTES, so the value is only meaningful as
         * minutes.
         */
        const val RECALL_MSG_COUNT_DOWN_TIME_QUOTA: Long = 5 // 5 minutes

        private val instanceHolder = lazy { MsgRecallEditHelper() }

        /**
         * Renames the Java getter to instance(), which avoids a JVM signature clash with the
         * explicit getInstance() below.
         */
        @get:JvmName("instance")
        val instance: MsgRecallEditHelper
            get() = instanceHolder.value
        fun getInstance() = instance

        /**
         * Shared with MsgRecallEditWorker, which removes entries by the same message id.
         */
        val recallMsgEditMap: MutableMap<String, ChatMessageViewEntity> = mutableMapOf()
    }


    /**
     * Set only after a successful load, so stored text failing isLikelyJson leaves it false and
     * initialize() tries again.
     */
    private var hasLoadSpData = false

    fun initialize() {
        if (hasLoadSpData) return
        loadRecallMsgEdit()
    }

    /**
     * @description Cache only text and reply messages to buffer
     * @param item chat message
     */
    fun addCanEditRecallMsg(item: ChatMessageViewEntity) {
        val msgType = item.webSocketData?.typeId ?: item.messageType
        if (msgType != MessageTypeIdEnum.TEXT.value && msgType != MessageTypeIdEnum.MESSAGE_TYPE_REPLY.value) {
            return
        }

        AnalysisHelper.logEvent("Unsend_Text_Message_Click")

        // This id is both the map key and the worker input, so the worker removes exactly this
        // entry; a repeated id overwrites the entry and enqueues another worker.
        val msgId = item.webSocketData?.messageId ?: item.historyId
        // Stamped before saving, so the persisted copy carries the recall time.
        item.recallOpTime = System.currentTimeMillis()

        recallMsgEditMap[msgId] = item
        saveRecallMsgEdit()
        scheduleDeleteRecallMsgWorker(msgId)
    }

    fun getRecallMsgOriginItem(msgId: String): ChatMessageViewEntity? = when {
        recallMsgEditMap.containsKey(msgId) -> recallMsgEditMap[msgId]
        else -> null
    }

    private fun saveRecallMsgEdit() {
        SharedPreferenceUtil.put(
            "key_sp_recall_(user_id)",
            JsonUtil.toJson(recallMsgEditMap)
        )
    }

    private fun loadRecallMsgEdit() {
        // The "{}" default yields an empty map on first run.
        val json = SharedPreferenceUtil.get("key_sp_recall_(user_id)", "{}")
        if (json.isLikelyJson()) {
            val type = object : TypeToken<Map<String, ChatMessageViewEntity>>() {}.type
            val data: Map<String, ChatMessageViewEntity> = JsonUtil.fromJson(json, type)
            // Merges into entries already in memory; stored entries replace any with the same id.
            recallMsgEditMap.putAll(data)
            hasLoadSpData = true
        }
    }

    private fun scheduleDeleteRecallMsgWorker(msgId: String) {
        // Without an app context no removal job is queued, and the entry stays in the map.
        if (!BaseApplication.mAppContextIsInit()) return

        try {
            val workManager = WorkManager.getInstance(BaseApplication.gContext)
            val data = Data.Builder()
                .putString(KEY_MSG_ID, msgId)
                .build()
            val workRequest = OneTimeWorkRequestBuilder<MsgRecallEditWorker>()
                .setInitialDelay(RECALL_MSG_COUNT_DOWN_TIME_QUOTA, TimeUnit.MINUTES)
                .setInputData(data)
                .build()
            workManager.enqueue(workRequest)
        } catch (e: Exception) {
            Flog.e(e.message)
        }
    }
}
