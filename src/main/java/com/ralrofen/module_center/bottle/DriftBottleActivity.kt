/*
 * Runs the drift bottle screen: five bobbing bottle images on a sea, buttons to throw, pick up and
 * list one's own bottles, and a beach area for washed-up bottles. Throw and pick quotas and the
 * beach count come from BottleBadgeManger LiveData. Every change to them or to the BadgeManager
 * badge goes through refreshCount, which redraws the counters. A pick plays three Lottie views in
 * sequence while the searchBottle request is in flight, and the showAnim flag blocks new throws,
 * picks and the bottle sheet until the last stage ends. The user's bottle list is paged from the
 * API into myBottlesList and kept current by EventBus events.
 */
package com.ralrofen.module_center.bottle

import android.animation.Animator
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.content.res.Resources
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.WindowCompat

import com.airbnb.lottie.LottieAnimationView
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.entity.DraftBottleEntity
import com.ralrofen.common.data.entity.DraftBottlePhotoEntity
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.dialog.RateUsDialog
import com.ralrofen.common.event.DraftBottleEvent
import com.ralrofen.common.event.UpdateUserStateEvent
import com.ralrofen.common.extend.load
import com.ralrofen.common.manager.BadgeManager
import com.ralrofen.common.manager.BottleBadgeManger
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.router.goProfile
import com.ralrofen.common.router.goUpgrade
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.boolean_
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.insets.WindowInsetsHelper
import com.ralrofen.libs.insets.fixInsetsByListener
import com.ralrofen.libs.insets.fixInsetsByMargin
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.LifecycleHandler
import com.ralrofen.libs.utils.ScreenUtil
import com.ralrofen.module_center.R

