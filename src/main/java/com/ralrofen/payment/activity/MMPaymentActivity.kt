/*
 * Builds a subscription purchase screen from Play Billing product details: each product becomes a
 * price row, and the rows show either as a vertical list or as a three-column grid. Beside them
 * sit a feature banner carousel with a hand-drawn dot indicator, a half-price notice and a member
 * count. getSkus picks the product codes for the regular or half-price plan and, from how many
 * there are, sets the parallel moth and paymentType arrays. onAddSku reads moth by index to build
 * one SkuShowTextBean per product and appends it to skuShowList. initPayView then takes the
 * finished rows, sets up the adapter, banner and promo notice, and loads the member count, whose
 * result reveals the content; currentSelectItem is the selected row, shared by onAddSku, row
 * clicks, setContinueText and the purchase buttons.
 */
package com.ralrofen.payment.activity

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.helper.widget.Layer
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.ProductDetails
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.AppMemberEntity
import com.ralrofen.common.data.entity.PaymentPlanEntity
import com.ralrofen.common.manager.AppMemberManager
import com.ralrofen.common.manager.BadgeManager
import com.ralrofen.common.manager.CardDataManger
import com.ralrofen.common.manager.PaymentPlanManager
import com.ralrofen.common.router.jumpPhoneBrowser
import com.ralrofen.common.util.AuthorityUtils
import com.ralrofen.common.util.DateUtils
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.common.util.buildSpannableString
import com.ralrofen.common.widget.dataLoad.DataLoadingView
import com.ralrofen.libs.extend.addGridItemDecoration
import com.ralrofen.libs.extend.addLinearItemDecoration
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.boolean_
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.dp
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.drawable
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.numThousandthDivision
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.LifecycleHandler
import com.ralrofen.payment.R
import com.ralrofen.payment.adapter.PaymentBannerMMAdapter
import com.ralrofen.payment.adapter.PaymentItemAdapter
import com.ralrofen.payment.adapter.PaymentItemMMAdapter
import com.ralrofen.payment.modle.PaymentBannerBean
import com.ralrofen.payment.modle.SkuShowTextBean
import com.youth.banner.Banner
import com.youth.banner.adapter.BannerAdapter
import com.youth.banner.listener.OnPageChangeListener
import it.sephiroth.android.library.tooltip.Tooltip
import java.text.DecimalFormat
import kotlin.math.abs
import kotlin.math.roundToInt
import com.ralrofen.common.R as CommonR

/**
 * Overrides the base activity's layout, loading view, product-code and row-building hooks;
 * purchases go through the inherited toBuyGooglePlay with the selected row index.
 */
class MMPaymentActivity : BasePaymentActivity() {

    private val mLoadingView      by bind<DataLoadingView>(R.id.loadingView)

    private val rvPayment         by bind<RecyclerView>(R.id.rvPayment)

    private val tvRenew           by bind<TextView>(R.id.tvRenew)
    private val tvOffer           by bind<TextView>(R.id.tvOffer)
    private val halfPriceLayer    by bind<Layer>(R.id.halfPriceLayer)

    private val tvMemberCount     by bind<TextView>(R.id.tvMemberCount)
    private val tvSubTip          by bind<TextView>(R.id.tvSubTip)

    private val tvContinue        by bind<TextView>(R.id.tvContinue)
    private val tvBottomContinue  by bind<TextView>(R.id.tvBottomContinue)
    private val flBottomContinue  by bind<View>(R.id.flBottomContinue)

    private val lnlIndicator      by bind<LinearLayout>(R.id.lnlIndicator)

    /**
     * Cleared and refilled on every createIndicator call, one image per dot in banner order.
     */
    private var indicatorImages = mutableListOf<ImageView>()
    private val paymentBanner     by bind<Banner<PaymentBannerBean, BannerAdapter<PaymentBannerBean, RecyclerView.ViewHolder>>>(R.id.paymentBanner)

    private var isGoAuthorityPage = false

    /**
     * Count of openings of this screen, read from preferences, incremented and written back in
     * initView.
     */
    private var openCount = 0

