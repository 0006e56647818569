/*
 * Shows the signed-in user's premium privileges screen: a privilege list built from resources,
 * plus a status block with the user's avatar, name, tips and an action button. The status block
 * depends on gold status, auto-renew, remaining days and a test group chosen by userId parity.
 * initView wires up the toolbar, list adapter and listeners and logs a page-view event. Every
 * onResume fetches the profile again, and a successful fetch stores it in UserManager and userInfo
 * before loadView shows and hides views. Button and tip clicks choose their action by comparing
 * the text that loadView last set.
 */
package com.ralrofen.user.activity

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.entity.AuthorityItemBean
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.goUpgrade
import com.ralrofen.common.util.AuthorityUtils
import com.ralrofen.common.util.DateUtils
import com.ralrofen.common.util.StringUtils
import com.ralrofen.common.util.buildSpannableString
import com.ralrofen.common.widget.dataLoad.DataLoadingView
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.user.R
import com.ralrofen.user.adapter.AuthorityAdapter

class AuthorityActivity : BaseActivity() {
    private val rootContainer by bind<ConstraintLayout>(R.id.rootContainer)
    private val rvGold by bind<RecyclerView>(R.id.rv_gold)
    private val dataLoading by bind<DataLoadingView>(R.id.dataLoading)

    private val ivAvatar by bind<ImageView>(R.id.iv_avatar)
    private val tvInfo by bind<TextView>(R.id.tvInfo)
    private val ivGold by bind<TextView>(R.id.ivGold)
    private val tvTip by bind<TextView>(R.id.tvTip)
    private val tvUserUpgradeStatus by bind<TextView>(R.id.tvUserUpgradeStatus)
    private val tvActionBtn by bind<TextView>(R.id.tvActionBtn)
    private val tvGoldLeftDayTip by bind<TextView>(R.id.tvGoldLeftDayTip)
    private val tvExpiresTip by bind<TextView>(R.id.tvExpiresTip)
    private val viewSpace by bind<View>(R.id.viewSpace)
    private val lnlGold by bind<View>(R.id.lnlGold)
    private val nsvRoot by bind<NestedScrollView>(R.id.nsv_root)
    /**
     * Assigned only in the success callback of requestProfileInfo; loadView reads it, so loadView
     * must run only after a successful fetch or this lateinit throws.
     */
    private lateinit var userInfo: UserEntity
    /**
     * readList replaces this list in initView before the adapter is built; the adapter keeps the
     * list it was given, so assigning a new list later would not reach it.
     */
    private var goldDataList: MutableList<AuthorityItemBean> = mutableListOf()
    /**
     * Set once in initView and read by the action button to pick which analytics event name to
     * log.
     */
    private var isInTest = false

    override fun getLayoutId() = R.layout.activity_authority

    override fun initView() {
        // Must run first, or the toolbar title would count zero privileges and the adapter would
        // get the empty initial list.
        readList()
        toolbar.apply {
            left(com.ralrofen.common.R.drawable.icon_back).click {
                finish()
            }
            center(
                string(R.string.string_my_premium_title, goldDataList.size),
                com.ralrofen.common.R.color.text_theme,
                maxLines = 2
            ).click {
                nsvRoot.scrollTo(0, 0)
            }
        }
        rootContainer.setPadding(0, 5.dp2Px(), 0, 0)

        // If no user is signed in, the let yields null, no adapter is attached and the list stays
        // empty.
        rvGold.adapter = UserManager.getInstance().user?.let { _ ->
            val layoutID = R.layout.item_authority_gold_in_gold
            val adapter = AuthorityAdapter(layoutID, goldDataList)
            // Non-gold users are sent to the upgrade flow; for gold users the click does nothing,
            // since the null result is discarded.
            adapter.setOnItemClickListener { _, _, _ ->
                UserManager.getInstance().user?.let {
                    if (!it.isGold) goUpgrade() else null
                }
            }
            adapter
        }
        initListener()

        // Falls back to "TabMe" when the opening intent carries no source extra.
        var from = intent.getStringExtra("key_open_from") ?: "TabMe"
        val analysisMap = hashMapOf<String, String>().apply {
            this["type"] = getPaymentStatus()
            this["from"] = from
        }
        // Users without an even id take part in the auto-renew test when the flag is on
        isInTest = !(UserManager.getInstance().user?.userId?.toInt()?.let {
            it % 2 == 0
        } == true) && boolean(com.ralrofen.common.R.bool.app_has_auto_renew_test)
        if (isInTest) {
            AnalysisHelper.logEvent("My_Privilege_Page_View", analysisMap)
        } else {
            AnalysisHelper.logEvent("My_Privilege_Page_View_New", analysisMap)
        }
    }

