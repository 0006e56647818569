/*
 * Binds each WeddingEntity to an item showing name, phone, website, city and state, and a
 * cleaned-up description. Taps open the website with ACTION_VIEW, dial the phone, or call
 * clickHere from the bottom tip. When the item at position 0 is attached, a Timer starts cycling
 * its bottom tip's background colour, and detaching it stops the cycle. timer and timerHolder are
 * shared so only one cycle runs at a time.
 */
package com.ralrofen.module_center.wedding

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.view.ViewTreeObserver
import android.widget.TextView
import com.blankj.utilcode.util.PhoneUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.WeddingEntity
import com.ralrofen.common.widget.ExpandableView
import com.ralrofen.libs.extend.click
import com.ralrofen.module_center.R
import java.util.Timer
import java.util.TimerTask

class UnscaleWeddingAdapter(
    private val clickHere: () -> Unit
) : BaseQuickAdapter<WeddingEntity, BaseViewHolder>(R.layout.item_unscale_wedding_view) {

    /**
     * At most one cycle runs; changeBottomTipBg cancels the previous timer before starting
     * another.
     */
    private var timer: Timer? = null
    /**
     * Holder whose tip the current timer colours, so its detach can stop the timer even when its
     * position is no longer 0.
     */
    private var timerHolder: BaseViewHolder? = null

    override fun convert(holder: BaseViewHolder, item: WeddingEntity) {
        val weddingShopNameTV = holder.getView<TextView>(R.id.weddingShopName)
        val weddingShopPhoneTV = holder.getView<TextView>(R.id.weddingShopPhone)
        val weddingShopUrlTV = holder.getView<TextView>(R.id.weddingShopNet)
        val weddingShopLocationTV = holder.getView<TextView>(R.id.weddingShopLocation)
        val weddingDescriptionRV = holder.getView<ExpandableView>(R.id.description)
        val bottomTipTV = holder.getView<TextView>(R.id.bottomTip)
        val expandableCoverView = holder.getView<View>(R.id.coverView)

        weddingShopNameTV.setText(item.subject)
        weddingShopPhoneTV.setText(item.phone)
        weddingShopUrlTV.setText(item.officalUrl)
        weddingShopLocationTV.setText("${item.address.city}, ${item.address.state}")
        //描述文案处理
        val des = Regex("\r\n").replace(item.description, "").replace("whose", " whose")

        weddingDescriptionRV.setText(des)
        bottomTipTV.click { clickHere() }


        //url 跳转
        weddingShopUrlTV.click {
            val intent = Intent().apply {
                action = Intent.ACTION_VIEW
                data = Uri.parse(item.officalUrl)
            }
            it.context.startActivity(intent)
        }

        //电话拨打功能
        weddingShopPhoneTV.click {
            PhoneUtils.dial(item.phone)
        }

        // The listener removes itself on the first layout pass, so it runs once per bind.
        weddingDescriptionRV.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                weddingDescriptionRV.viewTreeObserver.removeOnGlobalLayoutListener(this)
            }
        })
    }

    override fun onViewAttachedToWindow(holder: BaseViewHolder) {
        super.onViewAttachedToWindow(holder)
        //固定底部提示
        if (holder.bindingAdapterPosition == 0) {
            changeBottomTipBg(holder, context)
        }
    }

    override fun onViewDetachedFromWindow(holder: BaseViewHolder) {
        super.onViewDetachedFromWindow(holder)
        //固定底部提示
        if (holder.bindingAdapterPosition == 0 || holder === timerHolder) {
            timer?.cancel()
            timerHolder = null
        }
    }

    /**
     * 自动改变底部颜色
     */
    private fun changeBottomTipBg(holder: BaseViewHolder, context: Context) {
        val bottomTipTV = holder.getView<TextView>(R.id.bottomTip)
        val colorList = mutableListOf("#707E69", "#725F53", "#9C8F87")
        var currentIndex = 0
        timer?.cancel()
        timerHolder = holder
        timer = Timer().apply {
            // Timer tasks run on a background thread, so each colour change is posted to the UI
            // thread. With a delay of 0 and a period of 6000 ms, the first colour shows at once
            // and the next every six seconds. currentIndex % 3 goes 0, 1, 2, 0, and no colour is
            // set if the context is not an Activity.
            schedule(
                object : TimerTask() {
                    override fun run() {
                        // 轮流切换底部提示的背景色
                        (context as? Activity)?.runOnUiThread {
                            bottomTipTV.setBackgroundColor(
                                Color.parseColor(colorList[currentIndex % colorList.size])
                            )
                            currentIndex++
                        }
                    }
                }, 0, 6000
            )
        }

    }
}
