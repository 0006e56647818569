package com.ralrofen.common.data.entity

/**
 * Pairs a ListUserEntity list with an integer total; as a plain class rather than a data class, it
 * compares by reference.
 */
class MessageHiddenListEntity(
    var list: List<ListUserEntity> = mutableListOf(),
    var total:Int=0
)
