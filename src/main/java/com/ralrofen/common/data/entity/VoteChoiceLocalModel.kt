/*
 * Holds one editable vote option row, with a flag that marks the add item apart from real choices.
 */
package com.ralrofen.common.data.entity

data class VoteChoiceLocalModel (
    /**
     * 是否是添加的Item
     */
    var isAddItem: Boolean = false,
    /**
     * 选项内容
     */
    var voteContent: String = ""

)
