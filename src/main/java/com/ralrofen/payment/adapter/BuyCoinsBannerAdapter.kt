/*
 * Supplies the pages of a coin-purchase banner, one per PaymentBannerBean, each showing a title
 * and a content text. Each holder finds its two TextViews once, when it is created, and onBindView
 * only sets their text.
 */
package com.ralrofen.payment.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ralrofen.libs.utils.UIHelper
import com.ralrofen.payment.R
import com.ralrofen.payment.modle.PaymentBannerBean
import com.youth.banner.adapter.BannerAdapter

class BuyCoinsBannerAdapter(private val context: Context, datas: List<PaymentBannerBean>) :
    BannerAdapter<PaymentBannerBean, BuyCoinsBannerAdapter.BannerViewHolder>(datas) {

    class BannerViewHolder(view: View): RecyclerView.ViewHolder(view) {
        var tvTitle: TextView = view.findViewById(R.id.tvTitle)
        var tvContent: TextView = view.findViewById(R.id.tvContent)
    }

    override fun onCreateHolder(parent: ViewGroup, viewType: Int): BannerViewHolder {
        // The non-null assertion throws if inflation returns null.
        val view = UIHelper.inflate(context, R.layout.item_buy_coins_banner, parent, false)!!
        return BannerViewHolder(view)
    }

    override fun onBindView(holder: BannerViewHolder, data: PaymentBannerBean?, position: Int, size: Int) {
        // A null item leaves the holder's earlier texts in place.
        data?.let {
            holder.tvTitle.setText(it.title)
            holder.tvContent.setText(it.content)
        }
    }
}
