/*
 * Shows the user's latest payment record and subscription status on a settings screen. initView
 * wires the list adapter, buttons, floating live-support tab and EventBus, then calls
 * getPaymentHistory. On success, createPaymentInfo turns the first payment into label/value rows
 * in dataList, and initFootView builds the footer texts. initFootView also toggles the renew,
 * expired and store-specific views from the response's subscribeType and the cached user in
 * UserManager. Clickable spans route taps to help pages, feedback, phone dialing, privilege
 * screens and live support, while returning from the store page and pay, expire and cancel events
 * all rerun the fetch.
 */
package com.ralrofen.setting.fragment

import android.animation.ValueAnimator
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.StyleSpan
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.IntentUtils
import com.ralrofen.common.R as CommonR
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.entity.PaymentHistoryEntity
import com.ralrofen.common.data.entity.PaymentHistoryListEntity
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.event.CancelSubscriptionEvent
import com.ralrofen.common.event.PaySuccessEvent
import com.ralrofen.common.event.PremiumExpireEvent
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.router.goUpgrade
import com.ralrofen.common.util.AuthorityUtils
import com.ralrofen.common.util.DateUtils
import com.ralrofen.common.util.buildSpannableString
import com.ralrofen.common.widget.dataLoad.DataLoadingView
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.dp
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.setting.R
import com.ralrofen.setting.activity.CancelSubscriptionActivity
import com.ralrofen.setting.adapter.PaymentHistoryAdapter
import java.util.Date
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class PaymentHistoryFragment : BaseFragment() {
    private val rvList: RecyclerView by bind(R.id.rv_list)
    private val dataLoading: DataLoadingView by bind(R.id.dataLoading)
    private val btnUpgrade: Button by bind(R.id.btnUpgrade)
    private val paymentDetailInfo: TextView by bind(R.id.payment_detail_info_content)
    private val paymentDetailHelp: TextView by bind(R.id.payment_detail_info_click)
    private val paymentDetailTop: TextView by bind(R.id.payment_detail_info_top)
    private val paymentDetailBottom: TextView by bind(R.id.payment_detail_info_bottom)
    private val paymentDetailBottomContact: TextView by bind(R.id.payment_detail_info_bottom_1)
    private val csRoot: ConstraintLayout by bind(R.id.cs_root)
    private val lnlExpired: View by bind(R.id.lnlExpired)
    private val tvRenew: View by bind(R.id.tvRenew)
    private val lnlRenew: View by bind(R.id.lnlRenew)
    private val renewOnTips: TextView by bind(R.id.renew_on_tips)
    private val tvRenewTip: TextView by bind(R.id.tv_renew_tip)
    private val tvOpenAutoRenew: TextView by bind(R.id.tvOpenAutoRenew)
    /**
     * Size of AuthorityUtils.getAuthorityList, set in initView and written as a count into the
     * footer privilege texts.
     */
    private var goldDataListSize = 0

    /**
     * Set after launching the store subscription page; onResume consumes it once to reload data
     * when the user comes back.
     */
    private var isGoToRenewPage: Boolean = false
    /**
     * Last successful response, kept so initFootView can read subscribeType; while it is null the
     * type is treated as an empty string.
     */
    private var paymentHistoryListEntity: PaymentHistoryListEntity? = null

    private lateinit var mAdapter: PaymentHistoryAdapter
    /**
     * Backing list handed to mAdapter; createPaymentInfo clears and refills it with six
     * label/value pairs before each setList.
     */
    private var dataList: MutableList<Pair<String, String>> = ArrayList()
    /**
     * Searched for in the contact footer text; the first occurrence of each number becomes a dial
     * link.
     */
    private val phoneNumberFirst: String = string(CommonR.string.payment_phone_number_first)
    private val phoneNumberSecond: String = string(CommonR.string.payment_phone_number_second)

    override val layoutResId: Int get() {
        return R.layout.frg_setting_payment_history
    }

    override fun onResume() {
        super.onResume()
        // The flag is cleared before the async work so later resumes do not repeat it, and the
        // profile is refreshed first so user fields such as autoRenew and remainingDay are current
        // when the footer is rebuilt.
        if (isGoToRenewPage) {
            isGoToRenewPage = false
            dataLoading.showLoading()
            UserManager.instance.requestProfileInfo(null, false) {
                getPaymentHistory()
            }
        }
    }

    override fun initView(root: View) {
        goldDataListSize = AuthorityUtils.getAuthorityList(resources).size
        // The adapter is built on dataList itself, so what createPaymentInfo writes into that list
        // is what it shows.
        mAdapter = PaymentHistoryAdapter(R.layout.item_history_payment, dataList)
        rvList.layoutManager = LinearLayoutManager(activity)
        rvList.adapter = mAdapter
        // Retry from the error view reruns the same fetch.
        dataLoading.setErrorClickListener {
            getPaymentHistory()
        }
        getPaymentHistory()
        btnUpgrade.click {
            goUpgrade(from = "Settings_Upgrade")
        }
        tvOpenAutoRenew.click {
            goToGoogleSubscription()
        }
        // Any scroll slides the floating live-support tab back to its shifted-out position;
        // autoHideLiveSupport ignores the call when it is already there.
        lyMain.setOnScrollChangeListener { _, _, _, _, _ ->
            autoHideLiveSupport(true)
        }
        // Posted so the label has been measured; the group starts shifted by the label's width
        // plus 10.dp, the same offset autoHideLiveSupport animates to and from.
        liveSupportGroup.post {
            liveSupportGroup.translationX = (tvLiveSupport.width + 10.dp).toFloat()
        }
        initLiveSupport()
        getRenewInfo()
        // Registration comes last and is undone in onDestroy, so the @Subscribe handlers below run
        // between those two points.
        EventBusHelper.register(this)
    }

    /**
     * Picks the renew reminder from remainingDay: 2 to 7 shows the day-count text, above 0 up to 1
     * shows the today text, and anything else (0, negative, or e.g. 8) hides the tip. In both
     * visible cases the second piece is styled in the theme color and opens the store subscription
     * page. Requires a non-null user.
     */
    private fun getRenewInfo() {
        val remainingDay = UserManager.instance.user!!.remainingDay
        val color = color(CommonR.color.text_theme)
        when {
            remainingDay in 2..7 -> {
                tvRenewTip.buildSpannableString {
                    addText(string(CommonR.string.label_renew_tip, UserManager.instance.user!!.remainingDay), true)
                    addText(string(CommonR.string.label_renew_member), true) {
                        config(color, true, false) {
                            goToGoogleSubscription()
                        }
                    }
                }
                tvRenewTip.visible()
            }
            remainingDay > 0 && remainingDay <= 1 -> {
                tvRenewTip.buildSpannableString {
                    addText(string(CommonR.string.label_renew_tip_today), true)
                    addText(string(CommonR.string.label_renew_member), true) {
                        config(color, true, false) {
                            goToGoogleSubscription()
                        }
                    }
                }
                tvRenewTip.visible()
            }
            else -> {
                tvRenewTip.gone()
            }
        }
    }

    /**
     * Fetches on io and delivers on main through RxUtil.ioMain, and only the first entry of
     * paymentList is shown. An empty list shows the empty view plus the upgrade button unless the
     * user is gold, with a null user counting as not gold. initFootView runs after both success
     * branches, but a failure only shows the error view.
     */
    private fun getPaymentHistory() {
        dataLoading.showLoading()
        val observable = ApiService.api.getPaymentHistoryList()
        observable.compose(RxUtil.ioMain()).subscribe(HttpResultSubscriber(this, { paymentHistoryListEntity ->
            this@PaymentHistoryFragment.paymentHistoryListEntity = paymentHistoryListEntity
            if (paymentHistoryListEntity.paymentList.isEmpty()) {
                dataLoading.showEmptyView()
                btnUpgrade.visible(!(UserManager.instance.user?.isGold ?: false))
            } else {
                createPaymentInfo(paymentHistoryListEntity.paymentList[0])
                mAdapter.setList(dataList)
                dataLoading.showContentView()
                rvList.visible()
            }
            initFootView()
        }, {
            dataLoading.showErrorView()
        }))
    }

    /**
     * Builds six rows in fixed order: order id, uppercase username, uppercase payment type,
     * amount, payment date and next billing date. A transId equal to the free label, ignoring
     * case, is shown as the bonus label.
     */
    private fun createPaymentInfo(item: PaymentHistoryEntity) {
        dataList.clear()
        val orderId: String = if (string(CommonR.string.label_payment_type_free).equals(item.transId, ignoreCase = true)) {
            string(CommonR.string.label_Bonus)
        } else {
            item.transId
        }
        // Type "6" shows as bonus and "4", "8" or "11" as debit card; any other type falls back to
        // the server's typeName.
        val orderType = when (item.type) {
            "6" -> {
                string(CommonR.string.label_Bonus)
            }
            "4", "8", "11" -> {
                string(CommonR.string.label_debit_card)
            }
            else -> {
                item.typeName
            }
        }
        // Type "2" shows a fixed literal. Otherwise an amount of "0" shows the bonus label, and
        // any other amount is joined to the currency with no separator, e.g. "9.99" and "USD" give
        // "9.99USD".
        val amount = if (item.type == "2") {
            "iTunes"
        } else {
            item.amount.takeUnless { it == "0" }?.let { item.amount + item.currency } ?: string(CommonR.string.label_Bonus)
        }
        dataList.add(string(CommonR.string.payment_detail_info_lab_sid) to orderId)
        dataList.add(string(CommonR.string.payment_detail_info_lab_un) to item.username.uppercase())
        dataList.add(string(CommonR.string.payment_detail_info_lab_pt) to orderType.uppercase())
        dataList.add(string(CommonR.string.payment_detail_info_lab_sr) to amount)
        // Timestamps arrive in seconds and are multiplied by 1000 for Date, e.g. 60 becomes 60000
        // ms.
        dataList.add(string(CommonR.string.payment_detail_info_lab_pd) to DateUtils.paymentSubscriptionTime(Date(item.paymentDateTsp * 1000)))
        dataList.add(string(CommonR.string.payment_detail_info_lab_nbd) to DateUtils.paymentSubscriptionTime(Date(item.expiredDateTsp * 1000)))
    }

    /**
     * Builds the footer from subscribeType and the cached user. Several views are toggled more
     * than once, so the last assignment in this method decides; e.g. the bottom text formatted
     * early is replaced in the non-expired branch, and the final non-store check hides renew
     * controls whatever the branches set.
     */
    private fun initFootView() {
        // Uses a fixed display name when app_name matches either of two values, otherwise the
        // installed app label from AppUtils.
        val appName = if (string(CommonR.string.app_name) == "PS" || string(CommonR.string.app_name) == "BiCupid") "SuccessfulMatch" else AppUtils.getAppName()
        val type = paymentHistoryListEntity?.subscribeType ?: ""
        // A subscribeType of "android", in any case, marks a store subscription: the generic info
        // text is hidden and the help link kept. Other types show the info text with the app name
        // and hide the help link.
        if ("android".equals(type, ignoreCase = true)) {
            paymentDetailInfo.gone()
        } else {
            paymentDetailInfo.text = String.format(string(CommonR.string.payment_detail_info_view), string(CommonR.string.app_name))
        }
        tvRenew.click {
            goUpgrade(from = "Settings_Upgrade")
        }
        if (!"android".equals(type, ignoreCase = true)) paymentDetailHelp.gone()

        val topText = getString(CommonR.string.payment_detail_info_top)
        val spanText = SpannableString("$topText \"$appName\"")
        // The app name starts after the top text, one space and one quote, e.g. a 10-character top
        // text puts the bold span from 12 to 12 + appName.length.
        val startIndex = topText.length + 2
        spanText.setSpan(StyleSpan(Typeface.BOLD), startIndex, startIndex + appName.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        paymentDetailTop.text = spanText

        val infoLink = getString(CommonR.string.payment_detail_info_click)
        val linkSpan = SpannableString(infoLink)
        linkSpan.setSpan(helpClickableSpan, 0, infoLink.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        paymentDetailHelp.text = linkSpan
        // LinkMovementMethod makes the ClickableSpan receive taps; the transparent highlight keeps
        // a colored box from showing on press.
        paymentDetailHelp.movementMethod = LinkMovementMethod.getInstance()
        paymentDetailHelp.highlightColor = Color.TRANSPARENT

        // Fills the placeholder in the layout's own text with the privilege count.
        paymentDetailBottom.text = String.format(paymentDetailBottom.text.toString(), goldDataListSize.toString())
        val bottomContactSpanText = SpannableStringBuilder(paymentDetailBottomContact.text.toString())
        // With new_live_support on, the first case-sensitive "live support" (12 characters)
        // becomes a link. Otherwise the 18-character phrase " via live support," is cut out when
        // present.
        if (boolean(CommonR.bool.new_live_support)) {
            val liveSupportIndex = bottomContactSpanText.indexOf("live support", 0, false)
            bottomContactSpanText.setSpan(linkLiveSupportClickableSpan, liveSupportIndex, liveSupportIndex + 12, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        } else {
            val index = bottomContactSpanText.indexOf(" via live support,", 0, false)
            if (index >= 0) bottomContactSpanText.replace(index, index + 18, "")
        }
        // "email" (5 characters) becomes the feedback link. The phone-number spans are attached
        // only when "email" is found, each at the first occurrence of its number.
        val index = bottomContactSpanText.indexOf("email", 0, false)
        if (index >= 0) {
            bottomContactSpanText.setSpan(linkSupportEmailClickableSpan, index, index + 5, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            if (bottomContactSpanText.contains(phoneNumberFirst)) {
                bottomContactSpanText.setSpan(phoneNumberSpanFirst, bottomContactSpanText.indexOf(phoneNumberFirst), bottomContactSpanText.indexOf(phoneNumberFirst) + phoneNumberFirst.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            }
            if (bottomContactSpanText.contains(phoneNumberSecond)) {
                bottomContactSpanText.setSpan(phoneNumberSpanSecond, bottomContactSpanText.indexOf(phoneNumberSecond), bottomContactSpanText.indexOf(phoneNumberSecond) + phoneNumberSecond.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            }
        }
        paymentDetailBottomContact.movementMethod = LinkMovementMethod.getInstance()
        paymentDetailBottomContact.text = bottomContactSpanText

        // A present, non-gold user loses the privilege paragraph and all root padding. Otherwise,
        // including a null user, the paragraph shows with 240dp of bottom padding.
        if (UserManager.instance.user?.isGold == false) {
            paymentDetailBottom.gone()
            csRoot.setPadding(0, 0, 0, 0)
        } else {
            paymentDetailBottom.visible()
            csRoot.setPadding(0, 0, 0, 240.dp2Px())
        }
        // The second piece opens CancelSubscriptionActivity through goToManageSubscription.
        renewOnTips.buildSpannableString {
            addText(string(CommonR.string.payment_detail_info_renew_on_tips), true)
            addText(string(CommonR.string.payment_detail_info_renew_on_tips2), true) {
                config(color(CommonR.color.text_theme), true, false) {
                    goToManageSubscription()
                }
            }
        }
        // Expired state: a user who is not gold but has a positive expiredDate sees only the
        // expired block, with centered contact text.
        if (UserManager.instance.user?.isGold == false && UserManager.instance.user?.expiredDate != null && UserManager.instance.user!!.expiredDate > 0) {
            lnlRenew.gone()
            renewOnTips.gone()
            lnlExpired.visible()
            paymentDetailInfo.gone()
            paymentDetailHelp.gone()
            paymentDetailTop.gone()
            paymentDetailBottomContact.textAlignment = View.TEXT_ALIGNMENT_CENTER
        } else {
            // autoRenew of 1 shows the renewing text and manage tip; any other value shows the
            // auto-renew-off text and the renew row.
            if (UserManager.instance.user?.autoRenew == 1) {
                paymentDetailBottom.text = string(CommonR.string.payment_detail_info_bottom_1, goldDataListSize.toString())
                lnlRenew.gone()
                renewOnTips.visible()
                lnlExpired.gone()
            } else {
                paymentDetailBottom.text = string(CommonR.string.payment_detail_info_bottom_1_auto_renew_off, goldDataListSize.toString())
                lnlRenew.visible()
                renewOnTips.gone()
                lnlExpired.gone()
            }
            // Brings the help link back only for store subscriptions, matching the earlier rule.
            paymentDetailHelp.visible("android".equals(type, ignoreCase = true))
            paymentDetailTop.visible()
            // The privilege phrase is rebuilt with the same count and searched case-sensitively in
            // the new bottom text, so the span lands only where both string resources yield
            // identical wording.
            val privileges: CharSequence = string(CommonR.string.payment_history_authority_count, goldDataListSize.toString())
            val privilegesSpanText = SpannableString(paymentDetailBottom.text)
            val privilegesIndex = privilegesSpanText.indexOf(privileges.toString(), 0, false)
            privilegesSpanText.setSpan(privilegesClickableSpan, privilegesIndex, privilegesIndex + privileges.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            paymentDetailBottom.text = privilegesSpanText
            paymentDetailBottom.movementMethod = LinkMovementMethod.getInstance()
            paymentDetailBottom.highlightColor = Color.TRANSPARENT
        }
        // Non-store subscriptions never show renew controls, whatever the branches above set.
        if ("android".equals(type, ignoreCase = true).not()) {
            lnlRenew.gone()
            renewOnTips.gone()
        }
    }

    /**
     * 跳转到goole续订页面
     */
    private fun goToGoogleSubscription() {
        // Opens the subscription URL from resources with ACTION_VIEW, then sets isGoToRenewPage so
        // onResume reloads the data on return.
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse(string(CommonR.string.label_play_store_subscription_url))
        startActivity(intent)
        isGoToRenewPage = true
    }

    /**
     * 跳转到管理订阅界面
     */
    private fun goToManageSubscription() {
        // Does nothing when the fragment has no activity.
        activity?.let {
            val manageSubscriptionIntent = Intent(it, CancelSubscriptionActivity::class.java)
            startActivity(manageSubscriptionIntent)
        }
    }

    /**
     * Help link for store subscriptions: opens a fixed web page with ACTION_VIEW from the host
     * activity, underlined in the theme color.
     */
    private val helpClickableSpan: ClickableSpan = object : ClickableSpan() {
        override fun onClick(textView: View) {
            val uri = Uri.parse("https://support.google.com/googleplay/answer/2476088?referrer=-1456430140&hl=en")
            val intent = Intent(Intent.ACTION_VIEW, uri)
            activity?.startActivity(intent)
        }

        override fun updateDrawState(ds: TextPaint) {
            ds.isUnderlineText = true
            ds.color = this@PaymentHistoryFragment.color(CommonR.color.text_theme)
        }
    }

    /**
     * Gold users open the authority route; everyone else, including a null user, opens the
     * non-gold variant with SHOW_GOLD_PARAM set to true.
     */
    private val privilegesClickableSpan: ClickableSpan = object : ClickableSpan() {
        override fun onClick(widget: View) {
            val user = UserManager.instance.user
            if (user?.isGold == true) {
                go("/user/authority")
            } else {
                go("/user/AuthorityForNotGold") {
                    withBoolean("SHOW_GOLD_PARAM", true)
                }
            }
        }

        override fun updateDrawState(ds: TextPaint) {
            ds.isUnderlineText = true
            ds.color = this@PaymentHistoryFragment.color(CommonR.color.text_theme)
        }
    }
    /**
     * Opens feedback and passes this screen's route as key_open_from.
     */
    private val linkSupportEmailClickableSpan: ClickableSpan = object : ClickableSpan() {
        override fun onClick(textView: View) {
            go("/setting/feedback") {
                withString("key_open_from", "/setting/payment_history_list")
            }
        }

        override fun updateDrawState(ds: TextPaint) {
            ds.isUnderlineText = true
            ds.color = this@PaymentHistoryFragment.color(CommonR.color.text_theme)
        }
    }

    /**
     * Dials the first number through IntentUtils.getDialIntent and turns off the underline.
     */
    private val phoneNumberSpanFirst: ClickableSpan = object : ClickableSpan() {
        override fun onClick(textView: View) {
            val intent = IntentUtils.getDialIntent(phoneNumberFirst)
            startActivity(intent)
        }

        override fun updateDrawState(ds: TextPaint) {
            ds.isUnderlineText = false
        }
    }
    private val phoneNumberSpanSecond: ClickableSpan = object : ClickableSpan() {
        override fun onClick(textView: View) {
            val intent = IntentUtils.getDialIntent(phoneNumberSecond)
            startActivity(intent)
        }

        override fun updateDrawState(ds: TextPaint) {
            ds.isUnderlineText = false
        }
    }
    /**
     * Styled like the other links; a tap goes through goLiveSupport's access check.
     */
    private val linkLiveSupportClickableSpan: ClickableSpan = object : ClickableSpan() {
        override fun onClick(widget: View) {
            goLiveSupport()
        }

        override fun updateDrawState(ds: TextPaint) {
            ds.isUnderlineText = true
            ds.color = color(CommonR.color.text_theme)
        }
    }

    /**
     * After a payment the upgrade button is hidden at once and the history reloaded.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun paySuccessEvent(event: PaySuccessEvent) {
        btnUpgrade.visible(false)
        getPaymentHistory()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onExpireEvent(event: PremiumExpireEvent) {
        // Only an actual expiry shows the upgrade button again and reloads; events with expired
        // false are ignored.
        if (event.expired) {
            btnUpgrade.visible(true)
            getPaymentHistory()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun cancelSubscriptionEvent(event: CancelSubscriptionEvent) {
        // The profile is refreshed before the reload so the footer is rebuilt from updated user
        // fields.
        dataLoading.showLoading()
        UserManager.instance.requestProfileInfo(null, false) {
            getPaymentHistory()
        }
    }

    /**
     * True while the floating tab is shifted out by the label width plus 10.dp, and false once it
     * has slid in to 0.
     */
    private var floatLiveSupportVis: Boolean = true
    /**
     * hide=false slides the tab in from the offset to 0 over 500 ms; hide=true slides it back out
     * and returns early when it is already out. The flag flips before the animation starts, so a
     * second call in the same direction during an animation does not start another one.
     */
    private fun autoHideLiveSupport(hide: Boolean) {
        if (hide && floatLiveSupportVis) return
        val startValue: Float
        val endValue: Float
        if (hide.not()) {
            floatLiveSupportVis = false
            startValue = (tvLiveSupport.width + 10.dp).toFloat()
            endValue = 0f
        } else {
            if (floatLiveSupportVis) return
            floatLiveSupportVis = true
            startValue = 0f
            endValue = (tvLiveSupport.width + 10.dp).toFloat()
        }
        val animator = ValueAnimator.ofFloat(startValue, endValue)
        animator.duration = 500L
        animator.addUpdateListener {
            val value: Float = it.animatedValue as Float
            liveSupportGroup.translationX = value
        }
        animator.start()
    }

    private val liveSupportGroup: LinearLayout by bind(R.id.llLiveSupport)
    private val tvLiveSupport: TextView by bind(R.id.tvLiveSupport)
    private val lyMain: ScrollView by bind(R.id.scrollView)
    /**
     * The tab shows only when the new_live_support flag is on and the user is logged in. A tap
     * while it is shifted out slides it in, and a tap while it is in opens live support.
     */
    private fun initLiveSupport() {
        if (boolean(CommonR.bool.new_live_support) && UserManager.instance.isLogin) {
            liveSupportGroup.visible()
            liveSupportGroup.click {
                if (floatLiveSupportVis) {
                    autoHideLiveSupport(false)
                } else {
                    goLiveSupport()
                }
            }
        } else liveSupportGroup.gone()
    }

    /**
     * Opens chat when the user is gold, free_live_support is on, or DateUtils.isTimestampWeekOld
     * is false for expiredDate, with 0 when it is missing. Otherwise it logs the guest event and
     * shows the live-support dialog. Requires a non-null user.
     */
    private fun goLiveSupport() {
        if (UserManager.instance.user!!.isGold || boolean(CommonR.bool.free_live_support) || !DateUtils.isTimestampWeekOld(UserManager.instance.user?.expiredDate ?: 0)) {
            go("/liveChat/chatPage")
            AnalysisHelper.logEvent("live_support_feedback_gold_click")
        } else {
            AnalysisHelper.logEvent("live_support_feedback_guest_click")
            showDialog()
        }
    }

    private fun showDialog() {
        CustomAlertDialog.showLiveSupportDialog(requireActivity()).show()
    }

    /**
     * Pairs with the registration at the end of initView.
     */
    override fun onDestroy() {
        EventBusHelper.unregister(this)
        super.onDestroy()
    }
}
