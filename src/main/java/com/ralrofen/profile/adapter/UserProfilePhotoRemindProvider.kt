/*
 * Binds the reminder tile of the profile photo list: it reads the user from the owning
 * UserProfilePhotosAdapter, shows either a reminder prompt or an already-reminded label, and
 * forwards taps to photoReminder.
 */
package com.ralrofen.profile.adapter

import android.widget.TextView
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.string
import com.ralrofen.profile.R

class UserProfilePhotoRemindProvider(
  private val photoReminder: () -> Unit
) : BaseItemProvider<PhotoEntity>() {
  override val layoutId: Int
    get() = R.layout.item_profile_photo_remind
  override val itemViewType: Int
    get() = 1005

  override fun convert(helper: BaseViewHolder, item: PhotoEntity) {
    val understatedAdapter = getAdapter() as UserProfilePhotosAdapter
    val user = understatedAdapter.user
    val photoRequestTV = helper.itemView.findViewById<TextView>(R.id.photo_request).apply {
      click {
        // This repeats the label condition below, so a tile showing the reminded label ignores
        // taps; it uses the user captured at bind time.
        if (user != null && user.hasRequestedPhoto == 0) {
          photoReminder()
        }
      }
    }

    if (user != null && user.hasRequestedPhoto == 0) {
      photoRequestTV.text = string(com.ralrofen.common.R.string.remind_photo)
    } else {
      photoRequestTV.text = string(com.ralrofen.common.R.string.label_reminded)
    }
  }
}