    override fun onResume() {
        super.onResume()
        // Refetches every time the screen comes back to the foreground, so the status reflects
        // changes made elsewhere, such as an upgrade or the store page.
        requestProfileInfo()
    }

    /**
     * Builds the analytics "type" label. When lastPayWay is 3 the label comes from
     * googlePlayNotifyStatus, and any status not listed, including the default 0, gives "Premium
     * auto-on". Example: lastPayWay 3 with status 5 gives "ON HOLD"; lastPayWay 0 with isGold true
     * gives "Premium non-android".
     */
    private fun getPaymentStatus(): String {
        val googlePlayNotifyStatus = UserManager.getInstance().user?.googlePlayNotifyStatus ?: 0
        val lastPayWay = UserManager.getInstance().user?.lastPayWay ?: 0
        val isGold = UserManager.getInstance().user?.isGold ?: false
        return when {
            lastPayWay == 3 -> {
                when (googlePlayNotifyStatus) {
                    3 -> "Premium auto-off"
                    5 -> "ON HOLD"
                    6 -> "Grace period"
                    13 -> "Expired"
                    else -> "Premium auto-on"
                }
            }

            isGold -> "Premium non-android"
            else -> "Never premium"
        }
    }

    private fun initListener() {
        // A second back control in the layout, separate from the toolbar's back icon.
        findViewById<View>(R.id.ivBack).click {
            finish()
        }
        tvActionBtn.click {
            // Dispatches on the button's current text, which loadView sets. If the text matches
            // neither string, for example before the first successful load, the click does
            // nothing.
            if (tvActionBtn.text == string(R.string.label_reactive)) {
                goUpgrade(from = "MY_Privilege_Upgrade_Now")
                AnalysisHelper.logEvent(
                    "My_Privilege_Button_Touch",
                    mapOf("type" to getPaymentStatus())
                )
            } else if (tvActionBtn.text == string(com.ralrofen.common.R.string.label_renew)) {
                goToGoogleSubscriptions()
                // Only the renew path uses a different event name for the test group; the
                // reactivate path always logs the plain name.
                if (isInTest) {
                    AnalysisHelper.logEvent(
                        "My_Privilege_Button_Touch_New",
                        mapOf("type" to getPaymentStatus())
                    )
                } else {
                    AnalysisHelper.logEvent(
                        "My_Privilege_Button_Touch",
                        mapOf("type" to getPaymentStatus())
                    )
                }
            }
        }
        tvTip.click {
            // Acts only while the tip shows the renew tip, which loadView sets only for gold users
            // in the test group without auto-renew.
            if (tvTip.text == string(R.string.label_gold_renew_tip)) {
                goToGoogleSubscriptions()
            }
        }
        // Retrying repeats the whole fetch, including the loading view.
        dataLoading.setErrorClickListener {
            requestProfileInfo()
        }
    }

    private fun goToGoogleSubscriptions() {
        // Opens the subscription URL from resources with a VIEW intent, so whichever app handles
        // the link shows it.
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data =
            Uri.parse(string(com.ralrofen.common.R.string.label_play_store_subscription_url))
        startActivity(intent)
    }

    private fun requestProfileInfo() {
        // If there is no user or userId, no request is sent and the loading view stays on screen.
        dataLoading.showLoading()
        UserManager.getInstance().user?.userId?.let {
            ApiService.api.getProfileInfo(it)
                .compose(RxUtil.ioMain())
                .subscribe(HttpResultSubscriber(this, {
                    // The fresh profile goes into UserManager first because loadView and
                    // getPaymentStatus read remainingDay and userId from there, not from userInfo.
                    UserManager.getInstance().user = it
                    userInfo = it
                    loadView()
                    dataLoading.showContentView()
                }, {
                    // Only the error view is shown; the views keep whatever the last successful
                    // load set.
                    dataLoading.showErrorView()
                }))
        }
    }

