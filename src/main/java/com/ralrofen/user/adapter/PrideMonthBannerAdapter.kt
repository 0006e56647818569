/*
 * Feeds PrideMonthBannerEntity items to a banner widget. onCreateHolder inflates one
 * item_pride_month_banner view per holder, and onBindView fills that holder's background image and
 * text from the entity at each position.
 */
package com.ralrofen.user.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ralrofen.common.data.entity.PrideMonthBannerEntity
import com.ralrofen.libs.extend.drawable
import com.ralrofen.libs.utils.UIHelper
import com.ralrofen.user.R
import com.youth.banner.adapter.BannerAdapter

class PrideMonthBannerAdapter(private val context: Context, list: List<PrideMonthBannerEntity>) :
    BannerAdapter<PrideMonthBannerEntity, PrideMonthBannerAdapter.PrideMonthBannerViewHolder>(list) {

    override fun onCreateHolder(parent: ViewGroup?, viewType: Int): PrideMonthBannerViewHolder {
        val view = UIHelper.inflate(context, R.layout.item_pride_month_banner, parent, false)!!
        return PrideMonthBannerViewHolder(view)
    }

    override fun onBindView(
        holder: PrideMonthBannerViewHolder?,
        data: PrideMonthBannerEntity?,
        position: Int,
        size: Int
    ) {
        // Null data leaves the holder untouched, so a recycled holder keeps the image and text it
        // showed before.
        if (data != null) {
            holder?.ivBg?.setImageDrawable(context.drawable(data.image))
            holder?.tvContent?.text = data.content
        }
    }

    /**
     * Looks up the image and text views once when the holder is created, so binding only has to
     * set their content.
     */
    inner class PrideMonthBannerViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val ivBg: ImageView = view.findViewById(R.id.ivBg)
        val tvContent: TextView = view.findViewById(R.id.tvContent)
    }
}
