/*
 * Shows a full-width dialog telling the user they are out of winks or likes. It has an upgrade
 * button, a dismiss button and an hh:mm:ss countdown. The type picks both the label and the header
 * image, and userName passes through StringUtils.deleteSugar before it goes into the content text.
 * The countdown is fed by ServiceConfigManager's configLiveDate, observed against whichever
 * activity the stack reports as current when onCreate runs.
 */
package com.ralrofen.common.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.ralrofen.common.R
import com.ralrofen.common.manager.ServiceConfigManager
import com.ralrofen.common.router.goUpgrade
import com.ralrofen.common.util.StringUtils
import com.ralrofen.libs.ActivityStackManager
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.utils.Flog

class WinkLimitDialog(context: Context, private val userName: String, private val type: Int) :
    Dialog(context, R.style.MoreDialog) {
    private val ivTitle by bind<ImageView>(R.id.ivTitle)
    private val tvHour by bind<TextView>(R.id.tvHour)
    private val tvMinute by bind<TextView>(R.id.tvMinute)
    private val tvSecond by bind<TextView>(R.id.tvSecond)
    private val tvTitle by bind<TextView>(R.id.tvTitle)
    private val tvContent by bind<TextView>(R.id.tvContent)
    private val btUpgrade by bind<Button>(R.id.btUpgrade)
    private val btLate by bind<Button>(R.id.btLate)

    companion object {
        const val TYPE_WINK = 0
        const val TYPE_LIKE = 1
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_wink_limit)
        window?.apply {
            attributes.width = ViewGroup.LayoutParams.MATCH_PARENT
            attributes.height = ViewGroup.LayoutParams.WRAP_CONTENT
        }
        // Any type other than the two constants gives an empty label, so both strings lose their
        // noun and the header image in the when below is left unset.
        val winkOrLike = when (type) {
            TYPE_WINK -> "Winks"
            TYPE_LIKE -> "Likes"
            else -> ""
        }
        tvTitle.text = context.getString(R.string.until_you_get_more_x, winkOrLike)
        tvContent.text =
            context.getString(
                R.string.don_t_lose_x_upgrade_to_premium_to_get_unlimited_x_now,
                StringUtils.deleteSugar(userName), winkOrLike
            )
        when (type) {
            TYPE_WINK -> ivTitle.setImageResource(R.drawable.pop_out_of_winks)
            TYPE_LIKE -> ivTitle.setImageResource(R.drawable.pop_out_of_likes)
        }
        btUpgrade.click {
            goUpgrade("PAYMENT_BANNER_INDEX_MORE_FEATURE",
                from = "Wink_Upgrade_Button")
            cancel()
        }
        btLate.click {
            cancel()
        }
        // Countdown until the wink/like quota refills
        ActivityStackManager.getInstance().currentActivity()?.let {
            // The observer follows the current activity's lifecycle, not the dialog's, so it keeps
            // updating after cancel until that activity is destroyed; with no current activity the
            // time fields are never filled.
            ServiceConfigManager.getInstance().configLiveDate.observe(it) { config ->
                val remainTime = config.remainTime
                // remainTime is split as milliseconds: 3,723,000 gives hour 1, minute (3,723,000 −
                // 3,600,000) / 1000 / 60 = 2 and second 123 % 60 = 3, shown as 01:02:03; hours are
                // not wrapped at 24.
                val hour = remainTime / 1000 / 60 / 60
                val minute = (remainTime - hour * 60 * 60 * 1000) / 1000 / 60
                val second = (remainTime - hour * 60 * 60 * 1000) / 1000 % 60
                tvHour.text = if (hour < 10) "0$hour" else hour.toString()
                tvMinute.text = if (minute < 10) "0$minute" else minute.toString()
                tvSecond.text = if (second < 10) "0$second" else second.toString()
            }
        }
    }

    override fun show() {
        super.show()
        Flog.e("lifeCycle dialog", "show==${this.javaClass.name}")
    }
}
