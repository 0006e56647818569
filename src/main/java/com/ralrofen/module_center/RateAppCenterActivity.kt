/*
 * Lets the user rate an app-center item with a star bar and optional text, then send it as a new
 * review or as an edit of an existing one. initView reads the intent extras (item id, open mode,
 * optional review entity), wires the text counter and the rating listener to checkPostBtn, and
 * pre-fills the fields in edit mode. The toolbar's Post button calls postAppCenterReview, which
 * picks addReview for the app-center-list mode and editReview for any other mode. On success, each
 * path posts EventBus events and shows a thanks dialog whose dismissal closes the screen. The
 * system back button and the toolbar back icon both go through discardTipsDialog.
 */
package com.ralrofen.module_center

import android.graphics.Rect
import android.widget.EditText
import android.widget.TextView
import com.ralrofen.common.data.entity.AppCenterReviewEntity
import com.ralrofen.common.data.entity.AppCenterReviewResultEntity
import com.ralrofen.common.data.entity.BooleanEntity
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.event.AddAppCenterReviewEvent
import com.ralrofen.common.event.ChangeAppReviewEvent
import com.ralrofen.common.event.UpdateAppReviewListEvent
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.exception.ApiException
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.util.wrapperContent
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.dp
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.utils.EventBusHelper
import com.willy.ratingbar.ScaleRatingBar

class RateAppCenterActivity : BaseActivity() {

    private val simpleRatingBar: ScaleRatingBar by bind(R.id.simpleRatingBar)
    private val etContent: EditText by bind(R.id.etContent)
    private lateinit var tvPost: TextView
    /**
     * Changed only by the rating listener; 0 means no stars chosen, which keeps Post disabled.
     */
    private var currentRate: Float = 0f
    private var appCenterId: Int = 0
    private var openFrom: String = ""
    private var reviewEntity: AppCenterReviewEntity? = null

    override fun getLayoutId(): Int = R.layout.activity_rate_app_center

    override fun initView() {
        initToolbar()
        // Falls back to 0 when the caller passes no item id.
        appCenterId = intent.getIntExtra("APP_CENTER_ITEM_ID", 0)
        // A missing mode defaults to the review-list mode, which postAppCenterReview sends down
        // the edit path.
        openFrom = intent.getStringExtra(RATE_APP_CENTER_OPEN_FROM) ?: OPEN_FROM_REVIEW_LIST
        // Null when no entity extra was passed.
        reviewEntity = intent.getSerializableExtra(EDIT_REVIEW_ENTITY) as AppCenterReviewEntity?
        etContent.wrapperContent(this, {
            // The counter caps input at 500 characters and is always visible, padded 15dp at the
            // sides and 8dp at the top.
            minCount = 0
            maxCount = 500
            alwaysShow = true
            padding = Rect(15.dp.toInt(), 8.dp.toInt(), 15.dp.toInt(), 0)
        }, onChange = {
            checkPostBtn()
            true
        })
        // Starts with zero stars, so Post stays disabled until the user picks a rating.
        simpleRatingBar.rating = 0f
        simpleRatingBar.setOnRatingChangeListener { _, rating, _ ->
            this@RateAppCenterActivity.currentRate = rating
            checkPostBtn()
        }

        // Pre-fills only when the mode is edit and an entity was actually supplied.
        if(openFrom == OPEN_FROM_REVIEW_EDIT && reviewEntity != null){
            etContent.setText(reviewEntity!!.content)
            simpleRatingBar.rating = reviewEntity!!.score
            checkPostBtn()
        }

    }

    private fun checkPostBtn(){
        // Only the rating decides this, so an empty text is allowed; a rating of 3.5 enables Post,
        // 0 disables it.
        tvPost.isEnabled = currentRate > 0f
        if(tvPost.isEnabled){
            tvPost.setTextColor(color(com.ralrofen.libs.R.color.text_theme))
        }else{
            tvPost.setTextColor(color(com.ralrofen.common.R.color.color_888888))
        }
    }

    private fun initToolbar() {
        val toolbar = toolbar
        // Sends the back icon through the same unsaved-input check as the system back button.
        toolbar.left(com.ralrofen.common.R.drawable.icon_back).click {
            discardTipsDialog()
        }
        // tvPost is assigned here, and initView calls initToolbar first, so checkPostBtn can use
        // tvPost safely afterwards.
        toolbar.center(getString(R.string.label_write_a_review).uppercase())
        tvPost = toolbar.right(string(com.ralrofen.common.R.string.label_post)).apply {
            click {
                postAppCenterReview()
            }
            setTextColor(color(com.ralrofen.common.R.color.color_888888))
            // Post starts disabled and grey until checkPostBtn sees a rating above zero.
            isEnabled = false
        }
    }

