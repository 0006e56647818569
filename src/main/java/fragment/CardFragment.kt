/*
 * Runs a swipeable stack of user profile cards: batches from the card list LiveData, shared
 * through the parent fragment's SparkViewModel, are appended to cardDataList together with
 * placeholder cards and shown by SwipeFlingView through SwipeCardAdapter. Button taps and drags
 * pass through canSwipeRight or canSwipeLeft, and each finished exit of a real user's card goes to
 * doAction, which sends a like, unlike or cancel-like request and then updates the match dialog,
 * the rewind button and tips. The position sfvCard.curPositon indexes into cardDataList
 * throughout, so the list and the view must stay in step. The isSelectByOtherPlace flag tells exit
 * callbacks to skip sending a request, and daily counters and one-time flags live in
 * SharedPreferenceUtil.
 */
package fragment

import adapter.SwipeCardAdapter
import android.content.res.Configuration
import android.os.CountDownTimer
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import com.ralrofen.common.action.VerifyFactor
import com.ralrofen.common.action.needVerify
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.data.entity.LikeUserResultEntity
import com.ralrofen.common.data.entity.ListUserEntity
import com.ralrofen.common.dialog.ContactBoostDialog
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.dialog.MatchDialog
import com.ralrofen.common.dialog.UpdateNotificationDialog
import com.ralrofen.common.dialog.VerifyDialog
import com.ralrofen.common.dialog.WinkLimitDialog
import com.ralrofen.common.event.UpdateUserStateEvent
import com.ralrofen.common.guide.GuideHelper
import com.ralrofen.common.manager.BoostManager
import com.ralrofen.common.manager.CardDataManger
import com.ralrofen.common.manager.NotificationManager
import com.ralrofen.common.manager.PaymentPlanManager
import com.ralrofen.common.manager.ServiceConfigManager
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.manager.showedToday
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.result.HttpResult
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.router.goProfile
import com.ralrofen.common.router.goUpgrade
import com.ralrofen.common.util.DateUtils
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.common.util.UserHelper
import com.ralrofen.common.widget.CircleProgressView
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.extend.*
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.Flog
import com.ralrofen.libs.utils.LifecycleHandler
import com.ralrofen.libs.utils.ScreenUtil
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.spark.R
import guide.SwipeCardLeftGuide
import guide.SwipeCardRightGuide
import guide.TapCardProfileGuide
import io.reactivex.Flowable
import kotlin.math.abs
import model.SparkViewModel
import net.SparkApiService
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import widget.CardLikeTipPop
import widget.MissMatchPop
import widget.swipeFlingView.SwipeFlingView

class CardFragment : BaseFragment() {

    private val sfvCard: SwipeFlingView by bind(this, R.id.sfvCard)
    private val ivVideo: ImageView by bind(this, R.id.iv_video)
    private val ivLike: ImageView by bind(this, R.id.ivLike)
    private val ivDislike: ImageView by bind(this, R.id.ivDislike)
    private val ivRecall: ImageView by bind(this, R.id.ivRecall)
    private val vAction: View by bind(this, R.id.vAction)
    private val tvRecallTop: TextView by bind(this, R.id.tvRecallTop)
    private val tvBoostTip: View by bind(this, R.id.tvBoostTip)
    private val cpvBoostTime: CircleProgressView by bind(this, R.id.cpv_time)
    private val ivBoost: ImageView by bind(this, R.id.ivBoost)


    /**
     * Scoped to the parent fragment, so this instance and its sibling fragments share one card
     * list, pastNum and state.
     */
    private val sparkViewModel: SparkViewModel by viewModels(ownerProducer = { requireParentFragment() })
    /**
     * Backing list handed to the adapter; it holds real users plus the placeholder ids
     * CARD_USER_ID_LIKES_ME and CARD_USER_ID_DATING_GALLERY, so every index lookup must go through
     * isRealUser before acting on a user.
     */
    private val cardDataList = mutableListOf<ListUserEntity>()
    private val swipeAdapter: SwipeCardAdapter by lazy {
        SwipeCardAdapter(requireContext(), cardDataList)
    }
    /**
     * Created on first use and then reused, so repeated hidden-profile checks show the same dialog
     * instance.
     */
    private val hiddenDialog by lazy { CustomAlertDialog.getHiddenProfileDialog(requireContext()) }
    private val needVideo by lazy { boolean(com.ralrofen.common.R.bool.spark_need_video) }


    override val layoutResId: Int get() {
        return R.layout.fragment_card
    }

    /**
     * Likes made today, restored in init and written back in onPause; doAction shows
     * CardLikeTipPop exactly when it reaches 5.
     */
    private var swipeRightCount: Int = 0

    init {
        // Restore today's right-swipe count, starting over on a new day
        var swipe_time: Long = SharedPreferenceUtil.get("key_card_swipe_time", 0L)
        // A stored time of 0 means nothing was saved yet; either that or a time from an earlier
        // day resets the count to 0 and stamps now. A count saved yesterday is therefore never
        // carried over.
        if (swipe_time == 0L || !DateUtils.isToday(swipe_time)) {
            swipeRightCount = 0
            SharedPreferenceUtil.put("key_card_swipe_time", System.currentTimeMillis())
            SharedPreferenceUtil.put("key_card_swipe_right_times", swipeRightCount)
        } else {
            swipeRightCount = SharedPreferenceUtil.get("key_card_swipe_right_times", 0)
        }
    }

