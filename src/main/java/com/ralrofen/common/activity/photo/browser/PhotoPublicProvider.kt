/*
 * Renders one browser page for a public photo, drawn without blur or grayscale. The
 * caller-supplied from string sets the error drawable and decides whether the wealth badge and the
 * chat-reported label may appear. The badge needs a non-null user who passes either the income or
 * multi-millionaire check, an item flagged avatar, and an origin other than the profile edit
 * screen. Tapping the photo calls finish.
 */
package com.ralrofen.common.activity.photo.browser

import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import com.airbnb.lottie.LottieAnimationView
import com.bumptech.glide.Priority
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.github.chrisbanes.photoview.PhotoView
import com.ralrofen.common.R
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.extend.load
import com.ralrofen.common.util.userNeedShowVerifyIncomeIcon
import com.ralrofen.common.util.userNeedShowVerifyMIcon
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.LifecycleHandler
import com.ralrofen.common.data.entity.UserEntity

class PhotoPublicProvider(
    val from: String,
    val isFromChatCustomSticker: Boolean,
    val finish: () -> Unit,
    val lifecycleOwner: LifecycleOwner
) : BaseItemProvider<PhotoEntity>() {
    val handler = LifecycleHandler(lifecycleOwner)

    override val layoutId: Int
        get() = R.layout.item_photo_browser_public

    override fun convert(helper: BaseViewHolder, item: PhotoEntity) {
        val userEntity = (getAdapter() as PhotoBrowserAdapter).userEntity
        val pv = helper.getView<PhotoView>(R.id.pv)
        val pbLoading = helper.getView<LottieAnimationView>(R.id.pb_loading)
        val multimillionaireIv = helper.getView<ImageView>(R.id.multimillionaireIv)
        // When userEntity is null, the badge's visibility and image are left as they were.
        userEntity?.let {
            multimillionaireIv.visible((millionShow(it) || multiMillionaireShow(it)) && from != "open_from_more_info_edit"&&item.avatar)
            // Both checks set icon_millinaioricon_badge, so the image is the same whichever check
            // passes.
            if (millionShow(it) && !multiMillionaireShow(it)) {
                multimillionaireIv.setImageResource(R.drawable.icon_millinaioricon_badge)
            } else if (multiMillionaireShow(it)) {
                multimillionaireIv.setImageResource(R.drawable.icon_millinaioricon_badge)
            }
        }
        pv.attacher.setOnClickListener {
            finish.invoke()
        }
        // Compares from case-sensitively; only the exact "OPEN_FROM_chat" uses
        // image_upload_default as the error drawable.
        val placeHolder = if (from == "OPEN_FROM_chat") {
            R.drawable.image_upload_default
        } else {
            R.drawable.default_avatar
        }
        val chatImageReported = helper.getView<TextView>(R.id.chatImageReported)
        // The sticker flag only swaps the label text. Whether the label shows is decided by the
        // visibility check.
        if (isFromChatCustomSticker) {
            chatImageReported.text = string(R.string.chat_emoji_reported)
        }
        // Example: opened from chat with an empty item.url shows the label; a non-empty url or any
        // other origin hides it.
        chatImageReported.visible(
            from == "OPEN_FROM_chat" && item.url.isEmpty()
        )
        if (isFromChatCustomSticker) {
            chatImageReported.text = string(R.string.chat_emoji_reported)
        }
        // The transparent placeholder keeps the page empty while loading; a failed load shows the
        // placeHolder chosen above.
        pv.load(
            item.image,
            isBlur = false,
            placeholder = R.drawable.transparent_empty_drawable,
            error = placeHolder,
            radius = 0,
            priority = Priority.HIGH,
            grayScale = false,
            isCircle = false,
            cropInfo = item.cropInfo,
            useCache = item.useCache,
            requestListener = LoadingProgressListener(pbLoading, this),
            lifecycleOwner = lifecycleOwner
        )
    }

    /**
     * Delegates to the shared helper, passing the income-verified flag and the user's gender.
     */
    private fun millionShow(userEntry: UserEntity): Boolean {
        return userNeedShowVerifyIncomeIcon(userEntry.incomeVerified(), userEntry.gender)
    }

    private fun multiMillionaireShow(userEntry: UserEntity): Boolean {
        return userNeedShowVerifyMIcon(userEntry.multiMillionaireVerified(), userEntry.gender)
    }

    override val itemViewType: Int
        get() = 1001

}
