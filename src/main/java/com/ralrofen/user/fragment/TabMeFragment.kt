/*
 * Shows the signed-in user's own profile tab: avatar, name, badges, boost state, premium and
 * promotion banners, and shortcuts to profile pages. initView starts the network requests and
 * registers observers on the shared UserManager, BoostManager, BadgeManager, AppStatusManager and
 * PaymentPlanManager LiveData. The profile response becomes the shared userInfo and goes to
 * loadView, which redraws most sections. EventBus subscribers, registered in initView and
 * unregistered in onDestroyView, patch userInfo and redraw parts after edits made on other
 * screens. userInfo is lateinit, so click handlers and observers that read it assume the profile
 * response or a cached user has set it first.
 */
package com.ralrofen.user.fragment

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.text.Spannable
import android.text.SpannableString
import android.text.style.StyleSpan
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import android.widget.ViewFlipper

import androidx.constraintlayout.helper.widget.Layer
import androidx.constraintlayout.widget.Barrier
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.alibaba.android.arouter.facade.Postcard
import com.ralrofen.common.R as CommonR
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.data.entity.AppStatusEntity
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.dialog.CustomAlertDialog2
import com.ralrofen.common.dialog.FeedbackDialog
import com.ralrofen.common.dialog.GetPrideMonthSuccessPopWindow
import com.ralrofen.common.dialog.GuideMobileDialog
import com.ralrofen.common.event.ChangeAvatarEvent
import com.ralrofen.common.event.ChangeGenderEvent
import com.ralrofen.common.event.EditPhotoEvent
import com.ralrofen.common.event.GoToRenewPageEvent
import com.ralrofen.common.event.LightUpPrideMonthEvent
import com.ralrofen.common.event.PaySuccessEvent
import com.ralrofen.common.event.PremiumExpireEvent
import com.ralrofen.common.event.ProfileHideChangeEvent
import com.ralrofen.common.event.SelectedMutablePhotoEvent
import com.ralrofen.common.event.UpdateBasicInfoSuccessEvent
import com.ralrofen.common.event.UpdateBoostEvent
import com.ralrofen.common.event.UpdatePhotoListEvent
import com.ralrofen.common.event.UpdateProfileScoreEvent
import com.ralrofen.common.event.UpdateStuffProfileEvent
import com.ralrofen.common.extend.addEndImage
import com.ralrofen.common.extend.load
import com.ralrofen.common.manager.AppStatusManager
import com.ralrofen.common.manager.BadgeManager
import com.ralrofen.common.manager.BoostManager
import com.ralrofen.common.manager.ForceVerifyManager
import com.ralrofen.common.manager.HelpCenterManager
import com.ralrofen.common.manager.NotificationManager
import com.ralrofen.common.manager.PaymentPlanManager
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.exception.ErrorCode
import com.ralrofen.common.net.helper.HttpParam
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.net.subscriber.ResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.router.goProfile
import com.ralrofen.common.router.goUpgrade
import com.ralrofen.common.util.AuthorityUtils
import com.ralrofen.common.util.DateUtils
import com.ralrofen.common.util.ImageCompressorUtils
import com.ralrofen.common.util.PermissionHelper
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.util.userNeedShowVerifyIncomeIcon
import com.ralrofen.common.util.userNeedShowVerifyMIcon
import com.ralrofen.common.view.BadgeView
import com.ralrofen.common.view.CustomUnderlineTextView
import com.ralrofen.common.widget.CircleProgressView
import com.ralrofen.common.widget.ShadowLayout
import com.ralrofen.common.widget.dataLoad.DataLoadingView
import com.ralrofen.common.widget.gallery.GalleryModel
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.boolean__2
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.invisible
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.Flog
import com.ralrofen.libs.utils.UIHelper
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.user.R
import com.ralrofen.user.adapter.MeUpgradeBannerAdapter
import com.ralrofen.user.adapter.MySocialMediaBadgesAdapter
import com.ralrofen.user.dialog.PaymentRenewDialog
import com.ralrofen.user.dialog.VipConciergeDialog
import com.ralrofen.user.model.MeUpgradeBannerBean
import com.ralrofen.user.view.MeUpgradeBanner
import com.youth.banner.indicator.CircleIndicator
import com.youth.banner.listener.OnPageChangeListener

import java.io.File
import java.math.RoundingMode
import java.text.DecimalFormat
import java.util.Date

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * The suppressed lint checks cover the Rx subscriptions made without auto-dispose and the touch
 * listener at the bottom, which handles raw touches without calling performClick.
 */
@SuppressLint("AutoDispose", "ClickableViewAccessibility")
class TabMeFragment : BaseFragment() {

    private val dataLoading: DataLoadingView by bind(R.id.dataLoading)
    private val ivCancelTip: ImageView by bind(R.id.cancelTip)
    private val groupTip: Group by bind(R.id.group_tip)
    private val socialGroup: Group by bind(R.id.social_group)
    private val ivAvatar: ImageView by bind(R.id.iv_avatar)
    private val tvUserName: TextView by bind(R.id.tvUsername)

    private val upgradeBanner: MeUpgradeBanner by bind(R.id.upgradeBanner)
    private val upgradeBannerLayer: Layer by bind(R.id.upgradeBannerLayer)
    private val lnlMyPremium: LinearLayout by bind(R.id.lnlMyPremium)

    private val circleIndicator: CircleIndicator by bind(R.id.circle_indicator)
    private val cpvProgress: CircleProgressView by bind(R.id.cpv_percentage)
    private val tvBookmark: TextView by bind(R.id.tvBookmark)
    private val lnlBlogAndMoment: LinearLayout by bind(R.id.lnlBlogAndMoment)
    private val tvBlogAndMoment: TextView by bind(R.id.tvBlogAndMoment)
    private val lnlBoost: ConstraintLayout by bind(R.id.lnlBoost)

    private val lnlDatingGallery: LinearLayout by bind(R.id.lnlDatingGallery)
    private val lnlFeedback: LinearLayout by bind(R.id.lnlFeedback)
    private val feedbackTitle: TextView by bind(R.id.feedbackName)
    private val lnlBookmark: ConstraintLayout by bind(R.id.lnlBookmark)

    private val tvBoostLeftTime: TextView by bind(R.id.tvBoostLeftTime)
    private val ivBoostArrow: ImageView by bind(R.id.ivBoostArrow)

    private val tvCoins: TextView by bind(R.id.tvCoins)
    private val tvGold: TextView by bind(R.id.tvGold)

    private val ivVerify: ImageView by bind(R.id.ivVerify)

    private val ivInnovator: ImageView by bind(R.id.ivInovator)

    private val tvVerifyIncome: TextView by bind(R.id.tvVerifyIncome)

    private val ivLgbt: ImageView by bind(R.id.ivLgbt)
    private val tvVerifyMultimillionaire: TextView by bind(R.id.tvVerifyMultimillionaire)
    private val tvQualitySingle: TextView by bind(R.id.tvQualitySingle)

    private val tvPhotoRedPoint: BadgeView by bind(R.id.tv_photo_red_point)
    private val unHideProfileLayer: Layer by bind(R.id.unhideProfileLayer)
    private val tvPartiallyHide: TextView by bind(R.id.tv_partially_hide)
    private val tvLiveSupportUpgrade: TextView by bind(R.id.tv_live_support_upgrade)

    private val cpvBoostTime: CircleProgressView by bind(R.id.cpv_time)
    private val lnlVIP: View by bind(R.id.lnlVIP)
    private val lnlCoins: View by bind(R.id.lnlCoins)

    private val ivHideProfileBg: View by bind(R.id.ivHideProfileBg)
    private val tvHideProfile: TextView by bind(R.id.tvHideProfile)

    private val tvBoostTip: TextView by bind(R.id.tvBoostTip)
    private val tvBoostLeft: TextView by bind(R.id.tvBoostLeft)
    private val boostTimeLayer: Layer by bind(R.id.boostTimeLayer)
    /**
     * Nullable because the view is created in the first ViewFlipper page by initBoostFlipper,
     * which runs after the boost observer is registered. While it is null, writes through ?. are
     * simply skipped.
     */
    private var tvBoostTime: TextView? = null
    private val vfBoost: ViewFlipper by bind(R.id.vfBoost)
    private val lnlUpdatePayment: View by bind(R.id.lnlUpdatePayment)
    private val tvBannerUpgrade: TextView by bind(R.id.tvBannerUpgrade)
    private val lnlRestore: View by bind(R.id.lnlRestore)
    private val restoreTips: TextView by bind(R.id.restoreTips)

    /** Bisexual day */
    private val flBisexualDay: View by bind(R.id.flBisexualDay)

    /** Big Saving Day */
    private val lnlBigSave: View by bind(R.id.lnlBigSave)
    private val tvSaveBigOffer: TextView by bind(R.id.tvSaveBigOffer)
    private val tvDayPrice: TextView by bind(R.id.tvDayPrice)

    /**
     * Assigned from the profile response, from the cached UserManager user in the failure path,
     * and in several event handlers. Reading it before the first assignment throws
     * UninitializedPropertyAccessException, which is why onResume checks isInitialized first.
     */
    private lateinit var userInfo: UserEntity

    /***Photo Layer***/
    private val tvAvatarPending: TextView by bind(R.id.tv_pending)
    private val tvSetting: TextView by bind(R.id.tvSetting)
    private val tvAddPhoto: TextView by bind(R.id.tvAddPhoto)
    private val tvEditProfile: TextView by bind(R.id.tvEditProfile)

    private val goPhotoAlbum: ShadowLayout by bind(R.id.go_photo_album)
    private val lnlSelfTopicRoom: LinearLayout by bind(R.id.lnlSelfTopicRoom)