    /**
     * Set when the guide delay ends while the fragment is not resumed, so onResume can try again.
     */
    private var shouldShowGuide = false
    override fun initView(root: View) {
        // Balanced by the unregister in onDestroy; without it onUpdateUserStateEvent never
        // receives events.
        EventBusHelper.register(this)
        AnalysisHelper.logEvent("Flame_Page_View")
        // The empty handler makes vAction consume taps, so when it is visible over a placeholder
        // card the like and dislike buttons underneath cannot be pressed.
        vAction.click {
            //Intercept bottom button click
        }
        sfvCard.setAdapter(swipeAdapter)
        sfvCard.setOnItemClickListener { itemPosition, _ ->
            Flog.e("itemPosition=$itemPosition")
            // The click position comes from the view and is used directly as an index; placeholder
            // cards open nothing.
            val user = cardDataList[itemPosition]
            if (isRealUser(user.userId)) {
                Flog.e("chat fragment room id-spark: ${user.roomId}")
                goProfile(user.userId, "Spark")
                AnalysisHelper.logEvent("Discover_Spark_Photo_User_profile")
            }
        }
        sfvCard.setOnSwipeFlingListener(onFlingListener)
        // Largest horizontal margin the dragged action button may reach: half the screen width
        // less the 80dp button size.
        actionButtonMaxMargin = ScreenUtil.getScreenWidth() / 2 - actionScrollButtonOriginalSize
        // Places the dating gallery card 20 cards into the session, less the cards already passed;
        // for example, with pastNum 5 it goes at index 15.
        insertOffset = 20 - sparkViewModel.pastNum
        sparkViewModel.cardList.observe(viewLifecycleOwner) {
            // Each emitted batch is appended rather than replacing the list, so the adapter
            // positions already shown stay valid.
            addSpecialCard(it)
            checkShowGuide(true)
        }

        ivLike.click {
            // Tapping the button runs the same gate as dragging; the exit then goes through
            // onRightCardExit, which sends the request.
            if (!canSwipeRight()) return@click
            AnalysisHelper.logEvent("Flame_Likes_Click")
            sfvCard.selectRight(true)
        }
        ivDislike.click {
            if (!canSwipeLeft()) return@click
            AnalysisHelper.logEvent("Flame_Dislikes_Click")
            sfvCard.selectLeft(true)
        }

        // Non-gold users are sent to the upgrade page. Gold users bring the card back and cancel
        // the like state of the last disliked user, if one is stored; onRightCardExit clears that
        // user, so a rewind only works right after a dislike.
        ivRecall.click {
            val userRecall = UserManager.getInstance().user!!
            if (!userRecall.isGold) {
                goUpgrade("PAYMENT_BANNER_INDEX_SPARK", 0, null, "Spark_rewind")
                return@click
            }
            sfvCard.selectComeBackCard(true)
            CardDataManger.getInstance().getLastDisLikeUser()?.let {
                doAction(ACTION_TYPE_RECALL, it)
            }
        }
        ivVideo.gone()
        cpvBoostTime.gone()
        ivBoost.gone()
        tvBoostTip.gone()
        addHalfPriceListener()
    }

    private fun showGuidePopup() {
        // The 400 ms delay lets the card views lay out before the guide measures them. If the
        // fragment is not resumed by then, the request is kept in shouldShowGuide.
        LifecycleHandler(this).postDelayed({
            if (lifecycle.currentState == Lifecycle.State.RESUMED) {
                activity?.let {
                    GuideHelper.with(it)
                        .withLifecycle(this@CardFragment)
                        .addProvider(SwipeCardLeftGuide(null))
                        .addProvider(SwipeCardRightGuide(null))
                        .addProvider(TapCardProfileGuide(null))
                        .setAllDoneCallback {
                            // Set only when every guide step is done, so checkShowGuide stops
                            // offering the guide from then on.
                            SharedPreferenceUtil.put("key_card_has_guild", true)
                        }.show()
                    shouldShowGuide = false
                }
            } else {
                shouldShowGuide = true
            }
        }, 400)
    }


    /**
     * Enlarges the like / dislike button while a card is dragged towards its side.
     */
    private fun changeActionButtonSize(view: View, scrollProgressPercent: Float, isPositive: Boolean) {
        val layoutParams = view.layoutParams
        // Growth begins only past 10% drag in the button's own direction and scales with drag; for
        // example, at 0.5 progress the button grows by 3dp to 63dp, and below 0.1 it stays at
        // 60dp.
        val addedWidth = if (isPositive) {
            if (scrollProgressPercent > 0.1) abs(actionButtonExpandSize * scrollProgressPercent).toInt()
            else 0
        } else {
            if (scrollProgressPercent < -0.1) abs(actionButtonExpandSize * scrollProgressPercent).toInt()
            else 0
        }
        layoutParams.width = (actionButtonOriginalSize + addedWidth).toInt()
        layoutParams.height = (actionButtonOriginalSize + addedWidth).toInt()
        view.layoutParams = layoutParams
    }

