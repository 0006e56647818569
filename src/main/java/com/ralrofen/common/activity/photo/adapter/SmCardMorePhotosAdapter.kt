/*
 * Binds each photo grid cell: it inflates item_card_photo, loads the entity's url into the photo
 * view using the entity's cache and crop settings, and copies isSelect onto the choice mark. A
 * click on either view fans out to three optional callbacks kept in fields and set through the
 * setters. The click handler reads these fields when the click happens, so the setters can be
 * called before or after items are bound.
 */
package com.ralrofen.common.activity.photo.adapter

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.R
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.extend.load
import com.ralrofen.libs.extend.clicks
import com.ralrofen.libs.utils.UIHelper

class SmCardMorePhotosAdapter(dataList: MutableList<PhotoEntity>) :
    SmCardBaseEmptyStateAdapter<PhotoEntity>(dataList) {
    /**
     * Receives the item's attachId, or an empty string when its choice mark is already selected.
     */
    private var onChoiceClick: ((String) -> Unit)? = null

    private var onItemClick: ((String) -> Unit)? = null

    private var onItemPositionClick: ((position: Int) -> Unit)? = null

    fun setOnItemPositionClick(onItemPositionClick: (position: Int) -> Unit) {
        this.onItemPositionClick = onItemPositionClick
    }

    fun setChoiceClick(onChoiceClick: (String) -> Unit) {
        this.onChoiceClick = onChoiceClick
    }

    fun setOnItemClick(onItemClick: (String) -> Unit) {
        this.onItemClick = onItemClick
    }

    override fun bindViewViewHolder(parent: ViewGroup, viewType: Int): View {
        return UIHelper.inflate(parent.context, R.layout.item_card_photo)
    }

    override fun bindHolderItem(holder: BaseViewHolder, position: Int) {
        bindNormalItem(holder, position)
    }

    private fun bindNormalItem(holder: BaseViewHolder, position: Int) {
        val ivNormal = holder.getView<ImageView>(R.id.iv_photo)
        val ivChoice = holder.getView<ImageView>(R.id.iv_choice)
        val photoEntity = dataList[position]

        // Both the photo and the choice mark react to a click; a selected item reports an empty value
        listOf(ivNormal, ivChoice).clicks { _: View ->
            onChoiceClick?.invoke(if (ivChoice.isSelected) "" else photoEntity.attachId)
            onItemClick?.invoke(if (ivChoice.isSelected) "" else photoEntity.url)
            // The position is read when the click happens rather than at bind time, so it follows
            // items that have moved since binding.
            onItemPositionClick?.invoke(holder.bindingAdapterPosition)
        }

        // The click handler reads this flag at click time, so with isSelect true a click sends an
        // empty string to both string callbacks.
        ivChoice.isSelected = photoEntity.isSelect
        ivNormal.load(
            photoEntity.url,
            cacheSource = photoEntity.useCache,
            useCache = photoEntity.useCache,
            cropInfo = photoEntity.cropInfo
        )
    }

}
