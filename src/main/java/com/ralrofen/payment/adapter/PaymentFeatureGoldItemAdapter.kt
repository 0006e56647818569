/*
 * Lists feature strings as rows. Each row shows its string, and a tap logs an upgrade-click event
 * before opening the upgrade flow tagged as coming from Upgrade_Popup_View.
 */
package com.ralrofen.payment.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.router.goUpgrade
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.libs.extend.click
import com.ralrofen.payment.R

class PaymentFeatureGoldItemAdapter(layoutResId: Int, data: MutableList<String>) :
    BaseQuickAdapter<String, BaseViewHolder>(layoutResId, data) {
    override fun convert(holder: BaseViewHolder, item: String) {
        holder.setText(R.id.tv_content, item)
        // Before opening the upgrade popup, each click logs Upgrade_Btn_Click with the stored
        // OPEN_APP_UPGRADE_SHOW_COUNT (0 when unset).
        holder.itemView.click {
            // The same key names both the preference and the event parameter, so the logged value
            // appears under the preference's name.
            val openAppShowCount = "OPEN_APP_UPGRADE_SHOW_COUNT"
            val count = SharedPreferenceUtil.get(openAppShowCount, 0)
            hashMapOf(openAppShowCount to count.toString()).apply {
                AnalysisHelper.logEvent("Upgrade_Btn_Click", this)
            }
            goUpgrade(from = "Upgrade_Popup_View")
        }
    }
}
