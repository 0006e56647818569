/*
 * Runs the app's entry screen. It normalizes the stored font scale, then loads cached open-app
 * advertisements and keeps only active, unexpired ones that are not spent one-time ads; whether
 * that list is empty decides the window mode and what initView shows. A logged-in user sees either
 * a randomly chosen ad, whose countdown timer leads to the main page, or the launch screen
 * followed by a delayed jump to main. A logged-out user gets register, login, agreement and
 * third-party sign-in controls, each gated on check.isSelected as the agreement flag. Every route
 * to main passes through goToMainPage, which finishes this activity.
 */
package com.ralrofen.sign.activity

import android.content.Intent
import android.content.res.Resources
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewStub
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.constraintlayout.widget.Group
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.Lifecycle

import com.airbnb.lottie.LottieAnimationView
import com.blankj.utilcode.util.SPUtils
import com.google.gson.reflect.TypeToken
import com.ralrofen.common.CommonApplication
import com.ralrofen.common.R as CommonR
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.entity.OpenAppAdvertisementEntity
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.dialog.MMSafetyDialog
import com.ralrofen.common.dialog.MaterialBottomDialog
import com.ralrofen.common.dialog.ReactiveDialog
import com.ralrofen.common.event.ToRegisterEvent
import com.ralrofen.common.extend.load
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.exception.ErrorCode
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.CompGoogleLogin
import com.ralrofen.common.router.go
import com.ralrofen.common.router.jumpPhoneBrowser
import com.ralrofen.common.router.provider.MessageProvider
import com.ralrofen.common.util.DateUtils
import com.ralrofen.common.util.LockPatternUtils
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.util.WorkManagerHelper
import com.ralrofen.common.util.buildSpannableString
import com.ralrofen.libs.ActivityStackManager
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.R as LibsR
import com.ralrofen.libs.cache.CacheManager
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.insets.WindowInsetsHelper
import com.ralrofen.libs.insets.fixInsetsByMargin
import com.ralrofen.libs.sp.SpProvider
import com.ralrofen.libs.utils.AppUtil
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.Flog
import com.ralrofen.libs.utils.LifecycleHandler
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.sign.R
import com.ralrofen.sign.RegisterKeyManager

import java.text.NumberFormat

import kotlin.random.Random

import org.greenrobot.eventbus.Subscribe

