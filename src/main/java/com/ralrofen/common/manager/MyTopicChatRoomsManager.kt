/*
 * Keeps one shared list of the user's topic chat rooms. getMyTopicChatRoomList refreshes it from
 * the API, and callers read it directly through the eagerly created instance.
 */
package com.ralrofen.common.manager

import androidx.lifecycle.LifecycleOwner
import com.ralrofen.common.data.entity.ChatRoomTopicListEntity
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber

/**
 * 管理我的主题房间列表
 */
class MyTopicChatRoomsManager {
    var myTopicChatRoomList: MutableList<ChatRoomTopicListEntity>  = mutableListOf()

    fun getMyTopicChatRoomList(owner: LifecycleOwner){
        ApiService.api.getSelfChatRoomTopicsList(1)
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(owner, { list ->
                myTopicChatRoomList.clear()
                // Contents are replaced in place, so a list reference held by callers stays
                // current; the request passes 1 as its argument.
                myTopicChatRoomList.addAll(list)
            }, { }, { })
            )
    }

    companion object {
        fun getInstance () = instance
        @get:JvmName("instance")
        val instance = MyTopicChatRoomsManager()
    }

}
