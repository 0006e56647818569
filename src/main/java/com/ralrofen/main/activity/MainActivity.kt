/*
 * Hosts the app's five main tabs in a ViewPager2 that cannot be swiped, driven by a bottom
 * navigation bar, and starts most post-login work: profile, payment, verification, badge and cache
 * requests. Tab changes flow through shared LiveData. Pushes, intents and ads write a route to
 * PageManger.mainPage and subPage, observeSelectedTab selects the matching bar item, and the bar's
 * listener moves the pager and republishes the route on MainTabClickNotification. Notification
 * payloads arrive through onCreate or onNewIntent and are routed by managerMessage. A few flags
 * (isFirstOpenPage, isInitPaymentPlan, isGoToRenewPage, isPPSADialogShow) carry state between
 * onResume and the asynchronous callbacks. initView must build the fragment list before the
 * adapter and the badges are used.
 */
package com.ralrofen.main.activity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.widget.ImageView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.alibaba.android.arouter.core.LogisticsCenter
import com.alibaba.android.arouter.launcher.ARouter
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.android.installreferrer.api.ReferrerDetails
import com.google.android.material.bottomnavigation.BottomNavigationItemView
import com.google.android.material.bottomnavigation.BottomNavigationMenuView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationBarItemView
import com.google.android.material.navigation.NavigationBarView
import com.google.gson.JsonSyntaxException
import com.ralrofen.common.CommonApplication
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.badgeview.QBadgeView
import com.ralrofen.common.data.BrowseLocationType
import com.ralrofen.common.data.SearchFilterManager
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.data.entity.ChristmasEventEntity
import com.ralrofen.common.data.entity.ConditionEntity
import com.ralrofen.common.data.entity.IntEntity
import com.ralrofen.common.data.entity.ListUserEntity
import com.ralrofen.common.data.entity.NotificationEntity
import com.ralrofen.common.data.entity.PopupStatusEntity
import com.ralrofen.common.data.entity.TodayWinkCount
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.data.entity.VersionUpgradeEntity
import com.ralrofen.common.data.entity.FilterEntity
import com.ralrofen.common.db.LocationDao
import com.ralrofen.common.db.LocationDatabase
import com.ralrofen.common.dialog.ChangeGenderDialog
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.dialog.GuideMobileDialog
import com.ralrofen.common.dialog.NewMatchListDialog
import com.ralrofen.common.dialog.PPSAUpdateBottomDialog
import com.ralrofen.common.dialog.RateTheProductDialog
import com.ralrofen.common.dialog.RateUsDialog
import com.ralrofen.common.dialog.SelectRelocationDialog
import com.ralrofen.common.dialog.UpgradeFailedTipDialog
import com.ralrofen.common.event.ForegroundEvent
import com.ralrofen.common.event.GoToRenewPageEvent
import com.ralrofen.common.event.LiveSupportRateEvent
import com.ralrofen.common.event.PPSADismissEvent
import com.ralrofen.common.event.PPSAInfoEvent
import com.ralrofen.common.event.PremiumExpireEvent
import com.ralrofen.common.event.UpdateBasicInfoSuccessEvent
import com.ralrofen.common.extend.showDialogFragment
import com.ralrofen.common.manager.AppCenterManager
import com.ralrofen.common.manager.AppMemberManager
import com.ralrofen.common.manager.AppStatusManager
import com.ralrofen.common.manager.BadgeManager
import com.ralrofen.common.manager.BoostManager
import com.ralrofen.common.manager.BottleBadgeManger
import com.ralrofen.common.manager.CompanionTypeManager
import com.ralrofen.common.manager.CustomLocationManager
import com.ralrofen.common.manager.CustomWinkManager
import com.ralrofen.common.manager.ForceVerifyManager
import com.ralrofen.common.manager.IcebreakerDataManager
import com.ralrofen.common.manager.ItemsCacheManager
import com.ralrofen.common.manager.MainTabClickNotification
import com.ralrofen.common.manager.MyTopicChatRoomsManager
import com.ralrofen.common.manager.OpenAppAdvertisementManager
import com.ralrofen.common.manager.PageManger
import com.ralrofen.common.manager.PaymentPlanManager
import com.ralrofen.common.manager.ServiceConfigManager
import com.ralrofen.common.manager.SpecialOfferManager
import com.ralrofen.common.manager.SuccessStoryManager
import com.ralrofen.common.manager.TeamChannelManager
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.notification.NotificationUtil
import com.ralrofen.common.notification.PushEnum
import com.ralrofen.common.router.go
import com.ralrofen.common.router.goUpgrade
import com.ralrofen.common.router.provider.AgoraVideoProvider
import com.ralrofen.common.router.provider.GoogleProvider
import com.ralrofen.common.router.provider.MessageProvider
import com.ralrofen.common.router.provider.VideoProvider
import com.ralrofen.common.util.DateUtils
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.common.util.StringUtils
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.util.WorkManagerHelper
import com.ralrofen.common.widget.CircleProgressView
import com.ralrofen.libs.ActivityStackManager
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.cache.CacheManager
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.dimen
import com.ralrofen.libs.extend.drawable
import com.ralrofen.libs.extend.hideInputWhenTouchOtherView
import com.ralrofen.libs.extend.int
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.toIntExt
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.AppUtil
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.Flog
import com.ralrofen.libs.utils.LifecycleHandler
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.main.R
import com.ralrofen.user.dialog.PaymentRenewDialog
import com.ralrofen.user.service.UploadPhotoService
import java.util.ArrayList
import java.util.HashMap
import java.util.LinkedHashMap
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Main container activity; Back shows an exit confirmation instead of finishing, and the activity
 * subscribes to EventBus from onCreate until onDestroy.
 */
class MainActivity : BaseActivity() {

    /**
     * Hands the bottom bar to the base class through this override.
     */
    override fun getBottomNavigation(): View = navigation

    override fun getLayoutId(): Int = R.layout.activity_main

    /**
     * Both views are resolved by id from the layout returned by getLayoutId.
     */
    private val navigation:BottomNavigationView by bind(this, R.id.navigation)
    private val viewPager:ViewPager2 by bind(this, R.id.viewPager)

    /**
     * List order is the tab order: index 0 to 4 is discover, app center, messages, contacts, me.
     * The index switch in observeBadge and the menu indexes in initBadge rely on this same order.
     */
    private val fragments = ArrayList<BaseFragment>()
    private lateinit var tabDiscover: BaseFragment
    private lateinit var tabAppCenter: BaseFragment
    private lateinit var tabMessages: BaseFragment
    private lateinit var tabContacts: BaseFragment
    private lateinit var tabMe: BaseFragment

    /**
     * Progress ring inside the fifth bar item. It stays null if initMeBoostTimeView could not find
     * it, which is why every use is null-safe.
     */
    private var meBoostTime: CircleProgressView? = null

    /**
     * One badge per bar item, created in initBadge; observeBadge must run after initBadge or these
     * lateinit fields throw on first access.
     */
    private lateinit var discoverBadge: QBadgeView
    private lateinit var appCenterBadge: QBadgeView
    private lateinit var messageBadge: QBadgeView
    private lateinit var contactBadge: QBadgeView
    private lateinit var meBadge: QBadgeView

    /**
     * True until the first profile refresh started from onResume answers. It limits the renew
     * dialog to that first refresh and holds back initPaymentPlan in onResume until then.
     */
    private var isFirstOpenPage = true

    override fun onResume() {
        super.onResume()
        navigation.visible()
        // The profile is refreshed on the first resume and again on returning from the store
        // subscription page, which sets isGoToRenewPage through GoToRenewPageEvent.
        if (isGoToRenewPage || isFirstOpenPage){
            if (isGoToRenewPage) {
                isGoToRenewPage = false
            }
            UserManager.instance.requestProfileInfo(null, false) {
                val remainingDay = UserManager.instance.user?.remainingDay ?: 0
                val isGold = UserManager.instance.user?.isGold
                val hasAutoRenew = UserManager.instance.user?.autoRenew == 1
                // The renew prompt needs all of: first open, gold, no auto-renew and at most 7
                // days left. For example remainingDay 5 with autoRenew 0 shows it, while autoRenew
                // 1 does not. A missing user gives remainingDay 0 but a null isGold, so no dialog
                // appears.
                if (isFirstOpenPage && isGold != null && isGold && !hasAutoRenew && remainingDay <= 7) {
                    showRenewDialog()
                }
                // Cleared inside the callback, so the payment plan check below only runs on a
                // later resume after the profile request has answered.
                isFirstOpenPage = false
            }
        }
        // Retries the payment plan fetch while isInitPaymentPlan is false. initPaymentPlan's
        // callback sets that flag and resets it on the paths that showed nothing.
        if (!isInitPaymentPlan && !isFirstOpenPage) {
            isFromRegister = false
            initPaymentPlan()
        }
        // Runs on every resume; the method itself returns early while its dialog is up.
        requestProfileInfo()
    }

