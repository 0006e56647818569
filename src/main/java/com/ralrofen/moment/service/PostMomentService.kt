/*
 * Runs each post as a background chain: upload the photo files, then post the moment, with
 * progress at 0, 50 and 100. Progress and state are written onto the same CacheMoment each time
 * and sent with UploadMomentEvent. A counter shared by every start request decides when the
 * service may stop. Several moments can be in flight at once, each with its own subscription
 * chain.
 */
package com.ralrofen.moment.service

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.google.gson.Gson
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.data.entity.TimeLineEntity
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.moment.entity.CacheMoment
import com.ralrofen.moment.event.UploadMomentEvent
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import java.io.File

/**
 * Posts the CacheMoment passed as "moment_cache" after its screen has closed: the photos are
 * uploaded first, then the moment (or poll) is posted with their attach ids. Each step posts an
 * UploadMomentEvent with the moment's progress and state, so the moment list can show it.
 */
class PostMomentService : Service() {

    /**
     * The number of moments started and not yet finished. Each started moment ends in exactly one
     * finishOne call, on success or on failure.
     */
    private var running = 0

    companion object {
        const val STATE_POSTING = 1
        const val STATE_SUCCESS = 2
        const val STATE_FAILED = 3
    }

    /**
     * Started only, never bound.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val moment = intent?.getSerializableExtra("moment_cache") as? CacheMoment
        if (moment == null) {
            // An intent without a moment stops the service only when nothing is in flight, so it
            // cannot cut short another moment's upload.
            if (running == 0) stopSelf()
            return START_NOT_STICKY
        }
        // Counted before any request starts, so a moment that finishes early cannot drop the count
        // to zero under this one.
        running++
        update(moment, 0, STATE_POSTING)
        // Paths that no longer point at a file are dropped silently; with three paths and one
        // deleted, two parts are uploaded.
        val files = moment.photoPath.map { File(it) }.filter { it.isFile }
        if (files.isEmpty()) {
            // With no photos the upload step is skipped and attachIds is sent empty.
            postTimeline(moment, "")
            return START_NOT_STICKY
        }
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
        files.forEach {
            // Every photo goes in the same form field "file", one part each.
            body.addFormDataPart("file", it.name, it.asRequestBody("multipart/form-data".toMediaTypeOrNull()))
        }
        ApiService.api.uploadFile(body.build().parts.toMutableList())
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber<MutableList<PhotoEntity>>(null, {
                update(moment, 50, STATE_POSTING)
                // The attach ids come back in the server's list order, joined with commas, e.g.
                // "a1,a2".
                postTimeline(moment, it.joinToString(",") { photo -> photo.attachId })
            }, {
                failed(moment, it.message)
            }))
        return START_NOT_STICKY
    }

    /**
     * A poll is sent as type 31 with its options and its length in seconds; any other moment
     * carries its text, attach ids and hashtag ids.
     */
    private fun postTimeline(moment: CacheMoment, attachIds: String) {
        // "tag" is always sent empty.
        val params = hashMapOf("content" to moment.content, "attachIds" to attachIds, "tag" to "")
        if (moment.momentTags.isNotEmpty()) params["attachHashtags"] = moment.momentTags.joinToString(",") { it.id }
        if (moment.pollOptions.isNotEmpty()) {
            params["type"] = TimeLineEntity.TYPE_POLL
            // The options are serialised to a JSON array.
            params["voteOptions"] = Gson().toJson(moment.pollOptions)
            params["voteEndTime"] = moment.pollDuration.toString()
        }
        ApiService.api.postTimeline(params)
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber<TimeLineEntity>(null, {
                update(moment, 100, STATE_SUCCESS)
                finishOne()
            }, {
                failed(moment, it.message)
            }))
    }

    private fun failed(moment: CacheMoment, message: String?) {
        // Progress stays at the step reached, 0 or 50, so the list can show where it stopped.
        update(moment, moment.progress, STATE_FAILED)
        ToastUtils.textToast(message)
        finishOne()
    }

    private fun update(moment: CacheMoment, progress: Int, state: Int) {
        moment.progress = progress
        moment.state = state
        EventBusHelper.post(UploadMomentEvent(moment))
    }

    private fun finishOne() {
        // Pre-decrement, then the check; "<= 0" also stops the service if the count has already
        // gone below zero.
        if (--running <= 0) stopSelf()
    }
}
