package com.ralrofen.common.manager

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import com.ralrofen.common.data.entity.BadgeEntity
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.notification.PushEnum
import com.ralrofen.common.notification.PushGroupEnum

class BadgeManager private constructor() {

  companion object {

    const val TYPE_ALL = "all"

    const val TYPE_I_HAVE_ACCESS = "ihaveaccess"

    const val TYPE_LIKED_ME = "likedme"

    const val TYPE_MATCHED = "matched"

    const val TYPE_NEW_DRIFT_COUNT = "newDriftCount"

    const val TYPE_NEW_JOIN_TOPIC_ROOM = "newJoinTopicRoom"

    //聊天
    const val TYPE_NEW_MESSAGE = "type_new_message"

    const val TYPE_NEW_MY_TOPIC_ROOM = "newMyTopicRoom"

    const val TYPE_NEW_REQUEST = "newrequest"

    const val TYPE_NEW_REQUEST_PRIVATE_PHOTO = "type_new_request_private_photo"

    const val TYPE_NEW_REQUEST_PUBLIC_PHOTO = "type_new_request_public_photo"
    const val TYPE_SITE_NOTIFICATION = "SiteNotification"

    const val TYPE_VISITED_ME = "visitedme"

    @get:JvmName("instance")
    val instance: BadgeManager by lazy { BadgeManager() }
    fun getInstance() = instance
  }

  private var _badgeEntity = BadgeEntity()
  private var _badgeLiveData = MutableLiveData(_badgeEntity)

  private val unReadCountLiveData = MutableLiveData<Int>()

  // 合并未读通知数与 badge 数据
  private val mediatorBadgeLiveData = MediatorLiveData<BadgeEntity>().apply {

    // Mutates the current badge object in place, so observers receive the same instance with only
    // unReadCount changed.
    addSource(unReadCountLiveData) {
      val badgeValue = _badgeLiveData.value ?: BadgeEntity(0)
      badgeValue.unReadCount = it
      value = badgeValue
    }

    // The emitted entity's unReadCount always comes from unReadCountLiveData (0 before the first
    // count arrives), replacing any value set on the badge itself.
    addSource(_badgeLiveData) { badge ->
      val unReadCount = unReadCountLiveData.value ?: 0
      badge.unReadCount = unReadCount
      value = badge
    }

  }
  val badgeLiveData = mediatorBadgeLiveData

  /** 运行过程中不止更新一次数据 防止重复请求*/
  private var lastRefreshTime = 0L
  fun requestNewBadges(
    owner: LifecycleOwner? = null,
    onSuccess: (() -> Unit)? = null,
  ) {
    //3s 内不重复请求
    val is1Minute = (System.currentTimeMillis() - lastRefreshTime) < 1000 * 3
    if (is1Minute) return

    // Stamped before the request, so a failed fetch still blocks retries for 3 seconds.
    lastRefreshTime = System.currentTimeMillis()
    ApiService.api.getNewBadges().compose(RxUtil.ioMain()).subscribe(HttpResultSubscriber(owner, {
      _badgeEntity = it
      it.observeType = TYPE_ALL
      _badgeLiveData.value = _badgeEntity
      onSuccess?.invoke()
    }, { }, { }))

    // Runs alongside the badge fetch, not after it; each result updates the mediator whenever it
    // arrives.
    requestNotificationsCount()
  }

  private fun requestNotificationsCount(
    owner: LifecycleOwner? = null,
    onSuccess: (() -> Unit)? = null,
  ) {
    ApiService.api
      .getNotificationUnReadCount()
      .compose(RxUtil.ioMain())
      .subscribe(HttpResultSubscriber(owner, {
        unReadCountLiveData.value = it.total
        onSuccess?.invoke()
      }, { }, { }))
  }

  fun changeValueBadges(value: Int, type: String) {
    // While impersonating, local badge counts are never changed.
    if (UserManager.instance.isImpersonate()) return
    when (type) {
      TYPE_SITE_NOTIFICATION -> _badgeEntity::unReadCount.set(value)

      TYPE_NEW_MESSAGE -> _badgeEntity::newMessage.set(value)

      TYPE_LIKED_ME -> _badgeEntity::likedMeWithoutMatched.set(value)

      TYPE_NEW_REQUEST_PRIVATE_PHOTO -> _badgeEntity::newRequestedPriAlbum.set(value)

      TYPE_NEW_REQUEST_PUBLIC_PHOTO -> _badgeEntity::newRequestedPhoto.set(value)

      TYPE_NEW_DRIFT_COUNT -> _badgeEntity::newDriftCount.set(value)

      TYPE_NEW_MY_TOPIC_ROOM -> _badgeEntity::newInMyTopicGrp.set(value)

      TYPE_NEW_JOIN_TOPIC_ROOM -> _badgeEntity::newInJoinedTopicGrp.set(value)

      TYPE_MATCHED -> _badgeEntity::newMatched.set(value)

      TYPE_VISITED_ME -> _badgeEntity::newVisitedMe.set(value)
    }

    // Emits even when the type matches no branch.
    _badgeLiveData.value = _badgeEntity
  }

  fun deleteChatRoomBadge(type: String) {
    if (_badgeEntity.newMsgGroups.contains(type)) {
      _badgeEntity.newMsgGroups.remove(type)
      _badgeLiveData.value = _badgeEntity
    }
  }

  fun deleteNewBadges(
    owner: LifecycleOwner? = null,
    type: String,
    userIds: String? = null,
    deleteSuccess: (() -> Unit)? = null,
  ) {
    if (UserManager.instance.isImpersonate()) return
    // The type is emitted before the server call, so observers see it even if the delete fails.
    _badgeEntity.observeType = type
    _badgeLiveData.value = _badgeEntity

    ApiService.api.deleteNewBadges(userIds ?: "", type).compose(RxUtil.ioMain())
      .subscribe(HttpResultSubscriber(owner, { response ->
        if (response.result) {
          requestNewBadges(owner) {
            deleteSuccess?.invoke()
          }
        }
      }, { }, { }))
  }

  // 推送属于 Activities 分组时，累加站内通知未读数
  fun increaseByFirebase(data: MutableMap<String, String>) {
    val type = data["type"]
    // Unknown push types fall back to Default and are not counted.
    val pushType = PushEnum.values().firstOrNull { it.pushType == type } ?: PushEnum.Default
    val pushGroupEnum =
      PushGroupEnum.values().firstOrNull { it.groupName == pushType.groupName }
        ?: PushGroupEnum.Default
    if (pushGroupEnum.groupName == "Activities") {
      changeValueBadges(
        unReadCountLiveData.value?.plus((data["count"]?.toInt() ?: 0)) ?: 0, TYPE_SITE_NOTIFICATION
      )
    }
  }
}
