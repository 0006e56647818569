/*
 * Shows a subscription upgrade screen while a promotion runs. It has a feature banner, a grid of
 * plan options, a member-count note and a terms line with a tappable agreement link. The base
 * class gets product ids from getSkus. onAddSku turns each returned product's details into a
 * SkuShowTextBean in skuShowList, and initPayView binds that list and starts observing the plan.
 * currentSelectItem is set by the three-month item in onAddSku and by taps in the grid, and the
 * continue button buys whatever index it holds. Monthly prices and free-day labels are filled only
 * if PaymentPlanManager already holds a plan when onAddSku runs.
 */
package com.ralrofen.payment.activity

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.ProductDetails
import com.ralrofen.common.data.entity.AppMemberEntity
import com.ralrofen.common.data.entity.PaymentPlanEntity
import com.ralrofen.common.manager.AppMemberManager
import com.ralrofen.common.manager.BadgeManager
import com.ralrofen.common.manager.CardDataManger
import com.ralrofen.common.manager.PaymentPlanManager
import com.ralrofen.common.router.jumpPhoneBrowser
import com.ralrofen.common.util.AuthorityUtils
import com.ralrofen.common.util.DateUtils
import com.ralrofen.common.util.buildSpannableString
import com.ralrofen.common.widget.PaymentCircleIndicator
import com.ralrofen.common.widget.dataLoad.DataLoadingView
import com.ralrofen.libs.extend.boolean_
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.addGridItemDecoration
import com.ralrofen.libs.extend.numThousandthDivision
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.payment.R
import com.ralrofen.payment.adapter.PaymentBannerMMAdapter
import com.ralrofen.payment.adapter.SaveBigItemAdapter
import com.ralrofen.payment.modle.PaymentBannerBean
import com.ralrofen.payment.modle.SkuShowTextBean
import com.youth.banner.Banner
import java.text.DecimalFormat
import kotlin.math.roundToInt
import com.ralrofen.common.R as CommonR

class BigSavePaymentActivity : BasePaymentActivity() {
    /**
     * Assigned only in initPayView, so any use before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mAdapter: SaveBigItemAdapter
    private val mLoadingView by bind<DataLoadingView>(R.id.loadingView)
    private val rvPayment by bind<RecyclerView>(R.id.rvPayment)
    private val paymentBanner by bind<Banner<PaymentBannerBean, PaymentBannerMMAdapter>>(R.id.paymentBanner)
    private val tvMemberCount by bind<TextView>(R.id.tvMemberCount)
    private val tvSubTip by bind<TextView>(R.id.tvSubTip)
    private val tvOffer by bind<TextView>(R.id.tvOffer)
    /**
     * Filled by initBanner, and the same list instance is handed to the banner adapter.
     */
    private val paymentBannerList by lazy {
        mutableListOf<PaymentBannerBean>()
    }

    /**
     * bannerIcon, bannerTitle, bannerContent and bannerTypeList are parallel arrays read at the
     * same index in initBanner, so they must keep the same length and order. The loop runs over
     * bannerIcon.indices, and a shorter companion array would throw
     * ArrayIndexOutOfBoundsException.
     */
    private val bannerIcon = intArrayOf(
        R.drawable.icon_banner_message,
        R.drawable.icon_banner_fav,
        R.drawable.icon_banner_swipe,
        R.drawable.icon_banner_search,
        R.drawable.icon_banner_pin,
        R.drawable.icon_banner_chat,
        R.drawable.icon_upgrade_banner_more
    )

    private val bannerTitle = intArrayOf(
        CommonR.string.label_banner_title_message,
        CommonR.string.label_banner_title_fave,
        CommonR.string.label_banner_title_like,
        CommonR.string.label_banner_title_search,
        CommonR.string.label_banner_title_pin,
        CommonR.string.label_banner_title_chat,
        CommonR.string.label_banner_title_more
    )