    /**
     * Moves and enlarges the action button while a card is dragged.
     */
    private fun changeActionButtonLocation(view: View, scrollProgressPercent: Float, isPositive: Boolean) {
        // The button does not move while the top card is a placeholder.
        if (!isRealUser(cardDataList[sfvCard.curPositon].userId)) {
            return
        }
        val layoutParams = view.layoutParams
        layoutParams as ViewGroup.MarginLayoutParams
        val addedWidth = if (isPositive) {
            if (scrollProgressPercent > 0.15) abs(actionScrollButtonExpandSize * scrollProgressPercent).toInt()
            else 0
        } else {
            if (scrollProgressPercent < -0.15) abs(actionScrollButtonExpandSize * scrollProgressPercent).toInt()
            else 0
        }
        if (isPositive) {
            // Under 15% drag the margin stays at the resting -80dp. Beyond that it becomes
            // actionButtonMaxMargin times the progress, so at 0.5 the button sits halfway to the
            // screen centre and is 90dp wide (80dp plus 20dp × 0.5).
            layoutParams.rightMargin =
                if (scrollProgressPercent < 0.15) actionButtonOriginalMargin.toInt()
                else abs(actionButtonMaxMargin * scrollProgressPercent).toInt()
        } else {
            layoutParams.leftMargin =
                if (scrollProgressPercent > -0.15) actionButtonOriginalMargin.toInt()
                else abs(actionButtonMaxMargin * scrollProgressPercent).toInt()
        }
        layoutParams.width = (actionScrollButtonOriginalSize + addedWidth).toInt()
        layoutParams.height = (actionScrollButtonOriginalSize + addedWidth).toInt()
        view.layoutParams = layoutParams
    }

    private val onFlingListener = object : SwipeFlingView.OnSwipeFlingListener {
        override fun onTopCardViewFinish() {
            // Called once a new top card settles; the placeholder check decides whether vAction
            // blocks the bottom buttons.
            val id = cardDataList[sfvCard.curPositon].userId
            vAction.visible(!isRealUser(id))
            // Hides the rewind tip so it does not sit on top of the blocking overlay.
            if (vAction.visibility == View.VISIBLE) tvRecallTop.gone()
            when (id) {
                CARD_USER_ID_LIKES_ME -> {
                    // Recording that the likes-me card was seen stops addSpecialCard from adding
                    // it again; the dating gallery flag below does the same for that card.
                    CardDataManger.getInstance().showedLikesMe(true)
                    AnalysisHelper.logEvent("Discover_Spark_Likes_me_View")
                }
                CARD_USER_ID_DATING_GALLERY -> {
                    SharedPreferenceUtil.put("key_has_showed_dating_gallery", true)
                }
                else -> {}
            }
        }

        // SwipeFlingView asks these before letting a dragged card fly off, so a failed
        // verification, a limit or a hidden-profile rule sends the card back.
        override fun canLeftCardExit(): Boolean {
            return canSwipeLeft()
        }

        override fun canRightCardExit(): Boolean {
            return canSwipeRight()
        }

        override fun onAdapterEmpty() {
            sparkViewModel.state = 0
        }

        // Tints the info layer by depth in the stack. For example, with childCount 4, pos 0 gives
        // 4 and the last_1 background, pos 1 gives 3 and last_2, and pos 2 and 3 get the normal
        // background; any other depth keeps its current background.
        override fun setChildView(
            childView: View,
            pos: Int,
            childCount: Int
        ) {
            val layer = childView.findViewById<View>(R.id.view_layer)
                ?: return
            val needAddLayer = childCount - pos
            when {
                needAddLayer <= 2 -> {
                    layer.background = drawable(R.drawable.shape_spark_item_info_bg)
                }
                needAddLayer == 3 -> {
                    layer.background =
                        drawable(R.drawable.shape_spark_item_info_last_2_bg)
                }
                needAddLayer == 4 -> {
                    layer.background =
                        drawable(R.drawable.shape_spark_item_info_last_1_bg)
                }
                else -> {
                    //no-op
                }
            }
        }

        override fun onScroll(
            selectedView: View,
            scrollProgressPercent: Float,
            triggerByTouchMove: Boolean
        ) {
            Flog.e("scrollProgressPercent=$scrollProgressPercent")
            val viewLike = selectedView.findViewById<ImageView>(R.id.ivLike)
            val viewDislike = selectedView.findViewById<ImageView>(R.id.ivDislike)
            if (viewLike != null) {
                // The like stamp on the card fades in past 10% right drag, for example alpha 127
                // at 0.5 progress; the dislike stamp mirrors this for left drag.
                viewLike.setImageAlpha(if (scrollProgressPercent > 0.1) abs(255 * scrollProgressPercent).toInt() else 0)
            }
            if (viewDislike != null) {
                viewDislike.setImageAlpha(if (scrollProgressPercent < -0.1) abs(255 * scrollProgressPercent).toInt() else 0)
            }
            // Only a finger drag resizes and dims the bottom buttons, not a scroll driven by code.
            // The opposite button drops to a third of the remaining alpha, for example (255 × 0.5)
            // / 3 = 42 at 0.5 progress, while the button in the drag direction stays at 255.
            if (triggerByTouchMove) {
                changeActionButtonSize(ivLike, scrollProgressPercent, true)
                changeActionButtonSize(ivDislike, scrollProgressPercent, false)
                ivDislike.setImageAlpha(if (scrollProgressPercent > 0) (255 * (1 - abs(scrollProgressPercent)) / 3).toInt() else 255)
                ivLike.setImageAlpha(if (scrollProgressPercent < 0) (255 * (1 - abs(scrollProgressPercent)) / 3).toInt() else 255)
            }
        }

        override fun onLeftCardExit(view: View, index: Int, triggerByTouchMove: Boolean) {
            // A swipe triggered by onUpdateUserStateEvent already reflects a change made
            // elsewhere, so the flag is consumed here and no request is sent.
            if (isSelectByOtherPlace) {
                isSelectByOtherPlace = false
                return
            }
            Flog.d("onLeftCardExit=${index}---${cardDataList.getOrNull(index - 1)?.username}")
            // The exited card is read at index - 1 and the new top card at index, so index is one
            // past the exited card's position.
            if (index > cardDataList.size) {
                return
            }
            val userId = cardDataList[index - 1].userId
            // The new top card's id is stored only when one exists after the exited card.
            if (index < cardDataList.size) {
                SharedPreferenceUtil.put(
                    "KEY_CURRENT_CARD_USER_ID",
                    cardDataList[index].userId
                )
            }
            if (isRealUser(userId)) {
                AnalysisHelper.logEvent("Flame_Dislikes_Slide")
                // Stored before the request so the rewind button can restore this user later.
                CardDataManger.getInstance().setLastDisLikeUser(cardDataList[index - 1])
                doAction(ACTION_TYPE_DISLIKE, cardDataList[index - 1])
            }
        }

        override fun onRightCardExit(view: View, index: Int, triggerByTouchMove: Boolean) {
            if (isSelectByOtherPlace) {
                isSelectByOtherPlace = false
                return
            }
            Flog.e("onRightCardExit=$index")
            if (index > cardDataList.size) {
                return
            }
            val userId = cardDataList[index - 1].userId
            if (index < cardDataList.size) {
                SharedPreferenceUtil.put(
                    "KEY_CURRENT_CARD_USER_ID",
                    cardDataList[index].userId
                )
            }
            // A like removes any rewind target, so the rewind button cannot undo an earlier
            // dislike after a like.
            CardDataManger.getInstance().setLastDisLikeUser(null)
            if (isRealUser(userId)) {
                AnalysisHelper.logEvent("Flame_Likes_Slide")
                doAction(ACTION_TYPE_LIKE, cardDataList[index - 1])
            }

        }

        override fun onPreCardExit() {
            // Puts both buttons back to 60dp and full opacity before the card leaves, undoing any
            // drag effects from onScroll.
            changeActionButtonSize(ivDislike, 0f, false)
            changeActionButtonSize(ivLike, 0f, true)
            ivLike.setImageAlpha(255)
            ivDislike.setImageAlpha(255)
        }

    }

