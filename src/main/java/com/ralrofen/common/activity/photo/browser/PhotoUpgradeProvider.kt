/*
 * Renders an upgrade prompt page inside the photo browser. It reads the viewed user from the
 * hosting PhotoBrowserAdapter. It puts that user's name into an uppercase title, uppercases the
 * button text, and loads the avatar through the project's load extension with the "option_circle"
 * option. Tapping the button calls goUpgrade.
 */
package com.ralrofen.common.activity.photo.browser

import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import com.bumptech.glide.Priority
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.R
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.extend.load
import com.ralrofen.common.view.CustomUnderlineTextView
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.string
import java.util.Locale

class PhotoUpgradeProvider(
    var goUpgrade: () -> Unit,
    val lifecycleOwner: LifecycleOwner
) : BaseItemProvider<PhotoEntity>() {

    override val layoutId: Int
        get() = R.layout.item_photo_browser_upgrade

    override fun convert(helper: BaseViewHolder, item: PhotoEntity) {
        val userEntity = (getAdapter() as PhotoBrowserAdapter).userEntity

        val profileIv = helper.getView<ImageView>(R.id.iv_profile_photo)
        val upgradeTitle = helper.getView<TextView>(R.id.upgradeTitle)
        val upgradeBtn = helper.getView<CustomUnderlineTextView>(R.id.upgradeBtn)
        // Locale.ROOT keeps uppercasing the same on every device locale. A missing username
        // formats as an empty string rather than "null".
        upgradeTitle.text =
            string(R.string.want_to_meet_s, userEntity?.username ?: "").toUpperCase(Locale.ROOT)
        upgradeBtn.text = string(R.string.upgrade_to_send_message).toUpperCase(Locale.ROOT)
        // goUpgrade is read when the tap happens, so a callback reassigned on this var property
        // after binding is the one that runs.
        upgradeBtn.click {
            goUpgrade()
        }
        profileIv.load(
            userEntity?.avatar,
            "option_circle",
            grayScale = false,
            lifecycleOwner = lifecycleOwner,
            priority = Priority.HIGH, cropInfo = item.cropInfo
        )
    }

    /**
     * The adapter routes items of this view type to the upgrade page.
     */
    override val itemViewType: Int
        get() = 1004
}