class SplashActivity : BaseActivity() {
    /**
     * Ad picked at random in initView; it stays null when no ad is shown. The lazy timer, the ad
     * listeners and recordAdShowCount all read it, so it must be set before any of them run.
     */
    private var currentAd: OpenAppAdvertisementEntity? = null
    /**
     * Set when the ad countdown ends while the activity is not resumed, so that onResume performs
     * the navigation instead.
     */
    private var isResumeGoMain = false
    private val register by bind<Button>(R.id.register)
    private val login by bind<LinearLayout>(R.id.login)
    private val check by bind<ImageView>(R.id.cbAgreement)
    private val agreement by bind<TextView>(R.id.tv_protocol)
    private val llFb by bind<LinearLayout>(R.id.llFb)
    private val tvFib by bind<TextView>(R.id.tvFbTip)
    private val gpFb by bind<Group>(R.id.gpFb)
    private val llGoogle by bind<LinearLayout>(R.id.llGoogle)
    private val clRoot by bind<ConstraintLayout>(R.id.clRoot)
    private val ivAdBg by bind<ImageView>(R.id.ivAdBg)
    private val ivBg by bind<ImageView>(R.id.ivBg)
    private val flAd by bind<FrameLayout>(R.id.flAd)
    private val tvSkip by bind<TextView>(R.id.tvSkip)
    private val tvAdActionBtn by bind<TextView>(R.id.tvAdActionBtn)
    private val loginedSlogon by bind<View>(R.id.logined_slogon)
    private val slogon by bind<View>(R.id.slogon)
    /**
     * Assigned in initView from the layout when mm_new_splash is on, and otherwise to a detached
     * placeholder, so later gone/visible/click calls always have a target.
     */
    private lateinit var llRegister: LinearLayout
    private lateinit var tvSignIn: TextView
    private val ivLottieAdBg by bind<LottieAnimationView>(R.id.ivLottieAdBg)
    /**
     * Ads eligible for this launch, filled in initBeforeSetContent; an empty list means no ad
     * screen and normal system bars.
     */
    private var cacheAdList: MutableList<OpenAppAdvertisementEntity> = mutableListOf()
    /**
     * With ads, the window goes edge to edge: on API 28+ content may extend into short-edge
     * display cutouts, and the system bars are hidden. Without ads the bars stay, and status-bar
     * icon appearance is set to the negation of SplashStatusBarIsLight, so a resource value of
     * true gives isAppearanceLightStatusBars = false.
     */
    private fun initImmerse() {
        if (cacheAdList.isNotEmpty()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val lp = window.attributes
                lp.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                window.attributes = lp
            }
            val mWindowInsetsController =
                WindowCompat.getInsetsController(window, window.decorView)
            mWindowInsetsController?.hide(WindowInsetsCompat.Type.systemBars())
        } else {
            val mWindowInsetsController =
                WindowCompat.getInsetsController(this.window, this.window.decorView)
            mWindowInsetsController?.apply {
                isAppearanceLightStatusBars =
                    !boolean(R.bool.SplashStatusBarIsLight)
            }
        }

    }

    /**
     * Registers on the event bus; onDestroy unregisters. Any existing message service connection
     * is torn down before the welcome event is logged.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        EventBusHelper.register(this)
        MessageProvider.getInstance().service?.let {
            it.disconnect()
            it.destroy()
        }
        AnalysisHelper.logEvent("Welcome_Page_View_New")
        val lastTime = SharedPreferenceUtil.get("key_open_app_time", 0L)
        // When the stored open time is not within one day by DateUtils.isInXDays, the time is
        // refreshed and the guide view index and spark timer reset to 0, so these counters restart
        // at most once per day window.
        if (!DateUtils.isInXDays(lastTime, 1)) {
            SharedPreferenceUtil.put("key_open_app_time", System.currentTimeMillis())
            SharedPreferenceUtil.put("key_current_guide_view", 0)
            SharedPreferenceUtil.put("key_spark_timer", 0)
        }
        Flog.e("SHA1=${AppUtil.getKeySha1()}")

        // Setting a listener makes the root clickable, so taps that no child handles are consumed
        // here.
        clRoot.setOnClickListener { }
    }

    /**
     * 支持控制字体大小
     */
    override fun initBeforeSetContent() {
        // Preferences are initialized first because every step below reads or writes stored
        // values.
        super.initBeforeSetContent()
        SpProvider.getInstance().service?.initSharedPreferences(this)

        //字体会越过最大限制，强制写为 最大值
        if (boolean(LibsR.bool.app_can_change_text_size_in_app)) {
            // Once the user scale has been initialized, it is only clamped to the upper limit: a
            // stored 1.5 is rewritten as 1.375, while 1.2 is left unchanged.
            if (SPUtils.getInstance().getBoolean("KEY_FONT_USER_SET_CONFIG_INIT", false)) {
                val newScaleRatio = SPUtils.getInstance().getFloat("FONT_USER_SET_CONFIG", 1f)
                if (newScaleRatio > 1.375f) {
                    SPUtils.getInstance().put("FONT_USER_SET_CONFIG", 1.375f)
                }
            } else {
                //初始化设置
                val tv = TypedValue()
                // First run only: the scale is seeded from the init_text_scaling_factor dimen,
                // with references resolved, and the init flag is set so that this branch never
                // runs again.
                resources.getValue(LibsR.dimen.init_text_scaling_factor, tv, true)
                val scaleRatio: Float = tv.float
                SPUtils.getInstance().put("FONT_USER_SET_CONFIG", scaleRatio)
                SPUtils.getInstance().put("KEY_FONT_USER_SET_CONFIG_INIT", true)
            }
        } else {
            // When in-app resizing is disabled, the scale is overwritten on every launch with 1
            // plus the density increment, for example 1.05 at 420 dpi.
            val defaultValue = getAutoScaleSize()
            SPUtils.getInstance().put("FONT_USER_SET_CONFIG", 1f + defaultValue)
        }
        // The ad list is cached as a JSON string; when it is null or blank, cacheAdList stays
        // empty and no ad is shown.
        val cache = CacheManager.getInstance().get("key_open_app_advertisement") as String?
        if (cache != null && cache.isNotBlank()) {
            val list = JsonUtil.fromJson<List<OpenAppAdvertisementEntity>>(
                cache,
                object : TypeToken<List<OpenAppAdvertisementEntity>>() {}.type
            )
            // Keeps ads with status 1 whose end_time, in seconds, is still in the future. The
            // current millisecond clock is divided by 1000 for the comparison, so
            // 1,700,000,000,500 ms becomes 1,700,000,000 s.
            val temp = list.filter {
                it.status == 1
                        && it.end_time > System.currentTimeMillis() / 1000
            }.toMutableList()
            cacheAdList = temp
            // Removal goes through the iterator so the list can shrink during the loop. It drops
            // show_once ads whose shown flag initView wrote on an earlier launch.
            val iterator = cacheAdList.iterator()
            while (iterator.hasNext()) {
                val item = iterator.next()
                if (item.show_once == 1) {
                    if (SharedPreferenceUtil.get("key_open_show_ad_once_cache${item.id}", false)) {
                        iterator.remove()
                    }
                }
            }
        }
        // Called after the list is final, because the window mode depends on whether it is empty.
        initImmerse()
    }

    /**
     * Returns an increment that is added to 1: below 480 dpi it is 0.05, from 480 to 509 it is
     * 0.02, and from 510 up it is 0.1. For example, 500 dpi gives a scale of 1.02.
     */
    private fun getAutoScaleSize(): Float {
        val r = resources
        val dm = r.displayMetrics
        val dpi = dm.densityDpi
        return when {
            dpi < 480 -> {
                //向下缩放
                0.05f
            }
            dpi < 510 -> {
                //适配
                0.02f
            }
            else -> {
                //向上缩放
                0.1f
            }
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_splash
    }

    override fun initView() {
        WindowInsetsHelper.initWindowFlag(this)
        agreement.setPadding(16.dp2Px(), 0, 16.dp2Px(), 0)
        agreement.gravity = Gravity.CENTER
        agreement.fixInsetsByMargin()
        tvSkip.fixInsetsByMargin()

        AnalysisHelper.logEvent("App_Start")

        // Without the Facebook tip feature the tip text is blanked, while its view stays in the
        // layout.
        if (!boolean(CommonR.bool.need_facebook_tip_login)) {
            tvFib.text = ""
        }

        // Only the new splash layout has these views; otherwise detached views absorb the calls
        // made below.
        if (boolean(CommonR.bool.mm_new_splash)) {
            llRegister = findViewById<LinearLayout>(R.id.ll_register)
            tvSignIn = findViewById<TextView>(R.id.tv_sign_in)
        } else {
            llRegister = LinearLayout(this)
            tvSignIn = TextView(this)
        }
        // 已登录
        if (UserManager.getInstance().isLogin) {
            register.gone()
            login.gone()
            check.gone()
            agreement.gone()
            llRegister.gone()
            tvSignIn.gone()
            if (boolean(CommonR.bool.hide_slogon_when_login)) {
                slogon.gone()
            }
            // An ad needs both the feature flag and at least one eligible ad. KEY_HAS_SHOW_AD is
            // cached with a lifetime argument of 60 * 60 = 3600.
            if (boolean(CommonR.bool.app_has_open_advertisement) && cacheAdList.isNotEmpty()) {
                CacheManager.getInstance().put(KEY_HAS_SHOW_AD, true, 60 * 60)
                ivBg.gone()
                // A ViewStub reports layoutResource 0 when no layout is set, so it is touched only
                // when it has one.
                if ((vsLaunchScreen?.layoutResource ?: 0) != 0) {
                    vsLaunchScreen?.gone()
                }
                // Picks an index in 0 until size, seeded from nanoTime; with three ads it yields
                // 0, 1 or 2. The list is non-empty here, so the range is never empty.
                val randomIndex = (0 until cacheAdList.size).random(Random(System.nanoTime()))

                currentAd = cacheAdList[randomIndex]
                currentAd?.let {
                    // A non-empty dynamic_json plays as a Lottie animation; otherwise the static
                    // image_url is loaded. Only one of the two views is left visible.
                    if (!TextUtils.isEmpty(it.dynamic_json)) {
                        ivLottieAdBg.setAnimationFromJson(it.dynamic_json, null)
                        ivLottieAdBg.visible()
                        ivAdBg.gone()
                    } else {
                        ivAdBg.load(it.image_url)
                        ivAdBg.visible()
                        ivLottieAdBg.gone()
                    }
                    flAd.visible()
                    if (!TextUtils.isEmpty(it.content)) {
                        tvAdActionBtn.text = it.content
                    }
                    // Marks a one-time ad as shown now, so the filter in initBeforeSetContent
                    // removes it on the next launch.
                    if (it.show_once == 1) {
                        SharedPreferenceUtil.put("key_open_show_ad_once_cache${it.id}", true)
                    }

                    // The skip control appears only when can_skip is 1. Starting the timer is its
                    // first access, so its lazy duration is computed from the currentAd set just
                    // above.
                    tvSkip.visible(it.can_skip == 1)
                    timeCountDownTimer.start()
                }

                // The show count is incremented before the listeners are attached, so the
                // first-click and first-skip events report a count that includes this showing.
                recordAdShowCount()
                addAdListener()
                AnalysisHelper.logEvent(String.format("open_app_advertisement_show_%s", currentAd?.id))

            } else {
                // Without an ad, the optional logged-in slogan and launch screen are shown,
                // followed by a 1000 ms delayed navigation.
                if (boolean(CommonR.bool.ps_logined_new_splash)) {
                    loginedSlogon.visible()
                }
                if ((vsLaunchScreen?.layoutResource ?: 0) != 0) {
                    vsLaunchScreen?.visible()
                    findViewById<TextView>(CommonR.id.tvMemberCount)?.let { tvMemberCount ->
                        val memberCount = SharedPreferenceUtil.get("KEY_APP_MEMBER_COUNT", 0)
                        // The stored member count is formatted with the default locale's number
                        // grouping.
                        tvMemberCount.text = NumberFormat.getNumberInstance().format(memberCount).replace(",", ",")
                    }
                }
                toMainLogic(needDelay = true)
            }
        } else { // 未登录
            // Logged-out branch: login controls, the agreement text and third-party buttons are
            // set up.
            loginedSlogon.gone()
            vsLaunchScreen?.gone()
            if (boolean(CommonR.bool.mm_new_splash)) {
                register.gone()
                llGoogle.gone()
                tvSignIn.visible(true)
                llRegister.click {
                    registerClick()
                }
                // Builds the sign-in line with a tappable login part. With is_showing_safety_mm
                // on, the safety dialog appears until it has been accepted once, which
                // KEY_SHOW_SAFETY_DIALOG records, and the sign-in options sheet then opens.
                tvSignIn.buildSpannableString {
                    addText(
                        string(CommonR.string.mm_bottom_sign_in),
                        true
                    )
                    addText(
                        string(CommonR.string.label_login_upcase),
                        true
                    ) {
                        config(-1, true, false) {
                            if (boolean(CommonR.bool.is_showing_safety_mm)) {
                                if (SharedPreferenceUtil.get("KEY_SHOW_SAFETY_DIALOG", false)) {
                                    showBottomDialog()
                                } else {
                                    MMSafetyDialog(this@SplashActivity) {
                                        SharedPreferenceUtil.put("KEY_SHOW_SAFETY_DIALOG", true)
                                        showBottomDialog()
                                    }.show()
                                }
                            } else {
                                showBottomDialog()
                            }
                        }
                    }
                }
            } else {
                register.visible()
                check.visible(false)
                tvSignIn.gone()
            }
            login.visible()
            agreement.visible()
            initAgreement()
            // On the new splash, login is routed to the register flow; otherwise email login opens
            // only while the agreement flag is selected.
            login.click {
                if (boolean(CommonR.bool.mm_new_splash)){
                    registerClick()
                } else {
                    if (check.isSelected) {
                        AnalysisHelper.logEvent("Welcome_Email_Login_Touch")
                        startActivity(Intent(this, LoginActivity::class.java))
                    } else {
                        ToastUtils.textToast(string(CommonR.string.tips_agreement_is_requested))
                    }
                }

            }
            register.click {
                registerClick()
            }
            // The agreement flag starts selected while its box is hidden, so every isSelected gate
            // in this activity passes unless the toggle below flips it.
            check.isSelected = true
            check.gone()
            check.click {
                check.isSelected = !check.isSelected
            }
        }
        // Runs for both logged-in and logged-out users; initThirdPartyLogin itself hides the
        // buttons when logged in.
        initThirdPartyLogin()
        setNewUserOpenTips()
        clearLastRegister()
    }

    /**
     * Deletes every stored preference key listed by RegisterKeyManager, so a new registration
     * starts without values left from an earlier attempt.
     */
    private fun clearLastRegister() {
        RegisterKeyManager.instance.keyList.forEach {
            SharedPreferenceUtil.remove(it)
        }
    }

    /**
     * Per-ad counter keyed by id: a stored 2 becomes 3 after this showing, and an absent key
     * counts as 0 and becomes 1.
     */
    private fun recordAdShowCount() {
        currentAd?.let {
            val showCountKey = String.format("KEY_OPEN_SHOW_AD_COUNT_CACHE%s", it.id)
            val count = SharedPreferenceUtil.get(showCountKey, 0) + 1
            SharedPreferenceUtil.put(showCountKey, count)
        }
    }

    /**
     * For ad types other than 0, the whole ad frame becomes clickable and the action button is
     * shown. Type 1 passes uri as an in-app target and type 2 as a web URL, with no delay. The
     * first click on each ad is logged once with at_x_time set to its show count.
     */
    private fun addAdListener() {
        currentAd?.also { ad ->
            if (ad.type != AD_TYPE_NULL) {
                flAd.click {
                    if (ad.type == AD_TYPE_IN_APP) { // 应用内页面
                        goToMainPage(needDelay = false, openInAppUrl = ad.uri)
                    } else if (ad.type == AD_TYPE_WEB_VIEW) { // 跳转网页
                        goToMainPage(needDelay = false, openWebUrl = ad.uri)

                    }
                    AnalysisHelper.logEvent(String.format("open_app_advertisement_click_%s", ad.id))
                    // Cancelled so that onFinish cannot start a second navigation after the click
                    // has already navigated.
                    timeCountDownTimer.cancel()
                    val first =
                        String.format("KEY_OPEN_SHOW_AD_HAS_CLICK_CACHE%s", ad.id)
                    if (!SharedPreferenceUtil.get(first, false)) {
                        val countKey =
                            String.format("KEY_OPEN_SHOW_AD_COUNT_CACHE%s", ad.id)
                        val clickCount = SharedPreferenceUtil.get(countKey, 0)
                        val params = mutableMapOf<String, String>()
                        params["at_x_time"] = clickCount.toString()
                        AnalysisHelper.logEvent("open_app_advertisement_first_click", params)
                        SharedPreferenceUtil.put(first, true)
                    }
                }
                tvAdActionBtn.visible()
            } else {
                tvAdActionBtn.gone()
            }
        }
        // Skip logs the event, records the first skip per ad once with the current show count, and
        // goes straight to goToMainPage without the pattern lock check in toMainLogic.
        tvSkip.click(2000L) {
            currentAd?.let {
                AnalysisHelper.logEvent(String.format("open_app_advertisement_skip_%s", it.id))
                val first =
                    String.format("KEY_OPEN_SHOW_AD_HAS_CLICK_SKIP_CACHE%s", it.id)
                if (!SharedPreferenceUtil.get(first, false)) {
                    val countKey =
                        String.format("KEY_OPEN_SHOW_AD_COUNT_CACHE%s", it.id)
                    val clickCount = SharedPreferenceUtil.get(countKey, 0)
                    val params = mutableMapOf<String, String>()
                    params["at_x_time"] = clickCount.toString()
                    AnalysisHelper.logEvent("open_app_advertisement_first_skip", params)
                    SharedPreferenceUtil.put(first, true)
                }

            }
            goToMainPage(false)
        }
    }

    /**
     * Nullable, because the layout may not contain the stub; every use goes through a safe call.
     */
    private val vsLaunchScreen: ViewStub? by lazy {
        findViewById<ViewStub>(R.id.vs_launch_screen)
    }

    /**
     * Lazily built on first access, which captures currentAd at that moment. A positive countdown
     * is used in seconds, so 5 gives 5000 ms; 0 or a missing ad falls back to AD_MAX_DURATION,
     * which gives 10000 ms. Ticks arrive every 1000 ms but do nothing.
     */
    private val timeCountDownTimer by lazy {
        val time =
            if ((currentAd?.countdown ?: 0) > 0) {
                ((currentAd?.countdown ?: 0) * 1000).toLong()
            } else {
                AD_MAX_DURATION * 1000L
            }
        object : CountDownTimer(time, 1000L) {
            override fun onTick(millisUntilFinished: Long) {
            }

            /**
             * Navigating while the activity is not resumed is deferred: the flag is set, and
             * onResume then calls toMainLogic.
             */
            override fun onFinish() {
                // 页面不在前台时，等 onResume 再进入主页
                if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                    tvSkip.text = string(R.string.label_skip_no_second)
                    toMainLogic(false)
                } else {
                    isResumeGoMain = true
                }
            }
        }
    }

    /**
     * Checks run in order: guideline first, then the safety-dialog route to registerDesign, and
     * then need_new_register, which chooses registerDesign without the tip flag or register with
     * it. Nothing opens while the agreement flag is cleared.
     */
    private fun registerClick(needRemoveDaddyTip: Boolean = false) {
        if (check.isSelected) {
            AnalysisHelper.logEvent("Welcome_Register_Touch")
            when {
                boolean(CommonR.bool.is_showing_guideline_first) -> {//引导页面
                    go("/main/guideline")

                }

                boolean(CommonR.bool.is_showing_safety_mm) -> {
                    if (SharedPreferenceUtil.get("KEY_SHOW_SAFETY_DIALOG", false)) {
                        go("/sign/registerDesign") {
                            withBoolean("key_remove_daddy_tip", needRemoveDaddyTip)
                        }
                    } else {
                        MMSafetyDialog(this@SplashActivity) {
                            SharedPreferenceUtil.put("KEY_SHOW_SAFETY_DIALOG", true)
                            go("/sign/registerDesign") {
                                withBoolean("key_remove_daddy_tip", needRemoveDaddyTip)
                            }
                        }.show()
                    }
                }
                else -> {
                    when {
                        boolean(CommonR.bool.need_new_register)-> {//比较固定的注册页
                            go("/sign/registerDesign")
                        }
                        else->{
                            go("/sign/register") {
                                withBoolean("key_remove_daddy_tip", needRemoveDaddyTip)
                            }
                        }
                    }

                }
            }
        } else {
            ToastUtils.textToast(string(CommonR.string.tips_agreement_is_requested))
        }
    }

    @Subscribe
    fun toRegister(event: ToRegisterEvent) {
    }

    /**
     * When the pattern lock feature is on and a pattern is saved, the lock page opens with
     * is_open_main set instead of main, and this activity is not finished by that call.
     * allowShowLockPage is set before either path.
     */
    internal fun toMainLogic(needDelay: Boolean) {
        if (boolean(CommonR.bool.app_has_pattern_lock)) {
            CommonApplication.StatisticActivityLifecycleCallback.allowShowLockPage = true
            if (LockPatternUtils(this).savedPatternExists()) {
                go("/setting/lock_pattern") {
                    withBoolean("is_open_main", true)
                }
            }else{
                goToMainPage(needDelay)
            }
        } else {
            goToMainPage(needDelay)
        }
    }

    /**
     * Posts the navigation through a LifecycleHandler, with a delay of 1000 ms when needDelay is
     * true and 0 otherwise. Each URL extra is added only when it is non-null. Transitions are
     * disabled, and the finish callback closes this activity.
     */
    private fun goToMainPage(
        needDelay: Boolean = true,
        openWebUrl: String? = null,
        openInAppUrl: String? = null
    ) {
        LifecycleHandler(this@SplashActivity).postDelayed({
            go("/main/mainTab", this@SplashActivity, { this@SplashActivity.finish() }) {
                openWebUrl?.let {
                    withString("OPEN_WEB_URL", it)
                }
                openInAppUrl?.let {
                    withString("OPEN_IN_APP_URL", it)
                }
                // 去掉转场动画
                withTransition(0, 0)
            }

        }, if (needDelay) 1000L else 0L)
    }

    /**
     * Builds the agreement text from four parts in order: the lead text, the service link, the
     * joining text and the privacy link. Each link opens the phone browser at a fixed host prefix
     * joined with a path string resource.
     */
    private fun initAgreement() {
        val color = color(CommonR.color.text_theme_protocol)
        agreement.buildSpannableString {
            addText(
                string(CommonR.string.tips_privacy_and_agreement),
                true
            )
            addText(
                string(CommonR.string.label_service_agreement),
                true
            ) {
                config(color, true, false, color) {
                    jumpPhoneBrowser(
                        this@SplashActivity,
                        "https://www.app-host.example/" + string(CommonR.string.serviceAgreement_url),
                        string(CommonR.string.label_service_agreement)
                    )
                }
            }
            addText(
                string(CommonR.string.tips_privacy_and_agreement_and),
                true
            )
            addText(
                string(CommonR.string.label_privacy_policy),
                true
            ) {
                config(color, true, false, color) {
                    jumpPhoneBrowser(
                        this@SplashActivity,
                        "https://www.app-host.example/" + string(CommonR.string.privacyPolicy_url),
                        string(CommonR.string.label_privacy_policy)
                    )
                }
            }
        }
    }

    /**
     * The Facebook button only logs a touch event. For logged-out users, visibility follows the
     * two login flags, and Google is always hidden on the new splash.
     */
    private fun initThirdPartyLogin() {
        llFb.click {
            AnalysisHelper.logEvent("Welcome_FB_login_Touch")
        }
        llGoogle.click {
            googleClick()
        }
        if (UserManager.getInstance().isLogin) {
            gpFb.gone()
            llGoogle.gone()
        } else {
            val showFb = boolean(CommonR.bool.need_facebook_login)
            val showGoogle = boolean(CommonR.bool.need_google_login)
            gpFb.visible(showFb)
            llGoogle.visible(showGoogle)
            val isMMNewSplash = boolean(CommonR.bool.mm_new_splash)

            if (isMMNewSplash) {
                llGoogle.gone()
            }
            // When only Facebook is shown, its end is pinned to login's end. When only Google is
            // shown, it starts at login's start with a 16 dp bottom margin, and login is placed
            // above it.
            if (showFb && !showGoogle && !isMMNewSplash) {
                (llFb.layoutParams as ConstraintLayout.LayoutParams).apply {
                    endToEnd = login.id
                    endToStart = ConstraintSet.UNSET
                }
            } else if (!showFb && showGoogle && !isMMNewSplash) {
                (llGoogle.layoutParams as ConstraintLayout.LayoutParams).apply {
                    startToStart = login.id
                    startToEnd = ConstraintSet.UNSET
                    bottomMargin = 16.dp2Px()
                }
                (login.layoutParams as ConstraintLayout.LayoutParams).apply {
                    bottomToTop = llGoogle.id
                }
            }
        }
    }


    /**
     * The touch is logged before the agreement check. Sign-in launches for a result with
     * REQUEST_CODE_GOOGLE, which onActivityResult handles.
     */
    private fun googleClick() {
        AnalysisHelper.logEvent("Welcome_Google_login_Touch")
        if (check.isSelected) {
            if (boolean(CommonR.bool.is_showing_safety_mm)) {
                if (SharedPreferenceUtil.get("KEY_SHOW_SAFETY_DIALOG", false)) {
                    go("/google/googleLogin", this, REQUEST_CODE_GOOGLE)
                } else {
                    MMSafetyDialog(this@SplashActivity) {
                        SharedPreferenceUtil.put("KEY_SHOW_SAFETY_DIALOG", true)
                        go("/google/googleLogin", this@SplashActivity, REQUEST_CODE_GOOGLE)
                    }.show()
                }
            } else {
                go("/google/googleLogin", this, REQUEST_CODE_GOOGLE)
            }
        } else {
            ToastUtils.textToast(string(CommonR.string.tips_agreement_is_requested))
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful result carries the uid, idToken and email extras.
        if (requestCode == REQUEST_CODE_GOOGLE && resultCode == CompGoogleLogin.GoogleLogin.RESULT_CODE_SUCCESS) {
            data?.also {
                // The extras may be null; loginWithGoogle ignores the call unless both uid and
                // idToken are non-empty.
                loginWithGoogle(it.getStringExtra("uid"), it.getStringExtra("idToken"), it.getStringExtra("email"))
            }
        }
    }

    /**
     * enable starts at 0 and is 1 only on the retry after the reactive dialog. On success the user
     * is stored and main opens. An invalid user goes to a register page carrying googleUId and
     * email while the agreement flag is selected. An inactive user gets the reactive dialog. Any
     * other error shows its message, and every error clears the user and logs Failed.
     */
    private fun loginWithGoogle(uid: String?, idToken: String?, email: String?, enable: Int = 0) {
        if (!TextUtils.isEmpty(uid) && !TextUtils.isEmpty(idToken)) {
            ApiService.getApi().loginWithGoogle(uid!!, idToken!!, enable)
                .compose(RxUtil.ioMain()).compose(withLoading()).subscribe(
                    HttpResultSubscriber<UserEntity>(
                        this@SplashActivity,
                        {
                            AnalysisHelper.logEvent("Login_Successful", mapOf("from" to "google"))
                            UserManager.getInstance().user = it
                            go("/main/mainTab", this@SplashActivity, { this@SplashActivity.finish() }) {
                                // 去掉转场动画
                                withTransition(0, 0)
                            }

                        },
                        {
                            UserManager.getInstance().user = null
                            val map = mapOf("from" to "google", "Error" to it.message.toString())
                            if (it.code == ErrorCode.ERROR_INVALID_USER.code) {
                                if (boolean(CommonR.bool.need_new_register)) {
                                    if (check.isSelected) {
                                        go("/sign/registerDesign") {
                                            withString("googleUId", uid)
                                            withString("email", email)
                                            withString("Key_Page_Open_From", "Google")
                                        }
                                    } else {
                                        ToastUtils.textToast(string(CommonR.string.tips_agreement_is_requested))
                                    }
                                } else if (check.isSelected) {
                                    go("/sign/register") {
                                        withString("googleUId", uid)
                                        withString("email", email)
                                        withString("Key_Page_Open_From", "Google")
                                    }
                                } else {
                                    ToastUtils.textToast(string(CommonR.string.tips_agreement_is_requested))
                                }
                            } else if (it.code == ErrorCode.ERROR_USER_INACTIVE.code) {
                                showReactiveDialog {
                                    loginWithGoogle(uid, idToken, email, 1)
                                }
                            } else {
                                ToastUtils.textToast(it.message)
                            }
                            AnalysisHelper.logEvent("Failed", map)

                        }
                    )
                )
        }
    }


    private fun showReactiveDialog(function: () -> Unit) {
        // The dialog receives the retry callback; confirming it runs loginWithGoogle again.
        val dialog = ReactiveDialog(function)
        dialog.show(supportFragmentManager)
        packageCodePath
    }

    /**
     * 未登录时记录打开时间，并重新安排新用户提醒任务。
     */
    private fun setNewUserOpenTips() {
        val original = SharedPreferenceUtil.get<Long>("key_first_open_time", 0L)
        // The stored value defaults to 0, so for a logged-out user the condition holds unless a
        // negative value was stored. The open time is then refreshed, and any existing new-user
        // work is cancelled before it is scheduled again, so only one job remains.
        if (original >= 0 && !UserManager.getInstance().isLogin) {
            SharedPreferenceUtil.put("key_first_open_time", System.currentTimeMillis())
            WorkManagerHelper.cancelNewUserWork(this)
            WorkManagerHelper.startNewUserOpenTips(this)
        }
    }

    private fun showBottomDialog() {
        // Email and Google entries are always added; phone and TikTok entries depend on their
        // flags. The Google entry relies on googleClick for its agreement check, while the others
        // check the flag directly.
        val builder = MaterialBottomDialog.Builder(this)
        builder.addItem(
            MaterialBottomDialog.Item(
                CommonR.drawable.icon_bottom_pop_email,
                string(CommonR.string.sign_in_with_email).uppercase()
            ) to {
                if (check.isSelected) {
                    AnalysisHelper.logEvent("Welcome_Email_Login_Touch")
                    go("/sign/login")
                } else {
                    ToastUtils.textToast(string(CommonR.string.tips_agreement_is_requested))
                }
            }
        ).addItem(
            MaterialBottomDialog.Item(
                CommonR.drawable.icon_bottom_pop_google,
                string(CommonR.string.sign_in_with_google).uppercase()
            ) to {
                googleClick()
            }
        )
        if (boolean(CommonR.bool.sign_in_with_phone)) {
            builder.addItem(
                MaterialBottomDialog.Item(
                    CommonR.drawable.icon_bottom_pop_phone,
                    string(CommonR.string.label_sign_in_with_phone).uppercase()
                ) to {
                    if (check.isSelected) {
                        AnalysisHelper.logEvent("Welcome_Email_Login_Touch")
                        go("/sign/loginWithPhone")
                    } else {
                        ToastUtils.textToast(string(CommonR.string.tips_agreement_is_requested))
                    }
                }
            )
        }
        if (boolean(CommonR.bool.sign_in_with_tiktok)) {
            builder.addItem(
                MaterialBottomDialog.Item(
                    CommonR.drawable.icon_tiktok_login,
                    string(CommonR.string.label_sign_in_with_tiktok).uppercase()
                ) to {
                    if (!check.isSelected) {
                        ToastUtils.textToast(string(CommonR.string.tips_agreement_is_requested))
                    }
                }
            )
        }
        builder.hideDivider()
            .cancelButton()
            .build()
            .show()
    }

    override fun onResume() {
        super.onResume()
        ActivityStackManager.getInstance().clearTask(this)
        // Performs the navigation deferred by the timer's onFinish, with the skip text set to its
        // final label.
        if (isResumeGoMain) {
            tvSkip.text = string(R.string.label_skip_no_second)
            toMainLogic(false)
        }
    }

    override fun onDestroy() {
        // Cancelling prevents onFinish from navigating after destruction; if the timer was never
        // used, this access creates it.
        timeCountDownTimer.cancel()
        super.onDestroy()
        EventBusHelper.unregister(this)
    }

    /**
     * 重写此方法使[getResources]返回的 [Resources.getConfiguration] 中的 fontScale 恒定为 1.0
     * 配置系统原生字体不生效
     */
    override fun getResources(): Resources {
        val res = super.getResources()
        val configuration = res.configuration
        // The configuration is updated on every call, so a system font scale is replaced with 1.0
        // before the resources are used.
        configuration.fontScale = 1.0F
        res.updateConfiguration(configuration, res.displayMetrics)
        return res
    }

    companion object {
        /**
         * Public key written to CacheManager when an ad is shown. The ad type constants match the
         * type field: 1 is an in-app page, 2 is a web page, and 0 has no click action.
         */
        const val KEY_HAS_SHOW_AD = "KEY_HAS_SHOW_AD"

        //广告的广告类型 1应用内页面 2网页 0 普通展示页面
        private const val AD_TYPE_IN_APP = 1
        private const val AD_TYPE_WEB_VIEW = 2
        private const val AD_TYPE_NULL = 0

        /**
         * Fallback ad duration in seconds, used when an ad has no positive countdown.
         */
        private const val AD_MAX_DURATION = 10
        private const val REQUEST_CODE_FB = 1000
        private const val REQUEST_CODE_GOOGLE = 1001
    }
}
