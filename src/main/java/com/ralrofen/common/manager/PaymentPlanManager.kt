package com.ralrofen.common.manager

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.ralrofen.common.data.entity.PaymentPlanEntity
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.CompPayment
import com.ralrofen.common.router.go
import com.ralrofen.libs.BaseApplication

/**
 * The payment plan and the promotion that runs now. A running promotion with free days is the
 * big-save promotion; a running one of type 2 the bisexual-day one; any other running one the
 * half-price promotion.
 */
class PaymentPlanManager private constructor() {

    companion object {
        @get:JvmName("instance")
        val instance by lazy { PaymentPlanManager() }
        fun getInstance() = instance
    }

    val paymentPlanLiveData = MutableLiveData<PaymentPlanEntity>()
    val isInHalfPricePromo = MutableLiveData<Boolean>()

    /** How often the payment page was opened on the first day; published by that page. */
    val openPaymentCountLiveData = MutableLiveData<Int>()

    /** The background banner of the running promotion, once loaded. */
    val profileBannerLoadStatus = MutableLiveData<Bitmap?>()

    private val running: Boolean
        get() = paymentPlanLiveData.value?.promo?.let { it.isPromo == 1 && it.remainingTime > 0 } ?: false

    private val hasFreeDays: Boolean
        get() = paymentPlanLiveData.value?.promo?.let { it.freeMonthDays > 0 || it.freeQuarterDays > 0 || it.freeHalfyearDays > 0 } ?: false

    @get:JvmName("bigSavePromoing")
    val isBigSavePromoing: Boolean get() = running && hasFreeDays

    @get:JvmName("bisexualDayPromoing")
    val isBisexualDayPromoing: Boolean get() = running && !hasFreeDays && paymentPlanLiveData.value?.promo?.type == 2

    @get:JvmName("halfPricePromoing")
    val isHalfPricePromoing: Boolean get() = running && !hasFreeDays && !isBisexualDayPromoing

    fun isHalfPricePromoing(): Boolean = isHalfPricePromoing
    fun isBigSavePromoing(): Boolean = isBigSavePromoing

    /** True once the user holds a membership, so the half-price offer is no longer for them. */
    fun hasBuyHalfPrice(): Boolean = UserManager.instance.user?.isGold() == true

    /**
     * Reads the plan; [success] gets it and the monthly product code of the regular plan.
     */
    fun requestPaymentPlanInfo(owner: LifecycleOwner? = null, success: (PaymentPlanEntity, String) -> Unit = { _, _ -> }) {
        ApiService.api.getPaymentPlanInfo(packageName = BaseApplication.gContext.packageName)
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(owner, { plan ->
                paymentPlanLiveData.value = plan
                isInHalfPricePromo.value = isHalfPricePromoing
                loadBanner(plan)
                success(plan, plan.regularPlan.android.p1mPriceCode)
            }))
    }

    private fun loadBanner(plan: PaymentPlanEntity) {
        val url = plan.promo.banner.firstOrNull { it.is_background == "1" }?.url ?: return
        Glide.with(BaseApplication.gContext).asBitmap().load(url).into(object : CustomTarget<Bitmap>() {
            override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                profileBannerLoadStatus.value = resource
            }

            override fun onLoadCleared(placeholder: Drawable?) {}
        })
    }

    /**
     * Opens the running promotion for this user, then its page; [finish] runs afterwards.
     */
    fun openHalfPriceActivityBySelf(activity: Activity, finish: () -> Unit = {}) {
        val promoId = paymentPlanLiveData.value?.promo?.promoId ?: 0
        ApiService.api.openPromoBySelf(promoId)
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(null, {
                go(CompPayment.HalfPricePayment.PATH, activity)
            }, onComplete = finish))
    }

    /** Forgets the plan, as when the user signs out. */
    fun cancelAll() {
        paymentPlanLiveData.postValue(PaymentPlanEntity())
        isInHalfPricePromo.postValue(false)
        openPaymentCountLiveData.postValue(0)
        profileBannerLoadStatus.postValue(null)
    }
}