    /**
     * Filled by initBanner; its size is the number of dots createIndicator draws.
     */
    private var paymentBannerList = mutableListOf<PaymentBannerBean>()

    /**
     * List index of the first banner whose bannerType equals the inherited bannerType; stays 0
     * when none match.
     */
    private var bannerIndex = 0

    /**
     * Assigned in initPayView, before any row can be clicked; selectPaymentItem refreshes it after
     * changing selection flags.
     */
    private lateinit var mAdapter: BaseQuickAdapter<SkuShowTextBean, BaseViewHolder>

    /**
     * Month length per product position, parallel to paymentType and to the order of codes getSkus
     * returns; getSkus replaces both arrays, and a negative entry marks a weekly product.
     */
    override var moth = intArrayOf(12, 6, 3, 1)

    override var paymentType = arrayOf("12_Months", "6_Months", "3_Months", "1_Month")

    /**
     * True when there are more than three rows; it chooses the vertical list and bottom continue
     * bar instead of the grid and inline continue button.
     */
    private var isMMType = false

    /**
     * bannerIcon, bannerTitle, bannerContent and bannerTypeList are parallel arrays of 15 entries
     * read by the same index in initBanner, so their order and length must stay equal.
     */
    private var bannerIcon = intArrayOf(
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
        R.drawable.icon_banner_video,
        R.drawable.icon_upgrade_banner_more)

    private var bannerTitle = intArrayOf(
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
        CommonR.string.label_banner_start_a_virtual_date,
        CommonR.string.label_banner_title_more)

    private var bannerContent = intArrayOf(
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
        CommonR.string.label_banner_video_chat_desc,
        CommonR.string.label_banner_content_more)

    // Banner types, matched by position with bannerIcon, bannerTitle and bannerContent
    private var bannerTypeList = arrayOf(
        "PAYMENT_BANNER_INDEX_MESSAGE", "PAYMENT_BANNER_INDEX_ADMIRERS", "PAYMENT_BANNER_INDEX_SPARK", "PAYMENT_BANNER_INDEX_FILTER",
        "PAYMENT_BANNER_INDEX_PIN_TO_TOP", "PAYMENT_BANNER_INDEX_DYNAMIC_WINK", "PAYMENT_BANNER_INDEX_CHAT_WALLPAPER",
        "PAYMENT_BANNER_INDEX_MESSAGE", "PAYMENT_BANNER_INDEX_ADMIRERS", "PAYMENT_BANNER_INDEX_SPARK", "PAYMENT_BANNER_INDEX_FILTER",
        "PAYMENT_BANNER_INDEX_PIN_TO_TOP", "PAYMENT_BANNER_INDEX_CHAT_WALLPAPER", "PAYMENT_BANNER_INDEX_VIDEO", "PAYMENT_BANNER_INDEX_MORE_FEATURE")

    override fun getLayoutId(): Int {
        return R.layout.activity_payment_mm
    }

    override fun getLoadingView(): DataLoadingView = mLoadingView

    override fun onResume() {
        super.onResume()
        isGoAuthorityPage = false
    }

    override fun initView() {
        super.initView()
        toolbar.left(CommonR.drawable.icon_back).click { onBackPressed() }
        initSubTip()
        initListener()

        // On the first opening the stored default 0 is read and 1 is written back.
        openCount = SharedPreferenceUtil.get("key_open_payment_count_(user_id)", 0) + 1
        SharedPreferenceUtil.put("key_open_payment_count_(user_id)", openCount)
    }