    private val llContent: LinearLayout by bind(R.id.ll_content)
    private val tvMyPremium: TextView by bind(R.id.tvMyPremium)
    private val tvProfilePercentage: CustomUnderlineTextView by bind(R.id.tv_profile_percentage)
    private val barrier: Barrier by bind(R.id.barrier)
    /**
     * Backing list for the upgrade banner. initPaymentBanner hands this same instance to
     * MeUpgradeBannerAdapter, so later inserts and removals of type 4 entries in initPaymentPlan
     * change the adapter's data directly and only need a notify call. Types used here: 1 liked-me,
     * 2 visited-me, 3 a feature entry, 4 half-price promo.
     */
    private val profileUpgradeBeanList = mutableListOf<MeUpgradeBannerBean>()
    private val lnlConsultAdvisor: LinearLayout by bind(R.id.lnlConsultAdvisor)
    private val tvConsultAdvisor: TextView by bind(R.id.tvConsultAdvisor)
    /**
     * Holds the avatar URL seen on the last resume. onResume reloads the image only when
     * userInfo.avatar differs from it, which avoids a reload on every return to the tab.
     */
    private var avatarChangeTag: String = ""
    /**
     * Set from the numeric msg of the beach-bottle response. Falls back to 0 when msg is not a
     * valid integer.
     */
    private var beachBottleCount: Int = 0
    /**
     * Size of the authority list, set by bindPremium. initPaymentBanner rounds it down to a
     * multiple of ten for the "more" banner title, so bindPremium must run first, as it does in
     * initView.
     */
    private var goldDataListSize = 0
    /**
     * Profile completion score shown by the ring and label. A server value of 101 is stored as
     * 100.
     */
    private var currentPercentage = 0

    /**
     * These two flags let the feedback dialog wait for both the first resume and a finished
     * profile request, whichever comes second. onResume checks isCompleteRequest, and the profile
     * success callback checks showCurrentPage.
     */
    private var showCurrentPage = false
    private var isCompleteRequest = false
    private var isFromRegister = false

    /**
     * Read once when the fragment is constructed. After showFeedbackDialog runs it is set to true
     * and also persisted, so the dialog is not offered again.
     */
    private var isShowDialog: Boolean = SharedPreferenceUtil.get("KEY_SHOW_FEEDBACK_DIALOG", false)
    private val rvSocialList: RecyclerView by bind(R.id.rv_list_social_media_badges)
    private lateinit var mySocialAdapter: MySocialMediaBadgesAdapter

    override val layoutResId: Int get() = R.layout.fragment_me

    /**
     * The user font scale check runs twice. Above 1.0 the first block shrinks three labels and
     * fixes the banner height at 100dp. The second block divides base sizes by the scale, e.g. 10
     * / 1.25 = 8sp, so the hide labels get smaller as the scale grows.
     */
    override fun initView(root: View) {
        if (UserManager.getInstance().getUserSetFontScale() > 1.0f) {
            tvSetting.textSize = 13f
            tvAddPhoto.textSize = 13f
            tvEditProfile.textSize = 13f
            upgradeBanner.layoutParams.height = 100.dp2Px()
        }
        if (UserManager.getInstance().getUserSetFontScale() > 1.0f) {
            tvHideProfile.textSize = 10 / UserManager.getInstance().getUserSetFontScale()
            tvPartiallyHide.textSize = 11 / UserManager.getInstance().getUserSetFontScale()
        }
        arguments?.let {
            isFromRegister = it.getBoolean("key_from_register", false)
        }

        // Must be set before initPaymentBanner, which reads profileUpgradeTitle,
        // profileUpgradeContent and bannerTypeList with the same index. All three arrays hold nine
        // entries in matching order.
        profileUpgradeContent = intArrayOf(
            CommonR.string.label_banner_content_message,
            CommonR.string.label_banner_content_fave,
            CommonR.string.label_banner_content_like,
            CommonR.string.label_banner_content_search,
            CommonR.string.label_banner_content_pin,
            CommonR.string.label_banner_content_rematch,
            CommonR.string.profile_upgrade_content_video,
            CommonR.string.label_banner_content_verified,
            CommonR.string.label_banner_content_more,
        )

        // Order matters: bindPremium fills goldDataListSize before initPaymentBanner reads it.
        // initListener builds mySocialAdapter, which the profile success callback later fills, so
        // that callback must arrive after initView has finished.
        requestProfileInfo()
        requestUserHelpCenter()
        getBeachBottle()
        requestNotificationConfig()
        bindPremium()
        initPaymentBanner()

        initListener()
        initBadge()
        initBoost()
        initAutoRenewListener()
        initVerifyStatusListener()

        // Paired with the unregister call in onDestroyView, so the @Subscribe methods below are
        // live only while the view exists.
        EventBusHelper.register(this)

        initDatingGallery()
        initSelfChatTopicRooms()
        initConsultAdvisor()
        initProfileProgress()
    }

    /**
     * The NEW badge timing uses the stored first-seen time, with curTime as the default value. If
     * the value read back equals curTime, nothing was stored yet, so now is saved as the
     * first-seen moment. Later calls compare against that saved moment.
     */
    private fun initConsultAdvisor() {
        if (boolean__2(CommonR.bool.is_mm_show_consult_advisor)) {
            lnlConsultAdvisor.gone()
            tvConsultAdvisor.click {}
            val curTime = System.currentTimeMillis()
            val newShowTime: Long = SharedPreferenceUtil.get("KEY_SHOW_CONSULT_ADVISOR_NEW_TIME", curTime)
            if (newShowTime == curTime) {
                SharedPreferenceUtil.put("KEY_SHOW_CONSULT_ADVISOR_NEW_TIME", curTime)
            }
            //小于两天显示NEW
            if (curTime - newShowTime < DateUtils.ONE_DAY_TIME.times(2L)) {
                tvConsultAdvisor.addEndImage(CommonR.drawable.icon_new_tip)
            }
        } else {
            lnlConsultAdvisor.gone()
        }
    }

    /**
     * Shows a 30 out of 100 placeholder on the ring until getUserProfileScore returns the real
     * score and starts the animation.
     */
    private fun initProfileProgress() {
        cpvProgress.run {
            setMaxProgress(100f)
            setCurrentProgress(30.0f)
        }
        getUserProfileScore()
    }

    /**
     * The subscriber gets no owner, so the request is not tied to this fragment. On success the
     * label becomes visible, 101 is stored as 100, and the animation starts. On failure the error
     * message is toasted and the label is hidden.
     */
    private fun getUserProfileScore() {
        ApiService.api.getProfileScore().compose(RxUtil.ioMain()).subscribe(
            HttpResultSubscriber(null, {
                tvProfilePercentage.visible()
                currentPercentage = if (it.totalScore.user != 101) it.totalScore.user else 100
                initProfilePercentage()
            }, {
                ToastUtils.textToast(it.message)
                tvProfilePercentage.gone()
            })
        )
    }

    /**
     * Animates from 0 to currentPercentage over one second, updating the ring and the label on
     * every frame. At 90 or above, both use the theme color and the "complete" string; below 90,
     * they use the score color and the tips string. Example: a score of 95 counts up to 95 in the
     * theme color. At exactly 100 the ring is invisible and the label is hidden, so nothing is
     * shown.
     */
    private fun initProfilePercentage() {
        val tagColor = color(CommonR.color.text_theme)
        val percentageColor = color(R.color.color_profile_score)
        ValueAnimator.ofFloat(0f, currentPercentage.toFloat()).apply {
            duration = 1000
            addUpdateListener {
                val value = it.animatedValue as Float
                cpvProgress.run {
                    invisible(currentPercentage == 100)
                    setCurrentProgress(value)
                    setOuterColor(if (currentPercentage >= 90) tagColor else percentageColor)
                }
                tvProfilePercentage.run {
                    this.text = if (currentPercentage >= 90) {
                        string(CommonR.string.profile_complete_percentage, value.toInt())
                    } else {
                        string(CommonR.string.profile_complete_percentage_tips, value.toInt())
                    }
                    setTextColor(if (currentPercentage >= 90) tagColor else percentageColor)
                    lineColor = if (currentPercentage >= 90) tagColor else percentageColor
                }
            }
            start()
        }
        // Registered again each time the score loads, which replaces the earlier listener, so the
        // label always opens the completion page.
        tvProfilePercentage.click {
            go("/user/profileCompletion")
        }

        tvProfilePercentage.visible(currentPercentage != 100)
    }

    /**
     * The authority count shown in the premium row comes from resources, not from the server.
     */
    private fun bindPremium() {
        val authorityList = AuthorityUtils.getAuthorityList(resources)
        goldDataListSize = authorityList.size
        tvMyPremium.text = string(R.string.string_my_premium_for_gold, authorityList.size)
    }

    /**
     * The row stays hidden here but keeps its click handler, so showing it elsewhere makes it work
     * right away.
     */
    private fun initSelfChatTopicRooms() {
        lnlSelfTopicRoom.visible(false)
        lnlSelfTopicRoom.click {
            go("/user/selfTopicDetailActivity")
        }
    }

    /**
     * The emitted status value is ignored. The handler re-reads the cached user, replaces userInfo
     * and redraws the badges from it.
     */
    private fun initVerifyStatusListener() {
        UserManager.getInstance().verifiedLiveData.observe(this, { status ->
            UserManager.getInstance().user?.let {
                userInfo = it
                initVerify()
            }
        })
    }

    /**
     * On an auto-renew change, re-runs the payment layout using the app status value cached at
     * that moment.
     */
    private fun initAutoRenewListener() {
        UserManager.getInstance().autoRenewLiveData.observe(this, {
            UserManager.getInstance().user?.let {
                userInfo = it
                initPaymentStatus(AppStatusManager.getInstance().appStatusLiveData.value)
            }
        })
    }

