/*
 * Shows story attachments as pages, each loading its url into ivPhoto. Clicking a child view opens
 * a preview dialog over every attachment url in the list.
 */
package com.ralrofen.module_center.inspirational

import android.view.View
import android.widget.ImageView
import androidx.lifecycle.LifecycleOwner
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.StoryAttachEntity
import com.ralrofen.common.extend.load
import com.ralrofen.common.widget.preview.AddPicturePreviewDialog
import com.ralrofen.module_center.R

class StdStoryPhotoPagerAdapter(private val lifecycleOwner: LifecycleOwner) :
    BaseQuickAdapter<StoryAttachEntity, BaseViewHolder>(R.layout.item_valuable_idea_photo) {

    override fun convert(holder: BaseViewHolder, item: StoryAttachEntity) {
        // A radius of 0 keeps square corners, and the default avatar drawable is the placeholder
        // image.
        holder.getView<ImageView>(R.id.ivPhoto).load(
            item.url,
            "option_normal",
            placeholder = com.ralrofen.common.R.drawable.default_avatar,
            radius = 0
        )
    }

    /**
     * Copies the urls in data order so the dialog's start index matches the clicked position. For
     * example, clicking position 2 of 4 opens the preview on the third url.
     */
    override fun setOnItemChildClick(v: View, position: Int) {
        val photo = mutableListOf<String>()
        data.forEach {
            photo.add(it.url)
        }
        AddPicturePreviewDialog(context, photo, position).show()
    }

}
