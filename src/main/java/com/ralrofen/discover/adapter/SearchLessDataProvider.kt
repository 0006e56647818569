/*
 * Binds a list row whose only action is a filter button: a tap opens PremiumMemberFilterActivity
 * when the provider was built with isPremiumPage, and otherwise routes to the discover
 * search-filter path.
 */
package com.ralrofen.discover.adapter

import android.content.Intent
import android.view.View
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.ListUserEntity
import com.ralrofen.common.router.go
import com.ralrofen.discover.R
import com.ralrofen.discover.activity.PremiumMemberFilterActivity
import com.ralrofen.libs.extend.click

class SearchLessDataProvider(private val isPremiumPage: Boolean = false) : BaseItemProvider<ListUserEntity>() {
    override val itemViewType = 3

    override val layoutId = R.layout.item_search_less_data

    /**
     * The item's fields are never read; each bind only re-attaches the button's click handler.
     */
    override fun convert(helper: BaseViewHolder, item: ListUserEntity) {
        helper.getView<View>(R.id.btFilter).click {
            if (isPremiumPage) {
                context.startActivity(Intent(context, PremiumMemberFilterActivity::class.java))
            } else {
                "/discover/srarchFilter".go()
            }
        }
    }
}
