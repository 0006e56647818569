/*
 * Binds a user-theme tile in the entrance layout for view type 2. It shows the manager's
 * custom-theme count in the tip, loads the item's image and marks the tile whose attachId equals
 * backgroundAttachId. The selected id is fixed at construction, so showing a different selection
 * takes a new instance.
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

class ChatThemeCustomEntranceAdapter(
    private val backgroundAttachId: String,
    // 默认值是显示
    private val themeTips: Boolean = false
) : BaseItemProvider<ChatBackgroundListEntity>() {

    override val layoutId: Int
        get() = R.layout.adapter_chat_theme_custom_entrance

    override val itemViewType: Int
        get() = 2

    override fun convert(helper: BaseViewHolder, item: ChatBackgroundListEntity) {
        helper.setText(
            R.id.tvThemeTips,
            string(R.string.my_themes, ChatBackgroundListManager.getInstance().customTheme.size)
        )
        helper.getView<ImageView>(R.id.iv_photo).load(item.url)
        helper.setVisible(R.id.gpSelect, backgroundAttachId == item.attachId)
        // true hides the tip, and the default false shows it.
        helper.setGone(R.id.tvThemeTips, themeTips)
    }

}
