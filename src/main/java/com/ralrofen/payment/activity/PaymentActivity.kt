/*
 * Builds a subscription purchase screen with four parts: a paging feature banner with a hand-drawn
 * dot indicator, a grid of subscription options built from billing ProductDetails, a half-price
 * promotion strip, and a member-count note under a terms link. initView sets up the toolbar and
 * banner, draws the first dots, wires the listeners and raises a stored open counter. getSkus
 * turns a payment plan into product codes, and onAddSku turns each fetched product into a
 * SkuShowTextBean appended to skuShowList. initPayView then binds those beans to the grid.
 * currentSelectItem is set by onAddSku, initPayView and grid taps, and is the value passed to
 * toBuyGooglePlay when Continue is tapped. onDestroy updates per-user stored page-open counters.
 */
package com.ralrofen.payment.activity

import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.helper.widget.Layer
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.ProductDetails
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.AppMemberEntity
import com.ralrofen.common.data.entity.AuthorityItemBean
import com.ralrofen.common.data.entity.PaymentPlanEntity
import com.ralrofen.common.manager.AppMemberManager
import com.ralrofen.common.manager.BadgeManager
import com.ralrofen.common.manager.CardDataManger
import com.ralrofen.common.manager.PaymentPlanManager
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.router.jumpPhoneBrowser
import com.ralrofen.common.util.AuthorityUtils
import com.ralrofen.common.util.DateUtils
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.common.util.buildSpannableString
import com.ralrofen.common.widget.dataLoad.DataLoadingView
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.boolean_
import com.ralrofen.libs.extend.drawable
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.getDp
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.addGridItemDecoration
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.numThousandthDivision
import com.ralrofen.libs.toolbar.ToolbarView
import com.ralrofen.libs.utils.LifecycleHandler
import com.ralrofen.payment.R
import com.ralrofen.common.R as CommonR
import com.ralrofen.payment.adapter.PaymentBannerMMAdapter
import com.ralrofen.payment.adapter.PaymentItemAdapter
import com.ralrofen.payment.adapter.PaymentItemDiscountAdapter
import com.ralrofen.payment.modle.PaymentBannerBean
import com.ralrofen.payment.modle.SkuShowTextBean
import com.youth.banner.Banner
import com.youth.banner.adapter.BannerAdapter
import com.youth.banner.listener.OnPageChangeListener
import it.sephiroth.android.library.tooltip.Tooltip
import java.text.DecimalFormat
import java.util.ArrayList
import kotlin.math.roundToInt

/**
 * Most of the state it reads or writes without declaring (paymentActivity, bannerType,
 * paymentSelectIndex, currentSelectItem, planId, promoId, moth, minPrice, skuShowList,
 * currentPaymentPlan, toolbar) comes from BasePaymentActivity.
 */
class PaymentActivity : BasePaymentActivity() {

    /**
     * Returned by getLoadingView; showPaymentContent is the only place here that switches it to
     * the content state.
     */
    private val mLoadingView: DataLoadingView by bind(R.id.loadingView)
    /**
     * Assigned in initPayView, and its click listener refers back to it, so it is always set
     * before any item tap can reach it.
     */
    private lateinit var mAdapter: BaseQuickAdapter<SkuShowTextBean, BaseViewHolder>

    private val rvPayment: RecyclerView by bind(R.id.rvPayment)
    /**
     * Declared with a generic ViewHolder type, which is why initBanner casts the concrete
     * PaymentBannerMMAdapter when attaching it.
     */
    private val paymentBanner: Banner<PaymentBannerBean, BannerAdapter<PaymentBannerBean, RecyclerView.ViewHolder>> by bind(R.id.paymentBanner)
    private val tvMemberCount: TextView by bind(R.id.tvMemberCount)
    private val tvSubTip: TextView by bind(R.id.tvSubTip)
    private val tvRenew: TextView by bind(R.id.tvRenew)
    private val tvOffer: TextView by bind(R.id.tvOffer)
    private val halfPriceLayer: Layer by bind(R.id.halfPriceLayer)
    private val tvContinue: TextView by bind(R.id.tvContinue)
    private val lnlIndicator: LinearLayout by bind(R.id.lnlIndicator)

    /**
     * Holds the dot views currently in lnlIndicator; createIndicator clears it and refills it on
     * every call, so it never outlives one redraw.
     */
    private val indicatorImages: MutableList<ImageView> = ArrayList()
    /**
     * Filled once by initBanner in the order of the banner arrays, minus skipped entries; its size
     * sets how many dots createIndicator draws.
     */
    private val paymentBannerList: MutableList<PaymentBannerBean> = ArrayList()
    /**
     * Index in paymentBannerList of the first page whose bannerType matches the inherited
     * bannerType; it stays 0 when nothing matches, so the banner then opens on the first page.
     */
    private var bannerIndex: Int = 0
    /**
     * The last tooltip opened from the question icon; onBackPressed checks it so that back closes
     * the tooltip before leaving the page.
     */
    private var tooltip: Tooltip.TooltipView? = null

