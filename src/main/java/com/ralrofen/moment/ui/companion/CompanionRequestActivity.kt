/*
 * Shows one companion event's details and lets the user ask to attend it, or to re-host it once it
 * has expired, with an optional message. The event comes either from the KEY_COMPANION intent
 * extra or, when a KEY_COMPANION_OWNER invite is passed, from an API fetch. Either way it is
 * stored in companionEntity, and then initDetail fills the read-only views and initContent sets up
 * the message box and join button. A bool resource read once picks between a newer flow, where the
 * button is always enabled, and an older one that disables it once the user has already asked.
 * postRequest sends the request, notifies listeners over the event bus and closes the screen, and
 * leaving with unsent text asks for confirmation first.
 */
package com.ralrofen.moment.ui.companion

import android.graphics.Rect
import android.view.Gravity
import android.view.MotionEvent
import android.widget.EditText
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import com.ralrofen.common.SoftKeyBoardListener
import com.ralrofen.common.action.needVerify
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.entity.CompanionAttendEntity
import com.ralrofen.common.data.entity.CompanionEntity
import com.ralrofen.common.data.entity.CompanionInviteEntity
import com.ralrofen.common.data.entity.ListUserEntity
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.event.CompanionJoinEvent
import com.ralrofen.common.event.CompanionStateChangeEvent
import com.ralrofen.common.manager.CompanionTypeManager
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.util.StringUtils
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.util.wrapperContent
import com.ralrofen.common.widget.dataLoad.DataLoadingView
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.addSymbol
import com.ralrofen.libs.extend.boolean_
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.dp
import com.ralrofen.libs.extend.drawable
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.hideInputWhenTouchOtherView
import com.ralrofen.libs.extend.replaceBlankLeaveOne
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.moment.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class CompanionRequestActivity : BaseActivity() {

    /**
     * Assigned either in initView from the intent or in getCompanionDetail's success callback;
     * every method that reads it must run only after that assignment.
     */
    private lateinit var companionEntity:CompanionEntity
    /**
     * Created only by registerKeyBoard, which runs from initInput; paths that hide the message box
     * never create it, hence the ?. in onDestroy.
     */
    private var softKeyBoardListener: SoftKeyBoardListener? = null
     /**
      * Only used as the minCount handed to wrapperContent in initInput.
      */
     private var minEditCount: Int =  0

    /**
     * Read from a bool resource on first use and then cached; true selects the newer flow in
     * initContent, initDetail and postRequest.
     */
    private val isNewFunEvent: Boolean by lazy {
            boolean_(com.ralrofen.common.R.bool.fun_event_logic_optimization)
        }
    override fun getLayoutId() = R.layout.activity_companion_request

    override fun initView() {
        findViewById<ImageView>(R.id.back).click {
            showBackDialog()
        }

        // Tapping the title scrolls the page back to the top.
        findViewById<TextView>(R.id.title).click {
            findViewById<ScrollView>(R.id.scrollView).scrollTo(0,0)
        }

        // The invite extra takes priority over KEY_COMPANION: when it is present the loading view
        // stays up until the fetched event arrives.
        val companionOwner = intent.getSerializableExtra("KEY_COMPANION_OWNER")

        if (companionOwner != null){
            findViewById<DataLoadingView>(R.id.load_view).showLoading()
            getCompanionDetail(companionOwner as CompanionInviteEntity)
        }else{
            findViewById<DataLoadingView>(R.id.load_view).showContentView()
            // With no invite extra, KEY_COMPANION must hold a CompanionEntity, since the cast does
            // not accept null.
            companionEntity = intent.getSerializableExtra("KEY_COMPANION") as CompanionEntity
            initDetail()
            initContent()
        }

    }

    private fun initContent() {
        // The newer flow always shows the message box and an enabled button, labelled attend when
        // anyoneCanAttend is 1 and request-to-attend otherwise.
        if (isNewFunEvent) {
            initInput()
            val joinBtn = findViewById<TextView>(R.id.requestJoin)
            // initInput has already run setJoinState, so colour, background, enabled flag and
            // click handler are assigned a second time here.
            joinBtn.setTextColor(color(this@CompanionRequestActivity, com.ralrofen.common.R.color.text_theme))
            joinBtn.background = drawable(this, com.ralrofen.common.R.drawable.shape_request_companion_btn)
            joinBtn.isEnabled = true
            if (companionEntity.anyoneCanAttend == 1) {
                joinBtn.text = string(com.ralrofen.common.R.string.label_attend)
            } else {
                joinBtn.text = string(com.ralrofen.common.R.string.request_to_attend)
            }
            // This handler posts the request without the analytics logging that setJoinState's
            // handler adds.
            joinBtn.click {
                needVerify(this@CompanionRequestActivity) {
                    postRequest()
                }
            }
        } else {
            // The older flow has four states, chosen by expiry and then isAsked or isReHost; only
            // the not-yet-asked states get the message box.
            if (!companionEntity.isExpired()) {
                if (companionEntity.isAsked == 1) {
                    findViewById<EditText>(R.id.et_content).gone()
                    // setJoinState enables the button, so the disabling on the following lines has
                    // to come after it.
                    setJoinState()
                    findViewById<TextView>(R.id.requestJoin).setText("REQUESTED")
                    findViewById<TextView>(R.id.requestJoin).isEnabled = false
                } else {
                    findViewById<TextView>(R.id.requestJoin).setText(string(com.ralrofen.common.R.string.request_to_attend))
                    initInput()
                }
            } else {
                if (companionEntity.isReHost == 1) {
                    findViewById<EditText>(R.id.et_content).gone()
                    setJoinState()
                    findViewById<TextView>(R.id.requestJoin).setText("ASKED")
                    findViewById<TextView>(R.id.requestJoin).isEnabled = false
                } else {
                    findViewById<TextView>(R.id.requestJoin).setText(string(com.ralrofen.common.R.string.request_to_rehost))
                    initInput()
                }
            }
        }
    }

    private fun initInput(){
        findViewById<EditText>(R.id.et_content).wrapperContent(this@CompanionRequestActivity, {
            minCount = minEditCount
            maxCount = 2000
            alwaysShow = true
            padding = Rect(0, 8.dp.toInt(), 0, 0)
        })

        // Returning false leaves normal EditText handling in place; the listener only stops the
        // outer ScrollView from taking drags while the text has more lines than fit.
        findViewById<EditText>(R.id.et_content).setOnTouchListener { v, event ->
            if (v.id == R.id.et_content) {
                if (editTextCanVerticalScroll(findViewById(R.id.et_content))) {
                    v.parent.requestDisallowInterceptTouchEvent(true) //当该View.canScrollVertically返回true时，不允许上层的ScrollView拦截点击事件
                    if (event.action == MotionEvent.ACTION_UP) {
                        v.parent.requestDisallowInterceptTouchEvent(false) //当内部View执行完ACTION_UP，则交由父布局捕获点击处理
                    }
                }
            }
            false
        }
        // An expired event is being re-hosted, so it gets the re-host hint instead of the request
        // hint.
        if (companionEntity.isExpired()) findViewById<EditText>(R.id.et_content).hint = string(com.ralrofen.common.R.string.companion_rehost_content_hint)
        else findViewById<EditText>(R.id.et_content).hint = string(com.ralrofen.common.R.string.companion_request_content_hint)

        registerKeyBoard()
        setJoinState()
    }

    private fun initDetail(){
        // A non-empty otherEventDesc is shown as is; otherwise the type list entry whose id equals
        // type as a string supplies a trimmed descr, and no match leaves null, shown as "".
        val descr = if (companionEntity.otherEventDesc.isNullOrEmpty()) (CompanionTypeManager.instance.companionTypeList.firstOrNull { it.id == companionEntity.type.toString() })?.descr?.trim() else companionEntity.otherEventDesc
        val title = replaceBlankLeaveOne(StringUtils.deleteSugar(companionEntity.title), "\n").addSymbol()
        findViewById<TextView>(R.id.companionTitle).text = title
        findViewById<TextView>(R.id.companionType).text = descr ?: ""
        findViewById<TextView>(R.id.companionLocation).text = companionEntity.destination?.toDotAddress()
        val detailLocation = findViewById<TextView>(R.id.companionLocationDetail)
        // A location that is null, empty or only whitespace hides the detail line.
        if (companionEntity.detailLocation?.trim().isNullOrEmpty()){
            detailLocation.gone()
        }else{
            detailLocation.visible()
            detailLocation.text = replaceBlankLeaveOne(StringUtils.deleteSugar(companionEntity.detailLocation), "\n")
        }
        // The regex collapses any run of two or more line breaks (blank or whitespace-only lines
        // included) into one blank line, so "a\n\n\nb" becomes "a\r\n\nb", while a single "\n"
        // stays as it is. "&amp;" is then turned back into "&".
        val content = "Details: " + StringUtils.deleteSugar(Regex("(\\r?\\n(\\s*\\r?\\n)+)").replace(companionEntity.describe,"\r\n\n").replace("&amp;","&"))
        findViewById<TextView>(R.id.companionContent).text = content
        // The times are seconds since the epoch, so they are multiplied by 1000 for Date, which
        // takes milliseconds.
        val startTime = Date(companionEntity.departureTime * 1000)
        findViewById<TextView>(R.id.startTime).text = formatTime(startTime) + " " + companionEntity.timezoneAbbr
        val endTime = Date(companionEntity.expectedTime * 1000)
        findViewById<TextView>(R.id.endTime).text = formatTime(endTime) + " " + companionEntity.timezoneAbbr
        findViewById<TextView>(R.id.title).text = if (companionEntity.anyoneCanAttend == 1) string(com.ralrofen.common.R.string.title_attend) else string(com.ralrofen.common.R.string.title_attend)
        if (isNewFunEvent) {
            findViewById<ImageView>(R.id.iv_time_start).gone()
            findViewById<ImageView>(R.id.iv_time_end).gone()
            findViewById<TextView>(R.id.tv_attendees_number).visible()
            findViewById<TextView>(R.id.tv_attendees_number).text =
                string(R.string.label_attendees_number, companionEntity.attendeesNum)
            // In the newer flow this replaces the title set above, choosing the attend title for
            // open events and the request-to-attend title otherwise.
            findViewById<TextView>(R.id.title).text =
                if (companionEntity.anyoneCanAttend == 1) string(com.ralrofen.common.R.string.title_attend) else string(
                    com.ralrofen.common.R.string.title_request_attend
                )
        }
    }

    /**
     * Styles and enables the join button and makes a tap run needVerify, then postRequest, then
     * the analytics event.
     */
    private fun setJoinState(){
        findViewById<TextView>(R.id.requestJoin).run {
            setTextColor(color(this@CompanionRequestActivity,com.ralrofen.common.R.color.text_theme))
            background = drawable(this@CompanionRequestActivity,com.ralrofen.common.R.drawable.shape_request_companion_btn)
            isEnabled = true
            click {
                needVerify(this@CompanionRequestActivity) {
                    postRequest()
                    // postRequest only starts the async call, so this event is logged whether or
                    // not the request later succeeds; the event name depends on whether the event
                    // has expired.
                    if (companionEntity.isExpired()) {
                        AnalysisHelper.logEvent(
                            "Events_Rehost_Click",
                            mapOf("Button_Name" to "Request_Form_Post")
                        )
                    } else {
                        AnalysisHelper.logEvent(
                            "Events_Button_Click",
                            mapOf("Button_Name" to "Request_Form_Post")
                        )
                    }
                }
            }
        }
    }

    /**
     * Formats in US English, lowercases the whole string, then capitalises only its first
     * character, so the month keeps its capital while the AM/PM marker ends up as "pm".
     */
    private fun formatTime(date: Date): String {
        return SimpleDateFormat("MMM dd, yyyy h:mm aa", Locale.US).format(date).lowercase().replaceFirstChar { if (it.isLowerCase()) it.titlecase(
            Locale.US
        ) else it.toString() }
    }

    private fun editTextCanVerticalScroll(editText: EditText): Boolean {
        // True when the text has more lines than maxLines lets the box show, e.g. 8 lines against
        // maxLines 5.
        return editText.lineCount > editText.maxLines
    }
    /**
     * The first callback scrolls to the bottom of the page and the second does nothing; onDestroy
     * destroys this listener.
     */
    private fun registerKeyBoard() {
        softKeyBoardListener = SoftKeyBoardListener(
            this,
            {findViewById<ScrollView>(R.id.scrollView).fullScroll(ScrollView.FOCUS_DOWN)},
            {}
        )
    }

    /**
     * Loads the invited event by owner id and companion id and fills the screen from the first
     * result; the error path only shows the message.
     */
    private fun getCompanionDetail(entity:CompanionInviteEntity){
        ApiService.api.setCompanionDetail(entity.companionOwnerId,1,companionId = entity.companionId)
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(onSuccess = {
                if (it.isEmpty()){
                    ToastUtils.textToast(string(R.string.event_removed_tip))
                    finish()
                }else{
                    findViewById<DataLoadingView>(R.id.load_view).showContentView()
                    companionEntity = it.first()
                    initDetail()
                    initContent()
                }
            }, onError = {
                ToastUtils.textToast(it.message)
            }, onComplete = {}
            ))
    }

    private fun postRequest(){
        // The trimmed message is sent with 2 for an expired event (re-host) and 1 otherwise.
        ApiService.api.requestCompanion(companionEntity.companionId,findViewById<EditText>(R.id.et_content).text.trim().toString(),if (companionEntity.isExpired() ) 2 else 1 ).compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(HttpResultSubscriber(onSuccess = {
                if (isNewFunEvent){
                    // State 2 with an attendee carrying the current user's avatar (or "" without a
                    // user) is posted for open events, and state 3 with no attendee for
                    // request-only ones.
                    EventBusHelper.post(CompanionStateChangeEvent(companionEntity.companionId, if (companionEntity.anyoneCanAttend == 1) 2 else 3,if (companionEntity.anyoneCanAttend == 1) CompanionAttendEntity(profile = ListUserEntity().also { user ->
                            user.avatar = UserManager.instance.user?.avatar ?: ""
                        }) else null,))
                    ToastUtils.textToast(com.ralrofen.common.R.string.message_sent_upper,toastLevel = ToastUtils.TOAST_LEVEL_SUCCESS, textSize = 15.0f,gravity = Gravity.START or Gravity.CENTER_VERTICAL)
                }else{
                    // The older flow only announces the companion id through a CompanionJoinEvent.
                    EventBusHelper.post(CompanionJoinEvent(companionEntity.companionId))
                }
                finish()
            }, onError = {
                ToastUtils.textToast(it.message)
            }, onComplete = {}
            ))
    }

    private fun showBackDialog(){
        // A message that is empty or only whitespace closes at once; otherwise the dialog's left
        // button keeps editing and its right button closes.
        if (findViewById<EditText>(R.id.et_content).text.trim().isEmpty())  finish()
        else CustomAlertDialog(
            this,
            string(com.ralrofen.common.R.string.companion_request_cancel_title_1),
            string(com.ralrofen.common.R.string.companion_request_cancel_word),
            leftText = string(com.ralrofen.common.R.string.label_keep_edit),
            rightText = string(com.ralrofen.common.R.string.label_leave),
            leftAction = {},
            rightAction = {finish()}
        ).show()
    }
    /**
     * The system back action goes through the same check as the back icon.
     */
    override fun onBackPressed() {
        showBackDialog()
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Gives the helper the chance to hide the keyboard for touches outside et_content, then
        // always continues normal dispatch.
        hideInputWhenTouchOtherView(this, ev, mutableListOf<EditText>(findViewById(R.id.et_content)))
        return super.dispatchTouchEvent(ev)
    }


    override fun onDestroy() {
        // Releases the keyboard listener before the activity tears down.
        softKeyBoardListener?.destroy()
        super.onDestroy()
    }
}
