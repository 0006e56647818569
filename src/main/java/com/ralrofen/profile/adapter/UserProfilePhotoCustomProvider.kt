/*
 * Binds one photo cell of a custom album in the profile photo grid. It loads the image with a
 * placeholder, crop info and high priority, ties the load to lifecycleOwner, and lets
 * ProfilePhotoProgressListener drive the Lottie loading view. A tap on the image passes the photo
 * to jumpBrowser.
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
import com.ralrofen.common.extend.load
import com.ralrofen.common.manager.UserManager
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.LifecycleHandler
import com.ralrofen.profile.R

class UserProfilePhotoCustomProvider(private val lifecycleOwner: LifecycleOwner, private val jumpBrowser: (PhotoEntity) -> Unit) : BaseItemProvider<PhotoEntity>() {
    override val layoutId: Int
        get() = R.layout.item_profile_photo_public
    /**
     * 1008 is also the custom album's type id in the album section tabs.
     */
    override val itemViewType: Int
        get() = 1008
    /**
     * A main-thread handler bound to lifecycleOwner; it is public and not used inside this class.
     */
    val handler = LifecycleHandler(Looper.getMainLooper(), lifecycleOwner)
    override fun convert(helper: BaseViewHolder, item: PhotoEntity) {
        val ivPhoto = helper.getView<ImageView>(R.id.iv_profile_photo)
        val mask = helper.getView<View>(R.id.topMask)
        val lottieProgress = helper.getView<LottieAnimationView>(R.id.pb_loading)
        val photoPlaceHolder = com.ralrofen.common.R.drawable.default_avatar_place_holder
        // The top mask shows only when the photos belong to someone other than the signed-in user.
        mask.visible(!isSelf())
        ivPhoto.load(
            item.image, placeholder = photoPlaceHolder, error = photoPlaceHolder, cropInfo = item.cropInfo, priority = Priority.HIGH,
            listener = ProfilePhotoProgressListener(lottieProgress, this), lifecycleOwner = lifecycleOwner
        )
        ivPhoto.click {
            jumpBrowser.invoke(item)
        }
    }

    /**
     * The cast requires a UserProfilePhotosAdapter; both ids are nullable, so a missing signed-in
     * user and a missing profile user compare as equal.
     */
    private fun isSelf(): Boolean {
        val user = (getAdapter() as UserProfilePhotosAdapter).user
        val self = UserManager.instance.user
        return self?.userId == user?.userId
    }
}
