/*
 * Shows two media actions, send image and set chat wallpaper, and forwards their clicks to
 * onSenImageClick and onSenBackGroundClick, which the host sets. The wallpaper button and its
 * label show only when realChat is 1 and the app's chat background theme flag is on. updateStatus
 * applies this in initView from the realChat argument and can be called again later.
 */
package com.ralrofen.message.fragment

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.ralrofen.common.extend.keepOriginTextSize
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.invisible
import com.ralrofen.libs.extend.visible
import com.ralrofen.message.R

class MessageMediaFragment : BaseFragment() {
    companion object {
        const val KEY_REAL_CHAT = "realChat"
    }

    private val ivSendImage: ImageView by bind(this, R.id.ivSendImage)
    private val ivSendBackground: ImageView by bind(this, R.id.ivSendBackground)
    private val tvSendPhoto: TextView by bind(this, R.id.tvSendPhoto)
    private val tvSetChatWallpaper: TextView by bind(this, R.id.tvSetChatWallpaper)
    var onSenImageClick: (() -> Unit)? = null
    var onSenBackGroundClick: (() -> Unit)? = null

    override val layoutResId get(): Int {
        return R.layout.frg_send_media
    }

    override fun initView(root: View) {
        // getInt falls back to 0, which hides the wallpaper action; realChat is null only when
        // there is no arguments bundle.
        val realChat = arguments?.getInt(KEY_REAL_CHAT, 0)
        tvSendPhoto.keepOriginTextSize(12f)
        tvSetChatWallpaper.keepOriginTextSize(12f)
        ivSendImage.click {
            onSenImageClick?.invoke()
        }
        ivSendBackground.click{
            onSenBackGroundClick?.invoke()
        }
        realChat?.let {
            updateStatus(it)
        }
    }

    fun updateStatus(realChat: Int) {
        if (realChat == 1 && boolean(com.ralrofen.common.R.bool.app_has_chat_background_theme)) {
            ivSendBackground.visible()
            tvSetChatWallpaper.visible()
        } else {
            ivSendBackground.invisible()
            tvSetChatWallpaper.invisible()
        }
    }
}