    /**
     * Redraws the dots for the selected position. Unselected dots shrink in 1.5dp steps near both
     * ends of the row, so a long row tapers; with fewer than two banners no dots are drawn at all.
     */
    private fun createIndicator(currentPosition: Int) {
        indicatorImages.clear()
        lnlIndicator.removeAllViews()

        val totalImages = paymentBannerList.size
        val normalSize = 8.dp.toInt()
        if (totalImages > 1) {
            for (i in 0 until totalImages) {
                // Dots shrink towards both ends of the indicator
                val size = if (currentPosition != i) {
                    // Branches are tried in order, so for short lists the fixed low indexes win;
                    // with three banners, dot 2 takes the branch for 2, not the one for
                    // totalImages - 1.
                    when (i) {
                        0 -> {
                            when (currentPosition) {
                                // The first dot is 1.5dp smaller when the selection is one step
                                // away, 3dp when two steps away and 4.5dp when farther.
                                1 -> (normalSize - 1.5f.dp).toInt()
                                2 -> (normalSize - 3.dp).toInt()
                                else -> (normalSize - 4.5f.dp).toInt()
                            }
                        }
                        1 -> {
                            when (currentPosition) {
                                0 -> normalSize
                                2 -> (normalSize - 1.5f.dp).toInt()
                                else -> (normalSize - 3.dp).toInt()
                            }
                        }
                        2 -> {
                            if (currentPosition < 2) {
                                normalSize
                            } else {
                                (normalSize - 1.5f.dp).toInt()
                            }
                        }
                        // With 15 banners and position 0, dot 12 is 8 - 1.5 = 6.5dp, dot 13 is 5dp
                        // and dot 14 is 3.5dp, each truncated to whole pixels, while dots 1 to 11
                        // keep 8dp.
                        totalImages - 1 -> {
                            when (currentPosition) {
                                totalImages - 2 -> (normalSize - 1.5f.dp).toInt()
                                totalImages - 3 -> (normalSize - 3.dp).toInt()
                                else -> (normalSize - 4.5f.dp).toInt()
                            }
                        }
                        totalImages - 2 -> {
                            when (currentPosition) {
                                totalImages - 1 -> normalSize
                                totalImages - 3 -> (normalSize - 1.5f.dp).toInt()
                                else -> (normalSize - 3.dp).toInt()
                            }
                        }
                        totalImages - 3 -> {
                            if (currentPosition < totalImages - 3) {
                                (normalSize - 1.5f.dp).toInt()
                            } else {
                                normalSize
                            }
                        }
                        else -> normalSize
                    }
                } else {
                    normalSize
                }
                // Square size per dot; the right margin spaces neighbouring dots.
                val layoutParams = LinearLayout.LayoutParams(size, size)
                layoutParams.rightMargin = 10.dp.toInt()
                val imageView = ImageView(this)
                imageView.scaleType = ImageView.ScaleType.CENTER_CROP

                if (i == currentPosition) {
                    imageView.setImageDrawable(drawable(R.drawable.shape_indicator_selected))
                } else {
                    imageView.setImageDrawable(drawable(R.drawable.shape_indicator_normal))
                }

                indicatorImages.add(imageView)
                lnlIndicator.addView(imageView, layoutParams)
            }
        }

    }

    /**
     * Builds the subscription note: a plain tip, then the agreement label in the theme colour,
     * which opens the agreement page in the phone browser when tapped, then a closing period.
     */
    private fun initSubTip() {
        val color = color(CommonR.color.text_theme)
        tvSubTip.buildSpannableString {
            addText(string(R.string.label_sub_tip), true)
            addText(string(CommonR.string.label_service_agreement), true) {
                config(color, true, false) {
                    this@MMPaymentActivity.jumpPhoneBrowser(
                        "https://www.app.example/" + string(CommonR.string.serviceAgreement_url),
                        string(CommonR.string.label_service_agreement)
                    )
                }
            }
            addText(".", false)
        }
    }