    /**
     * Returns early only when a cached user reports that boost is off. With no cached user, the
     * boost section is still set up. The progress ring starts with the normal boost maximum, and
     * the observer switches the maximum per boost type.
     */
    private fun initBoost() {
        UserManager.getInstance().user?.apply {
            if (!this.isShowBoost()) {
                lnlBoost.gone()
                return
            }
        }
        cpvBoostTime.setMaxProgress(resources.getInteger(CommonR.integer.normal_boost_max_time).toFloat())
        BoostManager.getInstance().boostLiveData.observe(this, { entity ->
            val isVip = UserManager.getInstance().user?.isGold ?: false
            // The remaining-count label is for gold users with at least one boost left. A count of
            // 1 uses the singular string, and higher counts are formatted with the number.
            tvBoostLeft.visible(isVip && entity.boostsRemainCount > 0)
            if (isVip) {
                if (entity.boostsRemainCount == 1) {
                    tvBoostLeft.text = string(R.string.boost_left_one_time)
                } else if (entity.boostsRemainCount > 0) {
                    tvBoostLeft.text = string(R.string.boost_left_times, entity.boostsRemainCount)
                }
            }
            // An active gift boost takes precedence over a normal one. Example:
            // giftBoostsRemainTime = 600 puts the ring at 600 out of the gift maximum and shows
            // 600 seconds formatted by secToTime. While either boost runs, the row is disabled and
            // the arrow hidden, so it cannot be started again.
            if (entity.giftBoostsRemainTime > 0) {
                cpvBoostTime.setCurrentProgress(entity.giftBoostsRemainTime.toFloat())
                cpvBoostTime.setMaxProgress(resources.getInteger(CommonR.integer.gift_boost_max_time).toFloat())
                cpvBoostTime.visible()
                boostTimeLayer.visible()
                tvBoostTime?.text = DateUtils.secToTime(entity.giftBoostsRemainTime)
                lnlBoost.visible()
                lnlBoost.isEnabled = false
                tvBoostLeftTime.visible()
                tvBoostLeftTime.text = DateUtils.secToTime(entity.giftBoostsRemainTime)
                ivBoostArrow.invisible()
            } else if (entity.normalBoostsRemainTime > 0) {
                cpvBoostTime.setCurrentProgress(entity.normalBoostsRemainTime.toFloat())
                cpvBoostTime.setMaxProgress(resources.getInteger(CommonR.integer.normal_boost_max_time).toFloat())
                cpvBoostTime.visible()
                boostTimeLayer.visible()
                tvBoostTime?.text = DateUtils.secToTime(entity.normalBoostsRemainTime)
                lnlBoost.visible()
                lnlBoost.isEnabled = false
                tvBoostLeftTime.visible()
                tvBoostLeftTime.text = DateUtils.secToTime(entity.normalBoostsRemainTime)
                ivBoostArrow.invisible()
            } else {
                cpvBoostTime.gone()
                boostTimeLayer.gone()
                if (isVip && entity.boostsRemainCount > 0) {
                    tvBoostLeft.visible()
                    if (entity.boostsRemainCount == 1) {
                        tvBoostTip.text = string(R.string.label_boost_time)
                    } else {
                        tvBoostTip.text = string(R.string.label_boost_times, entity.boostsRemainCount)
                    }
                }
                lnlBoost.visible()
                lnlBoost.isEnabled = true
                tvBoostLeftTime.gone()
                ivBoostArrow.visible()
            }
        })

        // The loading state stays until BoostManager calls the completion lambda. Without an
        // attached activity, nothing happens.
        findViewById<View>(R.id.tvBoostAgain).click {
            if (activity == null) return@click
            showLoading()
            BoostManager.getInstance().startBoost(activity!!, this@TabMeFragment, {
                dismissLoading()
            })
            AnalysisHelper.logEvent("My_My_Boost_Use_Touch", mapOf("from" to "ME"))
        }

        initBoostFlipper()
    }

    /**
     * Two inflated pages alternate every 3000 ms. Only the first page's tvBoostTime is kept,
     * because the observer writes the countdown into it.
     */
    private fun initBoostFlipper() {
        val view1 = UIHelper.inflate(requireActivity(), R.layout.layout_boost_time_one)
        tvBoostTime = view1.findViewById(R.id.tvBoostTime)
        val view2 = UIHelper.inflate(requireActivity(), R.layout.layout_boost_time_two)

        vfBoost.addView(view1)
        vfBoost.addView(view2)
        vfBoost.flipInterval = 3000
        vfBoost.startFlipping()
    }

    private fun initListener() {
        findViewById<View>(R.id.settingLayer).click {
            go("/setting/setting")
            AnalysisHelper.logEvent("Me_Settings_Touch")
        }
        findViewById<View>(R.id.editProfileLayer).click {
            goToEditProfile()
        }
        findViewById<View>(R.id.clAddMoreDetail).click {
            go("/user/editProfile") {
                withBoolean("my_info", true)
            }
        }
        goPhotoAlbum.click {
            go("/user/managePhoto")
        }

        // Gold users open the authority page directly. Other users open the non-gold version,
        // which is asked to show the gold offer.
        lnlMyPremium.click {
            if (userInfo.isGold) {
                go("/user/authority")
            } else {
                go("/user/AuthorityForNotGold") {
                    withBoolean("SHOW_GOLD_PARAM", true)
                }
            }
            AnalysisHelper.logEvent("Me_My_Privilege_Touch")
        }
        // The user id is narrowed with toInt for the extras. The blog flag decides whether the
        // moments page opens on its blog tab.
        lnlBlogAndMoment.click {
            go("/moment/userMoment", requireContext()) {
                withInt("key_profile_id", userInfo.userId.toInt())
                withString("key_title_name", userInfo.username)
                withBoolean("key_go_to_blog", boolean__2(CommonR.bool.app_has_blog))
            }
            AnalysisHelper.logEvent("Me_Blogs_Moments_Touch")
        }
        // Gold users see their boost history. Other users go to the upgrade flow with the boost
        // banner type.
        lnlBoost.click {
            if (userInfo.isGold) {
                go("/user/boostRecord", requireContext()) {
                    withInt("boost_record_profile_id", userInfo.userId.toInt())
                    withString("boost_record_avatar", userInfo.avatar)
                    withString("boost_record_user_name", userInfo.username)
                }
                AnalysisHelper.logEvent("Me_My_Boost_Touch")
            } else {
                goUpgrade(bannerType = "PAYMENT_BANNER_INDEX_BOOST", from = "Me_My_Boost_Touch")
            }
        }
        findViewById<View>(R.id.lnlVerification).click {
            go("/user/verifications", null, {})
            AnalysisHelper.logEvent("Me_Verifications_Touch")
        }
        // currentBannerBean is set in initPaymentBanner, which initView calls before initListener,
        // and it follows the visible banner page. So the button upgrades with the type of the page
        // on screen.
        findViewById<View>(R.id.tvBannerUpgrade).click {
            goUpgrade(bannerType = currentBannerBean.bannerType, from = "Me_Upgrade_Premium")
            AnalysisHelper.logEvent("Profile_click_upgrade")
        }

        findViewById<View>(R.id.tvBisexualPay).click {
            goUpgrade(from = "Me_Upgrade_Premium")
        }

        findViewById<View>(R.id.tvSaveBig).click {
            goUpgrade(from = "Me_Upgrade_Premium")
        }

        findViewById<View>(R.id.editPhotoLayer).click {
            go("/user/managePhoto")
            AnalysisHelper.logEvent("Me_Upload_Photo_Touch")
        }
        ivAvatar.click {
            go("/user/managePhoto")
            AnalysisHelper.logEvent("Me_Upload_Photo_Touch")
        }

        findViewById<View>(R.id.btnUpdatePayment).click {
            GuideMobileDialog(requireContext()).show()
        }
        findViewById<View>(R.id.tvRestore).click {
            goToRenewPayment()
            AnalysisHelper.logEvent("Expiring_Me_Banner_Click")
        }

        findViewById<View>(R.id.lnlCoins).click {
            go("/user/coins") {
                withString("UPGRADE_BANNER_LIST", JsonUtil.toJson(profileUpgradeBeanList))
            }
        }
        // When the profile is hidden, the server is asked to clear "hidden_all". On success, both
        // hide flags are reset locally and the user is written back to UserManager before the
        // layer hides. Otherwise, if the main photo is still pending (status 0), the same tap
        // opens photo management instead.
        unHideProfileLayer.click {
            if (userInfo.isMyProfileHidden()) {
                ApiService.api.setProfilePrivacy("hidden_all", 0).compose(RxUtil.ioMain()).compose(withLoading()).subscribe(
                    HttpResultSubscriber(this@TabMeFragment, {
                        userInfo.hidden = 0
                        userInfo.hiddenGender = 0
                        UserManager.getInstance().user = userInfo
                        unHideProfileLayer.gone()
                        ToastUtils.textToast(text = "You unhide the profile successfully.", toastLevel = ToastUtils.TOAST_LEVEL_SUCCESS)
                    }, {
                        ToastUtils.textToast(it.message)
                    })
                )
            } else if (userInfo.photos[0].status == 0) {
                go("/user/managePhoto")
                AnalysisHelper.logEvent("Me_Upload_Photo_Touch")
            }
        }
        lnlVIP.click {
            VipConciergeDialog(activity ?: return@click).show()
        }
        // The dismissal is stored under a key built from the user id, so each account on the
        // device gets the tip once.
        ivCancelTip.click {
            groupTip.gone()
            SharedPreferenceUtil.put("${UserManager.getInstance().user?.userId}_show_me_tips", true)
        }
        if (boolean__2(CommonR.bool.me_tab_tips)) {
            val isShowed: Boolean = SharedPreferenceUtil.get("${UserManager.getInstance().user?.userId}_show_me_tips", false)
            groupTip.visible(!isShowed)
        } else {
            groupTip.gone()
        }
        lnlDatingGallery.click {
            go("/tabAppCenter/dating_gallery")
        }

        // Under the new live-support flag, the row is titled as live support, and non-gold cached
        // users also see the upgrade label. Otherwise it is the plain feedback entry.
        if (boolean__2(CommonR.bool.me_has_feedback)) {
            lnlFeedback.visible()
            if (boolean__2(CommonR.bool.new_live_support)) {
                feedbackTitle.text = string(CommonR.string.app_center_live_support_title_free)
                tvLiveSupportUpgrade.visible(UserManager.getInstance().user != null && UserManager.getInstance().user?.isGold == false)
            } else {
                feedbackTitle.text = string(CommonR.string.feedback)
                tvLiveSupportUpgrade.visible(false)
            }
        } else lnlFeedback.gone()
        // Gold users, or any user when free support is on, go straight to chat. Non-gold users
        // whose expiredDate is a week old or more get a dialog instead. A missing date counts as 0
        // for that check. All other non-gold users still reach the chat.
        lnlFeedback.click {
            if (boolean__2(CommonR.bool.new_live_support)) {
                if (UserManager.getInstance().user?.isGold == true || boolean__2(CommonR.bool.free_live_support)) {
                    AnalysisHelper.logEvent("live_support_profile_gold_click")
                    go("/liveChat/chatPage")
                } else if (DateUtils.isTimestampWeekOld(UserManager.getInstance().user?.expiredDate ?: 0)) {
                    CustomAlertDialog.showLiveSupportDialog(requireContext()).show()
                } else {
                    AnalysisHelper.logEvent("live_support_profile_gold_click")
                    go("/liveChat/chatPage")
                }
            } else {
                go("/setting/feedback")
                AnalysisHelper.logEvent("Profile_Feedback_Click")
            }
        }
        // An unlit badge opens the pride month page, tagged with an origin that
        // lightUpPrideMonthEvent checks later. A lit badge shows a tip popup shifted 47dp left of
        // the icon, which closes on an outside touch.
        ivLgbt.click {
            if (!userInfo.lightLgbtLogo()) {
                go("/user/pride/month") {
                    withString("KEY_OPEN_FROM", "KEY_OPEN_FROM_MAIN")
                }
            } else {
                val popWindow = PopupWindow(
                    LayoutInflater.from(activity).inflate(CommonR.layout.layout_lgbt_tip_pop_window, null),
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT
                )
                popWindow.isOutsideTouchable = true
                popWindow.showAsDropDown(ivLgbt, (-47).dp2Px(), 0)
            }
        }

        if (boolean__2(CommonR.bool.has_recommend_community)) {
            lnlBookmark.visible()
            lnlBookmark.click {
                go("/user/bookMark")
            }
        } else lnlBookmark.gone()
        lnlBookmark.gone()

        initMySocialMediaBadges()
    }

