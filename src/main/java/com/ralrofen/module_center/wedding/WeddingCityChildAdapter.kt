package com.ralrofen.module_center.wedding

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.CityEntity

/**
 * The cities of one state in the wedding city picker, one name a row.
 */
class WeddingCityChildAdapter : BaseQuickAdapter<CityEntity, BaseViewHolder>(android.R.layout.simple_list_item_1) {

    override fun convert(holder: BaseViewHolder, item: CityEntity) {
        holder.setText(android.R.id.text1, item.cityName)
    }
}
