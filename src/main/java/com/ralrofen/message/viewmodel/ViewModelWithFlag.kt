/*
 * Pairs a chat message with a StatusType for ExpandableStatusFix; getStatus returns null until
 * setStatus is first called.
 */
package com.ralrofen.message.viewmodel

import com.ralrofen.message.entity.ChatMessageViewEntity
import expandable.ExpandableStatusFix
import expandable.StatusType

class ViewModelWithFlag(
    var item: ChatMessageViewEntity
) : ExpandableStatusFix {
    private var status: StatusType? = null

    override fun setStatus(status: StatusType) {
        this.status = status
    }

    override fun getStatus(): StatusType? = status
}
