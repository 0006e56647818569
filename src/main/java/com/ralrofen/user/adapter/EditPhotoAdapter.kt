/*
 * Shows the user's photos in a fixed grid of six tiles, where tiles past the end of photoList
 * become add tiles, and supports drag reordering through ManagePhotoItemTouchHelperCallback.
 * Binding loads each photo and marks the avatar. It then shows either a count caption or a bottom
 * mask, chosen from the photo's type and status and from album sizes read from UserManager's
 * current user. During a drag, onItemMove records the first source and the latest target.
 * onClearView reports that pair once to the OnActionListener and then resets both.
 */
package com.ralrofen.user.adapter

import android.content.Context
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.recyclerview.widget.RecyclerView

import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.extend.load
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.util.ManagePhotoItemTouchHelperCallback
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.UIHelper
import com.ralrofen.user.R

class EditPhotoAdapter(
    val context: Context,
    private val photoList: List<PhotoEntity>,
    private var itemClick: (Int) -> Unit = {},

    ) : RecyclerView.Adapter<EditPhotoAdapter.EditPhotoViewHolder>(),
    ManagePhotoItemTouchHelperCallback.ItemTouchHelperAdapter {

    companion object {
        /**
         * Number of tiles shown whatever the size of photoList, so photos past index 5 are not
         * shown.
         */
        const val SHOW_PHOTO_COUNT = 6
    }
    private var actionListener: OnActionListener? = null
    // Kept as a field and overwritten by showPhotoCount for each bound photo whose type matches
    // one of its branches.
    private var photoCountString = ""
    interface OnActionListener {
        fun onItemMoved(formPosition:Int,toPosition:Int)
    }

    class EditPhotoViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        var ivPhoto: ImageView = itemView.findViewById(R.id.iv_photo)
        var tvCenter: TextView = itemView.findViewById(R.id.tv_center)
        var llMaskBottom: FrameLayout = itemView.findViewById(R.id.ll_mask_bottom)
        var flAdd: FrameLayout = itemView.findViewById(R.id.fl_add)
        var gpPrimary: Group = itemView.findViewById(R.id.gp_primary)
        var clRoot: ConstraintLayout = itemView.findViewById(R.id.clRoot)
    }

    override fun onBindViewHolder(holder: EditPhotoViewHolder, position: Int) {
        holder.clRoot.click { itemClick(position) }
        // Rows at or past photoList.size show only the add frame, so with 4 photos, positions 4
        // and 5 are add tiles.
        if (position >= photoList.size) {
            visible(holder.flAdd)
            gone(holder.ivPhoto)
            gone(holder.tvCenter)
            gone(holder.gpPrimary)
            gone(holder.llMaskBottom)
        } else {
            gone(holder.flAdd)
            visible(holder.ivPhoto)

            val photo = photoList[position]
            holder.ivPhoto.load(url = photo.url, radius = dp2Px(4), useCache = photo.useCache, cropInfo = photo.cropInfo)

            if (photo.avatar) {
                visible(holder.gpPrimary)
            } else {
                gone(holder.gpPrimary)
            }
            showPhotoCount(holder, position)
        }
    }

    private fun showPhotoCount(
        holder: EditPhotoViewHolder,
        position: Int
    ) {
        val allAlbum = UserManager.instance.user?.photos
        val privateAlbum = UserManager.instance.user?.privateAlbum
        // When the boolean resource turns this album off, an empty list is used, which gives an
        // empty caption.
        val luxuryAlbum = if (boolean(com.ralrofen.common.R.bool.is_show_luxury_photo)) UserManager.instance.user?.luxuryAlbum else mutableListOf()
        val petAlbum = if (boolean(com.ralrofen.common.R.bool.is_show_pet_photo)) UserManager.instance.user?.petAlbum else mutableListOf()
        if (photoList[position].type == 1001) {
            var allPhotos = 0
            var index = -1

            // Counts the type 1001 entries in photoList and keeps the index of the last one.
            photoList.forEachIndexed { i, photo ->
                if (photo.type == 1001) {
                    index = i
                    allPhotos++
                }
            }

            photoCountString = if (index != -1) {
                // Only the last type 1001 tile shows how many of the user's photos are beyond
                // those in photoList. With 9 user photos and 4 type 1001 entries at indexes 0 to
                // 3, tile 3 shows the tip with 5.
                if (position == index && (allAlbum?.size ?: 0) > allPhotos)
                    String.format(context.getString(R.string.tips_all_photo_count), (allAlbum?.size ?: 0) - allPhotos) else ""
            } else {
                ""
            }

        } else if (photoList[position].type == 1002) {
            // One photo uses the singular string, more than one uses the plural string, and an
            // empty album gives no caption.
            photoCountString = when {
                privateAlbum!!.size > 1 -> String.format(context.getString(R.string.tips_private_count), privateAlbum.size)
                privateAlbum.size == 1 -> String.format(context.getString(R.string.tips_single_private_count), privateAlbum.size)
                else -> ""
            }
        } else if (photoList[position].type == 1003) {
            photoCountString = when {
                luxuryAlbum!!.size > 1 -> String.format(context.getString(R.string.tips_luxury_count), luxuryAlbum.size)
                luxuryAlbum.size == 1 -> String.format(context.getString(R.string.tips_single_luxury_count), luxuryAlbum.size)
                else -> ""
            }
        } else if (photoList[position].type == 1007) {
            photoCountString = when {
                petAlbum!!.size > 1 -> String.format(context.getString(R.string.tips_pet_count), petAlbum.size)
                petAlbum.size == 1 -> String.format(context.getString(R.string.tips_single_pet_count), petAlbum.size)
                else -> ""
            }
        }

        if (TextUtils.isEmpty(photoCountString)) {
            gone(holder.tvCenter)
        } else {
            visible(holder.tvCenter)
            holder.tvCenter.text = photoCountString
        }

        // The bottom mask and the caption never show together. With no caption, the mask shows
        // only for a photo whose status is 0.
        if (holder.tvCenter.visibility == View.GONE) {
            if (photoList[position].status == 0) {
                visible(holder.llMaskBottom)
            } else {
                gone(holder.llMaskBottom)
            }
        }else{
            gone(holder.llMaskBottom)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EditPhotoViewHolder {
        val view = UIHelper.inflate(context, R.layout.item_edit_profile_photos_album)
        // Sets MATCH_PARENT width and height so the tile fills the cell the RecyclerView gives it.
        view.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        return EditPhotoViewHolder(view!!)
    }

    override fun getItemCount(): Int {
        return SHOW_PHOTO_COUNT
    }

    private var moveFomPosition = -1
    private var moveToPosition = -1
    override fun onItemMove(fromPosition: Int, toPosition: Int) {
        // Targets past the photos, such as add tiles, are ignored.
        if (toPosition >= photoList.size) return
        if (photoList[toPosition].type == 1001) {
            notifyItemMoved(fromPosition, toPosition)
            // Keeps the gesture's first source while moveToPosition follows the latest target, so
            // one drag across several tiles reports a single move, e.g. 0 to 2.
            if (moveFomPosition == -1) moveFomPosition = fromPosition
            moveToPosition = toPosition
        }
        //若拖动类型不同便不能移动 则这里就不做操作
    }

    override fun canDrag(position: Int): Boolean {
        // Only existing type 1001 photos can be dragged; add tiles and other types stay in place.
        if (position >= photoList.size) return false
        return photoList[position].type == 1001
    }

    override fun onClearView() {
        // A move is reported only when the gesture ended away from its start and there is more
        // than one photo. The recorded positions are reset inside this block, so that happens only
        // when a listener is set.
        if (actionListener != null && moveFomPosition != -1 && moveToPosition != -1) {
            if (moveFomPosition != moveToPosition) {
                if (photoList.size > 1) {
                    actionListener?.onItemMoved(moveFomPosition, moveToPosition)
                }
            }
            moveFomPosition = -1
            moveToPosition = -1
        }
    }

    fun setOnActionListener(listener: OnActionListener?) {
        this.actionListener = listener
    }

}
