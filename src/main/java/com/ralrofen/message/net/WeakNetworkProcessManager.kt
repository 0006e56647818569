/*
 * Schedules a delayed follow-up on the main thread after a message of certain types is sent, and
 * lets callers drop all pending work. The handler, job and repository live in the companion
 * object, so every instance shares them. Calling onCleared on any instance therefore clears work
 * scheduled through all of them. Each follow-up is a Handler post that, when it fires, launches a
 * coroutine on the main dispatcher tied to the shared job.
 */
package com.ralrofen.message.net

import android.os.Handler
import android.os.Looper
import com.ralrofen.message.db.MessageRepository
import com.ralrofen.message.msgenum.MessageTypeIdEnum
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch

class WeakNetworkProcessManager {
    companion object {
        val instance by lazy { WeakNetworkProcessManager() }
        val m = MessageRepository.getInstance()

        val mJob: CompletableJob = Job()

        val handler = Handler(Looper.getMainLooper())
    }

    fun onCleared() {
        // cancelChildren leaves the parent job active, so monitors scheduled after this can still
        // launch under it.
        mJob.cancelChildren()
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * 发送消息成功 开启监听回调
     * @param localId String
     */
    fun sendMessageSuccessMonitor(localId: String, typeId: Int) {
        // Only text, image, voice and the three sticker types get a monitor; any other type id
        // returns without scheduling anything.
        if (typeId == MessageTypeIdEnum.TEXT.value || typeId == MessageTypeIdEnum.IMAGE.value || typeId == MessageTypeIdEnum.VOICE.value
            || typeId == MessageTypeIdEnum.MESSAGE_TYPE_STICKER_CUSTOM.value
            || typeId == MessageTypeIdEnum.MESSAGE_TYPE_STICKER_ICON.value
            || typeId == MessageTypeIdEnum.MESSAGE_TYPE_STICKER_ANIM.value) {
            val runnable1 = Runnable {
                CoroutineScope(Dispatchers.Main + mJob).launch {
                }
            }
            // 1000 * 60 ms means the runnable fires one minute after the send succeeded, unless
            // onCleared removes it first.
            handler.postDelayed(runnable1, 1000 * 60)
        }
    }
}
