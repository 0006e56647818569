/*
 * Renders a page that lets the viewer ask the shown user for photos. It reads that user from the
 * hosting PhotoBrowserAdapter and shows their circular avatar. The user's hasRequestedPhoto value
 * sets both the button text and whether a tap calls photoReminder.
 */
package com.ralrofen.common.activity.photo.browser

import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.request.RequestOptions
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.R
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.string

class PhotoRemindProvider(
    private val photoReminder: () -> Unit
) : BaseItemProvider<PhotoEntity>() {

    override val layoutId: Int
        get() = R.layout.item_photo_browser_remind

    override fun convert(helper: BaseViewHolder, item: PhotoEntity) {
        val userEntity = (getAdapter() as PhotoBrowserAdapter).userEntity
        val profileIv = helper.getView<ImageView>(R.id.profilePicture)
        val requestPhoto = helper.itemView.findViewById<TextView>(R.id.photo_request)
        // Only a non-null user with hasRequestedPhoto equal to 0 triggers photoReminder. A null
        // user or any other value makes the tap a no-op.
        requestPhoto.click {
            when {
                userEntity != null && userEntity.hasRequestedPhoto == 0 ->
                    this@PhotoRemindProvider.photoReminder()
            }
        }
        // Uses the same test as the click, so the remind_photo text appears exactly when a tap
        // will act.
        requestPhoto.text = when {
            userEntity != null && userEntity.hasRequestedPhoto == 0 -> string(R.string.remind_photo)
            else -> string(R.string.label_reminded)
        }
        // No fallback drawable is set, so a null avatar makes Glide show the error drawable
        // icon_hiden_userprofile.
        Glide.with(context).asBitmap()
            .placeholder(R.drawable.icon_hiden_userprofile)
            .error(R.drawable.icon_hiden_userprofile)
            .load(userEntity?.avatar)
            .apply(RequestOptions.bitmapTransform(CircleCrop()))
            .into(profileIv)
    }

    override val itemViewType: Int
        get() = 1005
}