    /**
     * Index for the dating gallery card; -1 until initView computes it from pastNum.
     */
    private var insertOffset = -1
    /**
     * Makes sure the dating gallery card is inserted at most once in this fragment's list.
     */
    private var hasInserted = false


    private val actionButtonOriginalSize: Float = 60.dp
    private val actionButtonExpandSize: Float = 6.dp

    /**
     * Worked out in initView, because the screen width is not known when fields are set up.
     */
    private var actionButtonMaxMargin: Float = 0.dp
    /**
     * Resting margin; being negative, it pulls the button partly outside its parent.
     */
    private val actionButtonOriginalMargin: Float = (-80).dp

    private val actionScrollButtonOriginalSize: Float = 80.dp
    private val actionScrollButtonExpandSize: Float = 20.dp

    private fun autoLoadCardData(index: Int) {
        // Counts one more passed card for the shared view model. More cards are loaded only when
        // the index is exactly 10 from the end; for example, with 30 cards that is index 20.
        sparkViewModel.pastNum++
        if (index == cardDataList.size - 10) {
            ServiceConfigManager.getInstance().requestConfig(this, {
                val distance = SharedPreferenceUtil.get(
                    "key_distance_spark_empty",
                    8L
                )
                // With no value stored, the default 8 picks the normal search map; every other
                // value, including 0, uses the anywhere search map.
                when (distance) {
                    8L -> {
                        requestDataList(CardDataManger.getInstance().getSearchMap())
                    }
                    0L -> {
                        requestDataList(CardDataManger.getInstance().getAnywhereSearchMap())
                    }
                    else -> {
                        requestDataList(CardDataManger.getInstance().getAnywhereSearchMap())
                    }
                }
            }, {
                //no-op
            })
        }
    }

    private fun requestDataList(searchMap: Map<String, Any?>) {
        // A boolean resource selects the search endpoint; both return a list of ListUserEntity.
        val flowable = if (boolean(com.ralrofen.common.R.bool.search_use_new_api)) {
            SparkApiService.api.newSearch(searchMap)
        } else {
            SparkApiService.api.search(searchMap)
        }
        flowable.compose(RxUtil.ioMain())
            .subscribe(
                HttpResultSubscriber(
                    this,
                    { list: List<ListUserEntity> ->
                        if (list.isNotEmpty()) {
                            sparkViewModel.cardList.value = list as MutableList<ListUserEntity>
                            checkShowGuide(isVisible)
                        }
                    }, {}, {})
            )
    }

    private fun checkShowGuide(checkVisible: Boolean) {
        if (checkVisible) {
            val hasGuide: Boolean = SharedPreferenceUtil.get("key_card_has_guild", false)
            // The guide is offered only when it was never completed, the current position is a
            // valid index and the top card is not the likes-me placeholder.
            if (!hasGuide && cardDataList.isNotEmpty() && sfvCard.curPositon >= 0 && sfvCard.curPositon < cardDataList.size && cardDataList[sfvCard.curPositon].userId != CARD_USER_ID_LIKES_ME) showGuidePopup()
        }
    }

