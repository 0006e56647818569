/*
 * Wraps a list of channel jump items, which is empty by default.
 */
package com.ralrofen.common.data.entity

data class TeamChannelJumpEntity (
    var replaceList : MutableList<ItemChannelJumpEntity> = mutableListOf()
)
