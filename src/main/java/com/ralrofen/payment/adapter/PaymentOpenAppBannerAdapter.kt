/*
 * Feeds payment banner entries into a youth banner carousel and fills each page's title and
 * content. getItemViewType maps the carousel position back to an index into datas and reports that
 * entry's upgradeType. onBindView writes the title and content text. When the content equals the
 * localized "more" label, it rebuilds the content as a spannable: a themed, clickable "click here"
 * part that routes to the authority screen, followed by the "to find" text.
 */
package com.ralrofen.payment.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.ralrofen.common.router.go
import com.ralrofen.common.util.buildSpannableString
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.utils.UIHelper
import com.ralrofen.payment.R
import com.ralrofen.payment.modle.PaymentBannerBean
import com.youth.banner.adapter.BannerAdapter

class PaymentOpenAppBannerAdapter constructor(private val context: Context, private val datas: List<PaymentBannerBean>) :
    BannerAdapter<PaymentBannerBean, RecyclerView.ViewHolder>(datas) {
    override fun onCreateHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view: View =
            UIHelper.inflate(context, R.layout.item_open_app_payment_banner, parent, false)!!
        return BannerViewHolder(view)
    }

    /**
     * getRealPosition translates the carousel position before datas is indexed, so the view type
     * comes from the entry actually shown.
     */
    override fun getItemViewType(position: Int): Int {
        return datas[getRealPosition(position)].upgradeType
    }

    override fun onBindView(holder: RecyclerView.ViewHolder, data: PaymentBannerBean?, position: Int, size: Int) {
        if (holder is BannerViewHolder) {
            data?.let {
                holder.tvTitle.text = data.title
                holder.tvContent.text = data.content
                // The match is an exact comparison with the localized resource string, so any
                // other content stays plain text as set on the line above.
                if (context.getString(com.ralrofen.common.R.string.label_banner_content_more) == data.content) {
                    val linkColor = context.color(com.ralrofen.common.R.color.text_theme)
                    holder.tvContent.buildSpannableString {
                        addText(
                            string(
                                com.ralrofen.common.R.string.label_banner_click_here
                            ), true
                        ) {
                            // Tapping this themed segment calls go with the route path; the "to
                            // find" text is appended after it.
                            config(linkColor, true, false) {
                                go("/user/AuthorityForNotGold")
                            }
                        }
                        addText(string(com.ralrofen.common.R.string.label_banner_to_find), true)
                    }
                }
            }
        }
    }

    class BannerViewHolder constructor(view: View) : RecyclerView.ViewHolder(view) {
        var tvTitle: TextView = view.findViewById(R.id.tvTitle)
        var tvContent: TextView = view.findViewById(R.id.tvContent)
    }
}