    /**
     * Computed once, on first access, which is in onResume. A stored register time takes
     * precedence; otherwise the user's created value is multiplied by 1000 (seconds to
     * milliseconds, e.g. 1,700,000,000 becomes 1,700,000,000,000), and 0 is used when there is no
     * user. The result is passed with 3 to DateUtils.isInXDays.
     */
    private val isIn3Days: Boolean by lazy {
        val registerTime = SharedPreferenceUtil.get("key_user_register_time_(user_id)", 0L)
        DateUtils.isInXDays(
            if (registerTime == 0L) {
                UserManager.getInstance().user?.created?.times(1000) ?: 0
            } else {
                registerTime
            }, 3
        )
    }

    /**
     * Set in initView to the stored count plus one, so it is 1 on the first recorded open;
     * onResume stops auto-looping while it is at most 1.
     */
    private var openCount = 0
    private var isGoAuthorityPage = false

    /**
     * bannerIcon, bannerTitle, bannerContent and bannerTypeList are parallel arrays read at the
     * same index by initBanner, which walks the indices of bannerIcon. Adding or moving a page
     * therefore needs a matching entry at the same position in all four. Several types appear
     * twice, so the same feature can show as two pages.
     */
    private val bannerIcon = intArrayOf(
        R.drawable.icon_banner_message,
        R.drawable.icon_banner_fav,
        R.drawable.icon_banner_swipe,
        R.drawable.icon_banner_search,
        R.drawable.icon_banner_pin,
        R.drawable.icon_banner_wink,
        R.drawable.icon_banner_chat,
        R.drawable.icon_banner_message,
        R.drawable.icon_banner_fav,
        R.drawable.icon_banner_swipe,
        R.drawable.icon_banner_search,
        R.drawable.icon_banner_pin,
        R.drawable.icon_banner_chat,
        R.drawable.icon_upgrade_custom_album,
        R.drawable.icon_banner_video,
        R.drawable.icon_upgrade_banner_more,
    )

    /**
     * String resource per banner page, at the same index as bannerIcon; initBanner also matches
     * the fave and more titles by their resolved text.
     */
    private val bannerTitle = intArrayOf(
        CommonR.string.label_banner_title_message,
        CommonR.string.label_banner_title_fave,
        CommonR.string.label_banner_title_like,
        CommonR.string.label_banner_title_search,
        CommonR.string.label_banner_title_pin,
        CommonR.string.label_banner_title_dynamic_wink,
        CommonR.string.label_banner_title_chat,
        CommonR.string.label_banner_title_message,
        CommonR.string.label_banner_title_fave,
        CommonR.string.label_banner_title_like,
        CommonR.string.label_banner_title_search,
        CommonR.string.label_banner_title_pin,
        CommonR.string.label_banner_title_chat,
        CommonR.string.label_banner_title_custom_album,
        CommonR.string.label_banner_start_a_virtual_date,
        CommonR.string.label_banner_title_more,
    )

    /**
     * Body text resource per banner page, kept in step with bannerIcon's indices.
     */
    private val bannerContent = intArrayOf(
        CommonR.string.label_banner_content_message,
        CommonR.string.label_banner_content_fave,
        CommonR.string.label_banner_content_like,
        CommonR.string.label_banner_content_search,
        CommonR.string.label_banner_content_pin,
        CommonR.string.label_banner_content_dynamic_wink,
        CommonR.string.label_banner_content_chat,
        CommonR.string.label_banner_content_message,
        CommonR.string.label_banner_content_fave,
        CommonR.string.label_banner_content_like,
        CommonR.string.label_banner_content_search,
        CommonR.string.label_banner_content_pin,
        CommonR.string.label_banner_content_chat,
        CommonR.string.label_banner_content_custom_album,
        CommonR.string.label_banner_video_chat_desc,
        CommonR.string.label_banner_content_more,
    )

    /**
     * Type key per page; initBanner uses it to skip the video and custom-album pages and to find
     * bannerIndex from the inherited bannerType.
     */
    private val bannerTypeList = arrayOf(
        "PAYMENT_BANNER_INDEX_MESSAGE",
        "PAYMENT_BANNER_INDEX_ADMIRERS",
        "PAYMENT_BANNER_INDEX_SPARK",
        "PAYMENT_BANNER_INDEX_FILTER",
        "PAYMENT_BANNER_INDEX_PIN_TO_TOP",
        "PAYMENT_BANNER_INDEX_DYNAMIC_WINK",
        "PAYMENT_BANNER_INDEX_CHAT_WALLPAPER",
        "PAYMENT_BANNER_INDEX_MESSAGE",
        "PAYMENT_BANNER_INDEX_ADMIRERS",
        "PAYMENT_BANNER_INDEX_SPARK",
        "PAYMENT_BANNER_INDEX_FILTER",
        "PAYMENT_BANNER_INDEX_PIN_TO_TOP",
        "PAYMENT_BANNER_INDEX_CHAT_WALLPAPER",
        "PAYMENT_BANNER_INDEX_CUSTOM_ALBUM",
        "PAYMENT_BANNER_INDEX_VIDEO",
        "PAYMENT_BANNER_INDEX_MORE_FEATURE",
    )

