/*
 * A singleton that supplies the reaction options offered in chat and turns a message's reaction
 * data into records tagged with that message id. Both option lists are built lazily on first use.
 * The same ArrayList instance is handed out on every call, so a caller that edits a returned list
 * changes it for every later caller. The selection view picks the four-option or the three-option
 * list through selectReactionOptionList.
 */
package com.ralrofen.message.reaction

import com.ralrofen.common.R
import com.ralrofen.message.entity.CustomReactionOptionInfo
import com.ralrofen.message.entity.ReactionInfo
import com.ralrofen.message.entity.ReactionInfoIncludeMsgId
import com.ralrofen.message.msgenum.MessageReactionTypeIdEnum

class ChatReactionManager private constructor() {

    companion object {
        val instance by lazy { ChatReactionManager() }
    }

    /**
     * List order is the order the options appear in the grid: love, kiss, nice, then belittle.
     */
    val reactionOptionList by lazy {
        arrayListOf(
            CustomReactionOptionInfo(MessageReactionTypeIdEnum.LOVE.value, R.drawable.emoji_love_1,""),//❤️
            CustomReactionOptionInfo(MessageReactionTypeIdEnum.KISS.value, R.drawable.emoji_kiss_1,""),//😘
            CustomReactionOptionInfo(MessageReactionTypeIdEnum.NICE.value, R.drawable.emoji_nice_1,""),//👍
            CustomReactionOptionInfo(MessageReactionTypeIdEnum.BELITTLE.value, R.drawable.emoji_belittle_1,"")//👎
        )
    }

    /**
     * Holds the same first three options as reactionOptionList without belittle, but as separate
     * objects rather than shared ones.
     */
    private val reactionThreeOptionList by lazy {
        arrayListOf(
            CustomReactionOptionInfo(MessageReactionTypeIdEnum.LOVE.value, R.drawable.emoji_love_1,""),//❤️
            CustomReactionOptionInfo(MessageReactionTypeIdEnum.KISS.value, R.drawable.emoji_kiss_1,""),//😘
            CustomReactionOptionInfo(MessageReactionTypeIdEnum.NICE.value, R.drawable.emoji_nice_1,"")//👍
        )
    }

    /**
     * Copies cnt, reacted and type from each entry and stamps messageId on every copy, keeping the
     * input order. An empty input yields a new empty list.
     */
    fun toReactionInfoIncludeMsgId(reactionInfo: List<ReactionInfo>,messageId: String):List<ReactionInfoIncludeMsgId>{
        val list: ArrayList<ReactionInfoIncludeMsgId> = arrayListOf()
        if (reactionInfo.isNotEmpty()){
            reactionInfo.forEach {
                val item = ReactionInfoIncludeMsgId()
                item.cnt = it.cnt
                item.reacted = it.reacted
                item.type = it.type
                item.msgId = messageId
                list.add(item)
            }
        }
        return list
    }

    /**
     * 选择显示那种表情状态(三种或四种)
     * @param needBelittle Boolean
     * @return ArrayList<CustomReactionOptionInfo>
     */
    fun selectReactionOptionList(needBelittle: Boolean): ArrayList<CustomReactionOptionInfo> {
        return if(needBelittle){
            reactionOptionList
        } else {
            reactionThreeOptionList
        }
    }

}
