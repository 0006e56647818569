/*
 * Shows an upgrade banner row of view type 2 whose single message, payment type and analytics
 * source are all picked from the item's userId. convert gives the SearchBanner a fresh adapter and
 * click listener on each bind, tied to the lifecycle owner passed in. The banner is started when
 * the row is attached to the window and stopped when it is detached, and each attach logs a view
 * event.
 */
package com.ralrofen.discover.adapter

import androidx.lifecycle.LifecycleOwner
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.entity.ListUserEntity
import com.ralrofen.common.router.goUpgrade
import com.ralrofen.discover.R
import com.ralrofen.discover.widget.SearchBanner
import com.ralrofen.discover.widget.SearchBannerAdapter

class SearchListUpgradeProvider(private val lifecycleOwner: LifecycleOwner) : BaseItemProvider<ListUserEntity>() {
    override val itemViewType = 2

    override val layoutId = R.layout.item_search_list_upgrade

    /**
     * Replaced on every bind, so it only ever holds the current item's message.
     */
    private var dataList = arrayListOf<String>()

    override fun convert(helper: BaseViewHolder, item: ListUserEntity) {
        // Each bind takes a new list, as the banner's adapter keeps the list it is given; it
        // holds exactly the one message for this item.
        dataList = arrayListOf()
        // Placeholder node ids: "-10" unlimited messages, "-11" advanced filters, others video chat
        when (item.userId) {
            "-10" -> dataList.add("UPGRADE TO SEND MESSAGES TO ANYONE!")
            "-11" -> dataList.add("UPGRADE TO ZOOM IN ON WHAT YOU WANT.")
            else -> dataList.add("START VIDEO CHATS WITH OTHER MEMBERS.")
        }
        helper.getView<SearchBanner>(R.id.banner).apply {
            addBannerLifecycleObserver(lifecycleOwner).setAdapter(SearchBannerAdapter(dataList))
            // The clicked position is ignored; userId picks both values, e.g. "-11" gives the
            // filter payment type with the advanced-filters source as the from value.
            setOnBannerListener { _, i ->
                val eventValue = when (item.userId) {
                    "-10" -> "Browse_Unlimited_Message_Banner"
                    "-11" -> "Browse_Advanced_Filters_Banner"
                    else -> "Browse_Video_Chat_Banner"
                }
                val paymentType = when (item.userId) {
                    "-10" -> "PAYMENT_BANNER_INDEX_MESSAGE"
                    "-11" -> "PAYMENT_BANNER_INDEX_FILTER"
                    else -> "PAYMENT_BANNER_INDEX_VIDEO"
                }
                goUpgrade(paymentType, from = eventValue)
            }
        }
    }

    override fun onViewAttachedToWindow(holder: BaseViewHolder) {
        super.onViewAttachedToWindow(holder)
        holder.getView<SearchBanner>(R.id.banner).start()
        // The logged type follows the banner's current position: 0 and 1 name the message and
        // filter banners, and any other position logs an empty string.
        val curIndex = holder.getView<SearchBanner>(R.id.banner).currentItem
        AnalysisHelper.logEvent("Browse_Upgrade_Banner_View", mapOf("type" to when (curIndex) {
            0 -> {
                "Browse_Unlimited_Message_Banner"
            }
            1 -> {
                "Browse_Advanced_Filters_Banner"
            }
            else -> {
                ""
            }
        }))
    }

    override fun onViewDetachedFromWindow(holder: BaseViewHolder) {
        super.onViewDetachedFromWindow(holder)
        // Pairs with start() in onViewAttachedToWindow, so a banner only runs while its row is
        // attached.
        holder.getView<SearchBanner>(R.id.banner).stop()
    }
}