    /**
     * The dialog's action opens the store subscription page through goToRenewPayment.
     */
    private fun showRenewDialog() {
        PaymentRenewDialog(this) {
            goToRenewPayment()
        }.show()
    }

    /**
     * Opens the subscription URL from resources with a plain VIEW intent. It then posts
     * GoToRenewPageEvent, which this activity's own subscriber turns into isGoToRenewPage so the
     * next onResume refreshes the profile.
     */
    private fun goToRenewPayment() {
        val viewIntent = Intent("android.intent.action.VIEW",
        Uri.parse(string(com.ralrofen.common.R.string.label_play_store_subscription_url)))
        startActivity(viewIntent)
        EventBusHelper.post(GoToRenewPageEvent())
    }

    /**
     * True while the PPSA update dialog is shown. It is set after showing and cleared by the
     * dialog's dismiss callback, which keeps repeated resumes from stacking a second dialog.
     */
    private var isPPSADialogShow = false
    /**
     * Despite its name, this fetches the latest PPSA info and compares its id with the one the
     * user agreed to.
     */
    private fun requestProfileInfo() {
        if (isPPSADialogShow) {
            return
        }
        // With no logged-in user id the request is skipped entirely.
        if (UserManager.instance.user?.userId.isNullOrEmpty()) {
            return
        }
        ApiService.api.getPPSAInfo()
            .compose(RxUtil.ioMain())
            .subscribe(
                HttpResultSubscriber<PPSAInfoEvent>(null, onSuccess = {
                    if ( UserManager.instance.user != null
                        && UserManager.instance.user?.agreedPpsaID != null
                    ) {
                        // The stored agreed id is converted with toIntExt before comparing. For
                        // example, agreed 3 and server id 4 shows the dialog; agreed 4 or more
                        // posts PPSADismissEvent(false, false) instead.
                        if (UserManager.instance.user?.agreedPpsaID.toIntExt() < it.id) {
                            val dialog = PPSAUpdateBottomDialog()
                            dialog.ppsaInfoEvent = it
                            dialog.disMissCallback = {
                                isPPSADialogShow = false
                            }
                            // Shown from the main thread, since RxUtil.ioMain delivers the result
                            // there.
                            this@MainActivity.showDialogFragment(dialog)
                            isPPSADialogShow = true
                        } else {
                            EventBusHelper.post(PPSADismissEvent(false, false))
                        }
                    }
                })
            )
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        //如果不setIntent，Intent intent = getIntent()来的就是最初的值
        setIntent(intent)
        // A notification tapped while this activity already exists arrives here instead of
        // onCreate and is routed the same way.
        managerMessage(intent)
    }

    /**
     * Turns a notification payload into navigation. The intent's "extra" entry is a map holding a
     * "type" and an inner JSON string, also under "extra". Each push type picks a tab route, a sub
     * page and an optional block to run. The block runs before the tab and page are published.
     */
    private fun managerMessage(intent: Intent?) {
        val extras = intent?.extras ?: return
        // Without an "extra" entry nothing happens; the cast below requires it to be a HashMap.
        val extra = extras.getSerializable("extra") ?: return
        // isOnline only decides whether the In_App_Push analytics events are logged for message,
        // view and like pushes.
        val isOnline = intent.extras!!.getBoolean("isOnline", false)
        val hashMap = extra  as HashMap<*, *>
        if (hashMap.isEmpty()){
            return
        }
        Flog.e("onReceive", hashMap.toString())
        // A payload without a type string ends handling silently.
        val type = hashMap["type"] as String? ?: return
        val extraStr = hashMap["extra"] as String?

        val data = try {
            JsonUtil.fromJson(extraStr,
                HashMap::class.java)
        } catch (e: JsonSyntaxException) {
            null
        }
        var userId = ""
        var tab = ""
        var page = ""
        var timelineId = ""
        var room = ""
        var userName = ""
        // Keys missing from a parsed map become the text "null", because toString is called on the
        // nullable map value.
        if (data != null && data.isNotEmpty()) {
            userId = data["userId"].toString()
            timelineId = data["timelineId"].toString()
            room = data["roomId"].toString()
            userName = StringUtils.deleteSugar(data["userName"].toString())
        }
        // Default no-op; only the types that assign a block get extra navigation.
        var block:() -> Unit = { }
        when (type) {
            PushEnum.Message.pushType -> {
                tab = "/message/messageTab"
                page = "/message/conversation"
                block = {
                    goChat(userId, room, userName)
                    NotificationUtil.cancelGroupNotification(userId)
                }
                if (isOnline) {
                    AnalysisHelper.logEvent("In_App_Push_Message_Click")
                }
            }
            // These types open the same conversation as a plain message, but log no analytics.
            PushEnum.Image.pushType,
            PushEnum.Match.pushType,
            PushEnum.Wink.pushType,
            PushEnum.RequestPhoto.pushType,
            PushEnum.AcceptPhoto.pushType,
            PushEnum.SharePhoto.pushType,
            PushEnum.NewPhotoUploadRequest.pushType,
            PushEnum.WeeklyProfileInsights.pushType,
            PushEnum.ProfileTips.pushType -> {
                tab = "/message/messageTab"
                page = "/message/conversation"
                block = {
                    goChat(userId, room, userName)
                    NotificationUtil.cancelGroupNotification(userId)
                }
            }
            // Team channel verify and complete pushes select the Me tab and open their page on top
            // of it.
            PushEnum.TeamChannelVerify.pushType -> {
                AnalysisHelper.logEvent("Push_ProfileTips_Click", mapOf(
                    "pushType" to PushEnum.TeamChannelVerify.pushType))
                tab = "/user/meTab"
                block = {
                    go("/user/verifications")
                }
            }
            PushEnum.TeamChannelComplete.pushType -> {
                AnalysisHelper.logEvent("Push_ProfileTips_Click", mapOf(
                    "pushType" to PushEnum.TeamChannelComplete.pushType))
                tab = "/user/meTab"
                block = {
                    go("/user/editProfile")
                }
            }
            // The inactive reminders only log an event. Tab and page stay empty, and
            // observeSelectedTab matches no route for an empty string, so no tab changes.
            PushEnum.TeamChannelInactiveShort.pushType -> {
                AnalysisHelper.logEvent("Push_ProfileTips_Click", mapOf(
                    "pushType" to PushEnum.TeamChannelInactiveShort.pushType))
            }
            PushEnum.TeamChannelInactiveLong.pushType -> {
                AnalysisHelper.logEvent("Push_ProfileTips_Click", mapOf(
                    "pushType" to PushEnum.TeamChannelInactiveLong.pushType))
            }
            // View and Like pushes switch to the contacts tab and name its sub page; no block
            // runs.
            PushEnum.View.pushType -> {
                tab = "/contact/contactTab"
                page = "/contact/viewedMeTab"
                if (isOnline) {
                    AnalysisHelper.logEvent("In_App_Push_Android_Viewed_Click")
                }
            }
            PushEnum.Like.pushType -> {
                tab = "/contact/contactTab"
                page = "/contact/likesMeTab"
                if (isOnline) {
                    AnalysisHelper.logEvent("In_App_Push_Android_Liked_Click")
                }
            }
            // Timeline likes and comments only open the moment detail for timelineId; tab and page
            // stay empty.
            PushEnum.LikeTimeline.pushType,
            PushEnum.CommentTimeline.pushType -> {
                block = {
                    go("/moment/momentDetail") {
                        withString("key_moment_id", timelineId)
                    }
                }
            }
            PushEnum.ProfileComment.pushType -> {
                block = {
                    go("/user/profileComment")
                }
            }
            // Blog pushes all land on the blog list under the app center tab; they differ only in
            // the analytics event they log.
            PushEnum.BlogComment.pushType -> {
                tab = "/tabAppCenter/appCenter"
                page = "/blog/list"
                AnalysisHelper.logEvent("Push_Blog_Comment_Click", mapOf(
                    "pushType" to PushEnum.BlogComment.pushType))
            }
            PushEnum.BlogFollow.pushType -> {
                tab = "/tabAppCenter/appCenter"
                page = "/blog/list"
            }
            PushEnum.BlogCommentReply.pushType-> {
                tab = "/tabAppCenter/appCenter"
                page = "/blog/list"
                AnalysisHelper.logEvent("Push_Blog_Reply_Click", mapOf(
                    "pushType" to PushEnum.BlogCommentReply.pushType))
            }
            PushEnum.LikeBlog.pushType-> {
                tab = "/tabAppCenter/appCenter"
                page = "/blog/list"
                AnalysisHelper.logEvent("Push_Blog_Like_Click", mapOf(
                    "pushType" to PushEnum.LikeBlog.pushType))
            }
            // Gold users open the authority page and the remaining days are bucketed for
            // analytics. Non-gold users open the non-gold authority page with the gold section
            // requested. Nothing happens when no user is loaded.
            PushEnum.GracePeriodBegins.pushType,
            PushEnum.OnHoldBegins.pushType,
            PushEnum.ExpiringDate.pushType-> {
                block = {
                    with(UserManager.instance.user) {
                        if (this == null) {
                            return@with
                        }
                        if (this.isGold) {
                            go("/user/authority")
                            // expiredDate is scaled by 1000 before the current millisecond time is
                            // subtracted, and the integer division truncates. For example, 2.5
                            // days left gives 2, reported as "3DAY". A result of 0 is raised to 1,
                            // and negative results still fall in the "1DAY" bucket.
                            val goldLeftDay = (this.expiredDate * 1000 - System.currentTimeMillis()).div(DateUtils.ONE_DAY_TIME).let {
                                if (it == 0L) { 1L } else { it }
                            }
                            AnalysisHelper.logEvent("Expiring_Push_Message_Click", mapOf("type" to getPaymentLeftDay(goldLeftDay)))
                        } else {
                            go("/user/AuthorityForNotGold") {
                                withBoolean("SHOW_GOLD_PARAM", true)
                                withString("key_open_from", "Expiring_Push_Message")
                            }
                        }
                    }
                }
            }
            // Expiry and promotion pushes for non-premium users all open the upgrade flow.
            PushEnum.AlreadyExpiredFirst.pushType,
            PushEnum.DiscountOffPromotionSecond.pushType,
            PushEnum.GuideForNeverPremium.pushType-> {
                block = {
                    goUpgrade()
                }
            }
            PushEnum.UserNoRegister.pushType -> {
            }
            // Live support and drift bottle pushes navigate immediately instead of through block;
            // live support only navigates when its build flag is on.
            PushEnum.LiveSupportMessage.pushType -> {
                gotoLiveSupport()
            }
            PushEnum.DriftBottle.pushType -> {
                go("/tabAppCenter/draftBottle")
            }
            PushEnum.TeamChannel.pushType -> {
                AnalysisHelper.logEvent("Push_ProfileTips_Click")
            }
        }
        // Runs the chosen block first, then publishes tab and page. goChat sets the same message
        // routes itself, so the two agree.
        block.invoke()
        PageManger.instance.mainPage.value = tab
        PageManger.instance.subPage.value = page
    }

