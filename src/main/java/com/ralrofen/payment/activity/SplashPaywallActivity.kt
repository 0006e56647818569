/*
 * Shows an upgrade paywall that compares premium features with free ones and reports to analytics
 * each way the user leaves it. Each time initView runs, it adds one to the
 * OPEN_APP_UPGRADE_SHOW_COUNT preference and logs a view event. The upgrade button, close icon and
 * back key read that count back without changing it, so their events carry the view's number.
 * initListener hands both lists to their adapters before readList fills them. A PaySuccessEvent
 * received through EventBus closes the screen.
 */
package com.ralrofen.payment.activity

import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.event.PaySuccessEvent
import com.ralrofen.common.extend.keepOriginTextSize
import com.ralrofen.common.router.goUpgrade
import com.ralrofen.common.util.AuthorityUtils
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.addLinearItemDecoration
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.payment.R
import com.ralrofen.payment.adapter.PaymentFeatureFreeItemAdapter
import com.ralrofen.payment.adapter.PaymentFeatureGoldItemAdapter
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class SplashPaywallActivity : BaseActivity() {
    private val tvPremiumPrivileges : TextView by bind(R.id.tv_premium_privileges)
    private val tvPremium : TextView by bind(R.id.tv_premium)

    private val tvStandard : TextView by bind(R.id.tv_standard)

    private val btnUpgrade : TextView by bind(R.id.btUpgrade)

    private val ivClose : ImageView by bind(R.id.ivClose)
    private val rvFeatureListGold : RecyclerView by bind(R.id.rvFeaturePaymentGold)
    private val rvFeatureListFree : RecyclerView by bind(R.id.rvFeaturePaymentFree)
    /**
     * Rows for the free column, filled by readList from a string-array resource; the free adapter
     * holds this same list.
     */
    private val freeDataList = mutableListOf<String>()
    private val goldDateList = mutableListOf<String>()
    override fun getLayoutId(): Int = R.layout.activity_splash_screen_paywall
    override fun initView() {
        EventBusHelper.register(this)
        // The count starts from 0 when the key is absent, so the first showing stores and reports
        // 1, the second 2.
        val newCount = SharedPreferenceUtil.get("OPEN_APP_UPGRADE_SHOW_COUNT", 0) + 1
        SharedPreferenceUtil.put("OPEN_APP_UPGRADE_SHOW_COUNT", newCount)
        AnalysisHelper.logEvent(
            "Upgrade_Popup_View",
            hashMapOf("OPEN_APP_UPGRADE_SHOW_COUNT" to newCount.toString())
        )
        initListener()
        readList()
        initText()
    }


    private fun initText() {
        // The header number is the size of the same authority list that readList turns into
        // premium rows.
        tvPremiumPrivileges.text = string(com.ralrofen.common.R.string.premium_privileges, AuthorityUtils.getAuthorityList(resources).size)
        tvPremiumPrivileges.keepOriginTextSize(14f)
        tvPremium.keepOriginTextSize(14f)
        tvStandard.keepOriginTextSize(14f)
    }

    private fun initListener() {
        rvFeatureListGold.adapter = PaymentFeatureGoldItemAdapter(R.layout.item_payment_feature_gold, goldDateList)
        // Both lists use 20 dp spacing; only the premium list also adds space after its last item.
        rvFeatureListGold.addLinearItemDecoration(isHorizontal = true, space = 20.dp2Px(), includeEnd = true)
        rvFeatureListGold.layoutManager = LinearLayoutManager(this)
        rvFeatureListFree.adapter = PaymentFeatureFreeItemAdapter(R.layout.item_payment_feature_free, freeDataList)
        rvFeatureListFree.addLinearItemDecoration(isHorizontal = true, space = 20.dp2Px(), includeEnd = false)
        rvFeatureListFree.layoutManager = LinearLayoutManager(this)
        btnUpgrade.click {
            // Read without incrementing, because initView already raised the count for this
            // showing.
            val newCount = SharedPreferenceUtil.get("OPEN_APP_UPGRADE_SHOW_COUNT", 0)
            AnalysisHelper.logEvent(
                "Upgrade_Btn_Click",
                hashMapOf("OPEN_APP_UPGRADE_SHOW_COUNT" to newCount.toString())
            )
            goUpgrade(from = "Upgrade_Popup_View")
        }
        ivClose.click {
            val newCount = SharedPreferenceUtil.get("OPEN_APP_UPGRADE_SHOW_COUNT", 0)
            AnalysisHelper.logEvent(
                "Close_Popup",
                hashMapOf("OPEN_APP_UPGRADE_SHOW_COUNT" to newCount.toString())
            )
            finish()
        }
    }

    private fun readList() {
        val list = AuthorityUtils.getAuthorityList(resources)
        // A null title becomes an empty string, so every authority still yields a row and the row
        // count matches the header number.
        goldDateList.addAll(list.map { it.title.orEmpty() }.toList())
        val freeTitleList = resources.obtainTypedArray(R.array.payment_authority_item_free_title)
        (0 until freeTitleList.length()).forEach { i ->
            freeTitleList.getString(i)?.let { freeDataList.add(it) }
        }
        // Releases the TypedArray; it must not be read after this.
        freeTitleList.recycle()
    }

    override fun onBackPressed() {
        // The default back handling runs first; the same close event as the close icon's is logged
        // afterwards.
        super.onBackPressed()
        val newCount = SharedPreferenceUtil.get("OPEN_APP_UPGRADE_SHOW_COUNT", 0)
        AnalysisHelper.logEvent(
            "Close_Popup", hashMapOf("OPEN_APP_UPGRADE_SHOW_COUNT" to newCount.toString())
        )
    }

    /**
     * Delivered on the main thread; any successful payment closes the paywall.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: PaySuccessEvent) {
        finish()
    }

    override fun onDestroy() {
        // Balances the register call at the start of initView.
        EventBusHelper.unregister(this)
        super.onDestroy()
    }
}
