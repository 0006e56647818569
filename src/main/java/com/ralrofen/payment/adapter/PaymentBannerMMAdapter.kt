/*
 * Feeds a looping banner with payment promotion slides, picking one of two layouts per slide from
 * its upgradeType. A slide of type 1 gets the like-me layout, whose three avatars come from
 * CardDataManger when the holder is built. Any other type gets the standard layout, which
 * onBindView fills with the slide's title, content and icon. When that content equals the 'more'
 * label, the text is rebuilt as a tappable prompt that routes to the user authority screen.
 */
package com.ralrofen.payment.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ralrofen.common.extend.load
import com.ralrofen.common.manager.CardDataManger
import com.ralrofen.common.router.go
import com.ralrofen.common.util.buildSpannableString
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.utils.UIHelper
import com.ralrofen.payment.R
import com.ralrofen.payment.modle.PaymentBannerBean
import com.youth.banner.adapter.BannerAdapter

class PaymentBannerMMAdapter(private val context: Context, private val datas: List<PaymentBannerBean>) : BannerAdapter<PaymentBannerBean, RecyclerView.ViewHolder>(datas) {
    override fun onCreateHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == 1) {
            LikeMeBannerViewHolder(UIHelper.inflate(context, R.layout.item_payment_banner_like_me_mm, parent, false)!!)
        } else {
            BannerViewHolder(UIHelper.inflate(context, R.layout.item_payment_banner_mm, parent, false)!!)
        }
    }

    /**
     * The banner passes looped positions, so getRealPosition maps each one back to an index into
     * datas before the slide's upgradeType is read.
     */
    override fun getItemViewType(position: Int): Int {
        return datas[getRealPosition(position)].upgradeType
    }

    override fun onBindView(holder: RecyclerView.ViewHolder, data: PaymentBannerBean?, position: Int, size: Int) {
        if (holder is BannerViewHolder && data != null) {
            holder.tvTitle.text = data.title
            holder.tvContent.text = data.content
            holder.topSrc.setImageResource(data.icon)

            // Replaces the plain content set above: the click-here part is styled with the theme
            // text color and routes on tap, and the to-find part follows it.
            if (context.getString(com.ralrofen.common.R.string.label_banner_content_more) == data.content) {
                val color = context.color(com.ralrofen.common.R.color.text_theme)
                holder.tvContent.buildSpannableString {
                    addText(string(com.ralrofen.common.R.string.label_banner_click_here), true) {
                        config(color, true, false) {
                            go("/user/AuthorityForNotGold")
                        }
                    }
                    addText(string(com.ralrofen.common.R.string.label_banner_to_find), true)
                }
            }
        }
    }

    inner class LikeMeBannerViewHolder(
        view: View,
    ) : RecyclerView.ViewHolder(view) {
        private val imageOne: ImageView = view.findViewById(R.id.image_one)
        private val imageTwo: ImageView = view.findViewById(R.id.image_two)
        private val imageThree: ImageView = view.findViewById(R.id.image_three)

        /**
         * Avatars are read only here, when the holder is created, and only when the list has at
         * least three entries; onBindView never touches this holder.
         */
        init {
            val likedMeList = CardDataManger.instance.likedMeList
            if (likedMeList.size >= 3) {
                imageOne.load(likedMeList[0].avatar, "option_circle", true)
                imageTwo.load(likedMeList[1].avatar, "option_circle", true)
                imageThree.load(likedMeList[2].avatar, "option_circle", true)
            }
        }
    }

    class BannerViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var tvTitle: TextView = view.findViewById(R.id.tvTitle)
        var tvContent: TextView = view.findViewById(R.id.tvContent)
        var topSrc: ImageView = view.findViewById(R.id.topSrc)

    }
}
