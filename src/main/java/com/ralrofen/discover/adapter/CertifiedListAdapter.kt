package com.ralrofen.discover.adapter

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseProviderMultiAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.ListUserEntity
import com.ralrofen.discover.R
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.utils.UIHelper

/**
 * Verified (or reverse-match) members. While the viewer is not gold a header with headerTip (or the
 * upgrade label) sits above the list; a tap on it calls the addHeaderClick action. showCountry shows only the country
 * instead of the full place. "-2" rows are the few-results row.
 */
open class CertifiedListAdapter(
    private var isGold: Boolean,
    private val showCountry: Boolean = false,
    private val headerTip: String = "",
    isPremiumPage: Boolean = false
) : BaseProviderMultiAdapter<ListUserEntity>() {
    private var headerClick: () -> Unit = {}

    init {
        addItemProvider(object : SearchListNormalProvider(isShowCertified = true) {
            override fun convert(helper: BaseViewHolder, item: ListUserEntity) {
                super.convert(helper, item)
                if (showCountry) helper.setText(R.id.tv_region_info, item.location.country)
            }
        })
        addItemProvider(SearchLessDataProvider(isPremiumPage))
    }

    override fun getItemType(data: List<ListUserEntity>, position: Int) = if (data[position].userId == "-2") 3 else 1

    fun addHeaderClick(click: () -> Unit) {
        headerClick = click
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        switchGold(isGold)
    }

    fun switchGold(gold: Boolean) {
        isGold = gold
        val rv = recyclerViewOrNull ?: return
        removeAllHeaderView()
        if (!gold) {
            val header = UIHelper.inflate(rv.context, R.layout.header_certified_list)
            header.findViewById<TextView>(R.id.tvHeaderTip).text = headerTip.ifEmpty { rv.context.getString(R.string.label_upgrade_to_verified) }
            header.click { headerClick() }
            addHeaderView(header)
        }
    }
}
