/*
 * Binds the upload-theme entrance tile for view type 3 without reading the bound item: each bind
 * sets the prompt text, shows the add frame and makes the max-count tip invisible while it still
 * takes up space.
 */
package com.ralrofen.message.adapter.theme

import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.ChatBackgroundListEntity
import com.ralrofen.libs.extend.string
import com.ralrofen.message.R

/**
 * 上传主题的入口样式
 */
class ChatThemeAddEntranceAdapter(
    private val themeTips: Boolean = false
) : BaseItemProvider<ChatBackgroundListEntity>() {

    override val layoutId: Int
        get() = R.layout.adapter_chat_theme_add_entrance

    override val itemViewType: Int
        get() = 3

    override fun convert(helper: BaseViewHolder, item: ChatBackgroundListEntity) {
        helper.setText(R.id.tvThemeTips, string(R.string.upload_my_personal_theme))
        helper.setVisible(R.id.fl_add, true)
        helper.setVisible(R.id.llMaxTip,false)
    }
}