    /**
     * Buckets the remaining days: up to 1 is "1DAY", 2 to 3 is "3DAY", 4 to 7 is "7DAY", and
     * anything longer gives an empty string.
     */
    private fun getPaymentLeftDay(goldLeftDay: Long): String {
        return when {
            goldLeftDay <= 1 -> "1DAY"
            goldLeftDay <= 3 -> "3DAY"
            goldLeftDay <= 7 -> "7DAY"
            else -> ""
        }
    }

    /**
     * Opens the chat for the pushed user unless that chat is already in front. It also publishes
     * the message tab routes so the main screen underneath shows conversations.
     */
    private fun goChat(userId: String, roomId: String, userName: String) {
        PageManger.instance.mainPage.value = "/message/messageTab"
        PageManger.instance.subPage.value = "/message/conversation"
        val currentActivity = ActivityStackManager.instance.currentActivity()
        val postcard = ARouter.getInstance().build("/message/messageChat")
        // LogisticsCenter.completion fills the postcard's destination class without navigating, so
        // the front activity's class can be compared against the chat screen.
        LogisticsCenter.completion(postcard)
        val destination = postcard.destination
        if (currentActivity != null) {
            if (currentActivity.localClassName == destination.name) {
                // The open chat's user is read back from the same extra key this method writes
                // below, with "{}" as the fallback when it is absent.
                val value = currentActivity.intent.extras?.getString("chat_user_item_data_key", "{}")
                val listUserEntity = JsonUtil.fromJson(value,
                    ListUserEntity::class.java)
                if (listUserEntity?.userId == userId) {
                    // 消息和前台的联系人id相同，则直接不做处理
                    return
                } else {
                    // 消息和前台的联系人id不相同，则关闭前台
                    currentActivity.finish()
                }
            }
        }


        // Builds the chat argument from the push data; it is serialized to JSON under the key the
        // check above reads.
        val listUserEntity = ListUserEntity(
            userId = userId,
            roomId = roomId,
            username = userName
        )
        go("/message/messageChat") {
            withString("chat_user_item_data_key", JsonUtil.toJson(listUserEntity))
            withString("chat_user_open_from", "Offline_Push")
        }
    }


    /**
     * Order matters here. The intent flags are read before initFragment because the Me tab
     * receives isFromRegister as an argument, and the fragment list must be filled before the
     * adapter and offscreenPageLimit read its size.
     */
    override fun initView() {
        isFromRegister = intent.getBooleanExtra("key_from_register", false)
        isFromLogin = intent.getBooleanExtra("OPEN_FROM_LOGIN", false)
        initFragment()
        // 需要手机验证的新注册用户验证手机
        needVerify()
        getIdentifyKey()

        // Photos passed in at launch are uploaded once the window first gains focus; see
        // updatePhoto.
        photos = intent.getStringExtra("PublicPhoto")

        viewPager.adapter = TabPagerAdapter()

        // Swiping is off and all five pages are kept alive, so pages only change through the bar
        // or the PageManger routes.
        viewPager.isUserInputEnabled = false
        viewPager.offscreenPageLimit = fragments.size

        // A null tint list shows the icons' own colours instead of a tint.
        navigation.itemIconTintList = null
        // Forces every label to show and stops items from shifting.
        disableShiftMode(navigation)

        // Each selection first resets isConversationTab, then switches the page without animation
        // and announces the tab route. Only the messages tab sets isConversationTab back to true.
        // Unknown ids return false, so that item is not shown as selected.
        navigation.setOnItemSelectedListener {
            PageManger.instance.isConversationTab.value = false
            when (it.itemId) {
                com.ralrofen.common.R.id.navigation_spark -> {
                    viewPager.setCurrentItem(fragments.indexOf(tabDiscover), false)
                    MainTabClickNotification.instance.mainPage.value = "/discover/tabDiscover"
                }
                com.ralrofen.common.R.id.navigation_app_center -> {
                    viewPager.setCurrentItem(fragments.indexOf(tabAppCenter), false)
                    MainTabClickNotification.instance.mainPage.value = "/tabAppCenter/appCenter"
                }
                com.ralrofen.common.R.id.navigation_message -> {
                    viewPager.setCurrentItem(fragments.indexOf(tabMessages), false)
                    MainTabClickNotification.instance.mainPage.value = "/message/messageTab"
                    PageManger.instance.isConversationTab.value = true
                }
                com.ralrofen.common.R.id.navigation_contacts -> {
                    viewPager.setCurrentItem(fragments.indexOf(tabContacts), false)
                    MainTabClickNotification.instance.mainPage.value = "/contact/contactTab"
                }
                com.ralrofen.common.R.id.navigation_profile -> {
                    viewPager.setCurrentItem(fragments.indexOf(tabMe), false)
                    MainTabClickNotification.instance.mainPage.value = "/user/meTab"
                }
                else -> return@setOnItemSelectedListener false
            }
            return@setOnItemSelectedListener true
        }

        // Disables the long press on every bar item.
        clearToast()
        initMeBoostTimeView()

        initBadge()
        ServiceConfigManager.instance.requestConfig(this)
        goToVerifyEmail()

        // Cache warm-ups and the festival and version checks are posted 5000 ms later through
        // LifecycleHandler, so they do not compete with the first screen.
        LifecycleHandler(this).postDelayed({
            ItemsCacheManager.instance.requestWink(this@MainActivity)
            MessageProvider.instance.service?.preLoadChatTheme(this)
            MessageProvider.instance.service?.getAnonymousName()
            MessageProvider.instance.service?.getTenorCategories()
            IcebreakerDataManager.instance.getIceBreakingWording(this)
            ItemsCacheManager.instance.requestReportItems(this)
            ItemsCacheManager.instance.requestReportPhotoItems(this)
            ItemsCacheManager.instance.requestReplaceWord(this)
            ItemsCacheManager.instance.requestBlockReasons(this)
            TypeConfig.instance.updateTypeConfig()
            if (boolean(com.ralrofen.common.R.bool.app_has_blog)) {
                TypeConfig.instance.updateBlogTags()
            }
            checkFestivalDay()
            checkAppVersion()
        }, 5000)


        // 获取badge数据
        observeBadge()
        // Requests run in sequence: notifications, then new badges, then new matches.
        // getNotifications calls on even after an error, so the chain still continues.
        getNotifications {
            BadgeManager.instance.requestNewBadges {
                getNewMatchList()
            }
        }

        if (UserManager.instance.user?.isShowBoost() == true) {
            initBoost()
        }

        // When the build asks for relocation and the user's relocationPreference is still 0, the
        // chosen type is sent as a profile update.
        if (boolean(com.ralrofen.common.R.bool.need_relocate)) {
            UserManager.instance.user?.let {
                if (it.relocationPreference == 0L) {
                    SelectRelocationDialog(this){ type ->
                        val map = LinkedHashMap<String, String>()
                        map["user[relocationPreference]"] = type.toString()
                        updateProfile(map)
                    }.show()
                }
            }
        }

        initAppStatus()

        initVideoCalling()

        initWinkCount()

        cancelNewUserTips()

        initForceVerifyObserve()

        initSuccessStory()

        if (boolean(com.ralrofen.common.R.bool.new_live_support)) {
        }

        initCompanionType()

        // Starts loading the team channel info.
        TeamChannelManager.instance.requestTeamChannelInfo(this)
        if (boolean(com.ralrofen.common.R.bool.app_has_special_offer)) {
            SpecialOfferManager.instance.requestSpecialOff {

            }
        }
        // Only builds with this gender flag check whether the change-gender popup should show.
        if (boolean(com.ralrofen.common.R.bool.is_bc_genders)) {
            getChangeGenderStatus()
        }
    }

