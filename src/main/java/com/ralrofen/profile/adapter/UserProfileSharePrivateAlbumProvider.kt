/*
 * Binds the share-private-album row of a profile list, reading the user from the owning
 * UserProfileBaseAdapter. The label gets the unshare text when user.canAccessMyPrivate() is true
 * and the user is not blocked, and the share text otherwise. The label and its two divider lines
 * are set to GONE on every bind. In preview mode the root gets 10 dp of bottom padding.
 */
package com.ralrofen.profile.adapter

import android.view.View
import android.widget.TextView
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.manager.UserManager
import com.ralrofen.libs.extend.dp
import com.ralrofen.profile.R

/**
 * isPreview is read on each bind, so a change affects only rows bound after it.
 */
class UserProfileSharePrivateAlbumProvider(var isPreview: Boolean = false) : BaseItemProvider<Any>() {

    override val itemViewType: Int = UserProfileBaseAdapter.TYPE_SHARE_PRIVATE_ALBUM.toInt()
    override val layoutId: Int = R.layout.item_profile_share_private_album

    override fun convert(helper: BaseViewHolder, item: Any) {
        val user = (getAdapter() as UserProfileBaseAdapter).user
        val tvSharePrivate = helper.getView<TextView>(R.id.tv_share_private_photos)
        val privateTop = helper.getView<View>(R.id.share_private_photos_top_line)
        val privateBottom = helper.getView<View>(R.id.share_private_photos_bottom_line)
        val clRoot = helper.getView<View>(R.id.clRoot)
        if (isPreview) {
            clRoot.setPadding(0, 0, 0, 10.dp.toInt())
        }
        UserManager.instance.user?.privateAlbum?.forEach { photo ->
            photo.status
        }
        tvSharePrivate.visibility = View.GONE
        privateTop.visibility = View.GONE
        privateBottom.visibility = View.GONE
        tvSharePrivate.setText(if (user.canAccessMyPrivate() && !user.isBlocked()) {
            com.ralrofen.common.R.string.unshare_private_photos
        } else {
            com.ralrofen.common.R.string.share_private_photos
        })
    }
}
