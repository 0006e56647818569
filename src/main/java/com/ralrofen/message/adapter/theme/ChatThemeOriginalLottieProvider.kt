/*
 * Binds a built-in theme tile that plays a Lottie animation, under view type 5000, which differs
 * from the 1, 2 and 3 used by the image tiles. The tip shows the origin-theme count. The animation
 * and both selection masks are set only for items that have an animation path.
 */
package com.ralrofen.message.adapter.theme

import com.airbnb.lottie.LottieAnimationView
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.ChatBackgroundListEntity
import com.ralrofen.libs.extend.string
import com.ralrofen.message.ChatBackgroundListManager
import com.ralrofen.message.R

class ChatThemeOriginalLottieProvider(
    var backgroundAttachId: String,
    private val goneThemeTips: Boolean = false
) : BaseItemProvider<ChatBackgroundListEntity>() {

    override val layoutId: Int
        get() = R.layout.adapter_chat_theme_origin_lottie

    override val itemViewType: Int
        get() = 5000

    override fun convert(helper: BaseViewHolder, item: ChatBackgroundListEntity) {
        helper.setText(
            R.id.tvThemeTips,
            string(R.string.themes, ChatBackgroundListManager.getInstance().originTheme.size)
        )
        helper.setGone(R.id.tvThemeTips, goneThemeTips)

        if (item.lottieJsonPath.isNotEmpty()) {
            // Given a string, setAnimation loads the animation by asset name from the app's
            // assets.
            helper.getView<LottieAnimationView>(R.id.iv_photo)
                .setAnimation(item.lottieJsonPath)

            // Both masks show only for the selected item; with an empty path they keep their
            // previous visibility.
            helper.setVisible(R.id.imgMask, backgroundAttachId == item.attachId)
            helper.setVisible(R.id.ivMask, backgroundAttachId == item.attachId)
        }
    }

}