import java.util.Calendar

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class DriftBottleActivity : BaseActivity() {

    private val root: ConstraintLayout by bind(R.id.bottleRoot)
    private val back: ImageView by bind(R.id.back)
    private val rules: ImageView by bind(R.id.rules)
    private val bottleThrow: ImageView by bind(R.id.bottleThrow)
    private val bottleThrowAnimView: LottieAnimationView by bind(R.id.bottleThrowAnim)
    private val bottlePickUp: ImageView by bind(R.id.bottlePickUp)
    private val bottlePickUpAnimViewOne: LottieAnimationView by bind(R.id.bottlePickUpAnimOne)//捞瓶子过程
    private val bottlePickUpAnimViewTwo: LottieAnimationView by bind(R.id.bottlePickUpAnimTwo)//捞瓶子过程
    private val bottlePickUpAnimViewThree: LottieAnimationView by bind(R.id.bottlePickUpAnimThree)//捞瓶子结果
    private val bottleMine: ImageView by bind(R.id.bottleMine)
    private val bottleBeach: ImageView by bind(R.id.bottleBeach)
    private val newBottleBeach: TextView by bind(R.id.newBeachTips)
    private val bottleBeachArrow: View by bind(R.id.vArrow)
    private val newBottleBeachCount: TextView by bind(R.id.newBottleBeachCont)
    private val upgrade: LinearLayout by bind(R.id.upgrade)
    private val contThrow: TextView by bind(R.id.restThrowCont)
    private val contPick: TextView by bind(R.id.restPickCont)
    private val contNew: TextView by bind(R.id.newBottleCont)

    /**
     * Created in initView before initData runs, because loadMyBottleList and the insets listener
     * both call into it; touching it before that throws.
     */
    private lateinit var myBottleSheet: MyBottleSheetDialog
    private var bottleMoreDialog: BottleResultDialog? = null
    /**
     * Next page to request; reset to 1 by a pull-down refresh, and a page 1 response replaces the
     * list instead of appending to it.
     */
    private var myBottleListPage = 1
    /**
     * Set back to 0 at the start of each load and handed to the sheet whenever it opens.
     */
    private var requestMyBottleState = 0//0初始化， 1请求成功，2请求失败
    private var myBottlesList = mutableListOf<DraftBottleEntity>()
    /**
     * Bottle views now on the sea; each pick removes one, and an empty list allows a fresh set to
     * be built.
     */
    private var seaBottles = mutableListOf<ImageView>()
    /**
     * Bottle that was tapped to start the current pick, or null when the pick button was used;
     * read when the result animation ends.
     */
    private var clickBottle: ImageView? = null
    /**
     * True while a throw or pick animation runs; throwBottle, pickBottle and the My Bottles button
     * return early while it is set.
     */
    private var showAnim = false
    /**
     * 0 means the request has not answered yet; the looping second stage waits for a nonzero
     * value.
     */
    private var tempPickResult = 0 // 1 成功 2 未捞到
    private var paddingBottom = 0
    private var today: String? = null//userId_yyyy-M-d

    override fun getLayoutId(): Int = R.layout.activity_drift_bottle

    override fun initView() {
        // Draws edge to edge with dark status bar icons turned off, then moves back and rules
        // below the status bar by margin.
        WindowInsetsHelper.initWindowFlag(this)
        WindowCompat.getInsetsController(window, window.decorView)?.apply {
            isAppearanceLightStatusBars = false
        }
        back.fixInsetsByMargin()
        rules.fixInsetsByMargin()

        // Calendar.MONTH is zero-based, hence the +1; fields are not zero-padded, and a null user
        // puts the text null before the underscore.
        val c = Calendar.getInstance()
        today =
            "${UserManager.getInstance().user?.userId}_${c.get(Calendar.YEAR)}-${c.get(Calendar.MONTH) + 1}-${c.get(
                Calendar.DAY_OF_MONTH)}"
        back.click {
            finish()
        }
        rules.click {
            BottleMoreDialog().show()
        }
        // The sheet calls back with the list type and whether the user pulled down; only a
        // pull-down restarts at page 1, otherwise the next page is fetched.
        myBottleSheet = MyBottleSheetDialog(this, myBottlesList) { type, isPullDownRefresh ->
            if (isPullDownRefresh) {
                myBottleListPage = 1
            }
            loadMyBottleList(type)
        }
        // Passes the bottom system inset to the sheet as padding and returns the insets
        // unconsumed.
        root.fixInsetsByListener { _, _, insets ->
            val i = WindowInsetsHelper.getInsetsValue(insets)
            myBottleSheet.setPadding(i.bottom)
            insets
        }
        bottleThrow.click {
            throwBottle()
        }
        bottlePickUp.click {
            pickBottle()
        }
        bottleMine.click {
            if (showAnim) return@click
            myBottleSheet.show(requestMyBottleState)
        }
        // Shown unless the user is gold, which includes the case where no user is loaded.
        upgrade.visible(UserManager.getInstance().user?.isGold != true)
        upgrade.click {
            goUpgrade()
        }
        // Each of the four sources redraws every counter, so a change in any one keeps them all in
        // step.
        BadgeManager.getInstance().badgeLiveData.observe(this) {
            refreshCount()
        }
        BottleBadgeManger.getInstance().beachCount.observe(this) {
            refreshCount()
        }
        BottleBadgeManger.getInstance().pickCount.observe(this) {
            refreshCount()
        }
        BottleBadgeManger.getInstance().throwCount.observe(this) {
            refreshCount()
        }
        // initData needs myBottleSheet, so this call must stay after the sheet is built.
        initData()
        initAnimationListener()
        // Unregistered in onDestroy; both @Subscribe handlers run on the main thread.
        EventBusHelper.register(this)
        AnalysisHelper.logEvent("AppCenter_DriftBottles_Page_View")
    }

    private fun initData() {
        loadMyBottleList(0)
        setSeaBottles()
        // The answer arrives through the beachCount observer set in initView, which calls
        // refreshCount.
        BottleBadgeManger.getInstance().requestBeachCount()
    }

    /**
     * Chains the pick stages: stage one ends into stage two; stage two repeats until the request
     * sets tempPickResult, then is cancelled and stage three plays the outcome; stage three's end
     * releases the lock and takes a bottle off the sea.
     */
    private fun initAnimationListener() {
        bottlePickUpAnimViewOne.addAnimatorListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
                showAnim = true
            }

            override fun onAnimationEnd(animation: Animator) {
                bottlePickUpAnimViewOne.gone()
                secondPickUpAnim()
            }

            override fun onAnimationCancel(animation: Animator) {
            }

            override fun onAnimationRepeat(animation: Animator) {
            }
        })
        bottlePickUpAnimViewTwo.addAnimatorListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
                showAnim = true
            }

            override fun onAnimationEnd(animation: Animator) {
            }

            // Cancelling from onAnimationRepeat below lands here and hides the looping view.
            override fun onAnimationCancel(animation: Animator) {
                bottlePickUpAnimViewTwo.gone()
            }

            // Checked once per repeat, so the result stage starts at a loop boundary even when the
            // request answered mid-loop.
            override fun onAnimationRepeat(animation: Animator) {
                if (tempPickResult != 0) {
                    //接口已经返回
                    bottlePickUpAnimViewTwo.cancelAnimation()
                    endPickUpAnim()
                }
            }
        })
        bottlePickUpAnimViewThree.addAnimatorListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
                showAnim = true
            }

            override fun onAnimationEnd(animation: Animator) {
                // showAnim stays true for one more second after the result animation, then the
                // view hides and input reopens.
                LifecycleHandler(this@DriftBottleActivity).postDelayed({
                    bottlePickUpAnimViewThree.gone()
                    showAnim = false
                }, 1000)

                // A bottle leaves the sea whatever the outcome, success or not.
                if(seaBottles.isNotEmpty()) {
                    val bottle = clickBottle
                    if (bottle != null) {
                        //从海面上捞的瓶子上捞
                        seaBottles.remove(bottle)
                        bottle.clearAnimation()
                        root.removeView(bottle)
                    } else {
                        //picked with the pick-up button: take a random bottle off the sea
                        val removed = if (seaBottles.size > 1) seaBottles.removeAt((0 until seaBottles.size).random())
                        else seaBottles.removeAt(0)
                        removed.clearAnimation()
                        root.removeView(removed)
                    }
                    if (seaBottles.isEmpty()) {
                        //海面上瓶子捞完了
                        if ((BottleBadgeManger.getInstance().pickCount.value ?: 0) > 0) {
                            setSeaBottles()
                        }
                    }
                    // Reset so a later pick from the button does not reuse this view.
                    clickBottle = null
                }
            }

            override fun onAnimationCancel(animation: Animator) {
            }

            override fun onAnimationRepeat(animation: Animator) {
            }
        })
    }

    /**
     * Guards run in order: animation lock, at least one earlier throw, then pick quota. Only after
     * all pass is the lock taken and the tapped bottle stored, so any early return leaves
     * clickBottle null.
     */
    private fun pickBottle(clickBottle: ImageView? = null) {
        if (showAnim) return
        this.clickBottle = null
        if (BottleBadgeManger.getInstance().hadThrow().not()) {
            val msg = string(R.string.bottle_throw_first)
            val btn = string(R.string.bottle_throw_now)
            // The post screen opens with request code 10001, so a successful post here is also
            // handled in onActivityResult.
            CustomAlertDialog(this, content = msg, rightText = btn,
                rightAction = {
                    go("/tabAppCenter/postDraftBottle", this, 10001)
                }).show()
            return
        }
        // Out of picks: gold users get a limit notice, everyone else is sent to upgrade.
        if ((BottleBadgeManger.getInstance().pickCount.value ?: 0) < 1) {
            if (UserManager.getInstance().user?.isGold == true) {
                val msg = string(R.string.bottle_pick_limit)
                CustomAlertDialog(this, content = msg, rightText = "GOT IT", rightAction = {}).show()
            } else {
                goUpgrade()
            }
            return
        }
        // Set here as well as in the listeners, so the lock holds before the first animation
        // starts.
        showAnim = true
        tempPickResult = 0
        this.clickBottle = clickBottle
        startPickUpAnim()
        // The request and the stage animations run together; tempPickResult is how the response
        // reaches the looping stage two.
        ApiService.api.searchBottle().compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber<DraftBottleEntity?>(this,
                {
                    tempPickResult = 1
                    // The pick is only charged when the server returns a bottle.
                    savePickCount()
                    LifecycleHandler(this@DriftBottleActivity).postDelayed({
                        showPickResultDialog(it)
                    }, 1500)
                },
                {

                    tempPickResult = 2
                    // Error code 30007005 gets a fixed toast after the same 1500 ms delay; any
                    // other error shows the server message at once. Neither path reduces the pick
                    // count.
                    if (it.code == 30007005) {
                        LifecycleHandler(this@DriftBottleActivity).postDelayed({
                            ToastUtils.textToast("Blank bottle")
                        }, 1500)
                    } else {
                        ToastUtils.textToast(it.message)
                    }
                }))
    }

    /**
     * Picks from the beach with argument 1 behind a loading indicator, with no animation, no
     * showAnim lock and no pick quota check. A returned bottle and error 30007005 both use up one
     * beach bottle locally; other errors leave the count as it is.
     */
    private fun pickBottleFromBeach() {
        ApiService.api.searchBottle(1).compose(RxUtil.ioMain())
            .compose(withLoading()).subscribe(HttpResultSubscriber<DraftBottleEntity?>(this, {
                showPickResultDialog(it)
                BottleBadgeManger.getInstance().decreaseBeachCount()
                refreshCount()
            }, {
                if (it.code == 30007005) {
                    BottleBadgeManger.getInstance().decreaseBeachCount()
                    refreshCount()
                } else {
                    ToastUtils.textToast(it.message)
                }
            }))
    }

    /**
     * The rating prompt opens before the result dialog; the dialog is kept in bottleMoreDialog so
     * a block event can dismiss it.
     */
    private fun showPickResultDialog(bottleEntity: DraftBottleEntity) {
        showRateUsDialog()
        bottleMoreDialog = BottleResultDialog(bottleEntity)
        bottleMoreDialog?.show()
    }

    /**
     * Left button drops: plays the throw animation and calls loseBottle, removing the entry from
     * myBottlesList only on success. Right button opens the reply screen with the bottle attached.
     */
    private fun dropPickBottle(bottleEntity: DraftBottleEntity) {
        CustomAlertDialog(this,
            string(R.string.bottle_drop_title),
            string(R.string.bottle_drop_content),
            string(R.string.bottle_drop_reply),
            string(R.string.bottle_drop_ok),
            rightAction = {
                //reply
                go("/tabAppCenter/draftReply") {
                    withSerializable("key_bottle_draft", bottleEntity)
                }
            },
            leftAction = {
                throwBottleAnim()
                ApiService.api.loseBottle(bottleEntity.bottleId).compose(RxUtil.ioMain())
                    .subscribe(HttpResultSubscriber(this, {
                        // The sheet is not told of this removal here.
                        myBottlesList.remove(bottleEntity)
                    }, {
                        ToastUtils.textToast(it.message)
                    }))
            }).show()
    }

    override fun onResume() {
        super.onResume()
        // Counters may have changed on other screens, so they are redrawn on each return.
        refreshCount()
    }

    /**
     * A null throw or pick value leaves that counter as it was; the new-bottle badge treats null
     * as 0 and hides.
     */
    private fun refreshCount() {
        BottleBadgeManger.getInstance().throwCount.value?.let {
            contThrow.visible(it > 0)
            contThrow.text = it.toString()
        }
        BottleBadgeManger.getInstance().pickCount.value?.let {
            contPick.visible(it > 0)
            contPick.text = it.toString()
        }
        val count = BadgeManager.getInstance().badgeLiveData.value?.newDriftCount ?: 0
        if (count == 0) {
            contNew.gone()
        } else {
            contNew.text = count.toString()
            contNew.visible()
        }
        refreshBeachBottle()
    }

    /**
     * Builds five bottles across the screen. Horizontal slots are width/5 apart plus 30 px; for
     * example 720 px gives 30, 174, 318, 462, 606, and if 50 dp is 150 px the last has only 114 px
     * to the edge, so it moves to 456. Bottom margins 0 to 110 dp are shuffled across the slots.
     */
    private fun setSeaBottles() {
        // Only the list is cleared; views leave root one by one as they are picked, and this runs
        // at start or once the list is empty.
        seaBottles.clear()
        val avgScreenWidth = ScreenUtil.screenWidth / 5

        //bottle positions: start margins and shuffled bottom margins
        val marginStarts = mutableListOf<Int>() //每个瓶子的间距, 减了瓶子宽度
        val registedStarts = mutableListOf<Int>().apply {
            add(0)
            add(30.dp2Px())
            add(60.dp2Px())
            add(90.dp2Px())
            add(110.dp2Px())
        }
        registedStarts.shuffle()
        val baseBottleDP = 50.dp2Px()
        for (i in 0..4) {
            var right = avgScreenWidth * i + 30
            if (ScreenUtil.screenWidth - right < baseBottleDP) right -= baseBottleDP
            if (right < 30) right = 30
            marginStarts.add(right)
        }

        for (i in 0..4) {
            //lower bottles (smaller bottom margin) are drawn larger
            val bottleWidth = baseBottleDP * (1
                    + (110.dp2Px() - registedStarts[i]).toFloat() / 800.dp2Px())

            val bottle = ImageView(this)
            bottle.setImageResource(R.drawable.bottles_on_sea)
            val lp = ConstraintLayout.LayoutParams(bottleWidth.toInt(), ConstraintLayout.LayoutParams.WRAP_CONTENT)
            lp.topToTop = root.id
            lp.startToStart = root.id
            lp.bottomToBottom = root.id
            lp.marginStart = marginStarts[i]
            lp.bottomMargin = registedStarts[i]
            bottle.layoutParams = lp
            // Raised in z so the bottles draw over root's other children.
            bottle.translationZ = 200f
            // Infinite reverse repeat moves the bottle back and forth for as long as it is on
            // screen; the animation is cleared when the bottle is picked.
            val anim = AnimationUtils.loadAnimation(this, R.anim.sea_bottle_anim)
            anim.repeatCount = Animation.INFINITE
            anim.repeatMode = Animation.REVERSE
            bottle.startAnimation(anim)
            bottle.click {
                pickBottle(bottle)
            }
            seaBottles.add(bottle)
            root.addView(bottle)
        }
    }

    /**
     * Called from onActivityResult after a successful post.
     */
    private fun saveThrowCount() {
        BottleBadgeManger.getInstance().decreaseThrowCount(this)
        refreshCount()
    }

    private fun savePickCount() {
        BottleBadgeManger.getInstance().decreasePickCount(this)
        refreshCount()
    }

    /**
     * Type 0 loads bottles the user holds; any other value loads the ones the user threw. On
     * success page 1 replaces the list and later pages append, then the page advances. On failure
     * the list is emptied whatever the page.
     */
    private fun loadMyBottleList(type: Int) {
        requestMyBottleState = 0
        val flow = if (type == 0) {
            ApiService.api.myBottleList(myBottleListPage)
        } else {
            ApiService.api.myThrownBottleList(myBottleListPage)
        }
        flow.compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber<MutableList<DraftBottleEntity>?>(this,
                {
                    if (type == 1) {
                        // Thrown bottles are filled in with the current user's id, name and
                        // avatar; the !! means a missing user throws here.
                        val user = UserManager.getInstance().user!!
                        it.forEach {
                            it.ownerId = user.userId
                            it.ownerUsername = user.username
                            it.receiverUsername = user.username
                            it.bottleIcon = DraftBottlePhotoEntity().apply {
                                url = user.avatar
                            }
                        }
                    }
                    if (myBottleListPage == 1) {
                        myBottlesList.clear()
                    }
                    myBottleListPage += 1
                    myBottlesList.addAll(it)
                    requestMyBottleState = 1
                    myBottleSheet.updateData(true)
                },
                {
                    requestMyBottleState = 2
                    myBottlesList.clear()
                    myBottleSheet.updateData(false)
                    ToastUtils.textToast(it.message)
                },
                {}))
    }

    /**
     * Zero or null hides all four beach views. Otherwise 3 gives "3 bottles washed ashore on the
     * beach." and 1 the singular. Click handlers are set again on every refresh.
     */
    private fun refreshBeachBottle() {
        (BottleBadgeManger.getInstance().beachCount.value ?: 0).let {
            //如果有海滩瓶子
            if (it > 0) {
                val s = if (it > 1) "$it bottles" else "$it bottle"
                newBottleBeach.text = "$s washed ashore on the beach."
                bottleBeach.visible()
                bottleBeachArrow.visible()
                newBottleBeach.visible()
                newBottleBeachCount.text = "$it"
                newBottleBeachCount.visible()
                bottleBeach.click {
                    pickBottleFromBeach()
                }
                newBottleBeach.click {
                    pickBottleFromBeach()
                }
            } else {
                bottleBeach.gone()
                bottleBeachArrow.gone()
                newBottleBeach.gone()
                newBottleBeachCount.gone()
            }
        }
    }

    /**
     * Matches by relevanceId, and events for bottles not in the list are ignored. The entry's
     * unseen count is taken off the badge whatever the event type; a value that is not a number
     * skips only that subtraction, not the list change.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: DraftBottleEvent) {
        var index = myBottlesList.indexOfFirst { it.relevanceId == event.draftBottleEntity.relevanceId }
        if (index > -1) {
            val draft = myBottlesList[index]
            try {
                deleteNewMessageCount(draft.unSeeCnt.toInt())
            } catch (e: NumberFormatException) {
                e.printStackTrace()
            }
            when (event.type) {
                "type_draft_update_pin_top" -> {
                    myBottlesList.removeAt(index)
                    myBottlesList.add(0, event.draftBottleEntity)
                }
                "type_draft_delete" -> {
                    myBottlesList.removeAt(index)
                }
                else -> myBottlesList[index] = event.draftBottleEntity
            }
            myBottleSheet.updateData(true)
        }
    }

    /**
     * Block events remove every entry whose otherId matches, searching again from the start after
     * each removal until none is left; each removal refreshes the sheet and dismisses any open
     * result dialog.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdateUserStateEvent(event: UpdateUserStateEvent) {
        if (event.isBlocked == 1) {
            //屏蔽了， 该瓶子要﹣掉
            do {
                val index = myBottlesList.indexOfFirst { it.otherId == event.userId }
                if (index > -1) {
                    val draft = myBottlesList[index]
                    try {
                        deleteNewMessageCount(draft.unSeeCnt.toInt())
                    } catch (e: NumberFormatException) {
                        e.printStackTrace()
                    }
                    myBottlesList.removeAt(index)
                    myBottleSheet.updateData(true)
                    bottleMoreDialog?.dismiss()
                } else break
            } while (true)
        }
    }

    /**
     * Clamps at zero: a badge of 3 minus 5 becomes 0, not -2.
     */
    private fun deleteNewMessageCount(deleteNum: Int) {
        val count = BadgeManager.getInstance().badgeLiveData.value?.newDriftCount ?: 0
        val newValue = count - deleteNum
        BadgeManager.getInstance().changeValueBadges(if (newValue >= 0) newValue else 0, "newDriftCount")
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 10001 is the request code both post-screen launches use; only a RESULT_OK return counts
        // as a throw.
        if (requestCode == 10001 && resultCode == Activity.RESULT_OK) {
            saveThrowCount()
            throwBottleAnim()
            showRateUsDialog()
        }
    }

    /**
     * Shows the rating prompt at most once, stored under key_is_show_rate_bottle, and only when
     * the new_append_rate_rule flag resource is true. The preference is written as soon as the
     * dialog is shown.
     */
    private fun showRateUsDialog() {
        //评价
        if (boolean_(com.ralrofen.common.R.bool.new_append_rate_rule)) {
            val hasRate = SharedPreferenceUtil.get("key_is_show_rate_bottle", false)!!
            if (!hasRate) {
                RateUsDialog(this).show()
                SharedPreferenceUtil.put("key_is_show_rate_bottle", true)
            }
        }
    }

    /**
     * Same lock and quota rules as picking, but without the throw-first rule; with throws left the
     * post screen opens, and the quota is charged later in onActivityResult.
     */
    private fun throwBottle() {
        if (showAnim) return
        if ((BottleBadgeManger.getInstance().throwCount.value ?: 0) < 1) {
            if (UserManager.getInstance().user?.isGold == true) {
                val msg = string(R.string.bottle_throw_limit)
                CustomAlertDialog(this, content = msg, rightText = "GOT IT", rightAction = {}).show()
            } else {
                goUpgrade()
            }
        } else {
            go("/tabAppCenter/postDraftBottle", this, 10001)
        }
    }

    /**
     * Old listeners are removed before adding a new one, so repeated throws do not stack handlers;
     * the listener clears showAnim when the animation ends.
     */
    private fun throwBottleAnim() {
        bottleThrowAnimView.visible()
        bottleThrowAnimView.removeAllAnimatorListeners()
        bottleThrowAnimView.addAnimatorListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
                showAnim = true
            }

            override fun onAnimationEnd(animation: Animator) {
                bottleThrowAnimView.gone()
                showAnim = false
            }

            override fun onAnimationCancel(animation: Animator) {
            }

            override fun onAnimationRepeat(animation: Animator) {
            }
        })
        bottleThrowAnimView.playAnimation()
    }

    private fun startPickUpAnim() {
        bottlePickUpAnimViewOne.visible()
        bottlePickUpAnimViewOne.playAnimation()
    }

    private fun secondPickUpAnim() {
        bottlePickUpAnimViewTwo.visible()
        bottlePickUpAnimViewTwo.playAnimation()
    }

    /**
     * 0..4 has five values: 1, 2 and 3 each pick their own failure animation, while 0 and 4 both
     * pick ANIM_PICK_FAILED_FOUR, so it comes up two times in five.
     */
    private fun endPickUpAnim() {
        if (tempPickResult == 1) {
            bottlePickUpAnimViewThree.setAnimation(ANIM_PICK_SUCCESS)
        } else {
            val random = (0..4).random()
            val anim = when (random) {
                1 -> ANIM_PICK_FAILED_ONE
                2 -> ANIM_PICK_FAILED_TWO
                3 -> ANIM_PICK_FAILED_THREE
                4 -> ANIM_PICK_FAILED_FOUR
                else -> ANIM_PICK_FAILED_FOUR
            }
            bottlePickUpAnimViewThree.setAnimation(anim)
        }
        bottlePickUpAnimViewThree.visible()
        bottlePickUpAnimViewThree.playAnimation()
    }

    override fun onDestroy() {
        EventBusHelper.unregister(this)
        super.onDestroy()
    }

    /**
     * Forces fontScale to 1 on every call, so text sizes here ignore the system font size setting;
     * the shared configuration is changed in place.
     */
    override fun getResources(): Resources {
        val resources: Resources = super.getResources()
        val newConfiguration = resources.configuration
        newConfiguration.fontScale = 1f
        resources.updateConfiguration(newConfiguration, resources.displayMetrics)
        return resources
    }

    /**
     * Lottie asset file names for the third pick stage, loaded by name with setAnimation.
     */
    companion object {
        const val ANIM_PICK_FAILED_ONE = "fishing_beike.json"
        const val ANIM_PICK_FAILED_TWO = "fishing_haixing.json"
        const val ANIM_PICK_FAILED_THREE = "fishing_pangxie.json"
        const val ANIM_PICK_FAILED_FOUR = "fishing_shuimu.json"
        const val ANIM_PICK_SUCCESS = "fishing_three.json"
    }

    /**
     * Rules dialog: joins four tip strings into one text and closes from ok, back or an outside
     * tap.
     */
    inner class BottleMoreDialog : Dialog(this@DriftBottleActivity, com.ralrofen.common.R.style.MasonAppTheme_Dialog) {
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            val contentView = LayoutInflater.from(context).inflate(R.layout.bottle_more_dialog, null, false)
            val tips = "${string(R.string.bottle_tip1)}${string(R.string.bottle_tip2)}${string(R.string.bottle_tip3)}${
                string(R.string.bottle_tip4)
            }"
            contentView.findViewById<TextView>(R.id.tips).text = tips
            contentView.findViewById<View>(R.id.ok).click {
                dismiss()
            }
            setContentView(contentView)
            setCanceledOnTouchOutside(true)
            setCancelable(true)
        }
    }

    /**
     * Shows a picked bottle and is not cancelable, so it closes only through reply or drop.
     * onCreate runs on first show; when the sheet is on type 0 it then puts the bottle at the head
     * of myBottlesList, without calling updateData.
     */
    inner class BottleResultDialog(private val bottleEntity: DraftBottleEntity) :
        Dialog(this@DriftBottleActivity, com.ralrofen.common.R.style.MasonAppTheme_Dialog) {
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            val contentView = LayoutInflater.from(context).inflate(R.layout.bottle_pick_result_dialog, null, false)
            setContentView(contentView)
            contentView.findViewById<TextView>(R.id.name).text = bottleEntity.otherName
            val avatar = contentView.findViewById<ImageView>(R.id.avatar)
            // Anonymity is read from the other party's side: as owner the receiver's flag decides,
            // otherwise the owner's. Only the non-anonymous case loads the picture and links to
            // the owner's profile.
            if (bottleEntity.isSelfOwner && bottleEntity.receiverAnonymous == "1") {
                avatar.setImageResource(bottleEntity.receiverAnonymousIcon)
            } else if (!bottleEntity.isSelfOwner && bottleEntity.ownerAnonymous == "1") {
                avatar.setImageResource(bottleEntity.ownerAnonymousIcon)
            } else {
                avatar.load(bottleEntity.bottleIcon?.url, "option_circle")
                avatar.click {
                    goProfile(userId = bottleEntity.ownerId)
                }
            }
            contentView.findViewById<TextView>(R.id.content).text = bottleEntity.descr
            contentView.findViewById<View>(R.id.replay).click {
                //reply
                go("/tabAppCenter/draftReply") {
                    withSerializable("key_bottle_draft", bottleEntity)
                }
                dismiss()
            }
            contentView.findViewById<View>(R.id.drop).click {
                dropPickBottle(bottleEntity)
                dismiss()
            }
            if (myBottleSheet.bottleType == 0) {
                myBottlesList.add(0, bottleEntity)
            }
            setCanceledOnTouchOutside(false)
            setCancelable(false)
        }
    }
}
