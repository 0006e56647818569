/*
 * Renders the "add theme" tile in a multi-type theme list, ignoring the bound item: both tip
 * labels get the upload prompt, the add frame is shown and the selection group is hidden.
 */
package com.ralrofen.message.adapter.theme

import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.ChatBackgroundListEntity
import com.ralrofen.libs.extend.string
import com.ralrofen.message.R

class ChatThemeAddAdapter(
    // 为 true 时隐藏"我的主题"的提示,默认值是显示
    private val themeTips: Boolean = false
) : BaseItemProvider<ChatBackgroundListEntity>() {

    override val layoutId: Int
        get() = R.layout.adapter_chat_theme_origin

    override val itemViewType: Int
        get() = 3

    override fun convert(helper: BaseViewHolder, item: ChatBackgroundListEntity) {
        helper.setText(R.id.tvThemeTips, string(R.string.upload_my_personal_theme))
        helper.setText(R.id.centerTips, string(R.string.upload_my_personal_theme))
        helper.setVisible(R.id.fl_add, true)
        helper.setVisible(R.id.gpSelect,false)
        // Passing true makes the tip label GONE, and the default false keeps it shown.
        helper.setGone(R.id.tvThemeTips,themeTips)
    }
}
