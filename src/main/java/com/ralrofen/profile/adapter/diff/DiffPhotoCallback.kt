package com.ralrofen.profile.adapter.diff

import androidx.recyclerview.widget.DiffUtil
import com.ralrofen.common.data.entity.PhotoEntity

/**
 * Photos are matched by id within the same album type; PhotoEntity is a data class, so the contents
 * compare field by field.
 */
class DiffPhotoCallback : DiffUtil.ItemCallback<PhotoEntity>() {

    override fun areItemsTheSame(oldItem: PhotoEntity, newItem: PhotoEntity): Boolean {
        return oldItem.id == newItem.id && oldItem.type == newItem.type
    }

    override fun areContentsTheSame(oldItem: PhotoEntity, newItem: PhotoEntity): Boolean {
        return oldItem == newItem
    }
}