    /**
     * Builds one row from a Play product. A product is dropped silently when its index has no moth
     * entry or when it has no subscription offers.
     */
    override fun onAddSku(details: ProductDetails, index: Int) {
            if (index >= moth.size) {
                return
            }
            val skuShowText = SkuShowTextBean()
            if (moth[index] < 0) {
                skuShowText.isWeekType = true
            }
            val offerDetails    = details.subscriptionOfferDetails ?: return
            if (offerDetails.size <= 0) {
                return
            }
            // Prices come from the first pricing phase of the first offer, in micros: 59,990,000
            // micros gives pricePer 59.99.
            val prePriceAmountMicros    = offerDetails[0].pricingPhases.pricingPhaseList[0].priceAmountMicros
            val pricePer                = prePriceAmountMicros.toFloat() / 1_000_000f
            val formattedPrice          = offerDetails[0].pricingPhases.pricingPhaseList[0].formattedPrice
            val paySumPrice             = getString(R.string.payment_item_unit_sum_price).format(findUnit(formattedPrice), pricePer)
            skuShowText.sku             = details.productId
            skuShowText.isSub           = details.productType.equals(ITEM_TYPE_SUBS, ignoreCase = true)
            skuShowText.priceCurrencyCode = offerDetails[0].pricingPhases.pricingPhaseList[0].priceCurrencyCode
            skuShowText.payTime         = getString(R.string.payment_item).format(moth[index])
            skuShowText.month           = moth[index]
            // Monthly price rounded to cents: 59.99 over 6 months is 9.99833, times 100 rounds to
            // 1000, giving 10.0. For a weekly product moth is -1, so the quotient is negative and
            // abs removes the sign.
            val payMoPriceFlo           = abs((pricePer / moth[index] * 100).roundToInt() / 100.0)
            skuShowText.payMoPrice      = getString(R.string.payment_item_mo).format(findUnit(formattedPrice), payMoPriceFlo)
            skuShowText.payMoPriceMMFormat      = getString(R.string.payment_item_mo_mm_format).format(findUnit(formattedPrice), payMoPriceFlo)

            if (!skuShowText.isWeekType) {
                // Saving measured against minPrice per month: with minPrice 14.99 and 6 months the
                // full cost is 89.94, so paying 59.99 saves about 33.3 percent. A zero or negative
                // result, including a zero minPrice, leaves paySave unset.
                val saveToFloat
                        = ((minPrice*moth[index] - pricePer) / (minPrice*moth[index])) * 100
                if (saveToFloat > 0) {
                    skuShowText.paySave = getString(R.string.payment_item_save).format(saveToFloat, "%")
                }
            }

            // A row counts as an introductory offer only when the first offer has both a
            // finite-recurring and an infinite-recurring phase; the first finite phase then
            // supplies the introductory price used on the continue buttons.
            val planPrices = offerDetails[0].pricingPhases.pricingPhaseList.filter {
                it.recurrenceMode == ProductDetails.RecurrenceMode.FINITE_RECURRING
            }
            val monthRebillPlans = offerDetails[0].pricingPhases.pricingPhaseList.filter {
                it.recurrenceMode == ProductDetails.RecurrenceMode.INFINITE_RECURRING
            }
            if (planPrices.isNotEmpty() && monthRebillPlans.isNotEmpty()) {
                val introductoryPrice = planPrices[0].priceAmountMicros.toFloat() / 1_000_000f
                skuShowText.sumIntroductoryPrice = introductoryPrice
                skuShowText.introductoryPrice = planPrices[0].formattedPrice
                val sumIntroductorySumPrice = getString(R.string.payment_item_unit_sum_price).format(findUnit(skuShowText.introductoryPrice), introductoryPrice)
                skuShowText.introductorySumPrice = sumIntroductorySumPrice
                skuShowText.isActivity = true
            }

            skuShowText.paySumPrice = paySumPrice
            skuShowText.price = pricePer
            skuShowText.unit = findUnit(formattedPrice)
            // First match wins. With the four- or five-entry moth, 6 months is marked most popular
            // and 12 months best value; with the three-entry moth, 3 months is most popular and 6
            // months best value.
            when {
                skuShowText.month == moth[1] -> skuShowText.topTip = getString(R.string.label_most_popular)
                skuShowText.month == moth[0] -> skuShowText.topTip = getString(R.string.label_best_value)
            }
            // The 3-month row is preselected and becomes currentSelectItem, unless initPayView
            // later applies a valid paymentSelectIndex.
            if (skuShowText.month == 3) {
                skuShowText.isSelect = true
                currentSelectItem = index

                // Each plan length takes invitee free days from its own field of
                // currentPaymentPlan, and only when that value is above 0; a missing plan or field
                // counts as 0.
                if (currentPaymentPlan != null && currentPaymentPlan?.inviteeFreeDays?.freeQuarterDays?: 0 > 0) {
                    skuShowText.inviteFreeDay = currentPaymentPlan?.inviteeFreeDays?.freeQuarterDays?: 0
                }

            } else if (skuShowText.month == 1) {
                if (currentPaymentPlan != null && currentPaymentPlan?.inviteeFreeDays?.freeMonthDays?: 0 > 0) {
                    skuShowText.inviteFreeDay = currentPaymentPlan?.inviteeFreeDays?.freeMonthDays?: 0
                }
            } else if (skuShowText.month == 6) {
                if (currentPaymentPlan != null && currentPaymentPlan?.inviteeFreeDays?.freeHalfyearDays?: 0 > 0) {
                    skuShowText.inviteFreeDay = currentPaymentPlan?.inviteeFreeDays?.freeHalfyearDays?: 0
                }
            } else if (skuShowText.month == 12) {
                if (currentPaymentPlan != null && currentPaymentPlan?.inviteeFreeDays?.freeOneyearDays?: 0 > 0) {
                    skuShowText.inviteFreeDay = currentPaymentPlan?.inviteeFreeDays?.freeOneyearDays?: 0
                }
            }
            skuShowList.add(skuShowText)

            // Runs after every added row, so the button text follows the selection while rows are
            // still arriving.
            setContinueText()
    }