    /**
     * Rebuilds the whole dot row for the given selected page. Each dot is 8dp, and dots near
     * either end shrink in 1.5dp steps unless the selection is close by. Example with 10 pages and
     * position 3: dot 0 is 3.5dp, dot 1 is 5dp, dot 2 is 6.5dp, dots 3 to 6 are 8dp, dot 7 is
     * 6.5dp, dot 8 is 5dp and dot 9 is 3.5dp. Float dp sizes are truncated to whole pixels.
     */
    private fun createIndicator(currentPosition: Int) {
        indicatorImages.clear()
        lnlIndicator.removeAllViews()
        val bannerListSize = paymentBannerList.size
        val bannerDotSize = 8.getDp().toInt()
        // The clearing happens first, so a banner with zero or one page ends with an empty
        // indicator row rather than stale dots.
        if (bannerListSize <= 1) return
        for (i in 0 until bannerListSize) {
            var size = bannerDotSize
            // The selected dot always keeps the full size, whatever end branch it would otherwise
            // fall into.
            val layoutParams = if (currentPosition == i) {
                LinearLayout.LayoutParams(size, size)
            } else {
                // The start-end checks on i == 0, 1 and 2 come before the far-end checks. With
                // only 3 or 4 pages, a dot that is both near the start and near the end gets its
                // size from the start rules.
                if (i == 0) {
                    size = when (currentPosition) {
                        1 -> {
                            (bannerDotSize - 1.5f.getDp()).toInt()
                        }

                        2 -> {
                            (bannerDotSize - 3.getDp()).toInt()
                        }

                        else -> {
                            (bannerDotSize - 4.5f.getDp()).toInt()
                        }
                    }
                    LinearLayout.LayoutParams(size, size)
                } else if (i == 1) {
                    size = when (currentPosition) {
                        0 -> {
                            (bannerDotSize).toInt()
                        }

                        2 -> {
                            (bannerDotSize - 1.5f.getDp()).toInt()
                        }

                        else -> {
                            (bannerDotSize - 3.getDp()).toInt()
                        }
                    }
                    LinearLayout.LayoutParams(size, size)
                } else if (i == 2) {
                    size = when {
                        currentPosition < 2 -> {
                            bannerDotSize
                        }

                        else -> {
                            (bannerDotSize - 1.5f.getDp()).toInt()
                        }
                    }
                    LinearLayout.LayoutParams(size, size)
                } else if (i == bannerListSize - 1) {
                    size = when (currentPosition) {
                        bannerListSize - 2 -> {
                            (bannerDotSize - 1.5f.getDp()).toInt()
                        }

                        bannerListSize - 3 -> {
                            (bannerDotSize - 3.getDp()).toInt()
                        }

                        else -> {
                            (bannerDotSize - 4.5f.getDp()).toInt()
                        }
                    }
                    LinearLayout.LayoutParams(size, size)
                } else if (i == bannerListSize - 2) {
                    size = when (currentPosition) {
                        bannerListSize - 1 -> {
                            bannerDotSize
                        }

                        bannerListSize - 3 -> {
                            (bannerDotSize - 1.5f.getDp()).toInt()
                        }

                        else -> {
                            (bannerDotSize - 3.getDp()).toInt()
                        }
                    }
                    LinearLayout.LayoutParams(size, size)
                } else if (i == bannerListSize - 3) {
                    size = when {
                        currentPosition < bannerListSize - 3 -> {
                            (bannerDotSize - 1.5f.getDp()).toInt()
                        }

                        else -> {
                            bannerDotSize
                        }
                    }
                    LinearLayout.LayoutParams(size, size)
                } else {
                    LinearLayout.LayoutParams(bannerDotSize, bannerDotSize)
                }
            }
            // Every dot, including the last one, gets a 10dp right margin as spacing.
            layoutParams.rightMargin = (10).getDp().toInt()

            val imageView = ImageView(this)
            imageView.scaleType = ImageView.ScaleType.CENTER_CROP
            // The selected dot and the other dots differ by drawable as well as by size.
            if (i == currentPosition) {
                imageView.setImageDrawable(drawable(R.drawable.shape_indicator_selected))
            } else {
                imageView.setImageDrawable(drawable(R.drawable.shape_indicator_normal))
            }
            indicatorImages.add(imageView)
            lnlIndicator.addView(imageView, layoutParams)
        }
    }

