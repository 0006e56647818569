/*
 * Reuses the receiver provider's layout and binding entirely, changing only the view type, which
 * drops the receive offset.
 */
package com.ralrofen.message.adapter.provider.boost

import com.ralrofen.message.msgenum.MessageTypeIdEnum

class ConversationSupportBoostSendTextItemProvider : ConversationSupportBoostReceiverItemProvider() {

    override val itemViewType: Int get() {
        return MessageTypeIdEnum.MESSAGE_TYPE_GET_BOOST_BY_UPGRADE.value
    }
}