    /**
     * Horizontal list. Every item opens the same social badges page, whichever badge is tapped.
     */
    private fun initMySocialMediaBadges() {
        mySocialAdapter = MySocialMediaBadgesAdapter().apply {
            setOnItemClick {
                go("/tabAppCenter/socialMediaBadges")
            }
        }
        rvSocialList.run {
            layoutManager = LinearLayoutManager(this.context, RecyclerView.HORIZONTAL, false)
            adapter = mySocialAdapter
        }
    }

    /**
     * The params lambda lets callers add extras to the route. The default adds none.
     */
    private fun goToEditProfile(params: (Postcard) -> Unit = {}) {
        go("/user/editProfile", params = params)
        AnalysisHelper.logEvent("Me_Edit_Profile_Touch")
    }

    /**
     * The photo badge counts new photo requests plus new private album requests, e.g. 2 + 1 shows
     * 3; at 0 it is hidden. Updates of type "all", "likedme" or "visitedme" rebuild the banner
     * list, because initPaymentBanner reads likedMe and visitedMe counts.
     */
    private fun initBadge() {
        BadgeManager.getInstance().badgeLiveData.observe(this, { badgeEntity ->
            val photoNum = badgeEntity.newRequestedPhoto + badgeEntity.newRequestedPriAlbum
            tvPhotoRedPoint.run {
                visible(photoNum > 0)
                setBadgeNum(photoNum)
            }
            val autoRenewEvent = when (badgeEntity.observeType) {
                "all" -> true
                "likedme" -> true
                "visitedme" -> true
                else -> false
            }
            if (autoRenewEvent) {
                initPaymentBanner()
            }
        })
    }

    /**
     * Opens the subscription URL from resources with ACTION_VIEW, then posts GoToRenewPageEvent so
     * other parts can react.
     */
    private fun goToRenewPayment() {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse(string(CommonR.string.label_play_store_subscription_url))
        startActivity(intent)
        EventBusHelper.post(GoToRenewPageEvent())
    }

    /**
     * loadView calls this on every profile load. Removing this fragment's earlier observers first
     * keeps exactly one status observer, instead of adding another on each refresh.
     */
    private fun initAppStatus() {
        AppStatusManager.getInstance().appStatusLiveData.removeObservers(this)
        AppStatusManager.getInstance().appStatusLiveData.observe(this, { status ->
            initPaymentStatus(status)
        })
    }

    /**
     * The avatar check is skipped until userInfo has been assigned once. After that, only a
     * changed avatar URL triggers a reload.
     */
    override fun onResume() {
        super.onResume()
        AnalysisHelper.logEvent("Me_Me_Page_View")
        if (this::userInfo.isInitialized) {
            userInfo.apply {
                if (avatar != avatarChangeTag) {
                    loadAvatar()
                }
                avatarChangeTag = avatar
            }
        }
        showCurrentPage = true
        // Covers the case where the profile request finished before the tab was resumed.
        if (!isShowDialog && isCompleteRequest) {
            showFeedbackDialog()
        }
    }