    /**
     * Takes paySumPrice from the last bean that has a positive sumIntroductoryPrice; it stays an
     * empty string if none has one. The value is captured once before observing, so the observer
     * keeps showing it even if the list changes later.
     */
    private fun initPaymentPlan(dataList: List<SkuShowTextBean>) {
        var sumIntroductorySum = ""
        dataList.forEach {
            if (it.sumIntroductoryPrice > 0) sumIntroductorySum =
                it.paySumPrice
        }
        // The observer is bound to this activity's lifecycle and reruns on each plan update. It
        // hides the strip when no half-price promotion is running or the user has already bought
        // it; otherwise it shows the renew price and the promo countdown formatted by
        // DateUtils.secToTime from promo.remainingTime.
        PaymentPlanManager.getInstance().paymentPlanLiveData.observe(this) {
            if (!PaymentPlanManager.getInstance().isHalfPricePromoing || PaymentPlanManager.getInstance().hasBuyHalfPrice()) {
                halfPriceLayer.gone()
                return@observe
            }
            halfPriceLayer.visible()
            tvRenew.text = String.format(string(R.string.label_half_price_renew_tip), sumIntroductorySum)
            tvOffer.text = String.format(
                string(R.string.label_offer_ends_in),
                DateUtils.secToTime(it.promo.remainingTime)
            )
        }
    }

    /**
     * Sets the note under the options as one spannable: the tip text, then the agreement title
     * coloured with the theme colour, then a period. Tapping the agreement title opens it through
     * jumpPhoneBrowser, using an address built from the serviceAgreement_url resource.
     */
    private fun initSubTip() {
        val serviceColor = color(CommonR.color.text_theme)
        tvSubTip.buildSpannableString {
            addText(string(R.string.label_sub_tip), true)
            addText(string(CommonR.string.label_service_agreement), true) {
                config(serviceColor, true, false) {
                    jumpPhoneBrowser(
                        this@PaymentActivity,
                        "https://www.dating-site.example/${string(CommonR.string.serviceAgreement_url)}",
                        string(CommonR.string.label_service_agreement)
                    )
                }
            }
            addText(".", false)
        }
    }

    private fun initListener() {
        // Buys whatever index currentSelectItem holds at tap time, so onAddSku's default,
        // paymentSelectIndex and grid taps all feed this button.
        tvContinue.click {
            toBuyGooglePlay(currentSelectItem)
        }
        // Each tap builds a new tooltip from three notice strings joined with HTML line breaks,
        // the third formatted with the app name. The new tooltip replaces the stored reference
        // that onBackPressed checks.
        findViewById<View>(R.id.ivQuestion).click { view ->
            val notice2Template = string(R.string.label_half_price_notice_three)
            val notice2: String = String.format(notice2Template, string(CommonR.string.app_name))
            val newTooltip = Tooltip.make(
                this, Tooltip.Builder(101).anchor(view, Tooltip.Gravity.BOTTOM)
                    .closePolicy(Tooltip.ClosePolicy.TOUCH_ANYWHERE_CONSUME, 100000)
                    .maxWidth(300.dp2Px())
                    .text("${string(R.string.label_half_price_notice_one)}<br />${string(R.string.label_half_price_notice_two)}<br />${notice2}")
                    .withArrow(true).withOverlay(false).withStyleId(CommonR.style.ToolTipLayoutDefaultStyle_Default)
                    .build()
            )
            newTooltip.show()
            tooltip = newTooltip
        }
    }

