/*
 * Binds one photo cell in the profile grid, using the public photo layout. Each bind asks the
 * hosting UserProfilePhotosAdapter for the profile owner and shows the top mask only when that
 * owner is not the logged-in user. It then loads the image with a progress listener on the cell's
 * Lottie view and sends photo taps to jumpBrowser.
 */
package com.ralrofen.profile.adapter

import android.os.Looper
import android.view.View
import android.widget.ImageView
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
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.LifecycleHandler
import com.ralrofen.profile.R

class UserProfilePhotoPetProvider(
    private val lifecycleOwner: LifecycleOwner,
    private val jumpBrowser: (data: PhotoEntity) -> Unit
) :
    BaseItemProvider<PhotoEntity>() {
    /**
     * The multi-type adapter routes items to this provider by this value, so it must differ from
     * the other photo providers' 1001, 1002 and 1003.
     */
    override val itemViewType: Int
        get() = 1007
    override val layoutId: Int = R.layout.item_profile_photo_public

    val handler = LifecycleHandler(Looper.getMainLooper(), lifecycleOwner)

    override fun convert(helper: BaseViewHolder, item: PhotoEntity) {
        val ivProfilePhoto: ImageView = helper.getView(R.id.iv_profile_photo)
        val topMask: View = helper.getView(R.id.topMask)
        val pbLoading: LottieAnimationView = helper.getView(R.id.pb_loading)
        topMask.visible(!isSelf())
        // The same drawable is the placeholder and the error image, so a failed load looks the
        // same as one still in progress.
        ivProfilePhoto.load(
            url = item.image,
            placeholder = com.ralrofen.common.R.drawable.default_avatar_place_holder,
            error = com.ralrofen.common.R.drawable.default_avatar_place_holder,
            listener = ProfilePhotoProgressListener(
                loadingView = pbLoading,
                host = this@UserProfilePhotoPetProvider
            ),
            lifecycleOwner = lifecycleOwner,
            cropInfo = item.cropInfo,
            priority = Priority.HIGH

        )
        ivProfilePhoto.click {
            jumpBrowser(item)
        }
    }

    /**
     * Both ids may be null; null == null is true, so with no logged-in user and no profile owner
     * the mask is hidden. The cast requires this provider to be registered with a
     * UserProfilePhotosAdapter.
     */
    private fun isSelf(): Boolean {
        val user: UserEntity? = (getAdapter() as UserProfilePhotosAdapter).user
        return UserManager.getInstance().user?.userId == user?.userId
    }
}
