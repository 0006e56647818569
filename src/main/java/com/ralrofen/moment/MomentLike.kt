package com.ralrofen.moment

import com.ralrofen.common.data.entity.TimeLineEntity
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.moment.event.MomentStateEvent

/**
 * Likes (true) or unlikes (false) the moment. liked and likedCnt change at once and action 1001
 * is posted, so every list showing the moment redraws; a failed request puts them back.
 */
fun TimeLineEntity.likeMoment(like: Boolean) {
    val entity = this
    setLiked(entity, like)
    val request = if (like) ApiService.api.likeTimeline(timelineId) else ApiService.api.cancelLikeTimeline(timelineId)
    request.compose(RxUtil.ioMain())
        .subscribe(HttpResultSubscriber(null, {}, {
            setLiked(entity, !like)
        }))
}

@JvmName("likeMomentOf")
fun likeMoment(entity: TimeLineEntity, like: Boolean) = entity.likeMoment(like)

private fun setLiked(entity: TimeLineEntity, like: Boolean) {
    if ((entity.liked == 1) == like) return
    entity.liked = if (like) 1 else 0
    entity.likedCnt = (entity.likedCnt + if (like) 1 else -1).coerceAtLeast(0)
    EventBusHelper.post(MomentStateEvent(entity, 1001))
}