    /**
     * Builds paymentBannerList from the parallel arrays. It drops the video page when
     * need_video_chat is false and the custom-album page when has_custom_album is false. It then
     * attaches the adapter and page listener and moves to the page matching bannerType.
     */
    private fun initBanner() {
        bannerIcon.forEachIndexed{
                index, _ ->
            if (!boolean_(CommonR.bool.need_video_chat) && bannerTypeList[index] == "PAYMENT_BANNER_INDEX_VIDEO") {
                return@forEachIndexed
            }
            if (!boolean_(CommonR.bool.has_custom_album) && bannerTypeList[index] == "PAYMENT_BANNER_INDEX_CUSTOM_ALBUM") {
                return@forEachIndexed
            }
            val bannerBean = PaymentBannerBean().apply {
                this.content = string(bannerContent[index])
                this.title = string(bannerTitle[index])
                this.icon = bannerIcon[index]
                this.bannerType = bannerTypeList[index]
                this.upgradeType = 3
            }
            // Pages are matched by resolved title text, so both fave entries get this treatment.
            // When likedMeList has at least 3 entries, the generic page is replaced by one showing
            // the liked-me badge count.
            if (string(CommonR.string.label_banner_title_fave) == bannerBean.title) {
                if (CardDataManger.getInstance().likedMeList.size >= 3) {
                    paymentBannerList.add(PaymentBannerBean().apply {
                        this.bannerType = "PAYMENT_BANNER_INDEX_FAV_ALL"
                        this.upgradeType = 1
                        this.content =
                            string(CommonR.string.label_upgrade_banner_like_content)
                        val momentsNum = BadgeManager.getInstance().badgeLiveData.value?.likedMe ?: 0
                        // A count above 1 uses the plural title with a thousands-separated number;
                        // 0 or 1 uses the single-like title with the plain digit.
                        this.title = if (momentsNum > 1) {
                            String.format(
                                string(CommonR.string.label_upgrade_banner_like_title),
                                momentsNum.numThousandthDivision()
                            )
                        } else {
                            String.format(
                                string(CommonR.string.label_upgrade_banner_one_like_title),
                                momentsNum.toString()
                            )
                        }
                    })
                } else {
                    paymentBannerList.add(bannerBean)
                }
            } else if (string(CommonR.string.label_banner_title_more) == bannerBean.title) {
                val jump: List<AuthorityItemBean> = AuthorityUtils.getAuthorityList(resources)
                bannerBean.title = String.format(string(CommonR.string.label_banner_title_more), jump.size.toString())
                paymentBannerList.add(bannerBean)
            } else {
                paymentBannerList.add(bannerBean)
            }
        }
        paymentBanner.addBannerLifecycleObserver(this)
            .setAdapter(PaymentBannerMMAdapter(this, paymentBannerList) as BannerAdapter<PaymentBannerBean, RecyclerView.ViewHolder>)
            .addOnPageChangeListener(object : OnPageChangeListener {
                // Only logs scroll progress; it has no effect on the dots.
                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                    Log.d("position", position.toString())
                    Log.d("positionOffset", positionOffset.toString())
                    Log.d("positionOffsetPixels", positionOffsetPixels.toString())
                }

                // Every page change redraws the whole indicator with the new position.
                override fun onPageSelected(position: Int) {
                    createIndicator(position)
                }

                override fun onPageScrollStateChanged(state: Int) {
                }
            })
        // Takes the first match only, so for types listed twice the earlier page wins.
        for ((index, bannerItem) in paymentBannerList.withIndex()) {
            if (bannerItem.bannerType == bannerType) {
                bannerIndex = index
                break
            }
        }
        // Banner item positions here are one ahead of paymentBannerList indexes, so list index
        // bannerIndex is shown as item bannerIndex + 1. The guard keeps that inside itemCount;
        // otherwise the banner stays where it is.
        if (bannerIndex + 1 < paymentBanner.itemCount) {
            paymentBanner.setCurrentItem(bannerIndex + 1, false)
            // Delayed by 200 ms so it runs after initView's createIndicator(0), which follows
            // initBanner and would otherwise leave dot 0 marked.
            LifecycleHandler(this).postDelayed({
                createIndicator(bannerIndex)
            }, 200)
        }
    }

    /**
     * The reset of isGoAuthorityPage happens on every return to the page.
     */
    override fun onResume() {
        super.onResume()
        isGoAuthorityPage = false
        // Stops auto-looping for users registered within 3 days while the page count is at most 1,
        // so their first view stays on the chosen page.
        if (isIn3Days && openCount <= 1) {
            paymentBanner.isAutoLoop(false)
        }
    }

    override fun getLayoutId(): Int = R.layout.activity_payment

    override fun getLoadingView(): DataLoadingView = mLoadingView

    /**
     * initBanner must run before createIndicator(0), because the dot count comes from the
     * paymentBannerList that initBanner fills.
     */
    override fun initView() {
        super.initView()
        toolbar.left(CommonR.drawable.icon_back).click {
            onBackPressed()
        }
        toolbar.center(string(R.string.payment_title), CommonR.color.text_theme)
        initBanner()
        createIndicator(0)

        initSubTip()
        initListener()
        // Reads the stored count as an Int, adds one and writes it back, so the in-memory
        // openCount and the stored value agree from here on.
        openCount = (SharedPreferenceUtil.get(
            "key_open_payment_count_(user_id)",
            0
        ) as Int) + 1
        SharedPreferenceUtil.put(
            "key_open_payment_count_(user_id)",
            openCount
        )
    }

    override fun initPayView(dataList: MutableList<SkuShowTextBean>) {
        // A non-negative paymentSelectIndex overrides the default selection that onAddSku made,
        // leaving exactly that index marked as selected.
        if (paymentSelectIndex >= 0) {
            currentSelectItem = paymentSelectIndex
            dataList.forEachIndexed { index, bean ->
                bean.isSelect = currentSelectItem == index
            }
        }
        rvPayment.apply {
            // In half-price mode the discount layout and adapter are used; every other mode uses
            // the plain item adapter.
            mAdapter = if (paymentActivity == "PAYMENT_ACTIVITY_HAS_HALF_PRICE") {
                PaymentItemDiscountAdapter(R.layout.item_payment_discount, dataList)
            } else {
                PaymentItemAdapter(R.layout.item_payment, dataList)
            }
            // The bounds check keeps an out-of-range position from indexing dataList; such a
            // position is only logged. A valid tap clears every flag, marks one item and redraws
            // the whole grid, so exactly one item shows as selected.
            mAdapter.setOnItemClickListener { _, _, position ->
                if (position >= 0 && position < dataList.size) {
                    dataList.forEach { item ->
                        item.isSelect = false
                    }
                    dataList[position].isSelect = true
                    mAdapter.notifyDataSetChanged()
                    currentSelectItem = position
                } else {
                    Log.e("Error", "Invalid position: $position, List size: ${dataList.size}")
                }
            }
            adapter = mAdapter
            // Adds the 8px grid spacing only when the RecyclerView has no decoration yet, so a
            // repeat call does not stack extra gaps.
            if (this.itemDecorationCount <= 0) {
                addGridItemDecoration(
                    8.dp2Px(),
                    8.dp2Px(),
                    includeEdge = false
                )
            }
        }
        // Runs after the adapter is bound; the promo strip and the member note do not depend on
        // the grid being drawn.
        initPaymentPlan(dataList)
        getAppMemberCount()
    }

    /**
     * Chooses the promo plan in half-price mode and the regular plan otherwise, and adds its 6-,
     * 3- and 1-month codes in that order, skipping empty ones. It also records planId, and promoId
     * only for the promo plan. Example: a promo plan with an empty 6-month code yields [3-month
     * code, 1-month code].
     */
    override fun getSkus(paymentPlan: PaymentPlanEntity): MutableList<String> {
        val skusKey = mutableListOf<String>()
        if (paymentActivity == "PAYMENT_ACTIVITY_HAS_HALF_PRICE") {
            if (paymentPlan.promoPlan.android.p6mPriceCode.isNotEmpty()) skusKey.add(paymentPlan.promoPlan.android.p6mPriceCode)
            if (paymentPlan.promoPlan.android.p3mPriceCode.isNotEmpty()) skusKey.add(paymentPlan.promoPlan.android.p3mPriceCode)
            if (paymentPlan.promoPlan.android.p1mPriceCode.isNotEmpty()) skusKey.add(paymentPlan.promoPlan.android.p1mPriceCode)
            planId = paymentPlan.promoPlan.android.planId
            promoId = paymentPlan.promo.promoId
        } else {
            if (paymentPlan.regularPlan.android.p6mPriceCode.isNotEmpty()) skusKey.add(paymentPlan.regularPlan.android.p6mPriceCode)
            if (paymentPlan.regularPlan.android.p3mPriceCode.isNotEmpty()) skusKey.add(paymentPlan.regularPlan.android.p3mPriceCode)
            if (paymentPlan.regularPlan.android.p1mPriceCode.isNotEmpty()) skusKey.add(paymentPlan.regularPlan.android.p1mPriceCode)
            planId = paymentPlan.regularPlan.android.planId
        }
        // When the chosen plan has no codes, the list comes from a comma-separated string resource
        // instead; planId has still been set from the plan.
        if (skusKey.size == 0) {
            return if (paymentActivity == "PAYMENT_ACTIVITY_HAS_HALF_PRICE") {
                getString(R.string.google_play_half_price_skus).split(",").toMutableList()
            } else {
                getString(R.string.google_play_skus).split(",").toMutableList()
            }
        }
        return skusKey
    }

    /**
     * Builds one display bean from the product's first subscription offer and appends it to
     * skuShowList in call order. The month count comes from moth[index], so the index must line up
     * with moth. An index outside moth, or a product with no offers, adds nothing.
     */
    override fun onAddSku(details: ProductDetails, index: Int) {
        if (index >= moth.size) return
        SkuShowTextBean().let { skuShowTextBean ->
            details.subscriptionOfferDetails?.let {
                if (it.size > 0) {
                    val offerDetails = it[0]
                    var sumPrice = offerDetails.pricingPhases.pricingPhaseList[0].formattedPrice
                    // Micros to currency units, e.g. 29,990,000 becomes 29.99.
                    val priceAmount = offerDetails.pricingPhases.pricingPhaseList[0].priceAmountMicros / 1000000f
                    skuShowTextBean.sku = details.productId
                    skuShowTextBean.isSub = details.productType.equals(ITEM_TYPE_SUBS, true)
                    skuShowTextBean.payTime = String.format(getString(R.string.payment_item), moth[index])
                    skuShowTextBean.month = moth[index]
                    // Per-month price rounded to cents: 29.99 over 3 months is 9.9967, times 100
                    // is 999.67, rounded to 1000, then divided by 100 to give 10.0.
                    skuShowTextBean.payMoPrice =
                        String.format(
                            getString(R.string.payment_item_mo),
                            sumPrice.findUnit(),
                            ((priceAmount / moth[index] * 100).roundToInt()) / 100.toDouble()
                        )
                    // The saving is measured against minPrice times the months. Example: minPrice
                    // 9.99 for 3 months gives 29.97; a price of 23.99 gives about 19.95%. Zero or
                    // negative savings leave paySave unset.
                    val save = ((minPrice * moth[index] - priceAmount) / (minPrice * moth[index])) * 100
                    if (save > 0) {
                        val saveStr: String = if (boolean_(CommonR.bool.free_wording_remove)) {
                            ""
                        } else {
                            String.format(
                                getString(R.string.payment_item_save),
                                save, "%"
                            )
                        }
                        skuShowTextBean.paySave = saveStr
                    }
                    // In Play Billing, recurrenceMode 2 is a finite-recurring phase and 1 is an
                    // infinitely recurring phase. Both must be present for the introductory-offer
                    // branch.
                    val subscribePricingPhase =
                        offerDetails.pricingPhases.pricingPhaseList.filter { phase -> phase.recurrenceMode == 2 }
                    val priceDetailPricingPhase =
                        offerDetails.pricingPhases.pricingPhaseList.filter { phase -> phase.recurrenceMode == 1 }
                    if (subscribePricingPhase.isNotEmpty() && priceDetailPricingPhase.isNotEmpty()) {
                        val subSumPrice = subscribePricingPhase[0].priceAmountMicros / 1000000f//试用价格
                        val regularPrice = priceDetailPricingPhase[0].priceAmountMicros / 1000000f//正式价格
                        skuShowTextBean.sumIntroductoryPrice = subSumPrice
                        skuShowTextBean.introductoryPrice = subscribePricingPhase[0].formattedPrice
                        skuShowTextBean.introductorySumPrice =
                            String.format(
                                getString(R.string.payment_item_unit_sum_price),
                                subscribePricingPhase[0].formattedPrice.findUnit(),
                                subSumPrice
                            )
                        skuShowTextBean.isActivity = true
                        skuShowTextBean.introductoryPayMoPrice =
                            String.format(
                                getString(R.string.payment_item_mo),
                                subscribePricingPhase[0].formattedPrice.findUnit(),
                                ((subSumPrice / moth[index] * 100).roundToInt()) / 100.toDouble()
                            )
                        val activitySaveStr: String
                        // Introductory discount against the regular price, e.g. regular 29.99 and
                        // introductory 14.99 gives about 50.02%.
                        val activitySave = ((regularPrice - subSumPrice) / regularPrice) * 100
                        activitySaveStr = if (boolean_(CommonR.bool.free_wording_remove)) {
                            ""
                        } else {
                            String.format(
                                getString(R.string.payment_item_save),
                                activitySave, "%"
                            )
                        }
                        skuShowTextBean.activityPaySave = activitySaveStr
                        // Overwrites the per-month and total text computed earlier, so in this
                        // branch they show the recurring price and not the first phase.
                        skuShowTextBean.payMoPrice =
                            String.format(
                                getString(R.string.payment_item_mo),
                                priceDetailPricingPhase[0].formattedPrice.findUnit(),
                                ((regularPrice / moth[index] * 100).roundToInt()) / 100.toDouble()
                            )
                        skuShowTextBean.paySumPrice =
                            String.format(
                                getString(R.string.payment_item_unit_sum_price),
                                priceDetailPricingPhase[0].formattedPrice.findUnit(),
                                regularPrice
                            )
                        // Makes the unit stored below come from the recurring phase's formatted
                        // price.
                        sumPrice = priceDetailPricingPhase[0].formattedPrice
                    } else {
                        skuShowTextBean.paySumPrice =
                            String.format(getString(R.string.payment_item_unit_sum_price), sumPrice.findUnit(), priceAmount)
                    }
                    // price keeps the first phase's amount even when an introductory phase was
                    // found.
                    skuShowTextBean.price = priceAmount
                    skuShowTextBean.unit = sumPrice.findUnit()
                    // The 3-month item is tagged most popular and becomes currentSelectItem; it is
                    // pre-selected only outside half-price mode.
                    if (skuShowTextBean.month == 3) {
                        skuShowTextBean.topTip = getString(R.string.label_most_popular)
                        currentSelectItem = index
                        if (paymentActivity != "PAYMENT_ACTIVITY_HAS_HALF_PRICE") {
                            skuShowTextBean.isSelect = true
                        }
                        // inviteFreeDay is set only when the plan gives a positive number of
                        // quarter days; a missing plan or field counts as 0.
                        val day = currentPaymentPlan?.let { bean ->
                            bean.inviteeFreeDays?.freeQuarterDays ?: 0
                        } ?: 0
                        if (day > 0) skuShowTextBean.inviteFreeDay = currentPaymentPlan?.inviteeFreeDays?.freeQuarterDays ?: 0
                    } else if (skuShowTextBean.month == 6) {
                        skuShowTextBean.topTip = getString(R.string.label_best_value)
                        val day = currentPaymentPlan?.let { bean ->
                            bean.inviteeFreeDays?.freeHalfyearDays ?: 0
                        } ?: 0
                        if (day > 0) skuShowTextBean.inviteFreeDay =
                            currentPaymentPlan?.inviteeFreeDays?.freeHalfyearDays ?: 0
                    } else if (skuShowTextBean.month == 1) {
                        // In half-price mode the 1-month item is the selected one. Both this item
                        // and the 3-month item write currentSelectItem, so the later onAddSku call
                        // decides its value.
                        if (paymentActivity == "PAYMENT_ACTIVITY_HAS_HALF_PRICE") {
                            skuShowTextBean.isSelect = true
                            currentSelectItem = index
                        }
                        val day = currentPaymentPlan?.let { bean ->
                            bean.inviteeFreeDays?.freeMonthDays ?: 0
                        } ?: 0
                        if (day > 0) skuShowTextBean.inviteFreeDay = currentPaymentPlan?.inviteeFreeDays?.freeMonthDays ?: 0
                    } else if (skuShowTextBean.month == 12) {
                        //只有在产品列表中出现了年购子产品时才会有年购的免费天数
                        val day = currentPaymentPlan?.let { bean ->
                            bean.inviteeFreeDays?.freeOneyearDays ?: 0
                        } ?: 0
                        if (day > 0) skuShowTextBean.inviteFreeDay =
                            currentPaymentPlan?.inviteeFreeDays?.freeOneyearDays ?: 0
                    }
                    // Appended in call order, not at position index.
                    skuShowList.add(skuShowTextBean)
                }
            }
        }
    }

    /**
     * Uses the cached member info when it has a non-zero foundYears; otherwise it requests it. On
     * failure it passes a new AppMemberEntity, so the loading view is still switched to content.
     */
    private fun getAppMemberCount() {
        val appMember = AppMemberManager.getInstance().appMemberLiveData.value
        if (appMember != null && appMember.foundYears != 0) {
            showPaymentContent(appMember)
        } else {
            AppMemberManager.getInstance().requestAppMemberInfo(this, successUnit = {
                showPaymentContent(it)
            }, failUnit = {
                showPaymentContent(AppMemberEntity())
            })
        }
    }

    private fun showPaymentContent(appMember: AppMemberEntity) {
        // Checked in order: the year-only flag wins, then a non-zero foundYears shows a count, and
        // anything else hides the note.
        when {
            boolean_(CommonR.bool.payment_only_show_year) -> {
                tvMemberCount.text = string(R.string.payment_note_with_year)
                tvMemberCount.visible(true)
            }
            appMember.foundYears != 0 -> {
                try {
                    val memberCount: Int = appMember.memberCount.toInt()
                    // From one million up, and with the flag on, whole millions are shown
                    // truncated, e.g. 2,750,000 shows as 2. Otherwise the full count is grouped,
                    // e.g. 2,750,000 becomes "2,750,000".
                    if (memberCount / 1000000 > 0 && boolean_(CommonR.bool.app_show_million_member)) {
                        tvMemberCount.text = String.format(
                            string(R.string.payment_million_note_with_count),
                            memberCount / 1000000, string(CommonR.string.setting_about_copyRight_since)
                        )
                        tvMemberCount.visible(true)
                    } else {
                        val df = DecimalFormat("#,###")
                        tvMemberCount.text = String.format(
                            string(R.string.payment_note_with_count), df.format(memberCount),
                            string(CommonR.string.setting_about_copyRight_since)
                        )
                        tvMemberCount.visible(true)
                    }
                } catch (e: Exception) {
                    tvMemberCount.visible(false)
                }
            }
            else -> {
                tvMemberCount.visible(false)
            }
        }
        // Reached on every path, so the page leaves its loading state once the member note is
        // decided.
        mLoadingView.showContentView()
    }

    override fun onBackPressed() {
        // A visible tooltip takes the first back press, which only closes it; the next back press
        // leaves the page.
        tooltip?.let { tipTip ->
            if (tipTip.isShown) {
                tipTip.hide()
                return
            }
        }
        super.onBackPressed()
    }

    override fun onDestroy() {
        val userId = UserManager.getInstance().user?.userId
        // The 24-hour counter applies only when open_half_price_in_24_hour is on and the stored
        // staff-install-referrer flag is false.
        if (boolean_(CommonR.bool.open_half_price_in_24_hour) && !(SharedPreferenceUtil.get(
                "key_is_staff_install_referrer", false
            ) as Boolean)
        ) {
            val userCreated = UserManager.getInstance().user?.created ?: 0
            // This local openCount shadows the field, and the stored per-user key here is separate
            // from the one initView updates.
            var openCount = SharedPreferenceUtil.get(
                "KEY_OPEN_PAYMENT_PAGE_COUNT" + userId, 0
            ) as Int
            // Counts only within 86,400 seconds of the user's created time (seconds compared with
            // the current time in seconds) and at most twice. Example: created 1000 seconds ago
            // with count 0 stores 1 and posts 1.
            if (System.currentTimeMillis() / 1000 - userCreated <= 24 * 60 * 60 && openCount < 2) {
                if (!UserManager.getInstance().user?.isGold!!) {
                    SharedPreferenceUtil.put("KEY_OPEN_PAYMENT_PAGE_COUNT" + userId, ++openCount)
                    // Publishes the new count through PaymentPlanManager's
                    // openPaymentCountLiveData for its observers.
                    PaymentPlanManager.getInstance().openPaymentCountLiveData.value = openCount
                }
            }
        }
        // The coins counter is raised on every destroy, whatever the flags or account age.
        var openCount = SharedPreferenceUtil.get(
            "KEY_OPEN_PAYMENT_PAGE_WITH_COINS_COUNT" + userId, 0
        ) as Int
        SharedPreferenceUtil.put("KEY_OPEN_PAYMENT_PAGE_WITH_COINS_COUNT" + userId, ++openCount)
        // The counters are written before the base class's onDestroy runs.
        super.onDestroy()
    }
}