    /**
     * Labels both continue buttons with the selected row's total and currency code, using the
     * introductory total when the row has one. Nothing changes while currentSelectItem is past the
     * end of skuShowList.
     */
    private fun setContinueText() {
        if (currentSelectItem < skuShowList.size) {
            val skuShowText = skuShowList[currentSelectItem]
            if (skuShowText.isActivity) {
                tvContinue.text = string(R.string.label_continue_with_price,
                        skuShowText.introductorySumPrice,
                        skuShowText.priceCurrencyCode)

                tvBottomContinue.text = string(R.string.label_continue_with_price,
                        skuShowText.introductorySumPrice,
                        skuShowText.priceCurrencyCode)
            } else {
                tvContinue.text = string(R.string.label_continue_with_price,
                            skuShowText.paySumPrice,
                                skuShowText.priceCurrencyCode)
                tvBottomContinue.text = string(R.string.label_continue_with_price,
                                skuShowText.paySumPrice,
                                skuShowText.priceCurrencyCode)
            }
        }
    }

    override fun initPayView(dataList: MutableList<SkuShowTextBean>) {
        // paymentSelectIndex replaces the default selection only when it lies within the list, and
        // then every isSelect flag is rewritten to match it.
        if (paymentSelectIndex in 0 until dataList.size) {
            currentSelectItem = paymentSelectIndex
            dataList.forEachIndexed { index, item -> item.isSelect = currentSelectItem == index }
        }
        isMMType = dataList.size > 3
        rvPayment.apply {
            when {
                isMMType -> {
                    mAdapter = PaymentItemMMAdapter(R.layout.item_payment_mm, dataList)
                    layoutManager = LinearLayoutManager(context).apply { orientation = LinearLayoutManager.VERTICAL }
                    mAdapter.setOnItemClickListener { _, _, position ->
                        selectPaymentItem(position, dataList)
                    }
                    // The list layout gets a 16dp divider spacing; the grid below uses 8dp between
                    // columns and rows, without edge spacing.
                    rvPayment.addLinearItemDecoration(false, 16.dp2Px())
                }
                else -> {
                    mAdapter = PaymentItemAdapter(R.layout.item_payment, dataList, false)
                    layoutManager = GridLayoutManager(context, 3)
                    mAdapter.setOnItemClickListener { _, _, position ->
                        selectPaymentItem(position, dataList)
                    }
                    rvPayment.addGridItemDecoration(spanSpace = 8.dp2Px(), lineSpace = 8.dp2Px(), includeEdge = false)
                }
            }

            adapter = mAdapter
            isNestedScrollingEnabled = false
        }

        // initBanner must fill paymentBannerList before createIndicator counts it; the delayed
        // indicator update in initBanner then redraws this first set of dots.
        initBanner()

        createIndicator(0)

        initPaymentPlan(dataList)
        // Last step: the member count result is what hides the loading view.
        getAppMemberCount()
    }

