package com.ralrofen.common.data.entity

/**
 *  房间的详情
 */
data class RoomInfo(
    var descr: String = "",
    var title: String = "",
    var roomId: String = "",
)
