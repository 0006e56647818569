package com.ralrofen.module_center.wedding

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.CityEntity
import com.ralrofen.common.data.entity.WeddingCityLocationEntity
import com.ralrofen.common.extend.vertical
import com.ralrofen.module_center.R

/**
 * Each row holds a nested vertical list of one state's cities.
 */
class WeddingCityParentAdapter: BaseQuickAdapter<WeddingCityLocationEntity, BaseViewHolder>(R.layout.item_wedding_choice_parent_view)  {
    override fun convert(holder: BaseViewHolder, item: WeddingCityLocationEntity) {
        val tvStateName = holder.getView<TextView>(R.id.weddingStateName)
        val rvCity = holder.getView<RecyclerView>(R.id.weddingCityRv)
        // A new child adapter is made on each bind, so its click listener always uses the item
        // bound last.
        val childAdapter = WeddingCityChildAdapter()
        rvCity.vertical()
        rvCity.adapter = childAdapter
        childAdapter.setList(item.cityList)
        // position indexes item.cityList, which is the same list given to the child adapter, so
        // the tapped row and the reported city match.
        childAdapter.setOnItemClickListener { _, _, position ->
            cityCallBack?.invoke(item.cityList[position])
        }

    }

    /**
     * Set by the dialog, and a city tap is ignored while it is null.
     */
    var cityCallBack:((CityEntity) -> Unit)? = null
}