    /**
     * Clears every flag, marks the tapped row, refreshes the whole adapter and relabels the
     * continue buttons, so exactly one row stays selected.
     */
    private fun selectPaymentItem(position: Int, list: List<SkuShowTextBean>) {
        list.forEach { it.isSelect = false }
        list[position].isSelect = true
        mAdapter.notifyDataSetChanged()
        currentSelectItem = position
        setContinueText()
    }

    /**
     * Turns the parallel arrays into banner beans, with special handling for the fave and more
     * entries, then attaches the adapter and scrolls to the requested banner type. Entries are
     * appended to paymentBannerList without clearing it first.
     */
    private fun initBanner() {
        val bannerSize = bannerIcon.size
        for (i in 0 until bannerSize) {
            // The video entry is skipped when the need_video_chat flag is false, leaving 14
            // banners.
            if (!boolean_(CommonR.bool.need_video_chat) && bannerTypeList[i] == "PAYMENT_BANNER_INDEX_VIDEO") {
                continue
            }
            val paymentBean = PaymentBannerBean()
            paymentBean.content = string(bannerContent[i])
            paymentBean.title = string(bannerTitle[i])
            paymentBean.icon = bannerIcon[i]
            paymentBean.bannerType = bannerTypeList[i]
            paymentBean.upgradeType = 3
            // Matching is by title text, so both fave entries are handled here. When the liked-me
            // list holds at least three entries, each is replaced by a like-count banner with
            // upgradeType 1.
            if (string(CommonR.string.label_banner_title_fave) == paymentBean.title) {
                if (CardDataManger.getInstance().likedMeList.size >= 3) {
                    val likePaymentBean = PaymentBannerBean().apply {
                        bannerType = "PAYMENT_BANNER_INDEX_FAV_ALL"
                        upgradeType = 1
                        content = string(CommonR.string.label_upgrade_banner_like_content)
                        val badgeEntity = BadgeManager.getInstance().badgeLiveData.value
                        val likeCount = badgeEntity?.likedMe ?: 0
                        // A badge count above 1 uses the plural title formatted through
                        // numThousandthDivision; 0 or 1, including a missing badge value, uses the
                        // single-like title with the raw number.
                        title = if (likeCount > 1) {
                            string(CommonR.string.label_upgrade_banner_like_title).format(likeCount.numThousandthDivision())
                        } else {
                            string(CommonR.string.label_upgrade_banner_one_like_title).format("${likeCount}")
                        }
                    }
                    paymentBannerList.add(likePaymentBean)
                } else {
                    paymentBannerList.add(paymentBean)
                }
            } else if (string(CommonR.string.label_banner_title_more) == paymentBean.title) {
                // The more entry's title is formatted with the number of authorities
                // AuthorityUtils returns.
                val moreAuthority   = AuthorityUtils.getAuthorityList(resources).size
                val restAuthority   = string(CommonR.string.label_banner_title_more).format("${moreAuthority}")
                paymentBean.title   = restAuthority
                paymentBannerList.add(paymentBean)
            } else {
                paymentBannerList.add(paymentBean)
            }
        }

        paymentBanner.apply {
            addBannerLifecycleObserver(this@MMPaymentActivity)
            @Suppress("UNCHECKED_CAST")
            setAdapter(PaymentBannerMMAdapter(this@MMPaymentActivity, paymentBannerList) as BannerAdapter<PaymentBannerBean, RecyclerView.ViewHolder>)
            addOnPageChangeListener(object : OnPageChangeListener  {
                override fun onPageScrolled(
                    position: Int,
                    positionOffset: Float,
                    positionOffsetPixels: Int
                ) { }

                // Each page change redraws the dots with the selected position.
                override fun onPageSelected(position: Int) {
                    createIndicator(position)
                }

                override fun onPageScrollStateChanged(state: Int) { }
            })
        }

        // return@run leaves the loop at the first match, so the earliest banner of the wanted type
        // is chosen and later duplicates are ignored.
        run {
            paymentBannerList.forEachIndexed { index, paymentBannerBean ->
                if (paymentBannerBean.bannerType == bannerType) {
                    bannerIndex = index
                    return@run
                }
            }
        }

        // The page is set to bannerIndex + 1 while the dots use bannerIndex. The dots are redrawn
        // 200 ms later through LifecycleHandler, which replaces the createIndicator(0) drawing
        // from initPayView.
        if (bannerIndex + 1 < paymentBanner.itemCount) {
            paymentBanner.setCurrentItem(bannerIndex + 1, false)
            LifecycleHandler(this).postDelayed({ createIndicator(bannerIndex) }, 200L)
        }
    }

