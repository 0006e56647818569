/*
 * Picks one of four layouts per banner page from the bean's type and fills it. Pages of type 1 and
 * 2 get their counts from BadgeManager's badge LiveData, observed once when the holder is created.
 * Pages of other types get text when bound. View types come from getRealData, so a page's type is
 * read from its bean in the list. Binding sets the same upgrade tap on every page, whatever its
 * type.
 */
package com.ralrofen.user.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.lifecycle.LifecycleOwner
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.manager.BadgeManager
import com.ralrofen.libs.extend.click
import com.ralrofen.user.R
import com.ralrofen.user.model.MeUpgradeBannerBean
import com.youth.banner.adapter.BannerAdapter

/**
 * Upgrade banner pages by MeUpgradeBannerBean.type: 1 who liked me, 2 who viewed me (both with
 * the badge counts, kept current while [owner] lives), 4 the half-price offer, else title and
 * content. A tap on any page runs [onUpgrade].
 */
class MeUpgradeBannerAdapter(
    private val context: Context,
    list: List<MeUpgradeBannerBean>,
    private val onUpgrade: () -> Unit,
    private val owner: LifecycleOwner
) : BannerAdapter<MeUpgradeBannerBean, BaseViewHolder>(list) {

    /**
     * The view type is the bean's own type number. onCreateHolder therefore branches on the same
     * values: 1, 2, 4, or anything else.
     */
    override fun getItemViewType(position: Int) = getRealData(position).type

    override fun onCreateHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        val layout = when (viewType) {
            1 -> R.layout.item_me_upgrade_like_me_banner
            2 -> R.layout.item_me_upgrade_visitor_me_banner
            4 -> R.layout.item_me_upgrade_payment_activity_banner
            else -> R.layout.item_me_upgrade_banner
        }
        val holder = BaseViewHolder(LayoutInflater.from(context).inflate(layout, parent, false))
        when (viewType) {
            // The observer is bound to owner's lifecycle, not to the holder. It keeps writing into
            // this holder until owner is destroyed, and every holder created for type 1 adds its
            // own observer.
            1 -> BadgeManager.getInstance().badgeLiveData.observe(owner) {
                holder.setText(R.id.tvViewLikeMe, context.getString(R.string.label_view_liked_me, it.likedMe))
            }
            2 -> BadgeManager.getInstance().badgeLiveData.observe(owner) {
                holder.setText(R.id.tvViewMe, context.getString(R.string.label_view_viewed_me, it.visitedMe))
            }
        }
        return holder
    }

    override fun onBindView(holder: BaseViewHolder, data: MeUpgradeBannerBean, position: Int, size: Int) {
        // The click is set again on each bind, so the last listener wins and a reused holder runs
        // only onUpgrade.
        holder.itemView.click { onUpgrade() }
        when (data.type) {
            // Types 1, 2 and 4 set no text here; the badge observers fill types 1 and 2. Only the
            // fallback layout reads title and content.
            1, 2, 4 -> Unit
            else -> {
                holder.setText(R.id.tv_title, data.title)
                holder.setText(R.id.tv_content, data.content)
            }
        }
    }
}
