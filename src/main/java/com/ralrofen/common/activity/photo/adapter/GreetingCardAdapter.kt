/*
 * Shows up to three photo cards, each of one of three kinds: an add tile, a plain selectable
 * photo, or the last photo with an extra replace button. The row kind comes from the entity's url
 * and its position, and convert wires clicks to callbacks that the host registers through the set
 * methods, all of them optional. When a photo is clicked, the id and url callbacks receive an
 * empty string if it is already selected, otherwise its attachId or url; after that the position
 * callback gets the row. The adapter never changes isSelect itself, so the host must update the
 * entities and bind the rows again.
 */
package com.ralrofen.common.activity.photo.adapter

import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.BaseDelegateMultiAdapter
import com.chad.library.adapter.base.delegate.BaseMultiTypeDelegate
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.R
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.extend.keepOriginTextSize
import com.ralrofen.common.extend.load
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.clicks
import com.ralrofen.libs.extend.visible

class GreetingCardAdapter(dataList: MutableList<PhotoEntity>) :
    BaseDelegateMultiAdapter<PhotoEntity, BaseViewHolder>(dataList) {

    init {
        setMultiTypeDelegate(object : BaseMultiTypeDelegate<PhotoEntity>() {
            // placeholder entry is the "add" item, the last entry gets the replace button
            override fun getItemType(data: List<PhotoEntity>, position: Int): Int {
                return when {
                    // Reads the constructor's dataList rather than the data parameter. The
                    // placeholder check runs first, so a placeholder in the final position is
                    // still an add tile.
                    dataList[position].url == PHOTO_PLACEHOLDER -> TYPE_ADD
                    // The final index of the whole list, e.g. 2 for three entries, gets the
                    // replace button.
                    position == dataList.size - 1 -> TYPE_LAST_PHOTO
                    else -> TYPE_PHOTO
                }
            }
        })
        getMultiTypeDelegate()?.addItemType(TYPE_ADD, R.layout.item_card_add_more_photo)
            ?.addItemType(TYPE_PHOTO, R.layout.item_card_photo)
            ?.addItemType(TYPE_LAST_PHOTO, R.layout.item_card_photo)
    }

    /**
     * Caps the shown rows at three, e.g. five entries show indices 0 to 2 only.
     */
    override fun getDefItemCount(): Int {
        //最多显示三张照片
        return data.size.coerceAtMost(3)
    }

    /**
     * Each setter stores one callback. The click lambdas read the field when clicked, so a
     * callback set after binding still fires; one left unset is skipped by ?.invoke.
     */
    fun setOnItemPositionClick(onItemPositionClick: (Int) -> Unit) {
        this.onItemPositionClick = onItemPositionClick
    }

    fun setChoiceIdClick(onChoiceIdClick: (String) -> Unit) {
        this.onChoiceIdClick = onChoiceIdClick
    }

    fun setChoiceUrlClick(onChoiceUrl: (String) -> Unit) {
        this.onChoiceUrl = onChoiceUrl
    }

    fun setAddItemClick(onAddItemClick: () -> Unit) {
        this.onAddItemClick = onAddItemClick
    }

    fun setReplaceBtnClick(onReplaceBtnClick: () -> Unit) {
        this.onReplaceBtnClick = onReplaceBtnClick
    }

    override fun convert(holder: BaseViewHolder, item: PhotoEntity) {
        when (holder.itemViewType) {
            TYPE_ADD -> {
                holder.getView<TextView>(R.id.select_from_my_photo)
                    .keepOriginTextSize(10f)
                holder.itemView.click {
                    onAddItemClick?.invoke()
                }
            }

            TYPE_PHOTO -> {
                val ivPhoto = holder.getView<ImageView>(R.id.iv_photo)
                val ivChoice = holder.getView<ImageView>(R.id.iv_choice)
                ivPhoto.load(item.url)
                listOf(ivPhoto, ivChoice).clicks {
                    // An already selected photo sends empty strings so the host can clear its
                    // choice; isSelect is read from the bound entity at click time.
                    onChoiceIdClick?.invoke(if (item.isSelect) "" else item.attachId)
                    onChoiceUrl?.invoke(if (item.isSelect) "" else item.url)
                    // bindingAdapterPosition is read at click time, so it follows moves made since
                    // binding; it is NO_POSITION (-1) if the row has been removed.
                    onItemPositionClick?.invoke(holder.bindingAdapterPosition)
                }
                // The tick only mirrors the entity; it changes after the host updates isSelect and
                // the row is bound again.
                ivChoice.isSelected = item.isSelect
            }

            TYPE_LAST_PHOTO -> {
                val ivPhoto = holder.getView<ImageView>(R.id.iv_photo)
                val ivChoice = holder.getView<ImageView>(R.id.iv_choice)
                val tvAddOtherPhoto = holder.getView<TextView>(R.id.tv_add_other_photo)
                ivPhoto.load(item.url)
                listOf(ivPhoto, ivChoice).clicks {
                    // Reads the view's isSelected, which is set from item.isSelect at bind time,
                    // instead of reading the entity directly.
                    onChoiceIdClick?.invoke(if (ivChoice.isSelected) "" else item.attachId)
                    onChoiceUrl?.invoke(if (ivChoice.isSelected) "" else item.url)
                    onItemPositionClick?.invoke(holder.bindingAdapterPosition)
                }
                ivChoice.isSelected = item.isSelect
                // The replace label is shown only in this branch.
                tvAddOtherPhoto.visible()
                tvAddOtherPhoto.click {
                    onReplaceBtnClick?.invoke()
                }
            }
        }

    }

    /**
     * Each callback stays null until its setter runs.
     */
    private var onAddItemClick: (() -> Unit)? = null
    private var onChoiceIdClick: ((String) -> Unit)? = null
    private var onChoiceUrl: ((String) -> Unit)? = null
    private var onReplaceBtnClick: (() -> Unit)? = null
    private var onItemPositionClick: ((Int) -> Unit)? = null
    companion object {
        const val TYPE_ADD = 0
        const val TYPE_PHOTO = 1
        const val TYPE_LAST_PHOTO = 2
        /**
         * A url equal to this marks the entry as the add tile.
         */
        const val PHOTO_PLACEHOLDER = "photo_placeHolder"
    }
}