    private val bannerContent = intArrayOf(
        CommonR.string.label_banner_content_message,
        CommonR.string.label_banner_content_fave,
        CommonR.string.label_banner_content_like,
        CommonR.string.label_banner_content_search,
        CommonR.string.label_banner_content_pin,
        CommonR.string.label_banner_content_chat,
        CommonR.string.label_banner_content_more
    )

    /**
     * These keys are matched against bannerType to choose the starting page, and the VIDEO key
     * also decides whether the entry is skipped.
     */
    private val bannerTypeList = arrayOf(
        "PAYMENT_BANNER_INDEX_MESSAGE",
        "PAYMENT_BANNER_INDEX_ADMIRERS",
        "PAYMENT_BANNER_INDEX_SPARK",
        "PAYMENT_BANNER_INDEX_FILTER",
        "PAYMENT_BANNER_INDEX_VIDEO",
        "PAYMENT_BANNER_INDEX_REMATCH",
        "PAYMENT_BANNER_INDEX_MORE_FEATURE"
    )

    /**
     * Position in paymentBannerList of the entry whose type matches bannerType, or 0 when none
     * matches.
     */
    private var bannerIndex = 0

    override fun getLoadingView(): DataLoadingView {
        return mLoadingView
    }

    /**
     * Banner, terms text and button listener are set up here, while the plan grid and member count
     * wait for initPayView.
     */
    override fun initView() {
        super.initView()
        toolbar.left(CommonR.drawable.icon_back).click {
            onBackPressed()
        }

        toolbar.center(getString(R.string.payment_title), CommonR.color.text_theme)

        initBanner()

        initSubTip()

        initListener()

    }

    /**
     * Observes the plan with this activity as lifecycle owner. Each emission refreshes the
     * countdown while the big-save promo is on, and the first emission after it ends closes the
     * screen.
     */
    private fun initPaymentPlan(
        dataList: MutableList<SkuShowTextBean>
    ) {
        for (skus in dataList) {
            if (skus.sumIntroductoryPrice > 0) {
                skus.paySumPrice
            }
        }
        PaymentPlanManager.getInstance().paymentPlanLiveData.observe(this) {
            if (PaymentPlanManager.getInstance().isBigSavePromoing){
                // remainingTime is passed through DateUtils.secToTime before being put into the
                // offer label.
                val remainingTime = DateUtils.secToTime(it.promo.remainingTime)
                tvOffer.text = String.format(getString(R.string.label_offer_ends_in), remainingTime)
            }else {
                finish()
            }
        }
    }

    /**
     * Initialize sub tip.
     *
     */
    private fun initSubTip() {
        val linkColor: Int = color(this, CommonR.color.text_sub_theme)
        // Builds tip text, then the agreement label as a clickable span in linkColor that opens
        // the agreement page in the browser, then a closing period.
        buildSpannableString(tvSubTip) {
            addText(string(R.string.label_sub_tip), true)
            addText(string(CommonR.string.label_service_agreement), true) {
                config(linkColor, true, false) {
                    jumpPhoneBrowser(
                        this@BigSavePaymentActivity,
                        "https://www.app.example/" + string(CommonR.string.serviceAgreement_url),
                        getString(CommonR.string.label_service_agreement)
                    )
                }
            }
            addText(".", false)
        }
    }

    private fun initListener() {
        // currentSelectItem is an index into the plan list: the three-month plan by default, or
        // the last tapped item.
        findViewById<View>(R.id.tvContinue).click {
            toBuyGooglePlay(currentSelectItem)
        }
    }