    /**
     * Runs only when no identify key is stored: cookies are cleared, a key is requested, and its
     * "key" value is saved. Errors are ignored, so the stored value stays empty and the next
     * launch asks again.
     */
    private fun getIdentifyKey() {
        val key = SharedPreferenceUtil.get("key_identify_key_(user_id)", "")
        if (key == "") {
            CookieManager.getInstance().removeAllCookies { }
            ApiService.api.getIdentifyKey()
                .compose(RxUtil.ioMain())
                .subscribe(HttpResultSubscriber<Map<String, Any?>>(
                    onSuccess = {
                        SharedPreferenceUtil.put("key_identify_key_(user_id)", (it as Map<*, *>)["key"])
                    },
                    onError = {
                    }))
        }
    }

    /**
     * Fetches the first page of notifications but ignores the result; it only orders the callback,
     * which runs on success and on error alike.
     */
    private fun getNotifications(success: () -> Unit) {
        ApiService.api
            .getNotificationList(1)
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(
                onSuccess = {
                    success.invoke()
                },
                onError = {
                    success.invoke()
                }))
    }


    /**
     * Both are read from the launch intent in onCreate and acted on once by dealWithOpenAd.
     */
    private var openWebUrl: String? = null
    private var openInAppUrl: String? = null
    /**
     * Set from the launch intent in initView; onResume clears it before retrying the payment plan.
     */
    private var isFromRegister  = false
    private var photos: String? = null
    private var isFromLogin  = false

    /**
     * Both URLs may be set. The web URL opens first in an external viewer, then the in-app key
     * either opens a page or publishes a tab and sub page. Unknown keys and null values do
     * nothing.
     */
    private fun dealWithOpenAd() {
        openWebUrl?.let {
            val viewIntent = Intent("android.intent.action.VIEW",
                Uri.parse(it))
            startActivity(viewIntent)
        }
        openInAppUrl?.let {
            when (it) {
                "app_center" -> {
                    go("/setting/app_center")
                }
                "blog", "timeline" -> {
                    // Blog and timeline keys lead nowhere in builds without a blog.
                    if (boolean(com.ralrofen.common.R.bool.app_has_blog)) {
                        PageManger.instance.mainPage.value = "/tabAppCenter/appCenter"
                        PageManger.instance.subPage.value = "/blog/list"
                    }
                }
                "ladies_only_chatroom" -> {

                }
                "chatroom" -> {
                    PageManger.instance.mainPage.value = "/message/messageTab"
                    PageManger.instance.subPage.value = "/message/chat_room_common"
                }
                "topic_chatroom" -> {
                    PageManger.instance.mainPage.value = "/message/messageTab"
                    PageManger.instance.subPage.value = "/common/chat_topic_room_list"
                }
                "anonymous_chatroom" -> {
                    PageManger.instance.mainPage.value = "/message/messageTab"
                    PageManger.instance.subPage.value = "/message/chat_room_anonymous"
                }
                "dating_gallery" -> {
                    go("/tabAppCenter/dating_gallery")
                }
                "video" -> {
                    PageManger.instance.mainPage.value = "/tabAppCenter/appCenter"
                    PageManger.instance.subPage.value = "/moment/video"
                }
            }
        }
    }

    /**
     * With the build's phone check on, an account younger than 365 days is sent to phone
     * verification if its phone is not verified and no debug marker is stored. For example, an
     * account created 100 days ago with phoneVerified 0 goes there. Every other case goes to
     * handleUserVerifyLogic. The !! calls need a loaded user whenever the flag is on.
     */
    private fun needVerify() {
        if (boolean(com.ralrofen.common.R.bool.register_need_verify_phone)) {
            val createTime = UserManager.instance.user!!.created
            val currentTime = System.currentTimeMillis() / 1000
            // 判断测试的账号是否测试过需要验证手机的弹窗
            val needVerifyPhone =
                SharedPreferenceUtil.get("needVerifyPhone_debug${UserManager.instance.user?.userId}", 0)

            // created is in seconds, matching currentTime; 60 * 60 * 24 * 365 is 31,536,000
            // seconds.
            if (currentTime - createTime <= 60 * 60 * 24 * 365 && needVerifyPhone == 0 && UserManager.instance.user!!.phoneVerified != 1) {
                go("/verify/phone") {
                    withBoolean("is_register", false)
                }
            } else{
                handleUserVerifyLogic()
            }
        }else{
            handleUserVerifyLogic()
        }
    }

    /**
     * Publishes the user's mandatoryVerificationFlag to ForceVerifyManager. initView sets it
     * before initForceVerifyObserve registers, so the observer receives it as its first value and
     * skips the dialog.
     */
    private fun handleUserVerifyLogic() {
        if (UserManager.instance.user?.mandatoryVerificationFlag == 1 && ForceVerifyManager.instance.needForceVerifyStepCount > 0) {
            ForceVerifyManager.instance.mandatoryVerificationFlag.value = UserManager.instance.user?.mandatoryVerificationFlag
        } else {
            ForceVerifyManager.instance.mandatoryVerificationFlag.value = UserManager.instance.user?.mandatoryVerificationFlag
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            // Uploads any launch photos once focus is gained.
            updatePhoto()
        }
    }

    /**
     * Loads the saved discover filter from one of two endpoints, chosen by a build flag, and
     * derives its location type. Coordinates that are both non-zero mean the current location;
     * otherwise any country or state means a region; otherwise anywhere. For example, longitude
     * 0.0 with latitude 10.0 is not treated as a current location.
     */
    private fun initDiscoverFilter() {
        val dao = LocationDatabase.instance.locationDao()
        val filterEntity = if (boolean(com.ralrofen.common.R.bool.search_use_new_api)){
            ApiService.api.newGetDiscoverFilter()
        } else {
            ApiService.api.getDiscoverFilter()
        }
        filterEntity
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber<ConditionEntity>(onSuccess = {
                SearchFilterManager.instance.searchFilterEntity = it.searchCondition.apply {
                    this.locationType = when {
                        (longitude != 0.0 && latitude != 0.0) -> BrowseLocationType.CURRENT_LOCATION
                        country.isNotEmpty() || state.isNotEmpty() -> BrowseLocationType.REGION
                        else -> BrowseLocationType.ANYWHERE
                    }
                    // Region names are resolved to database ids before the callback returns, using
                    // runBlocking on the suspending DAO call.
                    if (country.isNotEmpty() || state.isNotEmpty()) {
                        runBlocking {
                            dao.locationDaoBlock(this@apply)
                        }
                    }
                }
            }))
    }

    /**
     * Starts the upload service with type 1 and then blanks photos, so later focus changes find
     * nothing to send.
     */
    private fun updatePhoto() {
        if (!photos.isNullOrEmpty()) {
            val intent = Intent(this, UploadPhotoService::class.java)
            intent.putExtra("photoList", photos)
            intent.putExtra("type", 1)
            startService(intent)
        }
        photos = ""
    }

    private fun initSuccessStory() {
        SuccessStoryManager.instance.requestSuccessStory(this)
    }

    /**
     * Lets initForceVerifyObserve skip the value LiveData replays at registration.
     */
    private var initForceVerify = true
    private fun initForceVerifyObserve() {
        // The first emission comes from the value handleUserVerifyLogic set during initView; only
        // later changes open the dialog or guideline.
        ForceVerifyManager.instance.mandatoryVerificationFlag.observe(this) {
            if (initForceVerify) {
                // 页面初始化的时候不弹框
                initForceVerify = false
                return@observe
            }
            ForceVerifyManager.instance.showVerifyDialogOrGuideline(this)
        }

        // Each completed step shows the next dialog or guideline while the flag is 1 and steps
        // remain.
        ForceVerifyManager.instance.forceVerifyCompleteStep.observe(this){
            if (ForceVerifyManager.instance.mandatoryVerificationFlag.value == 1
                && ForceVerifyManager.instance.needForceVerifyStepCount > 0) {
                ForceVerifyManager.instance.showVerifyDialogOrGuideline(this)
            }
        }
    }

    /**
     * Has three outcomes. A disabled app shows the upgrade-failed tip at most once per cache
     * lifetime, and a down app shows the mobile guide. Only otherwise do payment plans, member
     * info and the half-price listener start, so payment setup always waits for the app status.
     */
    private fun initAppStatus() {
        AppStatusManager.instance.requestAppStatus(this){
            if (it.disableStatus == 1) {
                if (CacheManager.instance.get(KEY_SHOW_UPGRADE_FAILED_TIP) == null ||
                    CacheManager.instance.get(KEY_SHOW_UPGRADE_FAILED_TIP) == false) {
                    UpgradeFailedTipDialog(this).show()
                    // The stored marker's lifetime argument is 24 * 60 * 60, which is 86,400.
                    CacheManager.instance.put(KEY_SHOW_UPGRADE_FAILED_TIP, true, 24 * 60 * 60)
                }
            }else if(it.downStatus == 1) {
                GuideMobileDialog(this).show()
            }else{
                initPaymentPlan()
                initAppMember()
                registerOpenPaymentPageListener()
            }
        }
    }

    /**
     * When the open-payment counter reaches exactly 2, the half-price page opens and payment plans
     * are requested again after it.
     */
    private fun registerOpenPaymentPageListener() {
        PaymentPlanManager.instance.openPaymentCountLiveData.observe(this){
            if (it != null && it == 2) {
                PaymentPlanManager.instance.openHalfPriceActivityBySelf(this) {
                    initPaymentPlan()
                }
            }
        }
    }

    private fun initVideoCalling() {
        if (boolean(com.ralrofen.common.R.bool.need_video_chat) && boolean(com.ralrofen.common.R.bool.use_agora_video_chat)) {
            initAgoraCalling()
        }
    }

    private fun initAgoraCalling() {
        if (boolean(com.ralrofen.common.R.bool.need_video_chat)) {
            // The engine is only set up when a user id is loaded.
            UserManager.instance.user?.userId?.let {
                AgoraVideoProvider.instance.service?.initTRTC()
            }
        }
    }

    /**
     * Only for builds that require verified actions. It stores today's winkedCnt; errors leave the
     * previously stored value.
     */
    private fun initWinkCount() {
        if (!boolean(com.ralrofen.common.R.bool.must_verify_action)) {
            return
        }
        ApiService.api.getWinkCountToday()
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(
                owner = this,
                onSuccess = {
                    SharedPreferenceUtil.put("KEY_WINK_COUnT_TODAY", it.winkedCnt)
                },
                onError = {
            }))
    }

    /**
     * The ring prefers gift boost time over normal boost time, each with its own maximum from
     * resources, and hides when neither is positive.
     */
    private fun initBoost() {
        BoostManager.instance.requestBoostInfo(this) {
        }
        BoostManager.instance.boostLiveData.observe(this, {
            if (it.giftBoostsRemainTime > 0) {
                meBoostTime?.setCurrentProgress(it.giftBoostsRemainTime)
                meBoostTime?.setMaxProgress(int(com.ralrofen.common.R.integer.gift_boost_max_time))
                meBoostTime?.visible()
            } else if (it.normalBoostsRemainTime > 0) {
                meBoostTime?.setCurrentProgress(it.normalBoostsRemainTime)
                meBoostTime?.setMaxProgress(int(com.ralrofen.common.R.integer.normal_boost_max_time))
                meBoostTime?.visible()
            } else {
                meBoostTime?.gone()
            }
        })
    }

    /**
     * Set once a plan response arrives, and reset on the paths that showed nothing so onResume can
     * try again.
     */
    private var isInitPaymentPlan = false
    /**
     * Decides whether launch should show a paywall. If no half-price promo with a guide is
     * pending, or it was already bought, a non-gold user may get the splash paywall. Otherwise the
     * half-price page opens.
     */
    private fun initPaymentPlan() {
        PaymentPlanManager.instance.requestPaymentPlanInfo(this){ planEntity, monthlyProduct->
            isInitPaymentPlan = true
            if (!PaymentPlanManager.instance.isHalfPricePromoing() || planEntity.promo.showGuide != 1 ||
                    PaymentPlanManager.instance.hasBuyHalfPrice()) {
                if (boolean(com.ralrofen.common.R.bool.app_need_open_app_go_payment) && ForceVerifyManager.instance.needForceVerifyStepCount <= 0) {
                    if (UserManager.instance.user != null
                        && UserManager.instance.user?.isGold == false
                        && !SharedPreferenceUtil.getWithSaveTime("KEY_OPEN_APP_SHOW_PAYMENT_TIME_CACHE", false)) {
                        if (monthlyProduct.isNotEmpty()) {
                            if (UserManager.instance.user?.mandatoryVerificationFlag == 1
                                && (UserManager.instance.user?.mandatoryVerificationFlag != 1
                                        || ForceVerifyManager.instance.needForceVerifyStepCount > 0)) {
                                isInitPaymentPlan = false
                                return@requestPaymentPlanInfo
                            }
                            if (boolean(com.ralrofen.common.R.bool.need_verify_phone) && (UserManager.instance.user?.needVerifyPhone == 1 ||
                                        !boolean(com.ralrofen.common.R.bool.need_splash_pay_wall))) {
                                return@requestPaymentPlanInfo
                            }
                            // Only opens when this activity is on top; otherwise the flag is reset
                            // so a later resume retries.
                            if (ActivityStackManager.instance.currentActivity() is MainActivity) {
                                // The paywall is shown once per cache window: 259200000 ms is 72
                                // hours, or 3 days.
                                SharedPreferenceUtil.putWithSaveTime(
                                    "KEY_OPEN_APP_SHOW_PAYMENT_TIME_CACHE", true, 259200000L)
                                go("/payment/SplashPaywallActivity")
                            }else{
                                isInitPaymentPlan = false
                            }
                        }
                    }
                }
            }else{
                go("/payment/halfPricePaymentActivity") {
                    withString("PAYMENT_OPEN_FROM", "App_Login in_Show")
                }
            }
        }
    }

    private fun initAppMember() {
        AppMemberManager.instance.requestAppMemberInfo(this)
    }

    /**
     * Reaches into Material's view tree: the bar's first child is the menu view and its fifth
     * child is the Me item. Any failure is logged and leaves meBoostTime null.
     */
    private fun initMeBoostTimeView() {
        try {
            val menuView = navigation.getChildAt(0) as BottomNavigationMenuView
            val meItem = menuView.getChildAt(4)
            meBoostTime = meItem.findViewById<CircleProgressView>(R.id.cpv_time)
            meBoostTime?.setMaxProgress(resources.getInteger(com.ralrofen.common.R.integer.normal_boost_max_time))
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Badge indexes follow the menu order, which matches the fragment list order.
     */
    private fun initBadge() {
        // discover
        discoverBadge = QBadgeView(this)
        bindNavBadgeView(0, discoverBadge)

        // appCenter
        appCenterBadge = QBadgeView(this)
        bindNavBadgeView(1, appCenterBadge)

        // message
        messageBadge = QBadgeView(this)
        bindNavBadgeView(2, messageBadge)

        // contact
        contactBadge = QBadgeView(this)
        bindNavBadgeView(3, contactBadge)

        meBadge = QBadgeView(this)
        bindNavBadgeView(4, meBadge)

    }

    /**
     * Attaches a badge to one bar item and styles it. The styling runs at once, while the position
     * waits for layout.
     */
    private fun bindNavBadgeView(index: Int, badge: QBadgeView) {
        val menuItem = navigation.menu.getItem(index)
        val bottomNavigationView = navigation.findViewById<View>(menuItem.itemId) as NavigationBarItemView
        val view = bottomNavigationView.findViewById<View>(com.google.android.material.R.id.navigation_bar_item_icon_view) as ImageView

        // 用来获取badge显示居中时距离view右边缘的距离，设置badge的偏移时，应把view右边缘设置为初始位置
        bottomNavigationView.post {
            val fixedXPosition = bottomNavigationView.width / 2 - view.width
            val location1 = IntArray(2)
            val location2 = IntArray(2)
            view.getLocationOnScreen(location1)
            bottomNavigationView.getLocationOnScreen(location2)
            val fixedYPosition = location1[1] - location2[1]
            badge.bindTarget(bottomNavigationView)
            badge.setGravityOffset(fixedXPosition.toFloat() - 9.dp2Px(), fixedYPosition.toFloat() - 9.dp2Px(), false)
        }

        badge.setShowShadow(false)
        badge.setBadgeTextSize(badge.dimen(com.ralrofen.common.R.dimen.badge_text_size).toFloat(), false)
        badge.setBadgePadding(badge.dimen(com.ralrofen.common.R.dimen.badge_padding).toFloat(), false)
        badge.setBadgeBackground(badge.drawable(com.ralrofen.common.R.drawable.bg_badge))
        badge.setBadgeTextColor(badge.color(com.ralrofen.common.R.color.badge_text_color))
    }

    /**
     * A tab index published on PageManger moves the pager and selects the matching item. Setting
     * selectedItemId behaves like a tap, so the item listener also runs.
     */
    private fun observeBadge() {
        PageManger.instance.mainPageByIndex.observe(this) {
            viewPager.setCurrentItem(it, false)
            when (it) {
                0 -> navigation.selectedItemId = com.ralrofen.common.R.id.navigation_spark
                1 -> navigation.selectedItemId = com.ralrofen.common.R.id.navigation_app_center
                2 -> navigation.selectedItemId = com.ralrofen.common.R.id.navigation_message
                3 -> navigation.selectedItemId = com.ralrofen.common.R.id.navigation_contacts
                4 -> navigation.selectedItemId = com.ralrofen.common.R.id.navigation_profile
            }
        }

        BadgeManager.instance.badgeLiveData.observe(this) {
            // The Me badge sums the two photo request counts. The contacts badge only updates for
            // the listed observe types, and other updates leave it unchanged.
            meBadge.setBadgeNumber(it.newRequestedPriAlbum + it.newRequestedPhoto)
            when (it.observeType) {
                "all",
                "likedme",
                "visitedme",
                "matched"-> {
                    contactBadge.setBadgeNumber(it.likedMeWithoutMatched + it.newVisitedMe + it.newMatched)
                }
                else -> { }
            }
            refreshAppCenterWithBottle()
            // The message badge adds new messages to the unread count.
            messageBadge.setBadgeNumber(it.newMessage + it.unReadCount)
        }
        // Any change in the three bottle counters refreshes the app center badge.
        BottleBadgeManger.instance.beachCount.observe(this) {
            refreshAppCenterWithBottle()
        }

        BottleBadgeManger.instance.pickCount.observe(this){
            refreshAppCenterWithBottle()
        }
        BottleBadgeManger.instance.throwCount.observe(this){
            refreshAppCenterWithBottle()
        }
    }

    /**
     * The app center badge shows newDriftCount from the current badge data, only in builds with
     * the bottle feature.
     */
    private fun refreshAppCenterWithBottle(){
        if (boolean(com.ralrofen.common.R.bool.has_bottle_draft)) {
            val newDriftCount = BadgeManager.instance.badgeLiveData.value!!.newDriftCount
            appCenterBadge.setBadgeNumber(newDriftCount)
        }
    }

    /**
     * Each long-click listener returns true, which consumes the long press so the item does
     * nothing on it.
     */
    private fun clearToast() {
        val navigationMenuView = navigation.getChildAt(0)
        if (navigationMenuView != null) {
            if (navigationMenuView is ViewGroup) {
                navigationMenuView.findViewById<View>(com.ralrofen.common.R.id.navigation_spark).setOnLongClickListener { true }
                navigationMenuView.findViewById<View>(com.ralrofen.common.R.id.navigation_message).setOnLongClickListener { true }
                navigationMenuView.findViewById<View>(com.ralrofen.common.R.id.navigation_contacts).setOnLongClickListener { true }
                navigationMenuView.findViewById<View>(com.ralrofen.common.R.id.navigation_app_center).setOnLongClickListener { true }
                navigationMenuView.findViewById<View>(com.ralrofen.common.R.id.navigation_profile).setOnLongClickListener { true }
            }
        }
    }

    /**
     * Creates the tab fragments by route through ARouter; each cast needs its route to produce a
     * BaseFragment.
     */
    private fun initFragment() {
        tabDiscover = ARouter.getInstance().build("/discover/tabDiscover").navigation() as BaseFragment
        tabAppCenter = ARouter.getInstance().build("/tabAppCenter/appCenter").navigation() as BaseFragment
        tabMessages = ARouter.getInstance().build("/message/messageTab").navigation() as BaseFragment
        tabContacts = ARouter.getInstance().build("/contact/contactTab").navigation() as BaseFragment
        tabMe = ARouter.getInstance().build("/user/meTab").navigation() as BaseFragment
        tabMe.arguments = bundleOf("key_from_register" to isFromRegister)

        fragments.clear()
        fragments.add(tabDiscover)
        fragments.add(tabAppCenter)
        fragments.add(tabMessages)
        fragments.add(tabContacts)
        fragments.add(tabMe)
    }

    /**
     * Hands out the prebuilt instances from fragments instead of creating new ones.
     */
    inner class TabPagerAdapter : FragmentStateAdapter(this@MainActivity) {
        override fun getItemCount(): Int = fragments.size

        override fun createFragment(position: Int): Fragment = fragments[position]
    }

    /**
     * Stores the server's showUpgrade value for later reads; errors store nothing.
     */
    private fun checkAppVersion() {
        ApiService.api.getAppVersion().compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(
                owner = this,
                onSuccess = {
                    SharedPreferenceUtil.put("key_need_update_app", it.showUpgrade)
                })
            )
    }

    private var newMatchListDialog: NewMatchListDialog? = null

    /**
     * Keeps only matches with hidden 0 or an expired match, and shows the dialog only when at
     * least one remains.
     */
    private fun getNewMatchList() {
        ApiService.api.getMatchedUsers(1, 20, 1)
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(
                owner = this, onSuccess = {
                    if (it.isNotEmpty()) {
                        val list = it.filter { obj: ListUserEntity -> obj.hidden == 0 || obj.matchedExpired() }
                        if (list.isNotEmpty()) {
                            showNewMatchDialog(list)
                        }
                    }
                }
            ))
    }

    /**
     * Does not call super, so Back never finishes this activity. Confirming exit clears
     * allowShowLockPage and moves the whole task to the background.
     */
    override fun onBackPressed() {
        CustomAlertDialog(this,
            content = string(com.ralrofen.common.R.string.tips_exit_app),
            rightText = string(com.ralrofen.libs.R.string.label_CANCEL),
            leftText = string(com.ralrofen.common.R.string.label_exit_app),
            rightBtnColor = com.ralrofen.common.R.color.color_666666,
            leftBtnColor = com.ralrofen.common.R.color.text_theme,
            leftAction = {
                CommonApplication.StatisticActivityLifecycleCallback.allowShowLockPage = false
                moveTaskToBack(true)
            }).show()
    }

    private fun showNewMatchDialog(list: List<ListUserEntity>) {
        newMatchListDialog = NewMatchListDialog(this, list.toMutableList())
        newMatchListDialog!!.show()
    }

    /**
     * key_first_open_time is set to -1 once the new-user work is cancelled. Any value of 0 or
     * more, including the default 0, triggers cancellation one time.
     */
    private fun cancelNewUserTips() {
        if (UserManager.instance.isLogin()) {
            val key = SharedPreferenceUtil.get("key_first_open_time", 0L)
            if (key >= 0) {
                SharedPreferenceUtil.put("key_first_open_time", -1L)
                WorkManagerHelper.cancelNewUserWork(this)
            }
        }
    }

    /**
     * Stops the profile polling, disconnects the message service, releases whichever video engine
     * the build uses, logs out through the Google provider and unregisters from EventBus. It then
     * clears the shared page routes and app list so a new instance starts from empty values, and
     * ends the referrer connection.
     */
    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        MessageProvider.instance.service?.disconnect()

        if (boolean(com.ralrofen.common.R.bool.need_video_chat)) {
            if (boolean(com.ralrofen.common.R.bool.use_agora_video_chat)) {
                AgoraVideoProvider.instance.service?.destroy(boolean(com.ralrofen.common.R.bool.need_video_chat))
            } else {
                VideoProvider.instance.service?.destroy(boolean(com.ralrofen.common.R.bool.need_video_chat))
            }
        }

        GoogleProvider.instance.service?.googleLogout()
        EventBusHelper.unregister(this)
        if (boolean(com.ralrofen.common.R.bool.new_live_support)) {
        }
        super.onDestroy()
        PageManger.instance.mainPage.value = ""
        PageManger.instance.subPage.value = ""
        AppCenterManager.instance.myAppList.clear()


        // 关闭链接
        referrerClient?.endConnection()
    }

    private var isGoToRenewPage = false
    /**
     * Set when the store subscription page is opened, so the next onResume refreshes the profile.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun goToRenewPageEvent(event:GoToRenewPageEvent){
        isGoToRenewPage = true
    }

    /**
     * Publishes the main_page and sub_page extras as routes; missing or empty values leave the
     * current routes untouched.
     */
    private fun jumpPage(intent: Intent?) {
        intent?.getStringExtra("main_page")?.let {
            if (!TextUtils.isEmpty(it)) {
                PageManger.instance.mainPage.value = it
            }
        }
        intent?.getStringExtra("sub_page")?.let {
            if (!TextUtils.isEmpty(it)) {
                PageManger.instance.subPage.value = it
            }
        }
    }

    /**
     * Opens the festival page only when the event is active and its id appears in the
     * christmas_event resource list.
     */
    private fun checkFestivalDay() {
        ApiService.api.getChristmasEvent()
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber<ChristmasEventEntity>(
                this,
                onSuccess = {
                    if (it.status) {
                        val event =
                            resources.getStringArray(com.ralrofen.common.R.array.christmas_event).toMutableList()
                        if(it.eventId.isNotEmpty() && event.contains(it.eventId)) {
                            go("/common/festival"){
                                withString("event_id", it.eventId)
                            }
                        }
                    }
                })
            )
    }

    /**
     * Every tab fragment receives every result and must ignore request codes it did not start.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        fragments.forEach {
            it.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * After registration, with the build flag on, the user goes straight to email verification.
     * Otherwise, 500 ms later, a user with an unverified email is sent there after every login, or
     * once per user id, because the per-user key flips to false.
     */
    private fun goToVerifyEmail() {
        if (isFromRegister && boolean(com.ralrofen.common.R.bool.register_need_verify_email)) {
            go("/user/verifyEmail") {
                withBoolean("is_from_register", isFromRegister)
            }
        }else{
            LifecycleHandler(this).postDelayed({
                val emailKey = "show_once_email_verify_${UserManager.instance.user?.userId}"
                val isGoToVerifyEmail = SharedPreferenceUtil.get(emailKey, true)
                if (isFromLogin || isGoToVerifyEmail) {
                    if (UserManager.instance.user?.emailVerified() == false) {
                        go("/user/verifyEmail") {
                            withBoolean("is_from_register", false)
                        }
                        SharedPreferenceUtil.put(emailKey, false)
                    }
                }
            }, 500)
        }

    }

    private fun gotoLiveSupport() {
        if (boolean(com.ralrofen.common.R.bool.new_live_support)) {
            go("/liveChat/chatPage")
        }
    }

    private fun initCompanionType() {
        if (boolean(com.ralrofen.common.R.bool.has_companion_event)) {
            CompanionTypeManager.instance.initCompanionType()
        }
    }

    /**
     * 开机后做一个轮询UserInfo同步, 开机轮询一次，然后每五分钟轮询一次
     */
    val handler = LifecycleHandler(this)
    /**
     * The first poll runs 20 seconds after this call; the runnable then reschedules itself.
     */
    internal fun makeApiRequestFlow() {
        //设置20秒后才开始轮询
        handler.postDelayed(runnable,1000 * 20)
    }

    /**
     * Reschedules itself every 1000 * 60 * 5 ms, which is 300,000 ms or 5 minutes, until the
     * handler's callbacks are removed.
     */
    val runnable = object : Runnable {
        override fun run() {
            asyncUserProfile()
            //轮询UserInfo的时间间隔设置为5分钟
            handler.postDelayed(this, 1000 * 60 * 5L)
        }
    }

    /**
     * Takes a snapshot of the gold status before the request and replaces the stored user with the
     * response. A change from gold to non-gold posts PremiumExpireEvent(true); an unknown earlier
     * status never posts. Without a user id no request is made.
     */
    private fun asyncUserProfile() {
        val lastUserStatus: Boolean? = UserManager.instance.user?.isGold
        ApiService.api.getProfileInfo(UserManager.instance.user?.userId ?: return)
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber<UserEntity>(
                owner = this,
                onSuccess = {
                    Flog.d("lastUserStatus:$lastUserStatus")
                    UserManager.instance.user = it
                    val isGold = UserManager.instance.user?.isGold
                    if (isGold == false) {
                        if (lastUserStatus == true) {
                            Flog.d("premium expired")
                            EventBusHelper.post(PremiumExpireEvent(true))
                        }
                    }

                },
                onError = {
                }
            ))
    }

    @Subscribe
    fun foregroundEvent(event: ForegroundEvent) {
        // Status 1 cancels all pending polls on the shared handler.
        if (event.status == 1) {
            handler.removeCallbacksAndMessages(null)
        }
    }

    /**
     * On success it replaces and saves the user and announces the update; on error the server
     * message is shown as a toast.
     */
    private fun updateProfile(params: Map<String, String>) {
        ApiService.api
            .updateProfile(params)
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber<UserEntity>(
                onSuccess = {
                UserManager.instance.user = it
                UserManager.instance.saveUser()
                EventBusHelper.post(UpdateBasicInfoSuccessEvent())
            }, onError = {
                ToastUtils.textToast(text = it.message)
            }))
    }

    private fun getChangeGenderStatus() {
        // Popup type 7 is the gender change prompt. When its status is 1 the dialog shows, the
        // choices are sent with forceUpdate set to "1", and the popup status is then set to 0.
        ApiService.api.getShowPopupStatus(7).compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber<PopupStatusEntity>(
                owner = this,
                onSuccess = {
                    if (it.status == 1) {
                        ChangeGenderDialog(this) { gender, matchingMeiden, orientation ->
                            val paramsMap = LinkedHashMap<String, String>()
                            paramsMap["user[gender]"] = gender.toString()
                            paramsMap["user[matchGender]"] = matchingMeiden.toString()
                            paramsMap["user[sexuality]"] = orientation.toString()
                            paramsMap["user[forceUpdate]"] = "1"
                            updateProfile(paramsMap)
                            updateChangeGenderStatus()
                        }.show()
                    }
                }, onError = {
                    ToastUtils.textToast(text = it.message)
                }))
    }

    private fun updateChangeGenderStatus() {
        ApiService.api.setShowPopUpStatus(7, 0).compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber<IntEntity>(
                owner = this,
                onSuccess = {
                }, onError = {
                    ToastUtils.textToast(text = it.message)
                }))
    }

    @Subscribe
    fun onLiveSupportRateEvent(event:LiveSupportRateEvent) {
        // Each live support rating event opens a new rate-us dialog.
        RateUsDialog(this).show()
    }

    companion object {
        /**
         * Sets every label to always show and turns off shifting on each item. A failure inside
         * the try is logged; the first cast runs before the try.
         */
        fun disableShiftMode(view: BottomNavigationView) {
            val menuView = view.getChildAt(0) as BottomNavigationMenuView
            try {
                menuView.labelVisibilityMode = NavigationBarView.LABEL_VISIBILITY_LABELED

                for (i in 0 until menuView.childCount) {
                    val item = menuView.getChildAt(i) as BottomNavigationItemView
                    item.setShifting(false)
                }
            } catch (e: Exception) {
                Log.e("NavigationView", "Unable to get shift mode field", e)
            }

        }

        /**
         * Cache key marking that the upgrade-failed tip was already shown.
         */
        const val KEY_SHOW_UPGRADE_FAILED_TIP = "KEY_SHOW_UPGRADE_FAILED_TIP"
    }

    private var referrerClient: InstallReferrerClient? = null
    /**
     * Connects to the Play install referrer service. On OK it marks a staff install when the
     * referrer contains, ignoring case, any comma-separated entry from the staffInstallReferrer
     * resource, and stores a text summary of the referrer details. Other response codes are
     * ignored.
     */
    private fun getInstallReferrer() {
        referrerClient = InstallReferrerClient.newBuilder(this).build()
        try {
            referrerClient?.startConnection(object : InstallReferrerStateListener {
                override fun onInstallReferrerSetupFinished(responseCode: Int) {
                    when (responseCode) {
                        InstallReferrerClient.InstallReferrerResponse.OK -> {
                            try {
                                // Connection established.
                                val response: ReferrerDetails? = referrerClient?.installReferrer
                                if (response != null) {
                                    val sb = StringBuilder()
                                    val referrerUrl = response.installReferrer
                                    val staffInstallReferrer = string(com.ralrofen.common.R.string.staffInstallReferrer)
                                    // An empty resource skips the staff check, since splitting it
                                    // would yield one empty entry.
                                    if (staffInstallReferrer.isNotEmpty()) {
                                        val referrers = staffInstallReferrer.split(",")
                                        referrers.forEach {
                                            if (referrerUrl.contains(it, true)) {
                                                SharedPreferenceUtil.put("key_is_staff_install_referrer", true)
                                            }
                                        }
                                    }
                                    sb.append("install_referrer:${response.installReferrer}\n")
                                        .append("referrer_click_timestamp_seconds:${response.referrerClickTimestampSeconds}\n")
                                        .append("install_begin_timestamp_seconds:${response.installBeginTimestampSeconds}\n")
                                        .append("google_play_instant:${response.googlePlayInstantParam}\n")
                                        .append("referrer_click_timestamp_server_seconds:${response.referrerClickTimestampServerSeconds}\n")
                                        .append("install_begin_timestamp_server_seconds:${response.installBeginTimestampServerSeconds}\n")
                                    SharedPreferenceUtil.put("InstallReferrerClient.InstallReferrerResponse.OK", sb)
                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                    }
                }

                override fun onInstallReferrerServiceDisconnected() {
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        // Every touch first goes through hideInputWhenTouchOtherView with the four chat input
        // bars, and is then dispatched normally.
        hideInputWhenTouchOtherView(
            this,
            ev,
            mutableListOf<View>(
                findViewById(com.ralrofen.common.R.id.ll_bottom_input),
                findViewById(com.ralrofen.common.R.id.ll_male_bottom_input),
                findViewById(com.ralrofen.common.R.id.ll_female_bottom_input),
                findViewById(com.ralrofen.common.R.id.ll_anonymous_bottom_input)
            )
        )
        return super.dispatchTouchEvent(ev)
    }

    override fun onSaveInstanceState(outState: Bundle) {
    }

    /**
     * Decides whether to show the rating prompt at launch. With no stored show time, the default
     * is now, so the elapsed time starts at 0. After a submit it shows again once two months have
     * passed. Otherwise it depends on how often the user ignored it.
     */
    private fun showOptimizeProduct() {
        val optCount = SharedPreferenceUtil.get("KEY_CLICK_IGNORE_COUNT", 0)
        val isClickSubmit = SharedPreferenceUtil.get("KEY_CLICK_SUBMIT", false)
        val lastShowTime =  SharedPreferenceUtil.get("KEY_SHOW_COMMENT_FEEDBACK_TIME",
            System.currentTimeMillis())
        var openAppCount = SharedPreferenceUtil.get("KEY_OPEN_APP_COUNT", 0)
        if (isClickSubmit) {
            if (System.currentTimeMillis() - lastShowTime >= DateUtils.ONE_MONTH_TIME * 2 ) {
                RateTheProductDialog(this, "open_from_open_app").show()
            }
        } else {
            // Before the first ignore, the prompt waits for 10 launches. For example, a stored
            // count of 9 becomes 10 and the next launch shows it.
            if (optCount == 0) {
                // 如果当前是第一次出来这个弹窗，那么根据用户From 初装 打开app 总次数来进行弹窗
                if (openAppCount >= 10) {
                    RateTheProductDialog(this, "open_from_open_app").show()
                } else {
                    SharedPreferenceUtil.put("KEY_OPEN_APP_COUNT", ++openAppCount)
                }
                return
            }
            // After one ignore, it needs a week since the last show plus the same count rule; with
            // two or more ignores it never shows again.
            if (optCount < 2 && System.currentTimeMillis() - lastShowTime >= DateUtils.ONE_WEEK_TIME) {
                if (openAppCount >= 10) {
                    RateTheProductDialog(this, "open_from_open_app").show()
                } else {
                    SharedPreferenceUtil.put("KEY_OPEN_APP_COUNT", ++openAppCount)
                }
                return
            }
        }
    }


    /**
     * Launch setup. clearTask removes other activities, the socket connects with the stored token,
     * and discover is set as the default route before its observer registers. managerMessage and
     * jumpPage run last so their routes override that default.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ActivityStackManager.instance.clearTask(this)
        MessageProvider.instance.service?.initSocketOrReconnect(UserManager.instance.accessToken?.accessToken)
        PageManger.instance.mainPage.value = "/discover/tabDiscover"
        CustomLocationManager(this).updateLocation({
        }, false)
        observeSelectedTab()

        if (boolean(com.ralrofen.common.R.bool.is_showing_rate_the_product)) {
            showOptimizeProduct()
        }else{
            // Without the rating feature, the launch counter still counts up.
            SharedPreferenceUtil.put("KEY_OPEN_APP_COUNT", SharedPreferenceUtil.get("KEY_OPEN_APP_COUNT", 0) + 1)
        }
        getInstallReferrer()
        // Registration comes before the push handling below, so the subscribers are ready for
        // events it may post.
        EventBusHelper.register(this)
        SharedPreferenceUtil.put("need_refresh_profile_photo", true)

        if (boolean(com.ralrofen.common.R.bool.app_has_open_advertisement)) {
            OpenAppAdvertisementManager.instance.getOpenAppAdvertisement(this)
        }
        OpenAppAdvertisementManager.instance.getMemberCount()

        openWebUrl =  intent.getStringExtra("OPEN_WEB_URL")
        openInAppUrl =  intent.getStringExtra("OPEN_IN_APP_URL")
        dealWithOpenAd()
        if (boolean(com.ralrofen.common.R.bool.has_bottle_draft)) {
            BottleBadgeManger.instance.requestBeachCount()
        }

        if (boolean(com.ralrofen.common.R.bool.app_has_custom_wink)){
            CustomWinkManager.instance.requestCustomWinkList(this)
        }

        this.lifecycleScope.launch {
            this@MainActivity.repeatOnLifecycle(Lifecycle.State.STARTED) {
            }
        }
        if (boolean(com.ralrofen.common.R.bool.need_chat_room_topics)){
            MyTopicChatRoomsManager.instance.getMyTopicChatRoomList(this)
        }
        managerMessage(intent)

        jumpPage(intent)

        if (!AppUtil.isDebug()){
            NotificationUtil.cancelAllNotification()
        }
    }

    /**
     * Each route change clears other activities from the stack, shows the bar again and selects
     * the matching item, whose listener then moves the pager. Unknown routes, including the empty
     * string, change no selection.
     */
    private fun observeSelectedTab(){
        PageManger.instance.mainPage.observe(this) {
            ActivityStackManager.instance.clearTask(this)
            if (navigation.visibility == View.GONE) {
                navigation.visible()
            }
            when (it) {
                "/discover/tabDiscover" -> {
                    navigation.selectedItemId = com.ralrofen.common.R.id.navigation_spark
                    MainTabClickNotification.instance.mainPage.value = "/discover/tabDiscover"
                }
                "/tabAppCenter/appCenter" -> {
                    navigation.selectedItemId = com.ralrofen.common.R.id.navigation_app_center
                    MainTabClickNotification.instance.mainPage.value = "/tabAppCenter/appCenter"
                }
                "/message/messageTab" -> {
                    navigation.selectedItemId = com.ralrofen.common.R.id.navigation_message
                    MainTabClickNotification.instance.mainPage.value = "/message/messageTab"
                }
                "/contact/contactTab" -> {
                    navigation.selectedItemId = com.ralrofen.common.R.id.navigation_contacts
                    MainTabClickNotification.instance.mainPage.value = "/contact/contactTab"
                }
                "/user/meTab" -> {
                    navigation.selectedItemId = com.ralrofen.common.R.id.navigation_profile
                    MainTabClickNotification.instance.mainPage.value = "/user/meTab"
                }
            }
        }
    }
}

/**
 * Fills the ids of the filter's region from its country and state names, as the location database
 * holds them.
 */
private fun LocationDao.locationDaoBlock(filter: FilterEntity) {
    // Stops without setting any ids when the country name is not in the database.
    val country = getCountryByName(filter.country) ?: return
    filter.countryId = country.id
    // The state id is only set when the state is found; otherwise the filter keeps its previous
    // stateId.
    getStateByCountryIdAndName(country.id, filter.state)?.let { filter.stateId = it.id }
}