    private fun initListener() {
        // The question icon shows a tooltip below itself that closes on any touch or after 100000
        // ms. Its three notice lines are joined with HTML line breaks, and the third is formatted
        // with the app name.
        findViewById<View>(R.id.ivQuestion).click { view ->
            val notice = string(R.string.label_half_price_notice_three).format(string(CommonR.string.app_name))
            Tooltip.make(
                this@MMPaymentActivity,
                Tooltip.Builder(101)
                    .anchor(view, Tooltip.Gravity.BOTTOM)
                    .closePolicy(Tooltip.ClosePolicy.TOUCH_ANYWHERE_CONSUME, 100000)
                    .maxWidth(300.dp2Px())
                    .text("${string(R.string.label_half_price_notice_one)}<br />${string(R.string.label_half_price_notice_two)}<br />${notice}")
                    .withArrow(true)
                    .withOverlay(false)
                    .withStyleId(CommonR.style.ToolTipLayoutDefaultStyle_Default)
                    .build()
            )
                .show()
        }
        // Both continue buttons buy whichever row is selected at the time of the tap.
        tvContinue.click {
            toBuyGooglePlay(currentSelectItem)
        }
        tvBottomContinue.click {
            toBuyGooglePlay(currentSelectItem)
        }
    }

    /**
     * Uses the cached member info unless it is missing or has foundYears of 0; otherwise it
     * requests fresh info. A failed request still calls showPaymentContent with a default entity,
     * so the loading view is dismissed either way.
     */
    private fun getAppMemberCount() {
        val appMember = AppMemberManager.getInstance().appMemberLiveData.value
        if (appMember == null || appMember.foundYears == 0) {
            AppMemberManager.getInstance().requestAppMemberInfo(this, {
                showPaymentContent(it)
            }, {
                showPaymentContent(AppMemberEntity())
            })
        } else {
            showPaymentContent(appMember)
        }
    }

    private fun showPaymentContent(appMember: AppMemberEntity) {
        if (appMember.foundYears != 0) {
            // The count goes through toInt and DecimalFormat "#,###", so 1234567 prints as
            // 1,234,567 in an English locale. It is shown only when foundYears is not 0.
            tvMemberCount.text = string(R.string.payment_mm_note_with_count).format(DecimalFormat("#,###").format(appMember.memberCount.toInt()), string(CommonR.string.setting_about_copyRight_since))
            tvMemberCount.visible(true)
        } else {
            tvMemberCount.visible(false)
        }
        mLoadingView.showContentView()
        // Only one continue control is visible: the inline button for the grid, the bottom bar for
        // the list.
        tvContinue.visible(!isMMType)
        flBottomContinue.visible(isMMType)
    }

