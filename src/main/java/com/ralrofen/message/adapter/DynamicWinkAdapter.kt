/*
 * Supplies the premium-wink row of a multi-type message list. On each bind it fills a three-column
 * grid of wink animations and shows an upgrade tip only to users who are not gold. The grid's
 * adapter and spacing decoration are single instances held by the provider and reattached on every
 * bind. Tapping a wink sends a non-gold user to the upgrade screen; for a gold user it writes the
 * chosen wink into the shared SendMessageStickerModel. notifyWink asks the host adapter to rebind
 * this row.
 */
package com.ralrofen.message.adapter

import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.extend.keepOriginTextSize
import com.ralrofen.common.extend.setOnItemClickListenerEx
import com.ralrofen.common.helper.PremiumWinkLottieHelper
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.router.goUpgrade
import com.ralrofen.common.util.buildSpannableString
import com.ralrofen.common.wink.PremiumWinkAdapter
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.itemdecoration.decorations.GridLayoutDivider
import com.ralrofen.message.R
import com.ralrofen.message.msgenum.MessageTypeIdEnum.MESSAGE_TYPE_PREMIUM_WINK
import com.ralrofen.message.viewmodel.SendMessageStickerModel

/**
 * type is returned as itemViewType, so it must equal the Int the host adapter uses for this row;
 * convert never reads the Int item itself.
 */
class DynamicWinkAdapter(
    val type: Int,
    val sendMessageStickerModel: SendMessageStickerModel
) :
    BaseItemProvider<Int>() {
    /**
     * Built once on first use: 12dp between cells and 15dp on the outer sides.
     */
    private val genderItemDecoration: GridLayoutDivider by lazy {
        GridLayoutDivider.Builder()
            .setDividerThickness(12.dp2Px())
            .setSideDividerThickness(15.dp2Px())
            .build()
    }

    override val layoutId: Int
        get() = R.layout.chat_premium_wink_item
    /**
     * One grid adapter per provider, so every bind of the row reuses the same list and click
     * listener.
     */
    private var premiumWinkAdapter = PremiumWinkAdapter()
    override fun convert(helper: BaseViewHolder, item: Int) {
        val premiumWinkRv = helper.getView<RecyclerView>(R.id.rv_premium_wink)
        val tvPremiumWinkBottomTip = helper.getView<TextView>(R.id.tvPremiumWinkBottomTip)
        val tvPremiumWinkGoldTip = helper.getView<TextView>(R.id.tvPremiumWinkGoldTip)

        tvPremiumWinkGoldTip.keepOriginTextSize(15f)
        tvPremiumWinkBottomTip.keepOriginTextSize(14f)
        // The tip reads as the upgrade label in the theme colour, then a space, then the
        // send-dynamic-winks text.
        tvPremiumWinkGoldTip.buildSpannableString {
            addText(string(com.ralrofen.common.R.string.label_upgrade), false) {
                config(
                    color(context, com.ralrofen.common.R.color.text_theme),
                    true,
                    false
                )
            }
            addText(" ", false)
            addText(string(R.string.send_dynamic_winks), false)
        }
        // With no logged-in user the tip keeps the visibility it was inflated with.
        UserManager.getInstance().user?.run {
            tvPremiumWinkGoldTip.visible(!isGold)
        }

        tvPremiumWinkGoldTip.click {
            goUpgrade(from = "upgrade_premium_wink_TIP_click")
        }

        premiumWinkRv.adapter = premiumWinkAdapter
        premiumWinkRv.layoutManager = GridLayoutManager(premiumWinkRv.context, 3)
        premiumWinkRv.addItemDecoration(genderItemDecoration)

        premiumWinkAdapter.apply {
            // Server-configured winks take precedence, and the bundled local list is used only
            // when that config is empty. The filter keeps only entries with displayed == true, so
            // a null displayed also hides the entry.
            val list = if (TypeConfig.getInstance().getPremiumWink().isEmpty()) {
                PremiumWinkLottieHelper.localPremiumWinkLottieList
            } else {
                PremiumWinkLottieHelper.convertLottieUrl(TypeConfig.getInstance().getPremiumWink())
            }
            setList(list.filter { it.displayed == true })
            setOnItemClickListenerEx { _, _, position ->
                if (premiumWinkAdapter.data.size <= position) return@setOnItemClickListenerEx
                val user = UserManager.getInstance().user
                // A missing user counts as not gold, so the tap goes to the upgrade screen.
                val isGold = user?.isGold ?: false
                if (!isGold) {
                    goUpgrade(from = "upgrade_premium_wink_send_click")
                    return@setOnItemClickListenerEx
                }
                // The selection is handed to the view model rather than sent from here.
                sendMessageStickerModel.premiumWinkJson.value =
                    premiumWinkAdapter.data[position]
            }
        }
    }

    override val itemViewType: Int
        get() = type

    /**
     * Rebinds the first row whose Int equals MESSAGE_TYPE_PREMIUM_WINK's value, which re-reads the
     * gold status and the wink list. Nothing happens while the provider has no host adapter.
     */
    fun notifyWink() {
        getAdapter()?.run {
            val index = this.data.indexOfFirst { it == MESSAGE_TYPE_PREMIUM_WINK.value }
            notifyItemChanged(index)
        }
    }
}
