package com.ralrofen.message.reaction

import androidx.recyclerview.widget.DiffUtil
import com.ralrofen.message.entity.ReactionInfoIncludeMsgId

/**
 * A reaction is the same item when its type is; its row changes when its count or my own
 * reaction does.
 */
class DiffReactionCallback : DiffUtil.ItemCallback<ReactionInfoIncludeMsgId>() {

    override fun areItemsTheSame(oldItem: ReactionInfoIncludeMsgId, newItem: ReactionInfoIncludeMsgId): Boolean =
        oldItem.type == newItem.type && oldItem.msgId == newItem.msgId

    override fun areContentsTheSame(oldItem: ReactionInfoIncludeMsgId, newItem: ReactionInfoIncludeMsgId): Boolean =
        oldItem.cnt == newItem.cnt && oldItem.reacted == newItem.reacted
}