    /**
     * Takes paySumPrice from the last row with an introductory price above 0, or an empty string
     * when none has one. It then shows the half-price layer on every plan update while the
     * promotion is running and has not been bought.
     */
    private fun initPaymentPlan(dataList: List<SkuShowTextBean>){
        var paySumPrice = ""
        dataList.forEach { skuShowTextBean ->
            if (skuShowTextBean.sumIntroductoryPrice > 0) {
                paySumPrice = skuShowTextBean.paySumPrice
            }
        }

        PaymentPlanManager.getInstance().paymentPlanLiveData.observe(this@MMPaymentActivity) {
            if (PaymentPlanManager.getInstance().isHalfPricePromoing() && !PaymentPlanManager.getInstance().hasBuyHalfPrice()) {
                halfPriceLayer.visible()
                tvRenew.text = string(R.string.label_half_price_renew_tip).format(paySumPrice)
                // The remaining promotion time, in seconds, is formatted by DateUtils.secToTime
                // into the offer-ends text.
                tvOffer.text = string(R.string.label_offer_ends_in).format(DateUtils.secToTime(it.promo.remainingTime))
            } else {
                halfPriceLayer.gone()
            }
        }
    }

    /**
     * Collects product codes in 12, 6, 3, 1 month order, plus a weekly code in the regular plan,
     * and records planId, plus promoId in the half-price branch. The code count decides moth and
     * paymentType, which onAddSku later reads by the same positions.
     */
    override fun getSkus(paymentPlan: PaymentPlanEntity): List<String> {
        val skuList = mutableListOf<String>()
        if (paymentActivity == "PAYMENT_ACTIVITY_HAS_HALF_PRICE") {
            if (paymentPlan.promoPlan.android.p12mPriceCode.isNotEmpty()) {
                skuList.add(paymentPlan.regularPlan.android.p12mPriceCode)
            }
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
        } else {
            if (paymentPlan.regularPlan.android.p12mPriceCode.isNotEmpty()) {
                skuList.add(paymentPlan.regularPlan.android.p12mPriceCode)
            }
            if (paymentPlan.regularPlan.android.p6mPriceCode.isNotEmpty()) {
                skuList.add(paymentPlan.regularPlan.android.p6mPriceCode)
            }
            if (paymentPlan.regularPlan.android.p3mPriceCode.isNotEmpty()) {
                skuList.add(paymentPlan.regularPlan.android.p3mPriceCode)
            }
            if (paymentPlan.regularPlan.android.p1mPriceCode.isNotEmpty()) {
                skuList.add(paymentPlan.regularPlan.android.p1mPriceCode)
            }
            if (paymentPlan.regularPlan.android.p1wPriceCode.isNotEmpty()) {
                weekSku = paymentPlan.regularPlan.android.p1wPriceCode
                skuList.add(weekSku)
            }
            planId = paymentPlan.regularPlan.android.planId
        }
        // When the plan yields no codes, the comma-separated code list from resources is used,
        // choosing the half-price or regular list by paymentActivity.
        if (skuList.isEmpty()) {
            if (paymentActivity == "PAYMENT_ACTIVITY_HAS_HALF_PRICE") {
                skuList.addAll(getString(R.string.google_play_half_price_skus).split(","))
            } else {
                skuList.addAll(getString(R.string.google_play_skus).split(","))
            }
        }

        // Three or fewer codes map to 6, 3 and 1 months. More codes with a weekly code map to 12,
        // 6, 3, 1 and -1, where -1 marks the weekly row for onAddSku. Otherwise they map to 12, 6,
        // 3 and 1.
        if (skuList.size <= 3) {
            moth = intArrayOf(6, 3, 1)
            paymentType = arrayOf("6_Months", "3_Months", "1_Month")
        } else if (paymentPlan.regularPlan.android.p1wPriceCode.isNotEmpty()) {
            moth = intArrayOf(12, 6, 3, 1, -1)
            paymentType = arrayOf("12_Months", "6_Months", "3_Months", "1_Month", "1_Week")
        } else {
            moth = intArrayOf(12, 6, 3, 1)
            paymentType = arrayOf("12_Months", "6_Months", "3_Months", "1_Month")
        }

        return skuList
    }
}
