/*
 * Binds each premium wink icon entity to a list row. The row gets a Lottie animation loaded from
 * the entity's lottie URL, a Fresco image from its plain URL, and its display name as the label.
 */
package com.ralrofen.common.wink

import android.net.Uri
import android.widget.ImageView
import android.widget.TextView
import com.airbnb.lottie.LottieAnimationView
import com.blankj.utilcode.util.StringUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.facebook.drawee.view.SimpleDraweeView
import com.ralrofen.common.R
import com.ralrofen.common.extend.keepOriginTextSize
import com.ralrofen.common.extend.setUriToFresco
import com.ralrofen.common.helper.PremiumWinkIconEntity

class PremiumWinkAdapter : BaseQuickAdapter<PremiumWinkIconEntity, BaseViewHolder>(R.layout.item_premium_wink) {
    override fun convert(holder: BaseViewHolder, item: PremiumWinkIconEntity) {
        holder.getView<LottieAnimationView>(R.id.img_lottie_premium_wink).apply {
            val type = ImageView.ScaleType.FIT_CENTER
            // Playback starts on every bind, so a recycled row restarts with the animation from
            // the new item's URL.
            setAnimationFromUrl(item.lottieUrl)
            playAnimation()
        }
        holder.getView<SimpleDraweeView>(R.id.img_premium_wink).setUriToFresco(Uri.parse(item.url))
        holder.getView<TextView>(R.id.tvPremiumWinkName).apply {
            // upperFirstLetter changes only the first character, so the rest of the name stays as
            // given.
            text = StringUtils.upperFirstLetter(item.displayName)
            keepOriginTextSize(14F)
        }
    }
}
