/*
 * Binds a locked-or-open private photo cell, branching on the profile owner's privateAlbumStatus
 * and on whether the viewer is someone else. A locked cell is one the viewer does not own and has
 * no access to. Such a cell shows the request prompt with the album count, blurs the image and
 * sends request taps to requestPrivate. An open cell hides the prompt and sends photo taps to
 * jumpBrowser. In both cases the image then loads through the shared load extension with a
 * progress listener.
 */
package com.ralrofen.profile.adapter

import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import androidx.lifecycle.LifecycleOwner
import com.airbnb.lottie.LottieAnimationView
import com.bumptech.glide.Priority
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.extend.load
import com.ralrofen.common.manager.UserManager
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.LifecycleHandler
import com.ralrofen.profile.R

class UserProfilePhotoPrivateProvider(
    private val lifecycleOwner: LifecycleOwner,
    private val requestPrivate: () -> Unit,
    private val jumpBrowser: (data: PhotoEntity) -> Unit
) : BaseItemProvider<PhotoEntity>() {
    /**
     * The adapter routes items here by this value; it must differ from the other photo providers'
     * 1001, 1003 and 1007.
     */
    override val itemViewType: Int
        get() = 1002
    override val layoutId: Int = R.layout.item_profile_photo_private

    val handler = LifecycleHandler(Looper.getMainLooper(), lifecycleOwner)

    override fun convert(helper: BaseViewHolder, item: PhotoEntity) {
        // The owner is read once per bind and captured by the click lambdas below. The cast needs
        // the provider to be inside a UserProfilePhotosAdapter.
        val user: UserEntity? = (getAdapter() as UserProfilePhotosAdapter).user
        val ivProfilePhoto: ImageView = helper.getView(R.id.iv_profile_photo)
        val topMask: View = helper.getView(R.id.topMask)
        val privateNumView: TextView = helper.getView(R.id.tv_private_num)
        val requestPrivateAlbumAccessGroup: Group =
            helper.getView(R.id.group_request_private_album_access)
        val requestPrivateAlbumAccessWordsView: TextView =
            helper.getView(R.id.tv_request_private_access_words)
        val requestPrivateView = helper.getView<TextView>(R.id.tv_request_private_access)
        val pbLoading: LottieAnimationView = helper.getView(R.id.pb_loading)
        // privateAlbumStatus: 1 = access granted, 2 = access already requested
        topMask.visible(user?.privateAlbumStatus == 1 && isOther(user))
        // A null user also lands here when a user is logged in, because the null status is not 1
        // and the null id differs from the viewer's.
        if (user?.privateAlbumStatus != 1 && isOther(user)) {
            requestPrivateAlbumAccessGroup.visible()
            requestPrivateAlbumAccessWordsView.visible()
            user?.let {
                // Counts above 1 pick the plural string and 1 or 0 pick the singular, so 3 gives
                // the plural text formatted with 3, uppercased.
                privateNumView.text = string(
                    if (it.privateAlbumCnt > 1)
                        com.ralrofen.common.R.string.s_private_photos
                    else com.ralrofen.common.R.string.s_private_photo, it.privateAlbumCnt
                ).uppercase()
            }
            // The words view was made visible just above, so this branch decides whether it ends
            // up shown. Status 2 keeps it visible with the already-requested text, and any other
            // status hides it.
            if (user?.privateAlbumStatus == 2) {
                requestPrivateAlbumAccessWordsView.visible()
                requestPrivateAlbumAccessWordsView.text =
                    string(com.ralrofen.common.R.string.has_requested_private_album_access)
            } else {
                requestPrivateAlbumAccessWordsView.gone()
            }
            // The requested label is not uppercased, while the request label is.
            requestPrivateView.text = if (user?.privateAlbumStatus == 2)
                string(com.ralrofen.common.R.string.access_requested) else
                string(com.ralrofen.common.R.string.request_access).uppercase()
            requestPrivateView.click {
                // The status is read when tapped rather than when bound, so tapping while the
                // status is 2 does not call requestPrivate.
                if (user?.privateAlbumStatus != 2) {
                    requestPrivate.invoke()
                }
            }
        } else {
            // Reached for one's own album or for granted access, so the photo opens in the browser
            // instead of showing a prompt.
            requestPrivateAlbumAccessGroup.gone()
            requestPrivateAlbumAccessWordsView.gone()
            ivProfilePhoto.click {
                jumpBrowser(item)
            }
        }

        // isBlur repeats the lock test above, so the image is blurred
        // exactly when the prompt shows.
        ivProfilePhoto.load(
            url = item.image,
            isBlur = user?.privateAlbumStatus != 1 && isOther(
                user
            ),
            placeholder = com.ralrofen.common.R.drawable.default_avatar_place_holder,
            error = com.ralrofen.common.R.drawable.default_avatar_place_holder,
            listener = ProfilePhotoProgressListener(
                loadingView = pbLoading,
                host = this@UserProfilePhotoPrivateProvider
            ),
            lifecycleOwner = lifecycleOwner,
            cropInfo = item.cropInfo,
            priority = Priority.HIGH
        )
    }

    /**
     * Mirrors isSelf in the other providers; two null ids compare equal, so that case does not
     * count as another user.
     */
    private fun isOther(user: UserEntity?): Boolean =
        UserManager.getInstance().user?.userId != user?.userId
}