    private fun postAppCenterReview(){
        if(openFrom == OPEN_FROM_APP_CENTER_LIST){
            addReview()
        }else{
            editReview()
        }
    }

    private fun addReview(){
        // The request sends trimmed text, and toInt() truncates the rating, so 3.5 stars is sent
        // as 3.
        ApiService.api
            .addAppCenterReview(etContent.text.trim().toString(),appCenterId,currentRate.toInt())
            .compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(HttpResultSubscriber(this, { result: AppCenterReviewResultEntity ->
                val addAppCenterReviewEvent = AddAppCenterReviewEvent()
                // Unlike the request body, the event carries the untrimmed text and the unrounded
                // float score.
                addAppCenterReviewEvent.content = etContent.text.toString()
                addAppCenterReviewEvent.appCenterItemId = appCenterId
                addAppCenterReviewEvent.score = currentRate
                addAppCenterReviewEvent.reviewId = result.reviewId
                EventBusHelper.post(addAppCenterReviewEvent)

                // postAppCenterReview reaches addReview only in this mode, so this block runs on
                // every successful add.
                if(openFrom == OPEN_FROM_APP_CENTER_LIST){
                    val updateReviewEvent = UpdateAppReviewListEvent()
                    // Reports this single review as a delta to list listeners: one more review,
                    // with its own score as the average.
                    updateReviewEvent.avgScore = currentRate.toDouble()
                    updateReviewEvent.appCenterItemId= appCenterId
                    updateReviewEvent.reviewCount=1
                    EventBusHelper.post(updateReviewEvent)
                }

                showTipsDialog()
            }, { error: ApiException ->
                ToastUtils.textToast(error.message)
            }))
    }

    private fun editReview(){
        ApiService.api
            .editAppCenterReview(etContent.text.trim().toString(),reviewEntity!!.reviewId,currentRate.toInt())
            .compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(HttpResultSubscriber(this, { _: BooleanEntity ->
                val changeAppReviewEvent = ChangeAppReviewEvent()
                // Sends both the old and the new score so listeners can recompute totals; newScore
                // is the float rating, not the truncated value sent to the server.
                changeAppReviewEvent.oldScore = reviewEntity!!.score
                changeAppReviewEvent.newScore = currentRate
                changeAppReviewEvent.content = etContent.text.trim().toString()
                changeAppReviewEvent.reviewId = reviewEntity!!.reviewId
                changeAppReviewEvent.appCenterItemId = appCenterId
                EventBusHelper.post(changeAppReviewEvent)

                showTipsDialog()
            }, { error: ApiException ->
                ToastUtils.textToast(error.message)
            }))
    }

    private fun showTipsDialog(){
        val dialog = CustomAlertDialog(
            this,
            content = "Thanks for your feedback.",
            rightText = string(com.ralrofen.common.R.string.label_ok),
            rightBtnColor = com.ralrofen.common.R.color.text_theme,
            rightAction = {}
        )
        // Leave the screen once the dialog is closed
        dialog.setOnDismissListener {
            // Closes the screen on any dismissal of the dialog, not only on OK.
            finish()
        }
        dialog.show()
    }

    private fun discardTipsDialog() {
        // Asks for confirmation only when there is a rating or non-blank text; otherwise the
        // screen closes at once.
        if (currentRate > 0 || etContent.text.trim().isNotEmpty()) {
            CustomAlertDialog(
                this, content = string(R.string.label_discard_app_review),
                leftText = string(com.ralrofen.common.R.string.label_YES),
                rightText = string(com.ralrofen.common.R.string.label_discard),
                canceledOutSide = false,
                cancelAction = {},
                rightAction = {
                    finish()
                })
                .show()
        } else {
            finish()
        }
    }

    /**
     * Replaces the default close-on-back so that unsaved input is checked first.
     */
    override fun onBackPressed() {
        discardTipsDialog()
    }

    companion object {
        /**
         * Intent key for the open mode; its value must be one of the three OPEN_FROM constants
         * below.
         */
        const val RATE_APP_CENTER_OPEN_FROM = "RATE_APP_CENTER_OPEN_FROM"

        const val OPEN_FROM_REVIEW_LIST = "OPEN_FROM_REVIEW_LIST"
        const val OPEN_FROM_APP_CENTER_LIST = "OPEN_FROM_APP_CENTER_LIST"
        const val OPEN_FROM_REVIEW_EDIT = "OPEN_FROM_REVIEW_EDIT"
        const val EDIT_REVIEW_ENTITY = "EDIT_REVIEW_ENTITY"
    }
}