    private fun addSpecialCard(list: List<ListUserEntity>) {
        cardDataList.addAll(list)
        // Placeholders are never added to an empty list.
        if (cardDataList.isEmpty()) return
        // Non-gold users who have unseen likes get a "likes me" card on top
        val user = UserManager.getInstance().user
        if (user != null && !user.isGold && CardDataManger.getInstance().likedMeList.isNotEmpty() && !CardDataManger.getInstance().showedLikesMe()) {
            val addItem = ListUserEntity(userId = CARD_USER_ID_LIKES_ME)
            cardDataList.add(0, addItem)
            // The likes-me card is not marked as shown here; that only happens once it becomes the
            // top card in onTopCardViewFinish.
            sfvCard.setCardVerticalOffset(true)
        }
        // The dating gallery card is inserted once at insertOffset
        val datingGalleryCard = ServiceConfigManager.getInstance().getDatingGalleryCard()
        if (boolean(com.ralrofen.common.R.bool.need_dating_gallery)
            && !SharedPreferenceUtil.get("key_has_showed_dating_gallery", false)
            && datingGalleryCard.src.isNotEmpty()
            && datingGalleryCard.photoId.isNotEmpty()
            && !hasInserted
        ) {
            val size = cardDataList.size
            // An offset past the current end skips insertion for this batch, and hasInserted stays
            // false. For example, offset 15 with 12 cards inserts nothing now, but a later batch
            // that makes the list longer can still insert it.
            if (insertOffset in 0..size) {
                val addItem = ListUserEntity(userId = CARD_USER_ID_DATING_GALLERY)
                cardDataList.add(insertOffset, addItem)
                hasInserted = true
            }
        }
        // Stores the id at the head of the list, which may be a placeholder when one was put at
        // index 0.
        if (cardDataList.size > 0) {
            SharedPreferenceUtil.put(
                "KEY_CURRENT_CARD_USER_ID",
                cardDataList[0].userId
            )
        }
        swipeAdapter.notifyDataSetChanged()
    }

    private fun showHiddenDialog() {
        hiddenDialog.show()
    }

    private fun canSwipeRight(): Boolean {
        val mustVerify = boolean(com.ralrofen.common.R.bool.must_verify_action)
        // When the resource requires verification, an unverified user is stopped on real cards
        // only, so placeholder cards can still be swiped away.
        if (mustVerify) {
            val factor = VerifyFactor(context)
            if (!factor.isValid() && isRealUser(cardDataList[sfvCard.curPositon].userId)) {
                needVerify(context, null, null, false) {
                    // no-op
                }
                return false
            }
        }
        // Programmatic swipes from onUpdateUserStateEvent skip the quota and hidden-profile
        // checks.
        if (isSelectByOtherPlace) return true
        if (ServiceConfigManager.getInstance().canLike()) {
            // Runs for every allowed like before the hidden-profile check; its result is not used
            // here.
            VerifyDialog.shouldShow(requireContext(), cardDataList[sfvCard.curPositon])
            if (isHide()) {
                val userCanBeHidden = UserManager.getInstance().user
                // A non-gold user is held back by the hidden-profile dialog, while a gold user
                // passes the isHide check.
                if (userCanBeHidden == null || !userCanBeHidden.isGold) {
                    showHiddenDialog()
                    return false
                }
            }
            return true
        }
        // Daily like limit reached
        WinkLimitDialog(
            requireContext(),
            cardDataList[sfvCard.curPositon].username.uppercase(),
            1
        ).show()
        return false
    }

    /**
     * Matches canSwipeRight but without the like quota. It also returns false while a selection
     * animation is running, so a second tap cannot start another left exit.
     */
    private fun canSwipeLeft(): Boolean {
        val mustVerify = boolean(com.ralrofen.common.R.bool.must_verify_action)
        if (mustVerify) {
            val factor = VerifyFactor(context)
            if (!factor.isValid() && isRealUser(cardDataList[sfvCard.curPositon].userId)) {
                needVerify(context, null, null, false) {
                    // no-op
                }
                return false
            }
        }
        if (isSelectByOtherPlace) return true
        if (sfvCard.isSelectedAnimationRunning) return false
        if (isHide()) {
            val userCanBeHidden = UserManager.getInstance().user
            if (userCanBeHidden == null || !userCanBeHidden.isGold) {
                showHiddenDialog()
                return false
            }
        }
        return true
    }

