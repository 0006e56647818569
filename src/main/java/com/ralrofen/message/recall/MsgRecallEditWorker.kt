package com.ralrofen.message.recall

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters

/**
 * Drops a recalled message from the edit cache once its edit window has passed.
 */
class MsgRecallEditWorker(
    context: Context,
    params: WorkerParameters
) : Worker(context, params) {

    override fun doWork(): Result {
        // Key must match MsgRecallEditHelper.KEY_MSG_ID. A missing id removes nothing and still
        // reports success.
        val msgId = inputData.getString("recallMsgId")
        msgId?.let { MsgRecallEditHelper.recallMsgEditMap.remove(it)}
        return Result.success()
    }
}
