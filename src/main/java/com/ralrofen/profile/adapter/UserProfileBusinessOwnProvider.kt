/*
 * Binds the business-own profile row: the user's business text in an expandable text view and,
 * when an album exists, one thumbnail from it in a grid. convert reads the user held by the parent
 * UserProfileBaseAdapter. initBusinessOwn decides whether the row shows, initPhotos builds the
 * thumbnail after a post, and a tap routes to the photo browser through previewPhoto.
 */
package com.ralrofen.profile.adapter

import android.view.ViewGroup
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.extend.load
import com.ralrofen.common.router.go
import com.ralrofen.common.widget.ExpandableTextView
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.profile.R

class UserProfileBusinessOwnProvider : BaseItemProvider<Any>() {
    override val itemViewType = UserProfileBaseAdapter.TYPE_BUSINESS_OWN.toInt()
    override val layoutId = R.layout.item_profile_business_own

    override fun convert(helper: BaseViewHolder, item: Any) {
        initBusinessOwn((getAdapter() as UserProfileBaseAdapter).user, helper)
    }

    private fun initBusinessOwn(user: UserEntity, helper: BaseViewHolder) {
        val tvBusinessOwnContent = helper.getView<ExpandableTextView>(R.id.tv_business_own_content)
        val rvBusinessOwnUrls = helper.getView<GridLayout>(R.id.grid_photos)
        // A null business or null content counts as empty, so the row collapses to zero height
        // below.
        val content = user.myBusiness?.content ?: ""
        if (content.isNotEmpty()) {
            helper.itemView.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
            if (!user.myBusinessAlbum.isNullOrEmpty()) {
                val photo = user.myBusinessAlbum!![0]
                // Only the first album photo is passed on, in a one-item list; the work is posted
                // to the item view's queue so the grid width read in initPhotos is taken after
                // this bind returns.
                helper.itemView.post {
                    initPhotos(rvBusinessOwnUrls, user, mutableListOf(photo))
                }
            }
            tvBusinessOwnContent.setOriginalText(content)
        } else {
            helper.itemView.layoutParams.height = 0
        }
    }

    private fun initPhotos(
        gridPhotos: GridLayout,
        userEntity: UserEntity,
        attachments: List<PhotoEntity>,
    ) {
        val spaceSize = 16.dp2Px()
        // Cells are square: a third of the grid width less three quarters of the spacing, so a 900
        // px grid with 48 px spacing gives 300 - 36 = 264 px.
        val childWidth = gridPhotos.width / 3 - (spaceSize * 0.75).toInt()

        // Clearing first stops a recycled holder from stacking thumbnails from an earlier bind.
        if (gridPhotos.childCount != 0)
            gridPhotos.removeAllViews()

        attachments.forEachIndexed { index, it ->
            val layoutParams = LinearLayout.LayoutParams(childWidth, childWidth)
            layoutParams.topMargin = spaceSize
            val imageView = ImageView(context)
            // Every third cell (index 2, 5, ...) gets no right margin; the others keep spaceSize.
            if (((index + 1).rem(3)) == 0)
                layoutParams.rightMargin = 0
            else
                layoutParams.rightMargin = spaceSize
            imageView.layoutParams = layoutParams
            imageView.click {
                // With the single photo passed from initBusinessOwn this index is always 0.
                previewPhoto(index, userEntity, attachments)
            }
            imageView.load(it.url)
            gridPhotos.addView(imageView)
        }
    }

    private fun previewPhoto(
        index: Int,
        userEntity: UserEntity,
        photos: List<PhotoEntity>,
    ) {
        // Sends the photo list and user as JSON strings, raises a negative index to 0, and passes
        // is_preview and OPEN_FROM as fixed values.
        go("/common/photoBrowser") {
            withString("photos", JsonUtil.toJson(photos))
            withInt("index", if (index < 0) 0 else index)
            withString("user_entity", JsonUtil.toJson(userEntity))
            withBoolean("is_preview", true)
            withString("OPEN_FROM", "open_from_more_info_edit")
        }
    }
}