    /**
     * Rebuilds the banner list from scratch. Video entries are dropped when video chat is off, the
     * verified entry is dropped unless the app flag wants it, and the "fave" entry may expand into
     * liked-me and visited-me banners. Every normal entry gets type 3 and its banner type by
     * index.
     */
    private fun initPaymentBanner() {
        profileUpgradeBeanList.clear()
        val badgeEntity = BadgeManager.getInstance().badgeLiveData.value
        for (i in profileUpgradeTitle.indices) {
            val bean = MeUpgradeBannerBean()
            if (!boolean__2(CommonR.bool.need_video_chat) &&
                getString(profileUpgradeTitle[i]) == getString(CommonR.string.profile_upgrade_title_video_low_case)
            ) continue

            bean.title = getString(profileUpgradeTitle[i])
            bean.content = getString(profileUpgradeContent[i])
            bean.bannerType = bannerTypeList[i]
            bean.type = 3

            // With badge data present, likedMe of 5 or more adds a type 1 banner, and visitedMe
            // above 0 adds a type 2 banner. Without badge data, only the plain fave entry is
            // added.
            if (string(CommonR.string.label_banner_title_fave_low_case) == string(profileUpgradeTitle[i])) {
                if (badgeEntity != null) {
                    var isShowLikeBanner = false
                    if (badgeEntity.likedMe >= 5) {
                        isShowLikeBanner = true
                        val likeBean = MeUpgradeBannerBean()
                        likeBean.type = 1
                        likeBean.bannerType = "PAYMENT_BANNER_INDEX_FAV_ALL"
                        profileUpgradeBeanList.add(likeBean)
                    }
                    val isShowVisitedBanner = if (badgeEntity.visitedMe > 0) {
                        val visitedBean = MeUpgradeBannerBean()
                        visitedBean.type = 2
                        visitedBean.bannerType = "PAYMENT_BANNER_INDEX_VISITOR_ALL"
                        profileUpgradeBeanList.add(visitedBean)
                        true
                    } else {
                        false
                    }
                    // The plain fave entry stays unless both special banners were added. Example:
                    // likedMe = 7 and visitedMe = 0 gives a type 1 banner plus the plain entry.
                    // likedMe = 7 and visitedMe = 3 gives only types 1 and 2.
                    if (!isShowLikeBanner || !isShowVisitedBanner) {
                        profileUpgradeBeanList.add(bean)
                    }
                } else {
                    profileUpgradeBeanList.add(bean)
                }
            } else {
                // Skip the verified-income banner unless the app needs it
                if (resources.getBoolean(CommonR.bool.app_profile_need_verify_income_banner) || string(CommonR.string.label_banner_content_verified) != string(profileUpgradeContent[i])) {
                    if (string(CommonR.string.label_banner_title_more_low_case) == string(profileUpgradeTitle[i])) {
                        // Rounds the authority count down to tens for the title. Example: 27
                        // authorities gives 27 - 7 = 20, and 30 stays 30.
                        bean.title = String.format(
                            string(CommonR.string.label_banner_title_more_low_case),
                            goldDataListSize - (goldDataListSize % 10)
                        )
                        profileUpgradeBeanList.add(bean)
                    } else {
                        profileUpgradeBeanList.add(bean)
                    }
                }
            }
        }
        // The first entry becomes current so the upgrade buttons have a banner type before any
        // page change event.
        currentBannerBean = profileUpgradeBeanList[0]
        meUpgradeBannerAdapter = MeUpgradeBannerAdapter(requireContext(), profileUpgradeBeanList, {
            goUpgrade(bannerType = currentBannerBean.bannerType, from = "Me_Upgrade_Premium")
            AnalysisHelper.logEvent("Profile_click_upgrade")
        }, this)
        // Keeps every page alive off screen, so paging through the list does not rebuild pages.
        upgradeBanner.viewPager2.offscreenPageLimit = profileUpgradeBeanList.size
        upgradeBanner.addBannerLifecycleObserver(this)
            .setAdapter(meUpgradeBannerAdapter)
            .setIndicator(circleIndicator, false)
        upgradeBanner.addOnPageChangeListener(object : OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            // Keeps currentBannerBean in step with the visible page. The index points into the
            // same list the adapter shows.
            override fun onPageSelected(position: Int) {
                currentBannerBean = profileUpgradeBeanList[position]
            }

            override fun onPageScrollStateChanged(state: Int) {
            }
        })
    }

    /**
     * Retries pass false so the error view's retry does not show a spinner over it. When
     * UserManager has no user id, no request is sent.
     */
    private fun requestProfileInfo(isShowLoading: Boolean = true) {
        if (isShowLoading) {
            dataLoading.showLoading()
        }
        UserManager.getInstance().user?.userId?.let { userId ->
            ApiService.api.getProfileInfo(userId).compose(RxUtil.ioMain()).subscribe(
                HttpResultSubscriber(
                    this@TabMeFragment, {
                        // Compares against the cached user before it is replaced, so
                        // ChangeGenderEvent is posted only when the gender really changed or no
                        // user was cached.
                        if (UserManager.getInstance().user == null || it.gender != UserManager.getInstance().user?.gender) {
                            EventBusHelper.post(ChangeGenderEvent(it.gender))
                        }
                        UserManager.getInstance().user = it
                        userInfo = it
                        loadView()
                        dataLoading.showContentView()
                        isCompleteRequest = true
                        if (showCurrentPage && !isShowDialog) {
                            showFeedbackDialog()
                        }
                        // With the phone flag on, the three outcomes are exclusive: phone
                        // verification, then the complete-info page for an empty about,
                        // match-about and headline, otherwise the force-verify check. Example: an
                        // account created 100 days ago is 8,640,000 seconds old, within
                        // 31,536,000, so an unverified phone is sent to verification.
                        if (boolean__2(CommonR.bool.register_need_verify_phone)) {
                            val createTime = userInfo.created
                            // Accounts younger than a year without a verified phone are sent to verify it
                            if (userInfo.phoneVerified != 1
                                && SharedPreferenceUtil.get("needVerifyPhone_debug${UserManager.getInstance().user?.userId}", 0) == 0 &&
                                (System.currentTimeMillis() / 1000) - createTime <= (60 * 60 * 24 * 365)
                            ) {
                                go("/verify/phone") {
                                    withBoolean("is_register", false)
                                }
                            } else if (it.about.isEmpty() &&
                                it.matchAbout.isEmpty() &&
                                it.headline.isEmpty()
                            ) {
                                jumpCompInfo()
                            } else {
                                handleUserVerifyLogic(it)
                            }
                        } else {
                            // Without the phone flag, an empty about section still opens the
                            // complete-info page, and the force-verify check runs as well.
                            if (it.about.isEmpty() &&
                                it.matchAbout.isEmpty() &&
                                it.headline.isEmpty()
                            ) {
                                jumpCompInfo()
                            }
                            handleUserVerifyLogic(it)
                        }
                        if (it.showLgbtMonthDialog() && !isFromRegister) {
                            go("/user/pride/month")
                        }
                        // getWithSaveTime treats the flag as false once its saved lifetime has
                        // passed, so the reminder can come back for a user who still has no main
                        // photo.
                        if (userInfo.noMainPhoto == 1 && !SharedPreferenceUtil.getWithSaveTime("KEY_HAS_UPLOAD_REMIND_PHOTO${userInfo.userId}", false)) {
                            showUploadPhotoTip()
                        }
                        val socialInfo = it.socialMediaBadges
                        // The badge group needs the app flag and a non-empty badge list. Otherwise
                        // it is hidden and the adapter keeps its old data.
                        if (!boolean__2(CommonR.bool.need_social_media_badges) || socialInfo == null || socialInfo.isEmpty()) {
                            socialGroup.gone()
                        } else {
                            socialGroup.visible()
                            mySocialAdapter.setList(it.socialMediaBadges)
                        }
                        initCoinsView()
                        initPostNew()
                        initLgbtIcon()
                        // Removing and re-adding puts the premium row just before the last child.
                        // Example: 6 children become 5 after removal, and the row is inserted at
                        // index 4.
                        if (UserManager.getInstance().user?.isGold == true) {
                            llContent.removeView(lnlMyPremium)
                            llContent.addView(lnlMyPremium, llContent.childCount - 1)
                        }
                    }, {
                        // On failure, a cached user still fills the screen. Only without one does
                        // the error view appear, and its retry repeats the profile and help-center
                        // requests.
                        if (UserManager.getInstance().user != null) {
                            userInfo = UserManager.getInstance().user!!
                            loadView()
                            dataLoading.showContentView()
                        } else {
                            dataLoading.showErrorView()
                            dataLoading.setErrorClickListener {
                                requestProfileInfo(false)
                                requestUserHelpCenter()
                            }
                        }
                    }
                )
            )
        }
    }

    /**
     * The dismiss listener runs however the dialog closes, including after the upload button, so
     * any closing silences the reminder for the stored period.
     */
    private fun showUploadPhotoTip() {
        activity?.let { context ->
            CustomAlertDialog2(context) {
                setTitle(string(R.string.label_main_photo_required))
                setContent(string(R.string.label_main_photo_required_content))
                setPositiveButton(CustomAlertDialog2.ActionButton().apply {
                    text = string(CommonR.string.photo_upload)
                    click = {
                        goToUploadPhotoPage()
                    }
                })
            }.apply {
                setOnDismissListener {
                    // Remind again after two days
                    SharedPreferenceUtil.putWithSaveTime("KEY_HAS_UPLOAD_REMIND_PHOTO${userInfo.userId}", true, 172800000L)
                }
            }.show()
        }
    }

    /**
     * Runs only with an attached activity and after photo permission is granted. The picker is
     * limited to one photo and tagged with type 1100, which onSelectedMutableEvent filters on.
     */
    private fun goToUploadPhotoPage() {
        if (activity != null) {
            PermissionHelper.requestByPhoto(requireActivity()) {
                go("/common/addPhoto") {
                    withBoolean("text_show", false)
                    withBoolean("support_mutable", false)
                    withBoolean("support_edit", boolean__2(CommonR.bool.need_photo_crop))
                    withBoolean("edit_need_caption", true)
                    withInt("photo_type", 1100)
                    withInt("max_selected_size", 1)
                }
            }
        }
    }

    /**
     * The flag is written on the first pause. showFeedbackDialog returns while it is missing, so
     * the feedback dialog can appear only on a later visit to this tab.
     */
    override fun onPause() {
        super.onPause()
        SharedPreferenceUtil.put("KEY_IS_ENTER_TAB_ME_PAGE", true)
    }

    /**
     * Skipped for users under mandatory verification, and for users who still need phone
     * verification when that flag is on. Showing it saves the flag both in preferences and in
     * memory, so it appears once.
     */
    private fun showFeedbackDialog() {
        if (userInfo.mandatoryVerificationFlag == 1) return
        if (boolean__2(CommonR.bool.need_verify_phone)) {
            UserManager.getInstance().user?.apply {
                if (needVerifyPhone == 1
                    && SharedPreferenceUtil.get("needVerifyPhone_debug${UserManager.getInstance().user?.userId}", 0) == 0
                ) return
            }
        }
        if (!SharedPreferenceUtil.get("KEY_IS_ENTER_TAB_ME_PAGE", false)) return
        FeedbackDialog(requireContext()).show()
        AnalysisHelper.logEvent("Profile_Feedback_Popup_View")
        SharedPreferenceUtil.put("KEY_SHOW_FEEDBACK_DIALOG", true)
        isShowDialog = true
    }

    private fun requestUserHelpCenter() {
        HelpCenterManager.getInstance().requestHelpCenter(this)
    }

    /**
     * The selected state of the pride icon mirrors whether the badge is lit. updateVerify follows
     * because it checks which badges are visible.
     */
    private fun initLgbtIcon() {
        if (userInfo.isLgbtMonth) {
            ivLgbt.visible()
            ivLgbt.isSelected = userInfo.lightLgbtLogo()
        } else {
            ivLgbt.gone()
        }
        updateVerify()
    }

    /**
     * The check mark is shown for verified users and hidden for all others.
     */
    private fun updateVerify() {
        if (userInfo.isVerified) {
            if (ivLgbt.visibility == View.VISIBLE ||
                tvVerifyIncome.visibility == View.VISIBLE ||
                tvGold.visibility == View.VISIBLE ||
                tvVerifyMultimillionaire.visibility == View.VISIBLE ||
                ivInnovator.visibility == View.VISIBLE
            ) {
                ivVerify.visible()
            } else {
                ivVerify.visible()
            }
        } else {
            ivVerify.gone()
        }
    }

    /**
     * Coins are shown only when the server allows them. The NEW tag follows the same first-seen
     * timing as the advisor row, under its own key.
     */
    private fun initCoinsView() {
        if (userInfo.isCanUseCoin == 1) {
            lnlCoins.visible()
            val curTime = System.currentTimeMillis()
            val newShowTime: Long = SharedPreferenceUtil.get("KEY_SHOW_APP_COINS_NEW_TIME", curTime)
            if (newShowTime == curTime) {
                SharedPreferenceUtil.put("KEY_SHOW_APP_COINS_NEW_TIME", curTime)
            }
            //小于两天显示NEW
            if (curTime - newShowTime < DateUtils.ONE_DAY_TIME.times(2L)) {
                tvCoins.addEndImage(CommonR.drawable.icon_new_tip)
            }
        } else {
            lnlCoins.gone()
        }
    }

    /**
     * The NEW tag on the bookmark label uses its own first-seen key and the same two-day window.
     */
    private fun initPostNew() {
        val curTime = System.currentTimeMillis()
        val newShowTime: Long = SharedPreferenceUtil.get("KEY_SHOW_POST_NEW_TIME", curTime)
        if (newShowTime == curTime) {
            SharedPreferenceUtil.put("KEY_SHOW_POST_NEW_TIME", curTime)
        }
        //小于两天显示NEW
        if (curTime - newShowTime < DateUtils.ONE_DAY_TIME.times(2L)) {
            tvBookmark.addEndImage(CommonR.drawable.icon_new_tip)
        }
    }

    /**
     * testCase is true only when the auto-renew test flag is on and the user id is odd or missing.
     * Example: with the flag on, id 1001 qualifies and id 1000 does not. The dialog is then
     * considered only for gold users with auto-renew off.
     */
    private fun showRenewDialog() {
        val userId = UserManager.getInstance().user?.userId
        val testCase = !((userId != null && userId.toInt() % 2 == 0) ||
                !boolean__2(CommonR.bool.app_has_auto_renew_test))
        if (userInfo.isGold && userInfo.autoRenew == 0 && testCase) {
            val remainingDay = (UserManager.getInstance().user?.remainingDay ?: 1)
            // More than 7 days left shows the expiry date in bold inside the message. At 1 or
            // fewer days the one-day text is used. From 2 to 7 days the day count is inserted. A
            // missing user counts as 1 day.
            val messageTip =
                if (remainingDay > 7) {
                    val checkString = string(
                        R.string.label_dialog_renew_until_day_tip_new,
                        DateUtils.matchMessageTime(Date(userInfo.expiredDate * 1000))
                    )
                    // The span covers the first occurrence of the formatted date in the message,
                    // from its index to index plus its length.
                    val highlightedString = SpannableString(checkString).apply {
                        val start =
                            checkString.indexOf(DateUtils.matchMessageTime(Date(userInfo.expiredDate * 1000)))
                        val end =
                            start + DateUtils.matchMessageTime(Date(userInfo.expiredDate * 1000)).length
                        setSpan(StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }
                    highlightedString
                } else if (remainingDay <= 1) {
                    string(R.string.label_dialog_renew_left_one_day_tip)
                } else {
                    string(R.string.label_dialog_renew_left_day_tip, remainingDay.toString())
                }

            val curDate = DateUtils.timeStampToString(System.currentTimeMillis())
            val hasShowedDate: String = SharedPreferenceUtil.get("KEY_SHOW_RENEW_PAYMENT_DIALOG_BELOW_7_DAY_TIME", "")
            activity?.apply {
                val paymentRenewDialog = PaymentRenewDialog(this) {
                    goToRenewPayment()
                    if (remainingDay > 7) {
                        AnalysisHelper.logEvent("Over7Day_Popup_Continue_Click")
                    } else {
                        AnalysisHelper.logEvent("In7Day_Popup_Continue_Click")
                    }
                }
                // Above 7 days, the dialog shows while the above-7 preference is true. At 7 or
                // fewer, it needs the not-remind preference to be false and today's date to differ
                // from the stored date.
                if (remainingDay > 7 &&
                    SharedPreferenceUtil.get("KEY_SHOW_RENEW_PAYMENT_DIALOG_ABOVE_7_DAY", true)
                ) {
                    AnalysisHelper.logEvent("Over7Day_Popup_Show")
                    paymentRenewDialog.show()
                } else if (remainingDay <= 7 &&
                    !SharedPreferenceUtil.get("KEY_SHOW_RENEW_PAYMENT_DIALOG_BELOW_7_DAY_NOT_REMIND", false) &&
                    curDate != hasShowedDate
                ) {
                    AnalysisHelper.logEvent("IN7DAY_POPUP_SHOW")
                    paymentRenewDialog.show()
                }
            }
        }
        // Auto-renewing users get all three reminder preferences reset, so the reminders start
        // fresh if auto-renew is turned off again.
        if (userInfo.autoRenew == 1) {
            SharedPreferenceUtil.put("KEY_SHOW_RENEW_PAYMENT_DIALOG_ABOVE_7_DAY", true)
            SharedPreferenceUtil.put("KEY_SHOW_RENEW_PAYMENT_DIALOG_BELOW_7_DAY_NOT_REMIND", false)
            SharedPreferenceUtil.put("KEY_SHOW_RENEW_PAYMENT_DIALOG_BELOW_7_DAY_TIME", "")
        }
    }

    /**
     * The dialog is shown only while the fragment is started or resumed. Then the flag is
     * published only after the dialog's callback. Otherwise the flag is published right away. The
     * parameter shadows the userInfo field on purpose of this call, so the response object is
     * used.
     */
    private fun handleUserVerifyLogic(userInfo: UserEntity) {
        val isResume = (lifecycle.currentState == Lifecycle.State.STARTED ||
                lifecycle.currentState == Lifecycle.State.RESUMED)
        if (userInfo.mandatoryVerificationFlag == 1 &&
            ForceVerifyManager.getInstance().needForceVerifyStepCount > 0 &&
            isResume
        ) {
            ForceVerifyManager.getInstance().showForceVerifyTipDialog(requireActivity()) {
                ForceVerifyManager.getInstance().mandatoryVerificationFlag.value = userInfo.mandatoryVerificationFlag
            }
        } else {
            ForceVerifyManager.getInstance().mandatoryVerificationFlag.value = userInfo.mandatoryVerificationFlag
        }
    }

    /**
     * Sends the badge choice as 1 or 0, with the current time in epoch seconds. On success the
     * returned user replaces the cache, listeners are told, and the user's own profile opens.
     */
    private fun actionLgbtMonth(lightUp: Boolean = false) {
        ApiService.api.updateProfile(
            HttpParam.valueOf(
                "user[gotPrideBadge]" to if (lightUp) 1 else 0,
                "user[lastPrideBadgePopupTime]" to System.currentTimeMillis() / 1000
            )
        ).compose(RxUtil.ioMain()).subscribe(HttpResultSubscriber(this, {
            UserManager.getInstance().user = it
            EventBusHelper.post(UpdateBasicInfoSuccessEvent())
            goProfile(
                userId = UserManager.getInstance().user!!.userId,
                from = "Lgbt_month_dialog"
            )
        }, { ToastUtils.textToast(it.message) }, {}))
    }

    /**
     * The result goes only into NotificationManager. Errors are ignored.
     */
    private fun requestNotificationConfig() {
        ApiService.api.getNotificationStatus()
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(this, {
                NotificationManager.setNotificationConfig(it)
            }, { }))
    }

    private fun jumpCompInfo() {
        go("/user/CompleteInfo") {
            withBoolean("key_from_register", false)
        }
    }

    /**
     * initAppStatus registers the status observer for later changes, and the next line applies the
     * current status value right away. The live-support upgrade label needs a non-gold user whose
     * expiry is at least a week old, plus the new live-support flag.
     */
    private fun loadView() {
        loadAvatar()
        loadInfo()
        initMomentsBlogText()
        initAppStatus()
        initPaymentStatus(AppStatusManager.getInstance().appStatusLiveData.value)
        initVerify()
        checkProfileHide()
        initPaymentPlan()
        if (UserManager.getInstance().user?.isGold == true) {
            llContent.removeView(lnlMyPremium)
            llContent.addView(lnlMyPremium, llContent.childCount - 1)
        }
        val isFreeWeekOld = UserManager.getInstance().user?.isGold == false &&
                DateUtils.isTimestampWeekOld(UserManager.getInstance().user?.expiredDate ?: 0)
        val newLiveSupport = boolean__2(CommonR.bool.new_live_support)
        val showUpgrade = isFreeWeekOld && newLiveSupport
        tvLiveSupportUpgrade.visible(showUpgrade)
    }

    private fun initVerify() {
        if (userInfo.isApprovedIdea()) {
            ivInnovator.gone()
        } else {
            ivInnovator.gone()
        }

        // Shown when either the income icon check or the multimillionaire icon check passes for
        // this gender.
        tvVerifyIncome.visible(
            userNeedShowVerifyIncomeIcon(userInfo.incomeVerified(), userInfo.gender) ||
                    userNeedShowVerifyMIcon(userInfo.multiMillionaireVerified(), userInfo.gender)
        )

        updateVerify()
    }

    private fun initVipItem() {
        lnlVIP.visible(
            TypeConfig.getInstance().isMale(userInfo.gender) && userInfo.location.countryId == "237" &&
                    userInfo.income >= 23 && boolean__2(CommonR.bool.app_has_vip_concierge)
        )
    }

    /**
     * joinToString separates with ", ", and the last comma is replaced by " and". Example: "A, B,
     * C" becomes "A, B and C". The moments and companion labels are always added, so at least one
     * comma exists.
     */
    private fun initMomentsBlogText() {
        val list: MutableList<String> = arrayListOf()
        if (boolean__2(CommonR.bool.app_has_blog)) {
            list.add(string(CommonR.string.blogs_upper))
        }
        list.add(string(CommonR.string.moments_upper))
        if (boolean__2(CommonR.bool.moment_need_video_tab)) {
            list.add(string(CommonR.string.videos))
        }
        if (boolean__2(CommonR.bool.moment_need_luxury_tab)) {
            list.add("Luxuries")
        }
        list.add(string(CommonR.string.label_companion_tab))
        val string = list.joinToString()
        string.lastIndexOf(",").let { lastIndex ->
            tvBlogAndMoment.text = string.replaceRange(lastIndex, lastIndex + 1, " and")
        }
    }

    /**
     * Gold users get the gold tag and no upgrade banners. For other users, an app status with a
     * down or disabled flag plus needPay shows the update-payment row. Otherwise the first
     * matching promo wins: unbought half price, then bisexual day, then big save, then the default
     * banner.
     */
    private fun initPaymentStatus(appStatusEntity: AppStatusEntity?) {
        if (userInfo.isGold) {
            upgradeBannerLayer.gone()
            tvGold.visible()
            lnlUpdatePayment.gone()
            flBisexualDay.gone()
            lnlBigSave.gone()
            initRenewView()
            updateVerify()
            // The barrier margin is 0dp for gold users, who have no banner, and 28dp when a banner
            // may be shown.
            barrier.setDpMargin(0)
        } else {
            tvGold.gone()
            updateVerify()
            lnlRestore.gone()
            if ((appStatusEntity?.downStatus == 1 || appStatusEntity?.disableStatus == 1) && appStatusEntity?.needPay == 1) {
                lnlUpdatePayment.visible()
                upgradeBannerLayer.gone()
                flBisexualDay.gone()
                lnlBigSave.gone()
            } else {
                if (PaymentPlanManager.getInstance().isHalfPricePromoing && !PaymentPlanManager.getInstance().hasBuyHalfPrice()) {
                    upgradeBannerLayer.visible()
                    lnlUpdatePayment.gone()
                    flBisexualDay.gone()
                } else if (PaymentPlanManager.getInstance().isBisexualDayPromoing) {
                    upgradeBannerLayer.gone()
                    lnlUpdatePayment.gone()
                    flBisexualDay.visible()
                } else if (PaymentPlanManager.getInstance().isBigSavePromoing) {
                    upgradeBannerLayer.gone()
                    lnlUpdatePayment.gone()
                    flBisexualDay.gone()
                    lnlBigSave.visible()
                } else {
                    upgradeBannerLayer.visible()
                    lnlUpdatePayment.gone()
                    flBisexualDay.gone()
                }

                if (userInfo.isLgbtMonth) {
                    upgradeBanner.setBackgroundResource(R.drawable.icon_bisexual_day_banner_bg)
                    upgradeBanner.setIndicatorNormalColor(color(CommonR.color.color_c4c4c4))
                    upgradeBanner.setIndicatorSelectedColor(color(CommonR.color.white))
                }

                barrier.setDpMargin(28)
            }
        }
    }

    /**
     * From 2 to 7 days left the tip reads "<n> DAYS.", and at 1 or fewer it uses the one-day text.
     * The restore row needs auto-renew off and gold status. Weekly plans show it only from 3 days
     * left, others from 7. Example: 5 days left shows it for a monthly plan but not a weekly one.
     */
    private fun initRenewView() {
        val remainingDay = UserManager.getInstance().user?.remainingDay ?: 1
        //显示gold过期前2-7天文案
        if (IntRange(2, 7).contains(remainingDay)) {
            restoreTips.text = String.format(
                string(CommonR.string.label_payment_restore_title_sort),
                "$remainingDay DAYS."
            )
        } else if (remainingDay <= 1) {
            restoreTips.text = string(R.string.label_dialog_renew_left_one_day_tip)
        }
        if (userInfo.lastPaymentIsWeek()) {
            lnlRestore.visible(userInfo.autoRenew == 0 && userInfo.isGold && remainingDay <= 3)
        } else {
            lnlRestore.visible(userInfo.autoRenew == 0 && userInfo.isGold && remainingDay <= 7)
        }
    }

    /**
     * loadView calls this on every load, so both of this fragment's observers are removed first,
     * leaving one of each.
     */
    private fun initPaymentPlan() {
        PaymentPlanManager.getInstance().paymentPlanLiveData.removeObservers(this)
        PaymentPlanManager.getInstance().profileBannerLoadStatus.removeObservers(this)
        PaymentPlanManager.getInstance().paymentPlanLiveData.observe(this, { paymentPlan ->
            var isHalfPriceExist = false
            for (bean in profileUpgradeBeanList) {
                if (bean.type == 4) {
                    isHalfPriceExist = true
                    break
                }
            }
            // A type 4 half-price banner is inserted at the front only if none exists yet, so
            // repeated emissions do not stack copies.
            if (PaymentPlanManager.getInstance().isHalfPricePromoing && !PaymentPlanManager.getInstance().hasBuyHalfPrice()) {
                if (!isHalfPriceExist) {
                    val halfPriceBean = MeUpgradeBannerBean()
                    halfPriceBean.type = 4
                    profileUpgradeBeanList.add(0, halfPriceBean)
                    meUpgradeBannerAdapter?.notifyItemInserted(0)
                }
                tvBannerUpgrade.text = string(CommonR.string.label_play_less_now)
            } else if (PaymentPlanManager.getInstance().isBisexualDayPromoing) {
                upgradeBannerLayer.gone()
                lnlBigSave.gone()
                if (userInfo.isGold) {
                    flBisexualDay.gone()
                } else {
                    flBisexualDay.visible()
                }
            } else if (PaymentPlanManager.getInstance().isBigSavePromoing) {
                upgradeBannerLayer.gone()
                flBisexualDay.gone()
                if (userInfo.isGold) {
                    lnlBigSave.gone()
                } else {
                    lnlBigSave.visible()
                }
                // The countdown text uses the promo's remaining seconds formatted by secToTime.
                tvSaveBigOffer.text = String.format(
                    getString(R.string.label_offer_ends_in),
                    DateUtils.secToTime(paymentPlan.promo.remainingTime)
                )

                // Daily price of each promo plan, free days included
                val r1mPrice = paymentPlan.promoPlan.android.r1mPrice / (30 + paymentPlan.promo.freeMonthDays)
                // Float prices are divided by the period's days plus its free days, and the lowest
                // is shown, rounded down. Example: 29.99 / (30 + 0) ≈ 0.9997 and 59.99 / (90 + 10)
                // ≈ 0.5999, so "$0.59" is used.
                val r3mPrice = paymentPlan.promoPlan.android.r3mPrice / (90 + paymentPlan.promo.freeQuarterDays)
                val r6mPrice = paymentPlan.promoPlan.android.r6mPrice / (180 + paymentPlan.promo.freeHalfyearDays)
                val priceList = floatArrayOf(r1mPrice, r3mPrice, r6mPrice)
                priceList.sort()
                val dayAmount = String.format(string(R.string.label_save_end_from), DecimalFormat("$0.##").apply {
                    roundingMode = RoundingMode.FLOOR
                }.format(priceList.first()))
                tvDayPrice.text = dayAmount
            } else {
                lnlBigSave.gone()
                if (userInfo.isGold) {
                    upgradeBannerLayer.gone()
                } else {
                    upgradeBannerLayer.visible()
                }
                // When no promo applies, every type 4 entry is removed through the iterator, then
                // the whole adapter is refreshed.
                if (isHalfPriceExist) {
                    profileUpgradeBeanList.iterator().apply {
                        while (hasNext()) {
                            if (next().type == 4) {
                                remove()
                            }
                        }
                    }
                    meUpgradeBannerAdapter?.notifyDataSetChanged()
                }
                tvBannerUpgrade.text = string(CommonR.string.label_upgrade_now)
                upgradeBanner.setBackgroundColor((Color.WHITE))
                if (userInfo.isLgbtMonth) {
                    upgradeBanner.setBackgroundResource(R.drawable.icon_bisexual_day_banner_bg)
                    upgradeBanner.setIndicatorNormalColor(color(CommonR.color.color_c4c4c4))
                    upgradeBanner.setIndicatorSelectedColor(color(CommonR.color.white))
                }
            }
            if (userInfo.isLgbtMonth) {
                upgradeBanner.setBackgroundResource(R.drawable.icon_bisexual_day_banner_bg)
                upgradeBanner.setIndicatorNormalColor(color(CommonR.color.color_c4c4c4))
                upgradeBanner.setIndicatorSelectedColor(color(CommonR.color.white))
            }
        })
        // Server banner art replaces the banner background only during the half-price or big-save
        // promo. A null bitmap leaves the background as it was.
        PaymentPlanManager.getInstance().profileBannerLoadStatus.observe(this, { bitmap ->
            if (PaymentPlanManager.getInstance().isHalfPricePromoing || PaymentPlanManager.getInstance().isBigSavePromoing) {
                bitmap?.apply {
                    upgradeBanner.background = BitmapDrawable(resources, this)
                }
            }
        })
        if (userInfo.isLgbtMonth) {
            upgradeBanner.setBackgroundResource(R.drawable.icon_bisexual_day_banner_bg)
            upgradeBanner.setIndicatorNormalColor(color(CommonR.color.color_c4c4c4))
            upgradeBanner.setIndicatorSelectedColor(color(CommonR.color.white))
        }
    }

    /**
     * The full-hide layer follows hideAll. The "partially hidden" label shows when any partial
     * setting is on (gender hiding, likes only, likes and premium, or same-STD) but the profile is
     * not fully hidden. loadAvatarLayer runs last and may change the layer's visibility again.
     */
    private fun checkProfileHide() {
        unHideProfileLayer.visible(userInfo.hideAll())
        tvPartiallyHide.visible(
            !(userInfo.hiddenGender == 0 &&
                    !userInfo.isShowLikeOnly() && !userInfo.isShowLikeAndPremium() && !userInfo.isShowSameSTD()) &&
                    !userInfo.hideAll()
        )
        if (userInfo.hideAll()) {
            tvHideProfile.text = string(R.string.label_hide_profile)
            tvHideProfile.visible()
        }
        loadAvatarLayer()
    }

    /**
     * Shows the name in upper case followed by the age, e.g. "ALEX, 30".
     */
    private fun loadInfo() {
        tvUserName.text = "${userInfo.username.uppercase()}, ${userInfo.age}"
    }

    /**
     * Does nothing without photos. A hidden profile gets the hide background. Otherwise the unhide
     * layer is shown only while the main photo is pending, which makes its click handler open
     * photo management.
     */
    private fun loadAvatarLayer() {
        if (userInfo.photos.isEmpty()) return
        if (userInfo.isMyProfileHidden()) {
            ivHideProfileBg.setBackgroundResource(R.drawable.shape_hide_profile_bg)
            tvAvatarPending.gone()
        } else {
            ivHideProfileBg.setBackgroundResource(R.drawable.shape_pending_profile_bg)
            val pending = userInfo.photos[0].status == 0
            unHideProfileLayer.visible(pending)
            tvAvatarPending.gone()
            if (pending) {
                tvHideProfile.text = string(R.string.pending).uppercase()
                tvHideProfile.gone()
            }
        }
    }

    /**
     * Without photos, the account avatar URL is loaded. With photos, the first photo is loaded
     * with its crop info, after the overlay has been updated. Both use the same default image for
     * the placeholder and errors.
     */
    private fun loadAvatar() {
        val default = CommonR.drawable.svg_man_circle
        if (userInfo.photos.isEmpty()) {
            ivAvatar.load(userInfo.avatar, option = "option_circle", error = default, placeholder = default)
        } else {
            loadAvatarLayer()
            ivAvatar.load(
                userInfo.photos[0].url, option = "option_circle", error = default, placeholder = default,
                cropInfo = userInfo.photos[0].cropInfo
            )
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onSelectedMutableEvent(submitEvent: SelectedMutablePhotoEvent) {
        // 1100: photo picked from the main photo reminder in goToUploadPhotoPage()
        if (submitEvent.photoType == 1100) {
            // Only the first selected item is used, and only when it is a GalleryModel with a
            // path. Anything else ends the handler.
            val path = (submitEvent.photos[0] as? GalleryModel)?.path
            path?.let { itPath ->
                ImageCompressorUtils.compressByCompressor(itPath, object : ImageCompressorUtils.Callback<File> {
                    override fun onSuccess(result: File) {
                        Flog.d("compress success")
                        result?.let {
                            uploadPhoto(result, submitEvent.about)
                        }
                    }

                    override fun onError(throwable: Throwable) {
                        ToastUtils.textToast(throwable.message)
                    }

                    override fun onStart() {
                    }

                })
            }
        }
    }

    /**
     * The form carries the file under a timestamped name with fixed photoType "1" and angle "0",
     * plus an about text only when it is not empty. On success the returned photos are appended
     * and saved. If they are the only photo, it is marked as the avatar and shown. Errors other
     * than a duplicate upload are not reported.
     */
    private fun uploadPhoto(uploadFile: File, about: String?) {
        val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
        val requestBody = uploadFile.asRequestBody("multipart/form-data".toMediaTypeOrNull())
        builder.addFormDataPart("file", "IMG_${System.currentTimeMillis()}", requestBody)
        builder.addFormDataPart("photoType", "1")
        builder.addFormDataPart("angle", "0")
        if (!about.isNullOrEmpty()) {
            builder.addFormDataPart("about", about)
        }
        ApiService.api.uploadPicture(builder.build().parts.toMutableList())
            .compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(HttpResultSubscriber(null, {
                if (it.isNotEmpty()) {
                    userInfo.photos.addAll(it)
                    UserManager.getInstance().saveUser()
                    if (userInfo.photos.size == 1) {
                        userInfo.photos[0].avatar = true
                        loadAvatar()
                    }
                }
            }, {
                if (it.code == ErrorCode.ERROR_UPLOAD_SAME_PHOTO.code) {
                    ToastUtils.textToast(string(R.string.label_upload_same_photo_tip))
                }
            }))
    }

    /**
     * Falls back to the current userInfo when no cached user exists, then redraws the avatar.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun changeAvatarEvent(changeAvatarEvent: ChangeAvatarEvent) {
        UserManager.getInstance().user?.let {
            userInfo = it
        }
        loadAvatar()
    }

    /**
     * Only an edit to the avatar photo matters; it replaces index 0, the main photo slot.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onPhotoEditEvent(editPhotoEvent: EditPhotoEvent) {
        if (editPhotoEvent.photoEntity.avatar) {
            userInfo.photos[0] = editPhotoEvent.photoEntity
            loadAvatar()
        }
    }

    /**
     * A location carried by the event overrides the one in the cached user before the name and
     * avatar are redrawn.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun updateBasicInfo(updateBasicInfoEvent: UpdateBasicInfoSuccessEvent) {
        UserManager.getInstance().user?.let {
            userInfo = it
        }
        updateBasicInfoEvent.locationEntity?.let {
            userInfo.location = it
        }
        loadInfo()
        loadAvatar()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun profileHideChangeEvent(profileHideChangeEvent: ProfileHideChangeEvent) {
        UserManager.getInstance().user?.let {
            userInfo = it
        }
        checkProfileHide()
    }

    /**
     * Updates the membership fields locally, then redraws through loadView and reloads boost info,
     * without a new profile request.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun paySuccessEvent(paySuccessEvent: PaySuccessEvent) {
        userInfo.member = 1
        userInfo.autoRenew = 1
        refreshUserState()
    }

    /**
     * Only a real expiry clears membership and auto-renew before the same refresh.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onExpireEvent(expireEvent: PremiumExpireEvent) {
        if (expireEvent.expired) {
            userInfo.member = 0
            userInfo.autoRenew = 0
            refreshUserState()
        }
    }

    private fun refreshUserState() {
        loadView()
        BoostManager.getInstance().requestBoostInfo(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun bootEvent(boostEvent: UpdateBoostEvent) {
        BoostManager.getInstance().requestBoostInfo(this)
    }

    /**
     * Reacts only to refresh events and passes false, so the profile reloads without a loading
     * overlay.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdatePhotoListEvent(updatePhotoListEvent: UpdatePhotoListEvent) {
        if (updatePhotoListEvent.isRefresh) {
            requestProfileInfo(!updatePhotoListEvent.isRefresh)
        }
    }

    /**
     * Applies only when the pet field changes to the first listed pet type. The stored flag makes
     * the prompt appear once per install.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdateStuffProfileEvent(event: UpdateStuffProfileEvent) {
        if (event.type == "user[pet]" && TypeConfig.getInstance().typePets.data[0].key == event.id) {
            if (SharedPreferenceUtil.get("showedPetChangeTips", false)) return
            CustomAlertDialog(context = requireContext(),
                content = "Unleash the cuteness! Spread joy by uploading photos of your beloved pets.",
                rightText = "GO TO PET ALBUM", leftText = "NOT NOW",
                rightAction = {
                    go("/user/managePhoto") {
                        withInt("photo_type", 12)
                    }
                }).show()
            SharedPreferenceUtil.put("showedPetChangeTips", true)
        }
    }

    /**
     * For events from this screen, a success popup is centered with the window dimmed to 0.4
     * alpha, and its dismiss listener restores 1. Whatever the source, the local badge is then
     * marked lit and the icon redrawn.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun lightUpPrideMonthEvent(event: LightUpPrideMonthEvent) {
        if (event.from == "KEY_OPEN_FROM_MAIN") {
            activity?.let { context ->
                val popupWindow = GetPrideMonthSuccessPopWindow(context).apply {
                    setOnDismissListener {
                        val lp = requireActivity().window.attributes
                        lp.alpha = 1f
                        requireActivity().window.attributes = lp
                    }
                }
                if (!popupWindow.isShowing) {
                    popupWindow.showAtLocation(mRoot, Gravity.CENTER, 0, 0)
                    val lp = requireActivity().window.attributes
                    lp.alpha = 0.4f
                    requireActivity().window.attributes = lp
                }
            }
        }
        userInfo.lgbtMonth?.gotPrideBadge = 1
        initLgbtIcon()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: UpdateProfileScoreEvent) {
        getUserProfileScore()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Requested only when the bottle feature flag is on. The error callback is empty.
     */
    private fun getBeachBottle() {
        if (boolean__2(CommonR.bool.has_bottle_draft)) {
            ApiService.api.getBeachBottle().compose(RxUtil.ioMain())
                .subscribe(
                    ResultSubscriber(this, {
                        beachBottleCount = try {
                            Integer.parseInt(it.msg)
                        } catch (e: NumberFormatException) {
                            e.printStackTrace()
                            0
                        }
                    }) {
                    }
                )
        }
    }

    /**
     * Destroying the banner releases its pages. Unregistering matches the register in initView.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        upgradeBanner.destroy()
        EventBusHelper.unregister(this)
    }

    private fun initDatingGallery() {}


    /**
     * Banner bean of the visible page, set in initPaymentBanner and on each page change. The
     * upgrade buttons read its bannerType.
     */
    private lateinit var currentBannerBean: MeUpgradeBannerBean
    private var meUpgradeBannerAdapter: MeUpgradeBannerAdapter? = null
    /**
     * Index i here matches index i in profileUpgradeContent and bannerTypeList.
     */
    private val profileUpgradeTitle = intArrayOf(
        CommonR.string.label_banner_title_message_low_case,
        CommonR.string.label_banner_title_fave_low_case,
        CommonR.string.label_banner_title_like_low_case,
        CommonR.string.label_banner_title_search_low_case,
        CommonR.string.authority_item_title_pin_to_top,
        CommonR.string.label_banner_title_rematch_low_case,
        CommonR.string.profile_upgrade_title_video_low_case,
        CommonR.string.label_banner_title_verified_low_case,
        CommonR.string.label_banner_title_more_low_case
    )

    private var bannerTypeList = arrayOf(
        "PAYMENT_BANNER_INDEX_MESSAGE", "PAYMENT_BANNER_INDEX_ADMIRERS", "PAYMENT_BANNER_INDEX_SPARK", "PAYMENT_BANNER_INDEX_FILTER",
        "PAYMENT_BANNER_INDEX_PIN_TO_TOP",
        "PAYMENT_BANNER_INDEX_REMATCH",
        "PAYMENT_BANNER_INDEX_VIDEO", "PAYMENT_BANNER_INDEX_CERTIFIED", "PAYMENT_BANNER_INDEX_MORE_FEATURE"
    )

    private var profileUpgradeContent = intArrayOf()

    /**
     * On ACTION_DOWN over a ViewGroup, parents are asked not to intercept and the view handles the
     * event itself. Returning true makes later events of the gesture come here. Moves keep
     * interception off, and up or cancel allows it again. Any view that is not a ViewGroup returns
     * false and is left unchanged.
     */
    class DisInterceptTouchListener : View.OnTouchListener {
        override fun onTouch(v: View, event: MotionEvent): Boolean {
            when (v) {
                is ViewGroup -> {
                    when (event.action) {
                        MotionEvent.ACTION_DOWN -> {
                            v.parent.requestDisallowInterceptTouchEvent(true)
                            v.onTouchEvent(event)
                            return true
                        }
                        MotionEvent.ACTION_MOVE -> {
                            v.parent.requestDisallowInterceptTouchEvent(true)
                            return false
                        }
                        MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                            v.parent.requestDisallowInterceptTouchEvent(false)
                            return false
                        }
                        else -> {
                            return false
                        }
                    }
                }
                else -> {
                    return false
                }
            }
        }
    }
}
