/*
 * Renders one user theme tile for view type 2. The header count comes from the shared
 * ChatBackgroundListManager singleton, and each item's attachId is compared with
 * backgroundAttachId to mark the current selection. Because backgroundAttachId is mutable, the
 * owner can assign a new id and rebind the items to move the selection mark.
 */
package com.ralrofen.message.adapter.theme

import android.widget.ImageView
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.ChatBackgroundListEntity
import com.ralrofen.common.extend.load
import com.ralrofen.libs.extend.string
import com.ralrofen.message.ChatBackgroundListManager
import com.ralrofen.message.R
import com.ralrofen.message.msgenum.MessageChatThemeType

class ChatThemeCustomAdapter(
    var backgroundAttachId: String,
    private val goneThemeTips: Boolean = false
) : BaseItemProvider<ChatBackgroundListEntity>() {

    override val layoutId: Int
        get() = R.layout.adapter_chat_theme_origin

    override val itemViewType: Int
        get() = 2

    override fun convert(helper: BaseViewHolder, item: ChatBackgroundListEntity) {
        helper.setText(
            R.id.tvThemeTips,
            string(R.string.my_themes, ChatBackgroundListManager.getInstance().customTheme.size)
        )
        helper.getView<ImageView>(R.id.iv_photo).load(item.url)
        helper.setVisible(R.id.gpSelect, backgroundAttachId == item.attachId)
        // The more icon appears only for items whose type equals the CUSTOM enum value.
        helper.setVisible(R.id.imgMore, item.type == MessageChatThemeType.CUSTOM.value)
        helper.setGone(R.id.tvThemeTips, goneThemeTips)
        // The pending group is hidden only when status is exactly the string "1"; any other value,
        // including an empty one, leaves it shown.
        helper.setGone(R.id.gpSelectPending, item.status == "1")
    }

}
