/*
 * Renders one browser page for a private-album photo, using the user held by the hosting
 * PhotoBrowserAdapter. convert decides whether the page is locked. A page is locked when that user
 * is missing or has a privateAlbumStatus other than 1, and the viewer is not that user. A locked
 * page draws the photo blurred and grayscaled and shows a request-access overlay. The overlay
 * holds the album count, a status-dependent tip and label, and a circular avatar. Tapping the
 * photo calls finish. Tapping the label calls requestPrivateAlbum unless a request is already
 * marked (status 2) or the profile is the viewer's own.
 */
package com.ralrofen.common.activity.photo.browser

import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import androidx.lifecycle.LifecycleOwner
import com.airbnb.lottie.LottieAnimationView
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.request.RequestOptions
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.github.chrisbanes.photoview.PhotoView
import com.ralrofen.common.R
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.extend.load
import com.ralrofen.common.manager.UserManager
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.LifecycleHandler

class PhotoPrivateProvider(
    val finish: () -> Unit,
    val lifecycleOwner: LifecycleOwner,
    var requestPrivateAlbum: () -> Unit
) : BaseItemProvider<PhotoEntity>() {
    val handler = LifecycleHandler(lifecycleOwner)

    override val layoutId: Int
        get() = R.layout.item_photo_browser_private

    override fun convert(helper: BaseViewHolder, item: PhotoEntity) {
        // Binding requires this provider to be registered on a PhotoBrowserAdapter; any other
        // adapter makes this cast throw ClassCastException.
        val userEntity = (getAdapter() as PhotoBrowserAdapter).userEntity
        val pv = helper.getView<PhotoView>(R.id.pv)
        val groupRequestPrivateAlbumAccess =
            helper.getView<Group>(R.id.group_request_private_album_access)
        val accessTips = helper.getView<TextView>(R.id.access_tips)
        val requestAccess = helper.getView<TextView>(R.id.tv_request_private_access)
        val pbLoading = helper.getView<LottieAnimationView>(R.id.pb_loading)
        val profileIv = helper.getView<ImageView>(R.id.profilePicture)
        pv.attacher.setOnClickListener {
            finish()
        }
        // Blur and grayscale share the locked condition. For example, another user with status 2
        // is blurred, status 1 is clear, and the viewer's own profile is always clear because
        // isOther is false.
        pv.load(
            item.image,
            isBlur = (userEntity == null || userEntity?.privateAlbumStatus != 1) &&
                    isOther(userEntity),
            placeholder = R.drawable.default_avatar_place_holder,
            error = R.drawable.default_avatar_place_holder,
            radius = 0,
            priority = Priority.HIGH,
            grayScale = (userEntity == null || userEntity.privateAlbumStatus != 1) &&
                    isOther(userEntity),
            isCircle = false,
            cropInfo = item.cropInfo,
            useCache = item.useCache,
            requestListener = LoadingProgressListener(pbLoading, this),
            lifecycleOwner = lifecycleOwner
        )
        // Uses the same condition as the blur, so clear photos never show the request overlay.
        groupRequestPrivateAlbumAccess.visible(
            (userEntity == null || userEntity.privateAlbumStatus != 1) && isOther(userEntity)
        )
        // A count of 1 picks s_private_photo, and 3 picks s_private_photos with 3 formatted in. A
        // null or zero count leaves private_num as it was.
        userEntity?.privateAlbumCnt?.apply {
            if (this > 0) {
                val string =
                    if (this > 1) R.string.s_private_photos else R.string.s_private_photo
                helper.setText(
                    R.id.private_num,
                    java.lang.String.format(string(string), this)
                )
            }
        }
        // Only status 2 produces tip text; every other value yields an empty string, which keeps
        // the tip hidden below.
        accessTips.text = when (userEntity?.privateAlbumStatus) {
            2 -> string(R.string.has_requested_private_album_access)
            else -> ""
        }

        // The tip needs both non-empty text (status 2) and a locked page.
        accessTips.visible(
            accessTips.text.isNotEmpty() && ((userEntity == null || userEntity.privateAlbumStatus != 1) && isOther(
                userEntity
            ))
        )
        Glide.with(context).asBitmap()
            .placeholder(R.drawable.icon_hiden_userprofile)
            .error(R.drawable.icon_hiden_userprofile)
            .load(userEntity?.avatar)
            .apply(RequestOptions.bitmapTransform(CircleCrop()))
            .into(profileIv)
        requestAccess.setText(
            when (userEntity?.privateAlbumStatus) {
                2 -> R.string.access_requested
                else -> R.string.request_access
            }
        )
        requestAccess.setTextColor(requestAccess.color(R.color.text_theme))

        // The lambda captures the userEntity read at bind time, so it checks the status from the
        // last bind, not a live value.
        requestAccess.click {
            when {
                (userEntity == null || userEntity.privateAlbumStatus != 2) && isOther(userEntity) ->
                    requestPrivateAlbum.invoke()
            }
        }
    }

    /**
     * Compares user IDs with null-safe access, so a null user or null ID on both sides counts as
     * the same user and returns false.
     */
    private fun isOther(user: UserEntity?): Boolean {
        return UserManager.instance.user?.userId != user?.userId
    }

    /**
     * The multi-provider adapter matches this number against item types to route private photos
     * here.
     */
    override val itemViewType: Int
        get() = 1002

}