    private fun initBanner() {
        for (index in bannerIcon.indices) {
            // The video entry is added only when the need_video_chat flag is true. When it is left
            // out, later entries sit one position earlier in paymentBannerList than in the arrays.
            if (boolean_(CommonR.bool.need_video_chat) || bannerTypeList[index] != "PAYMENT_BANNER_INDEX_VIDEO") {
                val bannerBean = PaymentBannerBean()
                bannerBean.content = string(bannerContent[index])
                bannerBean.title = string(bannerTitle[index])
                bannerBean.icon = bannerIcon[index]
                bannerBean.bannerType = bannerTypeList[index]
                bannerBean.upgradeType = 3
                // The favourite entry is recognised by comparing resolved title text, so any other
                // title resolving to the same text would take this branch too.
                if (string(CommonR.string.label_banner_title_fave) == bannerBean.title) {
                    // With three or more liked-me cards, the plain favourite banner is replaced by
                    // a FAV_ALL banner whose title shows the badge count.
                    if (CardDataManger.getInstance().likedMeList.size >= 3) {
                        val bannerBean1 = PaymentBannerBean()
                        bannerBean1.bannerType =
                            "PAYMENT_BANNER_INDEX_FAV_ALL"
                        bannerBean1.upgradeType = 1
                        bannerBean1.content =
                            string(CommonR.string.label_upgrade_banner_like_content)
                        var title: String
                        // Falls back to 0 when the badge live data has no value yet.
                        val badgeCount = BadgeManager.getInstance().badgeLiveData.value?.likedMe ?: 0
                        // Only counts above 1 use the plural title, with thousands grouping from
                        // numThousandthDivision. A count of 0 or 1 uses the single-like title.
                        title = if (badgeCount > 1) {
                            String.format(
                                string(CommonR.string.label_upgrade_banner_like_title),
                                badgeCount.numThousandthDivision()
                            )
                        } else {
                            String.format(
                                string(CommonR.string.label_upgrade_banner_one_like_title),
                                badgeCount.toString()
                            )
                        }
                        bannerBean1.title = title
                        paymentBannerList.add(bannerBean1)
                    } else {
                        paymentBannerList.add(bannerBean)
                    }
                } else if (string(CommonR.string.label_banner_title_more) == bannerBean.title) {
                    // The more-features title is a format string filled with the number of entries
                    // in AuthorityUtils.getAuthorityList.
                    bannerBean.title = String.format(
                        getString(CommonR.string.label_banner_title_more),
                        AuthorityUtils.getAuthorityList(resources).size.toString()
                    )
                    paymentBannerList.add(bannerBean)
                } else {
                    paymentBannerList.add(bannerBean)
                }
            }
        }

        with(paymentBanner) {
            // Ties the banner's auto-play to this activity's lifecycle.
            addBannerLifecycleObserver(this@BigSavePaymentActivity)
            setAdapter(PaymentBannerMMAdapter(this@BigSavePaymentActivity, paymentBannerList))
            setIndicator(PaymentCircleIndicator(this@BigSavePaymentActivity))

            // There is no break, so if several entries share the type the last match wins.
            for ((index, item) in paymentBannerList.withIndex()) {
                if (item.bannerType == bannerType) {
                    bannerIndex = index
                }
            }


            // The pager gets bannerIndex + 1 while the indicator gets bannerIndex. For example,
            // with bannerIndex 2 the pager moves to position 3 and dot 2 is highlighted. The move
            // happens only if that position is below itemCount.
            if (bannerIndex + 1 < itemCount) {
                setCurrentItem(bannerIndex + 1, false)
                indicator.onPageSelected(bannerIndex)
            }
        }
    }

    /**
     * Binds the plans to the grid, then starts the plan observer and loads the member note.
     */
    override fun initPayView(dataList: MutableList<SkuShowTextBean>) {
        with(rvPayment) {
            mAdapter = SaveBigItemAdapter(R.layout.item_save_big, dataList)
            // Keeps exactly one item selected by clearing every flag, setting the tapped one and
            // redrawing the whole list. The position is then stored for the continue button.
            mAdapter.setOnItemClickListener { adapter, view, position ->
                for (skus in dataList) {
                    skus.isSelect = false
                }
                dataList[position].isSelect = true
                mAdapter.notifyDataSetChanged()
                currentSelectItem = position
            }
            this.adapter = mAdapter
            // Adds 5 dp spacing between grid items.
            addGridItemDecoration(5.dp2Px(), 5.dp2Px(), true)
        }

        // Runs after the adapter exists, so a finish triggered by the observer never leaves a
        // half-bound list.
        initPaymentPlan(dataList)
        getAppMemberCount()
    }

