/*
 * Shows the picked media as a row of thumbnails, with a leading add tile while fewer than
 * UPLOAD_PHOTO_MAX_COUNT assets are held. Below the cap, position 0 is the add tile and each later
 * position maps to data[position - 1]; at the cap the tile is dropped and positions map straight
 * onto data. Tapping the tile asks for photo permission and then opens the gallery with the
 * current selection. Tapping a thumbnail reports its data index through onClick, and its delete
 * icon asks for confirmation before calling onDelete; data itself is never changed here.
 */
package com.ralrofen.moment.new_moment

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.extend.load
import com.ralrofen.common.router.go
import com.ralrofen.common.util.PermissionHelper
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.gallery.entity.AssetEntity
import com.ralrofen.libs.utils.UIHelper
import com.ralrofen.moment.R

/**
 * Description:记录列表中的图片列表
 **/
class MomentItemPicturePagerAdapter(
    private val activity: Activity,
    private val data: List<AssetEntity>,
    private val onDelete: (AssetEntity) -> Unit,
    private val onClick: (Int, AssetEntity) -> Unit,
    private val videoOnly: Boolean = false,
) : RecyclerView.Adapter<BaseViewHolder>() {

    /**
     * View type 0 gets the add tile layout and any other type gets the thumbnail layout; the !!
     * throws if inflation returns null.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        return when (viewType) {
            0 -> BaseViewHolder(
                UIHelper.inflate(activity, R.layout.item_moment_album_add)!!

            )
            else -> BaseViewHolder(
                UIHelper.inflate(activity, R.layout.item_add_moment_photo)!!
            )
        }
    }

    /**
     * The size check comes first, so at the cap even position 0 is a thumbnail.
     */
    override fun getItemViewType(position: Int): Int {
        return when {
            data.size >= UPLOAD_PHOTO_MAX_COUNT -> 1
            position == 0 -> 0
            else -> 1
        }
    }

    override fun getItemCount(): Int {
        // Below the cap there is one extra row for the add tile: 3 items give 4 rows, while 9
        // items give 9 rows.
        return if (data.size >= UPLOAD_PHOTO_MAX_COUNT) data.size else data.size + 1
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        if (holder.itemViewType == 0) {//添加按钮
            holder.itemView.click {
                jumpAddPhoto()
            }
        } else {
            // This must agree with getItemViewType: with 3 items, position 2 reads data[1]; with 9
            // items, position 2 reads data[2].
            val offset = if (data.size >= UPLOAD_PHOTO_MAX_COUNT) 0 else 1
            val item = data[position - offset]

            holder.itemView.click {
                onClick(position - offset, item)
            }
            holder.getView<ImageView>(R.id.iv_pic).load(item.path, "option_normal")

            holder.getView<View>(R.id.ivDeleteVideo).click {
                // A type of 1 picks the photo wording for the dialog, and any other type picks the
                // video wording.
                deletePhotoDialog(item.type == 1, item)
            }
        }
    }

    private fun jumpAddPhoto() {
        // The gallery route opens only from the callback given to requestByPhoto, and 10001 is its
        // request code.
        PermissionHelper.requestByPhoto(activity) {
            go("/common/gallery", activity, 10001) {
                withBoolean("text_show", false)
                withBoolean("show_bottom_tip", false)
                //如果只用图片,则最大选择数量为9,如果有视频,就只能选一个视频
                withInt("max_selected_size", if (videoOnly) 1 else UPLOAD_PHOTO_MAX_COUNT)
                withParcelableArrayList("selected_assets", data as ArrayList<out AssetEntity>)

                // Without the moment_need_video_tab flag only type 1 is offered; with the flag,
                // videoOnly narrows the list to 2, and otherwise both 1 and 2 are offered.
                withIntegerArrayList(
                    "select_type",
                    if (com.ralrofen.common.R.bool.moment_need_video_tab.boolean) {
                        if (videoOnly) arrayListOf(2) else arrayListOf(
                            1,
                            2
                        )
                    } else {
                        arrayListOf(1)
                    }
                )
                withInt("min_duration", 11)
                withInt("max_duration", 60)
                withBoolean("trimmable", true)
                withString(
                    "gallery_title",
                    com.ralrofen.common.R.string.title_upload_best_video.string
                )
            }
        }
    }

    private fun deletePhotoDialog(isPhoto: Boolean, photo: AssetEntity) {
        val content =
            if (isPhoto) com.ralrofen.common.R.string.post_delete_photo_tips.string else com.ralrofen.common.R.string.post_delete_video_tips.string
        val confirmBtn = com.ralrofen.common.R.string.label_ok.string
        val cancelBtn = com.ralrofen.common.R.string.label_cancel.string
        // The confirm label sits on the left button, which is the only one given an action, so
        // only it calls onDelete.
        CustomAlertDialog(
            context = activity,
            content = content,
            leftText = confirmBtn,
            rightText = cancelBtn,
            leftAction = {
                onDelete(photo)
            }
        ).show()
    }

    companion object {
        /**
         * The cap hides the add tile once it is reached, and it is also the gallery's max
         * selection when videoOnly is false.
         */
        const val UPLOAD_PHOTO_MAX_COUNT = 9
    }
}
