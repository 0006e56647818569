/*
 * Holds the ids of blocked users in one lazily created shared instance. On success,
 * initGetBlockUid replaces the list's contents with the fetched id list and logs them.
 */
package com.ralrofen.common.manager

import androidx.lifecycle.LifecycleOwner
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.libs.utils.Flog

class BlockedUserIdManager private constructor() {
  /**
   * Empty until the first successful initGetBlockUid call.
   */
  val blockedUserList = mutableListOf<String>()


  fun initGetBlockUid(owner: LifecycleOwner? = null) {
    ApiService.api.getBlockListOnlyUid()
      .compose(RxUtil.ioMain()).subscribe(HttpResultSubscriber(owner,
        { entity ->
          blockedUserList.clear()
          blockedUserList.addAll(entity.uidList)
          Flog.d("blockedUserList:${blockedUserList}")
        }, { }, { }))
  }

  companion object {
    val instance: BlockedUserIdManager by lazy { BlockedUserIdManager() }
  }
}