    private fun loadView() {
        tvInfo.text = StringUtils.deleteSugar(userInfo.username)
        // Crops the avatar to a circle and uses the same default drawable while loading and on
        // failure.
        Glide.with(this)
            .load(userInfo.avatar)
            .transform(CircleCrop())
            .placeholder(com.ralrofen.common.R.drawable.svg_man_circle)
            .error(com.ralrofen.common.R.drawable.svg_man_circle)
            .into(ivAvatar)
        // Three cases: gold with auto-renew, gold without auto-renew (split by test group), and
        // not gold.
        if (userInfo.isGold) {
            tvUserUpgradeStatus.text = string(R.string.label_active)
            tvUserUpgradeStatus.gone()
            ivGold.gone()
            // With auto-renew on, every tip, the button and the user header are hidden, leaving
            // only the privilege list.
            if (userInfo.autoRenew == 1) {
                tvTip.gone()
                tvActionBtn.gone()
                tvGoldLeftDayTip.gone()
                tvExpiresTip.gone()
                ivAvatar.gone()
                tvInfo.gone()
                viewSpace.gone()
            } else {
                // The inverse of the isInTest rule, recomputed from the just-stored user: an even
                // userId or the flag off puts the user in the control group. Example: userId 8
                // takes this branch.
                if (UserManager.getInstance().user?.userId?.toInt()?.let {
                        it % 2 == 0
                    } == true || !boolean(com.ralrofen.common.R.bool.app_has_auto_renew_test)) {
                    // Thresholds: 2 to 6 days shows a countdown tip and a renew button, 1 or fewer
                    // (including 0 and negatives) shows the "today" tip, and 7 or more hides the
                    // header. Example: day 4 shows the countdown tip with 4; day 0 shows the today
                    // tip.
                    UserManager.getInstance().user!!.remainingDay.let { day ->
                        if (day in 2..6) {
                            tvTip.text =
                                string(
                                    R.string.label_renew_tip,
                                    UserManager.getInstance().user!!.remainingDay
                                )
                            tvTip.visible()
                            tvActionBtn.visible()
                            tvActionBtn.text = string(com.ralrofen.common.R.string.label_renew)
                        } else if (day <= 1) {
                            tvTip.text = string(R.string.label_renew_tip_today)
                            tvTip.visible()
                            tvActionBtn.visible()
                            tvActionBtn.text = string(com.ralrofen.common.R.string.label_renew)
                        } else {
                            ivAvatar.gone()
                            viewSpace.gone()
                            tvInfo.gone()
                            tvTip.gone()
                            tvActionBtn.gone()
                        }
                    }
                    // The control group never shows the expiry date line.
                    tvExpiresTip.gone()
                } else {
                    // The test group always shows the days left, the expiry date and the renew
                    // button, whatever the count. Fewer than 2 days uses the one-day string: day 1
                    // picks it, while day 5 picks the plural string.
                    val day = UserManager.getInstance().user!!.remainingDay
                    if (day < 2) {
                        tvGoldLeftDayTip.text = string(
                            R.string.label_gold_left_1_day_tip,
                            day.toString()
                        ).uppercase()
                    } else {
                        tvGoldLeftDayTip.text = string(
                            R.string.label_gold_left_day_tip,
                            day.toString()
                        ).uppercase()
                    }
                    tvGoldLeftDayTip.visible()

                    tvActionBtn.visible()
                    tvActionBtn.text = string(com.ralrofen.common.R.string.label_renew)
                    tvUserUpgradeStatus.text = string(R.string.label_canceled)
                    tvUserUpgradeStatus.gone()
                    tvExpiresTip.visible()
                    tvExpiresTip.text =
                        string(
                            R.string.label_gold_expires_tip,
                            DateUtils.getSimpleDate(userInfo.expiredDate * 1000)
                        )
                    // This text is what lets a tap on the tip open the subscription page.
                    tvTip.text = string(R.string.label_gold_renew_tip)
                    tvActionBtn.visible()
                    tvActionBtn.text = string(com.ralrofen.common.R.string.label_renew)
                    viewSpace.visible()
                    ivAvatar.visible()
                    tvInfo.visible()
                }
            }
        } else {
            tvUserUpgradeStatus.text = string(R.string.label_expired)
            tvUserUpgradeStatus.gone()
            // The reactivate text is set even though the button is hidden just below.
            tvActionBtn.text = string(R.string.label_reactive)
            ivGold.gone()
            tvActionBtn.gone()
            tvExpiresTip.gone()
            viewSpace.visible()
            ivAvatar.visible()
            tvInfo.visible()
            // Expiry date text, then a clickable reactivate link, then the closing tip
            if (userInfo.expiredDate != 0.toLong()) {
                val date = DateUtils.timeStampToStringSdf14(userInfo.expiredDate * 1000)
                val colorActiveText = color(com.ralrofen.common.R.color.text_theme)
                tvTip.buildSpannableString {
                    addText(string(R.string.label_membership_expired_tip, date).uppercase(), true)
                    addText(string(R.string.label_reactive_now), true) {
                        // Tapping the link starts the same upgrade flow and logs the same event as
                        // the reactivate button.
                        config(colorActiveText, true, false) {
                            goUpgrade(from = "MY_Privilege_Upgrade_Now")
                            AnalysisHelper.logEvent(
                                "My_Privilege_Button_Touch",
                                mapOf("type" to getPaymentStatus())
                            )
                        }
                    }
                    addText(string(R.string.label_Reactivate_Now_tip), true)
                }
                tvTip.visible()
            } else {
                tvTip.gone()
            }
        }
    }


    /**
     * Loads the privilege entries from app resources through AuthorityUtils and replaces the
     * current list reference.
     */
    private fun readList() {
        goldDataList = AuthorityUtils.getAuthorityList(resources)
    }
}