    /**
     * Sends the request for one action on one user and reacts to its result. Pending lists, recall
     * timing and likeCountUntilMatch are shared across requests, so several can be in flight at
     * once.
     */
    private fun doAction(action: String, item: ListUserEntity) {
        AnalysisHelper.logEvent(
            "Discover_Spark_Likes_Dislikes",
            mapOf(
                "gender_receiver" to TypeConfig.getInstance().typeGender.getValueByKey(item.gender),
                "Result" to action
            )
        )
        var restFlowable: Flowable<HttpResult<LikeUserResultEntity>>? = null
        val userId = item.userId
        when (action) {
            ACTION_TYPE_DISLIKE -> {
                // Stays in the pending list until the third callback, which keeps the rewind
                // button hidden meanwhile.
                tmpWaitDisLikeList.add(userId)
                ServiceConfigManager.getInstance().configLiveDate.value!!.curSparkCnt++
                val userCanHide = UserManager.getInstance().user
                // The mismatch popup only appears for a non-gold user disliking someone who liked
                // them, and only while the fragment is attached.
                if (userCanHide != null && !userCanHide.isGold && item.likedMe == 1 && context != null && isAdded) {
                    MissMatchPop(context!!, item.avatar).show()
                }
                restFlowable = ApiService.api.unLikeUser(userId, "spark")
            }
            ACTION_TYPE_LIKE -> {
                // A like hides the rewind button and its tip straight away, since a like cannot be
                // rewound.
                ivRecall.gone()
                tmpWaitLikeList.add(userId)
                showRecallTip(false)

                ServiceConfigManager.getInstance().configLiveDate.value!!.curLikeCnt++
                ServiceConfigManager.getInstance().configLiveDate.value!!.curSparkCnt++
                val pair = NotificationManager.needShowNotificationTipsDialog()
                if (pair.first == "needShow" && isAdded) {
                    UpdateNotificationDialog(
                        requireContext(), item.username.uppercase(),
                        item.avatar, pair.second == "showSystemSetting"
                    ).show()
                }
                // The popup fires only on the exact fifth like of the day, so later likes do not
                // show it again.
                swipeRightCount++
                if (swipeRightCount == 5 && context != null && isAdded) {
                    CardLikeTipPop(context!!).show()
                }
                restFlowable = ApiService.api.likeUser(userId, "spark")
            }
            ACTION_TYPE_RECALL -> {
                ivRecall.gone()
                // recalling and lastRecallTime stop dislike completions that arrive soon after a
                // rewind from bringing the rewind button straight back.
                recalling = true
                lastRecallTime = System.currentTimeMillis()
                if (tvRecallTop.visibility == View.VISIBLE) tvRecallTop.gone()
                restFlowable = ApiService.api.cancelLikeUser(userId, "spark")
            }
        }
        restFlowable?.compose(RxUtil.ioMain())?.subscribe(
            HttpResultSubscriber(null,
                {
                    // The result can arrive after the screen has gone; in that case no dialog is
                    // shown and likeCountUntilMatch and the pending likes are left unchanged.
                    if (isDetached || isRemoving || activity == null || requireActivity().isDestroyed || requireActivity().isFinishing) {
                        return@HttpResultSubscriber
                    } else it.let { result ->
                        if (result.matched == 1) {
                            MatchDialog(requireContext(), item, "Spark").show()

                            // likeCountUntilMatch counts likes since the last match and is reset
                            // by any match, whatever the action. For example, four unmatched likes
                            // followed by a fifth unmatched one give 5, which showBoostTip checks.
                            likeCountUntilMatch = 0
                        } else if (action == ACTION_TYPE_LIKE) {
                            likeCountUntilMatch++
                        }

                        if (action == ACTION_TYPE_LIKE) {
                            tmpWaitLikeList.remove(userId)
                            // Tells other screens this user is now liked; onUpdateUserStateEvent
                            // here only reacts if that user is still the top card.
                            EventBusHelper.post(UpdateUserStateEvent(userId, 1))
                        }
                    }

                }, { }, {
                    // The third callback clears pending dislikes. The rewind button comes back
                    // only when nothing is pending, no recall is running and more than 1000 ms
                    // have passed since the last recall.
                    if (action == ACTION_TYPE_DISLIKE) {
                        tmpWaitDisLikeList.remove(userId)
                        if (tmpWaitDisLikeList.isEmpty() && tmpWaitLikeList.isEmpty()) {
                            val delay = System.currentTimeMillis() - lastRecallTime
                            if (!recalling && delay > 1000) {
                                ivRecall.visible()
                                showRecallTip(true, item)
                            }
                        }
                    } else if (action == ACTION_TYPE_RECALL) {
                        recalling = false
                    }
                })
        )
    }


    /**
     * User ids whose like / dislike request is still pending; the rewind button
     * only shows again once both lists are empty.
     */
    private val tmpWaitDisLikeList = mutableListOf<String>()
    private val tmpWaitLikeList = mutableListOf<String>()
    /**
     * Time of the last rewind, checked against the 1000 ms window in doAction.
     */
    private var lastRecallTime: Long = 0L
    /**
     * True from sending a cancel-like request until its third callback runs.
     */
    private var recalling = false

    override fun onDestroy() {
        EventBusHelper.unregister(this)
        // Stops the timer so its onFinish does not touch tvRecallTop after the fragment is gone.
        recallTimer.cancel()
        super.onDestroy()
    }

    private fun showRecallTip(show: Boolean, curUser: ListUserEntity? = null) {
        if (!show) {
            tvRecallTop.gone()
            return
        }
        // Non-gold users who dislike someone that liked them get the rewind tip
        if (curUser != null && isRealUser(curUser.userId)) {
            val user = UserManager.getInstance().user
            if (user != null && !user.isGold && curUser.likedMe == 1) {
                tvRecallTop.visible()
                tvRecallTop.text = string(R.string.tip_rewind)
                // Cancelling before start restarts the 4-second window, so a newer tip gets its
                // full display time.
                recallTimer.cancel()
                recallTimer.start()
                return
            }
        }
        // Otherwise the dislike tip is shown only once
        if (curUser != null && isRealUser(curUser.userId) &&
            SharedPreferenceUtil.get("KEY_SPARK_DISLIKE_TIP(user_id)", "") != "1"
        ) {
            tvRecallTop.visible()
            // A font scale of exactly 1 picks the string variant with a line break.
            tvRecallTop.text = if (UserManager.getInstance().userSetFontScale == 1f) {
                string(R.string.tip_spark_dislike_line_feed)
            } else {
                string(R.string.tip_spark_dislike)
            }
            recallTimer.cancel()
            recallTimer.start()
            SharedPreferenceUtil.put("KEY_SPARK_DISLIKE_TIP(user_id)", "1")
        }
    }

