package com.ralrofen.discover.adapter

import androidx.lifecycle.LifecycleOwner
import com.chad.library.adapter.base.BaseProviderMultiAdapter
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.ListUserEntity
import com.ralrofen.discover.R
import com.ralrofen.libs.extend.click

/**
 * The browse list. Rows with a placeholder userId are banners: "-1" certified banner (a tap is the
 * list's item click), "-2" and "-7" few-results rows, "-10"/"-11"/"-12" upgrade banners, "-13" the
 * renew banner, whose button calls onRenew. Every other row is a profile.
 */
class SearchListAdapter(lifecycleOwner: LifecycleOwner, onRenew: () -> Unit) : BaseProviderMultiAdapter<ListUserEntity>() {
    init {
        addItemProvider(SearchListNormalProvider(isShowSchool = true))
        addItemProvider(SearchListUpgradeProvider(lifecycleOwner))
        addItemProvider(SearchLessDataProvider())
        addItemProvider(SearchLessDataTipsProvider())
        addItemProvider(BannerProvider(4, R.layout.item_search_certified_banner) {})
        addItemProvider(BannerProvider(5, R.layout.item_search_renew) { it.getView<android.view.View>(R.id.btRenew).click { onRenew() } })
    }

    override fun getItemType(data: List<ListUserEntity>, position: Int) = when (data[position].userId) {
        "-1" -> 4
        "-2" -> 3
        "-7" -> 7
        "-10", "-11", "-12" -> 2
        "-13" -> 5
        else -> 1
    }

    private class BannerProvider(override val itemViewType: Int, override val layoutId: Int, val bind: (BaseViewHolder) -> Unit) :
        BaseItemProvider<ListUserEntity>() {
        override fun convert(helper: BaseViewHolder, item: ListUserEntity) = bind(helper)
    }
}