    override fun onAddSku(details: ProductDetails, index: Int) {
        // Products whose index has no entry in moth are ignored.
        if (index >= moth.size) return
        val skuItem = SkuShowTextBean()
        val detailList = details.subscriptionOfferDetails
        // Products with no subscription offer details add nothing, so skuShowList can end up
        // shorter than the id list.
        if (detailList?.size ?: 0 > 0) {
            // Only the first offer's first pricing phase is used for every price shown.
            val pricingPhase = detailList!![0].pricingPhases.pricingPhaseList[0]
            val formattedPrice = pricingPhase.formattedPrice
            // Micros become currency units, e.g. 29990000 becomes 29.99F.
            val priceAmountMicros = pricingPhase.priceAmountMicros / 1000000F
            val currencyCode = pricingPhase.priceCurrencyCode
            // The USD code is swapped for the label_US text. Any other code is shown unchanged.
            val currencyCodeTmp =
                if (currencyCode == string(R.string.label_USD)) string(R.string.label_US) else currencyCode
            skuItem.paySumPrice = String.format(
                getString(R.string.payment_item_unit_sum_price),
                currencyCodeTmp + " " + findUnit(formattedPrice),
                priceAmountMicros
            )
            skuItem.price = priceAmountMicros
            skuItem.unit = findUnit(formattedPrice)
            skuItem.sku = details.productId
            skuItem.isSub = details.productType.equals(ITEM_TYPE_SUBS, true)
            skuItem.payTime = String.format(getString(R.string.payment_item), moth[index])
            skuItem.month = moth[index]
            // Without a plan value, payMoPrice, topTip and paySave stay unset, and no item is
            // preselected.
            PaymentPlanManager.getInstance().paymentPlanLiveData.value?.let { paymentPlanEntity ->
                when (skuItem.month) {
                    1 -> {
                        // Daily price over the month plus the free days. For example, 29.99 / 1 /
                        // (30 + 7) = 0.8105, and ×100 rounded gives 81, shown as 0.81.
                        val moPrice =
                            priceAmountMicros / moth[index] / (30 + paymentPlanEntity.promo.freeMonthDays)
                        skuItem.payMoPrice = String.format(
                            getString(R.string.payment_item_day),
                            findUnit(formattedPrice),
                            ((moPrice * 100).roundToInt() / 100.0)
                        )
                        if (paymentPlanEntity.promo.freeMonthDays > 0) {
                            skuItem.paySave =
                                string(
                                    R.string.label_days_free,
                                    paymentPlanEntity.promo.freeMonthDays.toString()
                                )
                        }
                    }

                    3 -> {
                        // Monthly price over the quarter plus the free days counted in 30-day
                        // months. For example, with 60 free days, 59.99 / (3 + 2) = 11.998, which
                        // is shown as 12.0.
                        val moPrice =
                            priceAmountMicros / (moth[index] + paymentPlanEntity.promo.freeQuarterDays / 30)
                        skuItem.payMoPrice =
                            String.format(
                                getString(R.string.payment_item_mo),
                                findUnit(formattedPrice),
                                (moPrice * 100).roundToInt() / 100.0
                            )
                        skuItem.topTip = getString(R.string.label_most_popular)

                        // The three-month plan is the default purchase until the user taps another
                        // item.
                        currentSelectItem = index

                        skuItem.isSelect = true

                        if (paymentPlanEntity.promo.freeQuarterDays > 0) {
                            skuItem.paySave =
                                string(
                                    R.string.label_days_free,
                                    paymentPlanEntity.promo.freeQuarterDays.toString()
                                )
                        }
                    }
                    6 -> {
                        // Same per-month formula as the quarter, using freeHalfyearDays. This plan
                        // gets the best-value tag but is not preselected.
                        val moPrice =
                            priceAmountMicros / (moth[index] + paymentPlanEntity.promo.freeHalfyearDays / 30)
                        skuItem.payMoPrice =
                            String.format(
                                getString(R.string.payment_item_mo),
                                findUnit(formattedPrice),
                                ((moPrice * 100).roundToInt() / 100.0)
                            )
                        skuItem.topTip = getString(R.string.label_best_value)

                        if (paymentPlanEntity.promo.freeHalfyearDays > 0) {
                            skuItem.paySave =
                                string(
                                    R.string.label_days_free,
                                    paymentPlanEntity.promo.freeHalfyearDays.toString()
                                )
                        }
                    }
                }
            }
            // The item is added whether or not a plan value was present.
            skuShowList.add(skuItem)
        }
    }

