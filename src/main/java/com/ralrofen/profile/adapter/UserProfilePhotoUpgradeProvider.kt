/*
 * Binds the upgrade tile of the profile photo list. Each bind reads the user from the owning
 * UserProfilePhotosAdapter and fills three upper-cased texts, one of them with the username. It
 * sends taps on the upgrade button to goUpgrade and loads the user's avatar blurred, with the
 * bound item's crop info, tied to the given lifecycle owner.
 */
package com.ralrofen.profile.adapter

import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import com.bumptech.glide.Priority
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.extend.keepOriginTextSize
import com.ralrofen.common.extend.load
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.string
import com.ralrofen.profile.R
import java.util.Locale

class UserProfilePhotoUpgradeProvider(
  private val lifecycleOwner: LifecycleOwner,
  private val goUpgrade: () -> Unit,
) : BaseItemProvider<PhotoEntity>() {
  override val layoutId: Int
    get() = R.layout.item_profile_photo_upgrade
  override val itemViewType: Int
    get() = 1004

  override fun convert(helper: BaseViewHolder, item: PhotoEntity) {
    // The cast means this provider must be registered on UserProfilePhotosAdapter, because any
    // other adapter throws ClassCastException here.
    val understatedAdapter = getAdapter() as UserProfilePhotosAdapter
    val user = understatedAdapter.user

    val ivProfilePhoto = helper.getView<ImageView>(R.id.iv_profile_photo)
    val tvUpgradeTitle1 = helper.getView<TextView>(R.id.tv_upgrade_title)
    val tvUpgradeTitle2 = helper.getView<TextView>(R.id.upgradeTitle2)
    val tvUpgrade = helper.getView<TextView>(R.id.tv_upgrade)

    tvUpgradeTitle1.text =
      string(com.ralrofen.common.R.string.want_to_meet_s, user?.username ?: "").uppercase(Locale.ROOT)
    tvUpgradeTitle2.text = string(com.ralrofen.common.R.string.upgrade_to_send_messages).uppercase(Locale.ROOT)
    tvUpgrade.text = string(com.ralrofen.common.R.string.upgrade_to_send_message_tips).uppercase(Locale.ROOT)
    tvUpgrade.keepOriginTextSize(14f)
    tvUpgrade.click {
      goUpgrade()
    }

    // Blurred avatar with the private placeholder for both loading and error states
    ivProfilePhoto.load(
      user?.avatar,
      isBlur = true,
      placeholder = com.ralrofen.common.R.drawable.default_private_blur,
      error = com.ralrofen.common.R.drawable.default_private_blur,
      radius = 0,
      isCircle = false,
      lifecycleOwner = lifecycleOwner,
      useCache = true,
      cropInfo = item.cropInfo,
      priority = Priority.HIGH,
    )
  }
}
