/*
 * Shows a flat list that mixes category headers with child options that can be selected, and
 * allows only one selection. PerfectDataCategoryEntity items get type 0 and every other item gets
 * type 1, so each is drawn by the provider with that itemViewType. A tap on a child selects it,
 * redraws the list and then calls the registered callback.
 */
package com.ralrofen.user.adapter.category

import com.chad.library.adapter.base.BaseProviderMultiAdapter
import com.ralrofen.common.data.config.PerfectDataCategoryChildEntity
import com.ralrofen.common.data.config.PerfectDataCategoryEntity

class FirstDateIdeaCategoryAdapter : BaseProviderMultiAdapter<Any>() {

    private var onSaveItemClick: ((PerfectDataCategoryChildEntity) -> Unit)? = null

    init {
        addItemProvider(FirstDateIdeaCategoryItemAdapter())
        // Matching by id selects the tapped child and clears every other child, so only one option
        // stays selected unless two children share an id.
        addItemProvider(FirstDateIdeaCategoryChildAdapter { child ->
            for (any in data) {
                if (any !is PerfectDataCategoryChildEntity) continue
                any.isSelected = child.id == any.id
            }
            // A full refresh is needed because the previously selected row can be anywhere in the
            // list.
            notifyDataSetChanged()
            onSaveItemClick?.invoke(child)
        })
    }

    fun setOnSaveItemClick(onSaveItemClick: (PerfectDataCategoryChildEntity) -> Unit) {
        this.onSaveItemClick = onSaveItemClick
    }

    override fun getItemType(data: List<Any>, position: Int): Int {
        // Any item that is not a header maps to type 1, including unexpected types.
        return if (data[position] !is PerfectDataCategoryEntity) 1 else 0
    }

}
