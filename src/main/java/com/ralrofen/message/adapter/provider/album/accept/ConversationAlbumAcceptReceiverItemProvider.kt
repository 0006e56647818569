/*
 * Renders a received accept-private-album-request message in the chat list: the provider supplies
 * a view type and layout, and convert fills the row with a sentence naming the chat partner and
 * passes the item's showCheckProfileLink flag to the link view.
 */
package com.ralrofen.message.adapter.provider.album.accept

import android.widget.TextView
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.message.R
import com.ralrofen.message.adapter.provider.MessageBaseItemProvider
import com.ralrofen.message.entity.ChatMessageViewEntity
import com.ralrofen.message.msgenum.MessageTypeIdEnum

class ConversationAlbumAcceptReceiverItemProvider(private val chatUserName: String) :
    MessageBaseItemProvider() {
    override val itemViewType: Int get() {
        // The receive offset keeps this type apart from the sender provider, which uses the bare
        // ACCEPT_PRIVATE_ALBUM_REQUEST value.
        return MessageTypeIdEnum.ACCEPT_PRIVATE_ALBUM_REQUEST.value + MessageTypeIdEnum.MESSAGE_TYPE_FOR_RECEIVE.value
    }

    override val layoutId: Int get() {
        return R.layout.item_conversation_album_accept_receive
    }

    override fun convert(helper: BaseViewHolder, item: ChatMessageViewEntity) {
        super.convert(helper, item)
        helper.setText(
            R.id.tv_conversation,
            String.format(string(R.string.user_share_private), chatUserName)
        )
        visible(helper.getView<TextView>(R.id.checkOutSharePrivatePhoto), item.showCheckProfileLink)

    }

}
