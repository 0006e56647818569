/*
 * Binds a built-in theme tile for view type 1, with the manager's origin-theme count as its tip.
 * The check icon is always made visible. Its selected state, not its visibility, marks the item
 * whose attachId equals backgroundAttachId, which the owner may reassign before rebinding.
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

class ChatThemeOriginalAdapter(
    var backgroundAttachId: String,
    private val goneThemeTips: Boolean = false
) : BaseItemProvider<ChatBackgroundListEntity>() {

    override val layoutId: Int
        get() = R.layout.adapter_chat_theme_origin

    override val itemViewType: Int
        get() = 1

    override fun convert(helper: BaseViewHolder, item: ChatBackgroundListEntity) {
        helper.setText(
            R.id.tvThemeTips,
            string(R.string.themes, ChatBackgroundListManager.getInstance().originTheme.size)
        )
        // 地址为空时不加载图片
        if (item.url.isNotEmpty()) {
            helper.getView<ImageView>(R.id.iv_photo).load(item.url)
            // goneThemeTips is applied only to items with a non-empty url; other items keep the
            // tip's current visibility.
            helper.setGone(R.id.tvThemeTips, goneThemeTips)
        }

        helper.setGone(R.id.imgCheck, false)
        helper.getView<ImageView>(R.id.imgCheck).isSelected = backgroundAttachId == item.attachId
    }

}