    private fun getAppMemberCount() {
        val appMember = AppMemberManager.getInstance().appMemberLiveData.value

        // A cached entry with a non-zero foundYears is reused. Otherwise the info is fetched
        // again.
        if (appMember != null && appMember.foundYears != 0) {
            showPaymentContent(appMember)
        } else {
            AppMemberManager.getInstance().requestAppMemberInfo(this, {
                showPaymentContent(it)
            }, {
                // On failure a default-constructed entity is passed, so showPaymentContent still
                // runs and the loading view is still dismissed.
                showPaymentContent(AppMemberEntity())
            })

        }
    }

    private fun showPaymentContent(appMember: AppMemberEntity) {
        // A foundYears of 0 hides the note. Otherwise the count is grouped in thousands with
        // #,###, e.g. 1234567 becomes 1,234,567, and shown with the year count.
        if (appMember.foundYears != 0) {
            val format = DecimalFormat("#,###")
            tvMemberCount.text = String.format(
                getString(R.string.payment_note_with_count),
                format.format(appMember.memberCount.toInt()), appMember.foundYears
            )
            tvMemberCount.visible(true)
        } else {
            tvMemberCount.visible(false)
        }

        // Reached on both branches, so the loading view always switches to content once member
        // info resolves.
        mLoadingView.showContentView()
    }

    /**
     * Collects the promo plan's non-empty price codes in six-, three-, one-month order and records
     * planId and promoId as a side effect.
     */
    override fun getSkus(paymentPlan: PaymentPlanEntity): MutableList<String> {
        val skuList = mutableListOf<String>()
        if (paymentPlan.promoPlan.android.p6mPriceCode.isNotEmpty()) {
            skuList.add(paymentPlan.promoPlan.android.p6mPriceCode)
        }
        if (paymentPlan.promoPlan.android.p3mPriceCode.isNotEmpty()) {
            skuList.add(paymentPlan.promoPlan.android.p3mPriceCode)
        }
        if (paymentPlan.promoPlan.android.p1mPriceCode.isNotEmpty()) {
            skuList.add(paymentPlan.promoPlan.android.p1mPriceCode)
        }
        planId = paymentPlan.promoPlan.android.planId
        promoId = paymentPlan.promo.promoId

        // If no code is set, a comma-separated id list from resources is used instead: the
        // half-price list for the half-price activity, otherwise the default list. split keeps any
        // spaces around the commas.
        if (skuList.size == 0) {
            return if (paymentActivity == "PAYMENT_ACTIVITY_HAS_HALF_PRICE") {
                getString(R.string.google_play_half_price_skus).split(",").toMutableList()
            } else {
                getString(R.string.google_play_skus).split(",").toMutableList()
            }
        }

        return skuList
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_big_save
    }
}