    /**
     * Hides the recall tip after 4 seconds.
     */
    private val recallTimer = object : CountDownTimer(4000, 1000) {
        // Ticks are ignored; only the end of the 4000 ms window matters.
        override fun onTick(millisUntilFinished: Long) {}
        override fun onFinish() {
            tvRecallTop.gone()
        }
    }


    /**
     * Whether the current card's user can't be acted on because of hidden-profile rules.
     */
    private fun isHide(actionLike: Boolean = true): Boolean {
        // An empty list or an out-of-range position counts as not hidden, so callers go ahead.
        if (cardDataList.isEmpty() || cardDataList.size <= sfvCard.curPositon) return false
        val selectedUser = cardDataList[sfvCard.curPositon]
        // The default checks whether liking needs the profile to be unhidden first; false checks
        // the current user's hidden-profile rule against the selected user.
        return if (actionLike) {
            isRealUser(selectedUser.userId) && UserHelper.likeActionNeedUnHide(selectedUser)
        } else {
            isRealUser(selectedUser.userId) &&
                    UserManager.getInstance().user?.isHideProfileForUser(selectedUser) == true
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdateUserStateEvent(event: UpdateUserStateEvent) {
        // Only the current top card is affected, and a user further down the stack is ignored.
        if (swipeAdapter.isEmpty) return
        if (cardDataList[sfvCard.curPositon].userId == event.userId) {
            // Branches are checked in order and only the first set flag acts. Liked or matched
            // users fly right; blocked or hidden users fly left. The flag is set before each
            // select so the exit callback skips sending a request.
            when {
                event.isLiked == 1 -> {
                    isSelectByOtherPlace = true
                    sfvCard.selectRight()
                }
                event.isBlocked == 1 -> {
                    isSelectByOtherPlace = true
                    sfvCard.selectLeft()
                }
                event.isHidden == 1 -> {
                    isSelectByOtherPlace = true
                    sfvCard.selectLeft()
                }
                event.isHideFormSearch == 1 -> {
                    isSelectByOtherPlace = true
                    sfvCard.selectLeft()
                }
                event.isMatched == 1 -> {
                    isSelectByOtherPlace = true
                    sfvCard.selectRight()
                }
                else -> {
                    /*no-op*/
                }
            }
            // Hidden even when no branch matched, as long as the event was for the top card.
            ivRecall.gone()
        }
    }

    private fun initBoost() {
        // Sets the progress ring's range for a normal boost; the observer below switches it to the
        // gift range while a gift boost runs.
        cpvBoostTime.setMaxProgress(int(com.ralrofen.common.R.integer.normal_boost_max_time))
        ivBoost.click {
            ContactBoostDialog(requireContext(), { // Positive action
                val user = UserManager.getInstance().user
                // Only a gold user with at least one boost left starts a boost, with a loading
                // indicator that is dismissed in the callback. Other cases fall through to the
                // upgrade route for non-gold users, and a gold user with no boosts gets nothing
                // beyond analytics.
                if ((user != null && user.isGold) && BoostManager.getInstance().boostLiveData.value?.boostsRemainCount ?: 0 > 0) {
                    activity?.let {
                        showLoading()
                        BoostManager.getInstance().startBoost(it, this, {
                            dismissLoading()
                        })
                    }
                    AnalysisHelper.logEvent(
                        "My_My_Boost_Use_Touch",
                        mapOf("from" to "SPARK"),
                    )
                    AnalysisHelper.logEvent(
                        "Spark_Get_boost_Touch",
                    )
                    return@ContactBoostDialog
                }
                val userB = UserManager.getInstance().user
                if (userB != null && !userB.isGold) {
                    goUpgrade("PAYMENT_BANNER_INDEX_BOOST", 0, null, "Spark_boosts_btn")
                }
                AnalysisHelper.logEvent(
                    "My_My_Boost_Use_Touch",
                    mapOf("from" to "SPARK"),
                )
                AnalysisHelper.logEvent(
                    "Spark_Get_boost_Touch",
                )
            }).show()
        }
        BoostManager.getInstance().boostLiveData.observe(this) {
            val user = UserManager.getInstance().user
            val isGold = user != null && user.isGold
            // Shows the button for non-gold users, or for gold users with boosts left or a boost
            // running.
            ivBoost.visible(!isGold || it.boostsRemainCount > 0 || it.normalBoostsRemainTime > 0 || it.giftBoostsRemainTime > 0)
            when {
                // A running gift boost takes priority over a normal one. While either runs, the
                // button is disabled and shows a loading icon, and the ring tracks the remaining
                // time against that boost's maximum.
                it.giftBoostsRemainTime > 0 -> {
                    ivBoost.setImageResource(R.drawable.icon_boost_spark_loading)
                    ivBoost.isEnabled = false
                    ivBoost.setPadding(dimen(com.ralrofen.common.R.dimen.size_3dp), dimen(com.ralrofen.common.R.dimen.size_3dp), dimen(com.ralrofen.common.R.dimen.size_3dp), dimen(com.ralrofen.common.R.dimen.size_3dp))
                    cpvBoostTime.setCurrentProgress(it.giftBoostsRemainTime)
                    cpvBoostTime.setMaxProgress(int(com.ralrofen.common.R.integer.gift_boost_max_time))
                    cpvBoostTime.visible()
                }
                it.normalBoostsRemainTime > 0 -> {
                    ivBoost.setImageResource(R.drawable.icon_boost_spark_loading)
                    ivBoost.isEnabled = false
                    ivBoost.setPadding(dimen(com.ralrofen.common.R.dimen.size_3dp), dimen(com.ralrofen.common.R.dimen.size_3dp), dimen(com.ralrofen.common.R.dimen.size_3dp), dimen(com.ralrofen.common.R.dimen.size_3dp))
                    cpvBoostTime.setCurrentProgress(it.normalBoostsRemainTime)
                    cpvBoostTime.setMaxProgress(int(com.ralrofen.common.R.integer.normal_boost_max_time))
                    cpvBoostTime.visible()
                }
                else -> {
                    // No boost running
                    ivBoost.setImageResource(R.drawable.icon_boost_spark)
                    ivBoost.isEnabled = true
                    ivBoost.setPadding(0, 0, 0, 0)
                    cpvBoostTime.gone()
                }
            }
        }
    }

    private fun initVideo() {
        ivVideo.click {
            val user = UserManager.getInstance().user
            if (user != null && user.isGold) {
                // For a gold user, the hidden-profile check runs before opening a chat with the
                // current card's user, passed as JSON.
                if (isHide(false)) {
                    val userCanBeHidden = UserManager.getInstance().user
                    if (userCanBeHidden == null || !userCanBeHidden.isGold) {
                        showHiddenDialog()
                        return@click
                    }
                }
                val chatUser = cardDataList[sfvCard.curPositon]
                go("/message/messageChat") {
                    withString("chat_user_item_data_key", JsonUtil.toJson(chatUser))
                    withString("chat_user_open_from", "Spark_Video")
                }
            } else {
                goUpgrade("PAYMENT_BANNER_INDEX_VIDEO", 0, null, "Spark_video_btn")
            }
        }
    }

    private fun showBoostTip() {
        if (needVideo) {
            return
        }
        // Shown at most once a day, only when likeCountUntilMatch is exactly 5 and the boost
        // button is visible; the tip hides itself after 3000 ms.
        if (likeCountUntilMatch != 5 || showedToday("KEY_SPARK_BOOST_TIP(user_id)")) return
        if (ivBoost.visibility != View.VISIBLE) return

        tvBoostTip.visible()
        LifecycleHandler(this).postDelayed({
            tvBoostTip.gone()
        }, 3000)
        showedToday("KEY_SPARK_BOOST_TIP(user_id)", true)
    }

    override fun onPause() {
        super.onPause()
        // Saving here keeps today's count if the process ends while the fragment is in the
        // background.
        SharedPreferenceUtil.put("key_card_swipe_right_times", swipeRightCount)
    }

    override fun onResume() {
        super.onResume()
        // Retries a guide request that showGuidePopup had to put off.
        if (shouldShowGuide) {
            checkShowGuide(isVisible)
        }
    }

    private fun addHalfPriceListener() {
        // Refreshes the cards once, 400 ms after a half-price or big-save promotion is seen active
        // and not yet bought; hasInitPayment stops later plan updates from refreshing again.
        PaymentPlanManager.getInstance().paymentPlanLiveData.observe(viewLifecycleOwner) {
            val promoing = PaymentPlanManager.getInstance().isHalfPricePromoing() || PaymentPlanManager.getInstance().isBigSavePromoing()
            if (promoing && !PaymentPlanManager.getInstance().hasBuyHalfPrice()) {
                LifecycleHandler(this).postDelayed({
                    if (!hasInitPayment) {
                        sfvCard.refreshCard()
                    }
                    hasInitPayment = true
                }, 400L)
            }
        }
    }

    private var hasInitPayment = false
    /**
     * Likes without a match since the last match; see doAction and showBoostTip.
     */
    private var likeCountUntilMatch = 0
    /**
     * Set by onUpdateUserStateEvent just before a programmatic swipe. The next exit callback
     * consumes it and sends no request, and both canSwipe checks let the card go.
     */
    private var isSelectByOtherPlace = false

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Refreshes the card stack only when keyboardHidden equals 1.
        if (newConfig.keyboardHidden == 1) {
            sfvCard.refreshCard()
        }
    }

    companion object {

        const val ACTION_TYPE_DISLIKE = "ACTION_TYPE_DISLIKE"
        const val ACTION_TYPE_LIKE = "ACTION_TYPE_LIKE"
        const val ACTION_TYPE_RECALL = "ACTION_TYPE_RECALL"
        /**
         * Placeholder ids for the special cards; no real user carries these values, which is what
         * isRealUser depends on.
         */
        const val CARD_USER_ID_LIKES_ME = "-2"
        const val CARD_USER_ID_DATING_GALLERY = "-3"

        // The "likes me" and dating gallery cards are placeholders, not real users
        fun isRealUser(userId: String): Boolean {
            return userId != CARD_USER_ID_LIKES_ME && userId != CARD_USER_ID_DATING_GALLERY
        }
    }
}
