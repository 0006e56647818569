/*
 * Runs a form for creating or editing a companion event and posting it to the server. Lifecycle
 * setup happens in initView, which wires the toolbar and then calls the init methods in an order
 * that matters: the type list and cover adapter must exist before an edited event is loaded, and
 * dates are shown last. Every input change funnels into setRightState, which enables the post
 * button only when the form is complete, not in the past and, when editing, actually changed.
 * Posting optionally uploads a picked cover first, then sends a flat string map and broadcasts
 * CompanionPostEvent before closing. The location fields share one LocationEntity plus the
 * hasState and hasCity flags, which the region dialogs, the state lookup and the city request all
 * update.
 */
package com.ralrofen.moment.ui.companion

import android.graphics.Rect
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.companion.CompanionBottomTypeDialog
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.data.config.TypeEntity
import com.ralrofen.common.data.entity.CompanionEntity
import com.ralrofen.common.data.entity.CompanionTypeEntity
import com.ralrofen.common.data.entity.LocationEntity
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.db.LocationDao
import com.ralrofen.common.db.LocationDatabase
import com.ralrofen.common.dialog.ChooseRegionDialog
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.event.CompanionPostEvent
import com.ralrofen.common.event.ProfileHideChangeEvent
import com.ralrofen.common.manager.CompanionTypeManager
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.picker.MediaPicker
import com.ralrofen.common.util.CompressorPhoto
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.util.wrapperContent
import com.ralrofen.common.widget.clip.ClipView
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.boolean_
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.dp
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.hideInputWhenTouchOtherView
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.itemdecoration.decorations.GridLayoutDivider
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.libs.widget.ThemeImageView
import com.ralrofen.moment.R
import com.ralrofen.moment.widget.CompanionDatePicker
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.ralrofen.common.R as android_common
import com.ralrofen.libs.R as android_libs

class CompanionAddActivity : BaseActivity() {
    companion object {
        /**
         * Adapter key for the user's own picked or already-uploaded cover; being negative, it
         * cannot collide with configured cover keys, and 0 means no cover is selected.
         */
        const val CUSTOM_COVER_LOCAL_KEY = -1L
    }

    private val etCompanionType by bind<TextView>(R.id.edit_type)
    private val etTitle by bind<EditText>(R.id.et_title)
    private val startHint by bind<TextView>(R.id.startDateHint)
    private val startResult by bind<ConstraintLayout>(R.id.startResult)
    private val endHint by bind<TextView>(R.id.endDateHint)
    private val endResult by bind<ConstraintLayout>(R.id.endResult)
    private val startContainer by bind<LinearLayout>(R.id.startContainer)
    private val endContainer by bind<LinearLayout>(R.id.endContainer)
    private val startDate by bind<TextView>(R.id.startDate)
    private val startTime by bind<TextView>(R.id.startTime)
    private val endDate by bind<TextView>(R.id.endDate)
    private val endTime by bind<TextView>(R.id.endTime)
    private val sizeContainer by bind<LinearLayout>(R.id.size_content)
    private val sizeTv by bind<TextView>(R.id.edit_size)
    private val llAddCover by bind<LinearLayout>(R.id.ll_add_cover)
    private val countryTv by bind<TextView>(R.id.countryTv)
    private val stateTv by bind<TextView>(R.id.stateTv)
    private val cityTv by bind<TextView>(R.id.cityTv)
    internal val stateLayout by bind<LinearLayout>(R.id.state_ll)
    internal val cityLayout by bind<LinearLayout>(R.id.city_ll)
    private val etLocationDetail by bind<EditText>(R.id.location_detail)
    private val etContent by bind<EditText>(R.id.et_content)
    private val scrollView by bind<ScrollView>(R.id.scrollView)
    private val startDateTip by bind<TextView>(R.id.startDateTip)
    private val endDateTip by bind<TextView>(R.id.endDateTip)
    private val ivSortArrow by bind<ThemeImageView>(R.id.arrow)
    private val llContent by bind<ThemeImageView>(R.id.ll_content)
    private val coverRecycle by bind<RecyclerView>(R.id.cover_recycle)
    private val checkBox by bind<Switch>(R.id.checkbox)
    private val groupCanAttend by bind<Group>(R.id.group_switch_can_attend)
    private val tvEventPastTip by bind<TextView>(R.id.tv_event_past_tip)

    private lateinit var companionCoverAdapter: CompanionCoverAdapter
    private lateinit var userInfo: UserEntity
    private lateinit var locationDao: LocationDao
    private lateinit var minDate: Date
    private lateinit var maxDate: Date
    private var startDateTime: Date? = null
    private var endDateTime: Date? = null
    /**
     * Thirty spaces used as the toolbar title, so the centre area has a width that can be tapped
     * to scroll back to the top.
     */
    private val emptyTopTitle: String = String(CharArray(30) { ' ' })
    private val companionTypeList = mutableListOf<CompanionTypeEntity>()
    private var companionType: CompanionTypeEntity? = null
    /**
     * Index into CompanionTypeManager.companionInviteType; setRightState requires it to be above
     * 0.
     */
    private var inviteSizeType: Int = 2
    /**
     * Working copy of the event location, replaced whole by the region dialogs and filled in place
     * by getCityList.
     */
    var location = LocationEntity()
    /**
     * False when the selected country has no states; isLocationEnable then needs only a country
     * id.
     */
    var hasState = true
    private var hasCity = true
    private var editCompanionEntity: CompanionEntity? = null
    private var isCreateDuplicate: Boolean = false
    private val isNewFunEvent by lazy { boolean_(android_common.bool.fun_event_logic_optimization) }
    /**
     * Fourteen days in milliseconds: 1000*60*60*24*14 = 1,209,600,000, which still fits in an Int.
     */
    private val maxSpanTime: Int = 1000 * 60 * 60 * 24 * 14
    private var isEventPast: Boolean = false
    /**
     * 1 when anyone may attend, 0 otherwise; sent only when isNewFunEvent is on.
     */
    private var anyoneCanAttend: Int = 1
    /**
     * Local file path of the cropped cover picked in this session; empty until one is picked.
     */
    private var customCover: String = ""
    /**
     * Currently selected cover key: 0 for none, CUSTOM_COVER_LOCAL_KEY for the user's own image,
     * otherwise a configured cover key.
     */
    private var coverKey = 0L
    private var rightText: TextView? = null

    private val albumItemDecoration by lazy {
        GridLayoutDivider.Builder()
            .setDividerThickness(dp2Px(12))
            .setSideDividerThickness(dp2Px(12))
            .drawLREdgesDivider(false)
            .drawTopEdgeDivider(false)
            .drawBottomEdgeDivider(true)
            .build()
    }

    override fun getLayoutId(): Int = R.layout.activity_companion_add

    override fun initView() {
        // At a font scale of 1.25 or more the date and time labels are set to 10 sp so they stay
        // readable in their boxes.
        if (UserManager.instance.userSetFontScale >= 1.25f) {
            startDate.textSize = 10f
            startDateTip.textSize = 10f
            startTime.textSize = 10f
            endDateTip.textSize = 10f
            endDate.textSize = 10f
            endTime.textSize = 10f
        }
        userInfo = UserManager.instance.user ?: UserEntity()
        getToolbar().let {
            it.left(android_common.drawable.icon_back).click {
                showBackDialog()
            }
            it.center(emptyTopTitle).click {
                scrollView.scrollTo(0, 0)
            }
            rightText = it.right(string(android_common.string.post_upper))

            rightText?.click {
                AnalysisHelper.logEvent(
                    "Events_Button_Click",
                    mapOf("Button_Name" to "Add_Form_Post")
                )
                // When the profile is hidden, posting is allowed only after the user agrees to
                // unhide it; unHideProfile calls postCompanion only if the server confirms.
                val user = UserManager.instance.user!!
                if (user.isMyProfileHidden()) {
                    CustomAlertDialog(
                        context = this@CompanionAddActivity,
                        title = getString(android_common.string.hide_profile_tips),
                        rightText = getString(android_common.string.unhide),
                        leftText = getString(android_common.string.label_cancel),
                        leftBtnColor = android_common.color.color_666666,
                        canceledOutSide = false,
                        rightAction = {
                            unHideProfile {
                                postCompanion()
                            }
                        }).show()
                } else {
                    postCompanion()
                }
            }
        }

        // These calls run in this order because initEditCompanion looks types up in
        // companionTypeList and writes into companionCoverAdapter, and initDate then shows the
        // dates it may have set.
        locationDao = LocationDatabase.instance.locationDao()
        initTypeEntity()
        initInput()
        initSize()
        initCoverRecyclerView()
        initLocation()
        initEditCompanion()
        initDate()
        // Toggling the switch stores 1 or 0 and re-runs setRightState, since an unchanged edit
        // must keep Post disabled.
        checkBox.setOnCheckedChangeListener { _, isChecked ->
            anyoneCanAttend = if (isChecked) 1 else 0
            setRightState()
        }
        setRightState()
        if (isNewFunEvent) {
            groupCanAttend.visible()
        }
        AnalysisHelper.logEvent("Create_Events_Page_View")

        llAddCover.click { pickPhoto(false) }
    }

    private fun initEditCompanion() {
        // Both extras are optional; when no edit entity is passed the form stays empty. A
        // duplicate is posted as a new event, because the later companion_id check skips it.
        isCreateDuplicate = intent.getBooleanExtra("KEY_IS_CREATE_DUPLICATE", false)
        getIntent().getStringExtra("KEY_EDIT_COMPANION_ENTITY")?.takeIf { it.isNotEmpty() }?.let {
            JsonUtil.fromJson(it, CompanionEntity::class.java)?.apply {
                editCompanionEntity = this
                etTitle.setText(title)
                etContent.setText(describe)
                // Server times are in seconds, so they are multiplied by 1000 to build a Date.
                startDateTime = Date(departureTime * 1000)
                endDateTime = Date(expectedTime * 1000)
                // Type 100 carries its own free-text description from otherEventDesc; any other
                // type must match an entry in companionTypeList, or companionType stays null.
                companionType = when (type) {
                    100 -> CompanionTypeEntity("100", otherEventDesc ?: "")
                    else -> companionTypeList.find { it.id == type.toString() }
                }
                etCompanionType.setText(companionType?.descr)
                destination?.let {
                    location = it
                    updateLocationText()
                }
                etLocationDetail.setText(detailLocation)
                this@CompanionAddActivity.anyoneCanAttend = anyoneCanAttend
                checkBox.isChecked = anyoneCanAttend == 1
                // A key above 100 is treated as an uploaded custom image, shown through
                // backGroundUrl as the CUSTOM_COVER_LOCAL_KEY entry; smaller keys select a
                // configured cover directly.
                coverKey = backGroundKey?.toLong() ?: 0L
                if (coverKey > 100L) {
                    backGroundUrl?.let {
                        companionCoverAdapter.addData(TypeEntity(CUSTOM_COVER_LOCAL_KEY, it))
                        companionCoverAdapter.setKey(CUSTOM_COVER_LOCAL_KEY)
                        llAddCover.gone()
                    }
                } else {
                    companionCoverAdapter.setKey(coverKey)
                }
            }
        }
    }

    /**
     * Picks one photo, then opens the editor cropped to 9:16. With isUpdate the existing custom
     * entry gets the new path; otherwise a custom entry is appended and the add button is hidden,
     * since only one custom cover can exist.
     */
    private fun pickPhoto(isUpdate: Boolean) {
        MediaPicker.with(this@CompanionAddActivity, this)
            .byChoosePhoto()
            .setMaxSelect(1)
            .onResult {
                if (it.isEmpty()) return@onResult
                MediaPicker.with(this@CompanionAddActivity, this)
                    .byEdit()
                    .setImagePath(it[0].path)
                    .setAspectRatio(ClipView.AspectRatio.H9_16)
                    .onResult {
                        if (it.isNotEmpty()) {
                            customCover = it[0].imagePath
                            if (isUpdate) {
                                companionCoverAdapter.data.firstOrNull { it.key == CUSTOM_COVER_LOCAL_KEY }?.value =
                                    customCover
                            } else {
                                companionCoverAdapter.addData(
                                    TypeEntity(
                                        CUSTOM_COVER_LOCAL_KEY,
                                        customCover
                                    )
                                )
                                llAddCover.gone()
                            }
                            coverKey = CUSTOM_COVER_LOCAL_KEY
                            companionCoverAdapter.setKey(CUSTOM_COVER_LOCAL_KEY)
                            setRightState()
                        }
                    }.launch()
            }.launch()
    }

    private fun unHideProfile(rightFun: (() -> Unit)?) {
        val userInfo = UserManager.instance.user!!
        val isGenderHidden = userInfo.hiddenGender > 0
        // The gender-only flag is cleared when set; otherwise the whole-profile flag is cleared.
        // The matching local user field is then set from the server result, and
        // ProfileHideChangeEvent is posted either way.
        val notify_type = if (isGenderHidden) "hidden_gender" else "hidden_all"
        ApiService.api.setProfilePrivacy(notify_type, 0)
            .compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(HttpResultSubscriber(owner = this, onSuccess = {
                if (isGenderHidden) {
                    UserManager.instance.user?.hiddenGender = if (it.result) 0 else 1
                } else {
                    UserManager.instance.user?.hidden = if (it.result) 0 else 1
                }
                EventBusHelper.post(ProfileHideChangeEvent())
                if (it.result) {
                    ToastUtils.textToast(
                        "Your profile is now unhidden!",
                        level = ToastUtils.TOAST_LEVEL_SUCCESS
                    )
                    rightFun?.invoke()
                }
            }, onError = {
                ToastUtils.textToast(it.message)
            }))
    }

    private fun initCoverRecyclerView() {
        // The callback on the adapter re-picks the custom image (pickPhoto with isUpdate true).
        companionCoverAdapter = CompanionCoverAdapter(coverKey) {
            pickPhoto(true)
        }
        TypeConfig.instance.typeCompanionCover.let {
            companionCoverAdapter.setList(it.data)
        }
        coverRecycle.addItemDecoration(albumItemDecoration)
        coverRecycle.adapter = companionCoverAdapter
        // Nested scrolling is off so the two-column grid scrolls with the outer ScrollView.
        coverRecycle.isNestedScrollingEnabled = false
        coverRecycle.layoutManager = GridLayoutManager(this@CompanionAddActivity, 2)
        // Tapping the selected cover again clears the choice: with coverKey 3, tapping key 3 gives
        // 0 and tapping key 5 gives 5.
        companionCoverAdapter.setOnItemClickListener { _, _, position ->
            coverKey = if (coverKey != companionCoverAdapter.getItem(position).key) {
                companionCoverAdapter.getItem(position).key
            } else {
                0L
            }
            companionCoverAdapter.setKey(coverKey)
            setRightState()
        }
    }

    private fun initDate() {
        // Dates can be chosen from now up to 31 December of the next year at hour 23; the current
        // minutes and seconds carry over into maxDate.
        minDate = Calendar.getInstance().time
        maxDate = Calendar.getInstance().apply {
            add(Calendar.YEAR, 1)
            set(Calendar.MONTH, 11)
            set(Calendar.DAY_OF_MONTH, 31)
            set(Calendar.HOUR_OF_DAY, 23)
        }.time
        startContainer.click { showDateDialog(true) }
        endContainer.click { showDateDialog(false) }
        updateDateTime()
    }

    private fun initInput() {
        // The minimum counts 5 and 20 match the length checks in setRightState, and both fields
        // re-run it on every change.
        etTitle.wrapperContent(this, {
            minCount = 5
            maxCount = 80
            padding = Rect(0, 8.dp.toInt(), 0, 0)
        }, onChange = {
            setRightState()
            true
        })
        etLocationDetail.wrapperContent(this, {
            minCount = 0
            maxCount = 100
            alwaysShow = true
            alwaysShowLocationTip = false
            padding = Rect(0, 8.dp.toInt(), 0, 0)
        })
        etContent.wrapperContent(this, {
            minCount = 20
            maxCount = 2000
            padding = Rect(0, 8.dp.toInt(), 0, 0)
        }, onChange = {
            setRightState()
            true
        })

        // When the content has more lines than maxLines, the parent ScrollView is told not to
        // intercept so the field can scroll its own text; interception is restored on ACTION_UP.
        // Returning false leaves normal EditText touch handling in place.
        etContent.setOnTouchListener { v, e ->
            when (v.id) {
                R.id.et_content -> {
                    if (editTextCanVerticalScroll(etContent)) {
                        v.parent.requestDisallowInterceptTouchEvent(true)
                        when (e.action) {
                            MotionEvent.ACTION_UP -> v.parent.requestDisallowInterceptTouchEvent(false)
                        }
                    }
                    false
                }

                else -> false
            }
        }
    }

    private fun editTextCanVerticalScroll(editText: EditText): Boolean =
        editText.lineCount > editText.maxLines

    private fun initLocation() {
        // Starts from the user's own location, copied field by field into this screen's
        // LocationEntity.
        location.countAbbr = userInfo.location.countAbbr
        location.country = userInfo.location.country
        location.countryId = userInfo.location.countryId
        location.state = userInfo.location.state
        location.stateId = userInfo.location.stateId
        location.stateAbbr = userInfo.location.stateAbbr
        location.city = userInfo.location.city
        location.cityId = userInfo.location.cityId
        updateLocationText()

        findViewById<View>(R.id.country_ll).click {
            showLocationDialog(0)
        }
        stateLayout.click {
            showLocationDialog(1)
        }
        cityLayout.click {
            showLocationDialog(2)
        }
        // Rows for state and city are hidden when the user's location has none; an edited event's
        // destination set later does not change these flags.
        if (location.state.isEmpty()) {
            hasState = false
            stateLayout.gone()
        }
        if (location.city.isEmpty()) {
            hasCity = false
            cityLayout.gone()
        }
    }

    private fun updateStateVisible() {
        // Loads the states of the chosen country on the IO dispatcher, leaving out four fixed ids,
        // and applies the result on the main thread.
        CoroutineScope(Dispatchers.IO).launch {
            val list = locationDao.getStateListByCountryId(location.countryId)
                .filter {
                    it.id != "4010" && it.id != "4163" && it.id != "4175" && it.id != "4208"
                }.toMutableList()
            withContext(Dispatchers.Main) {
                // Show the state row only when the chosen country has states
                hasState = list.isNotEmpty()
                if (hasState) {
                    stateLayout.visible()
                } else {
                    stateLayout.gone()
                    cityLayout.gone()
                }
                updateLocationText()
                setRightState()
                // With a state already set, the city default is fetched for it.
                if (hasState && location.stateId.isNotEmpty())
                    getCityList(location.stateId)
            }
        }
    }

    fun updateLocationText() {
        countryTv.text = location.country
        cityTv.text = location.city
        stateTv.text = location.state
    }

    //0,country,1,state,2,city
    private fun showLocationDialog(type: Int) {
        // After a country change the state row is re-evaluated; after a state change a default
        // city is fetched; a city change only refreshes the text. The dialog's empty-city callback
        // hides the city row.
        val dialog =
            ChooseRegionDialog(this, type, location, false, {
                when (type) {
                    0 -> {
                        location = it
                        updateLocationText()
                        updateStateVisible()
                    }

                    1 -> {
                        location = it
                        updateLocationText()
                        setRightState()
                        if (location.stateId.isNotEmpty())
                            getCityList(location.stateId)
                    }

                    2 -> {
                        location = it
                        updateLocationText()
                        setRightState()
                    }
                }
            }, needLimitCountry = getString(android_common.string.limit_country).isNotEmpty(), emptyCityCallback = {
                hasCity = false
                cityLayout.gone()
            })
        dialog.show()
    }

    private fun initTypeEntity() {
        companionTypeList.addAll(CompanionTypeManager.instance.companionTypeList)
        if (companionTypeList.isNotEmpty()) {
            // When the last entry has id 100 it is dropped, so the type dialog lists only the
            // fixed types; id 100 is built from a description instead.
            if (companionTypeList[companionTypeList.size - 1].id == "100")
                companionTypeList.removeAt(companionTypeList.size - 1)
        }
        // Optional extras preselect a type; id 100 needs a non-empty description, and any other id
        // not found in the list leaves companionType null.
        val selectTypeStr = intent.getStringExtra("KEY_SELECT_COMPANION_TYPE")
        val selectTypeDesc = intent.getStringExtra("KEY_SELECT_COMPANION_DESC")
        if (!selectTypeStr.isNullOrEmpty()) {
            if (selectTypeStr == "100" && !selectTypeDesc.isNullOrEmpty()) {
                companionType = CompanionTypeEntity("100", selectTypeDesc)
                etCompanionType.text = selectTypeDesc
            } else {
                companionType = companionTypeList.find { it.id == selectTypeStr }
                etCompanionType.text = companionType?.descr
            }
        }
        findViewById<View>(R.id.ll_content).click {
            showTypeDialog()
        }
    }

    private fun initSize() {
        sizeContainer.click {
            CompanionEventSizeDialog(context = this@CompanionAddActivity, inviteSizeType = inviteSizeType) {
                // The size dialog's result is stored as the index into companionInviteType, whose
                // text is shown.
                inviteSizeType = it.toInt()
                sizeTv.text = CompanionTypeManager.instance.companionInviteType[inviteSizeType]
                setRightState()
            }.show()
        }
    }

    private fun showTypeDialog() {
        // The arrow turns to 180 degrees while the dropdown is open and to 360 on dismiss, which
        // points it back the original way.
        ivSortArrow.animate().rotation(180f)
        val companionBottomTypeDialog = CompanionBottomTypeDialog(
            this@CompanionAddActivity,
            companionTypeList,
            companionType,
            {
                companionType = it
                etCompanionType.text = companionType?.descr
                setRightState()
            },
            {
                companionType = null
                etCompanionType.text = ""
                setRightState()
            }
        )
        companionBottomTypeDialog.setOnDismissListener {
            ivSortArrow.animate().rotation(360f)
        }
        companionBottomTypeDialog.showAsDropDown(findViewById<View>(R.id.ll_content))
    }

    private fun showDateDialog(isStart: Boolean) {
        // Start and end dates already in the past are not passed back into the picker, so it opens
        // with those fields empty; future ones are passed as the current selection.
        val cur = System.currentTimeMillis()
        val newEndDateTime =
            if (cur > (if (startDateTime != null) startDateTime!!.time else cur)) null else startDateTime
        val newEndStartTime =
            if (cur > (if (endDateTime != null) endDateTime!!.time else cur)) null else endDateTime
        CompanionDatePicker(
            context = this@CompanionAddActivity,
            title = "DATE AND TIME",
            minDate = minDate,
            maxDate = maxDate,
            selectedStartDate = newEndDateTime,
            selectedEndDate = newEndStartTime,
            dateField = CompanionDatePicker.DateField.Start,
            maxSpanTime = maxSpanTime,
            result = { selectStartDate, selectEndDate ->
                endDateTime = selectEndDate
                startDateTime = selectStartDate
                updateDateTime()
                setRightState()
            },
            isNewFunEvent = isNewFunEvent
        ).show()
    }

    private fun updateDateTime() {
        // Each side shows a hint while its date is null and the formatted date and time once it is
        // set.
        if (startDateTime == null) {
            startHint.visible()
            startResult.gone()
        } else {
            startHint.gone()
            startResult.visible()
            startDateTime?.let {
                startDate.text = formatDate(it)
                startTime.text = formatTime(it)
            }
        }
        if (endDateTime == null) {
            endHint.visible()
            endResult.gone()
        } else {
            endHint.gone()
            endResult.visible()
            endDateTime?.let {
                endDate.text = formatDate(it)
                endTime.text = formatTime(it)
            }
        }
        val cur = System.currentTimeMillis()
        // A null date counts as not past, because cur > cur is false; either set date earlier than
        // now marks the event past and shows the tip.
        isEventPast = cur > (if (startDateTime != null) startDateTime!!.time else cur)
                || cur > (if (endDateTime != null) endDateTime!!.time else cur)
        tvEventPastTip.visible(isEventPast)
    }

    private fun formatDate(date: Date): String {
        val sdf = SimpleDateFormat("MM / dd / yyyy", Locale.US)
        return sdf.format(date)
    }

    private fun formatTime(date: Date): String {
        // Rounds the passed Date down to a whole-hour boundary of epoch time and writes it back
        // into that Date, e.g. 37 minutes past is cut to the hour before formatting.
        date.time = (date.time / (60 * 60 * 1000)) * (60 * 60 * 1000)
        val sdf = SimpleDateFormat("HH:mm", Locale.US)
        return sdf.format(date)
    }

    fun setRightState() {
        // For an edit (not a duplicate), an unchanged form keeps Post disabled; new events and
        // duplicates skip this check.
        val isNotChange = if (editCompanionEntity != null && !isCreateDuplicate)
            checkIsNotChange()
        else false
        // Post is enabled only when every field is filled, title and content meet their minimum
        // lengths, the location is complete, both dates are set and not past, a type and size are
        // chosen and, when editing, something changed.
        if (etContent.text.trim().isNotEmpty() && etContent.text.length >= 20
            && etTitle.text.trim().isNotEmpty() && etTitle.text.length >= 5
            && startDate.text.trim().isNotEmpty() && startTime.text.trim().isNotEmpty()
            && endDate.text.trim().isNotEmpty() && endTime.text.trim().isNotEmpty()
            && etCompanionType.text.trim().isNotEmpty() && isLocationEnable()
            && endDateTime != null && startDateTime != null
            && companionType != null
            && inviteSizeType > 0 && !isEventPast && !isNotChange
        ) {
            rightText?.setTextColor(
                color(
                    android_common.color.text_theme
                )
            )
            rightText?.isEnabled = true
        } else {
            rightText?.setTextColor(
                color(
                    android_common.color.text_sub_theme
                )
            )
            rightText?.isEnabled = false
        }
    }

    private fun isLocationEnable(): Boolean {
        // With states and cities, all three ids are required; with states but no cities, country
        // and state; with no states, only the country.
        return if (hasState) {
            if (!hasCity) {
                location.countryId.trim().isNotEmpty() && location.stateId.trim().isNotEmpty()
            } else {
                location.countryId.trim().isNotEmpty() && location.stateId.trim()
                    .isNotEmpty() && location.cityId.trim().isNotEmpty()
            }
        } else {
            location.countryId.trim().isNotEmpty()
        }
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Hides the keyboard when a touch lands outside the three text fields, then dispatches as
        // usual.
        hideInputWhenTouchOtherView(
            this, ev, mutableListOf(
                etContent,
                etTitle,
                etLocationDetail
            )
        )
        return super.dispatchTouchEvent(ev)
    }

    private fun postCompanion() {
        // A cover picked in this session is uploaded first and its attach id is used; otherwise
        // the event is posted with the current coverKey.
        if (customCover.isNotEmpty() && coverKey == CUSTOM_COVER_LOCAL_KEY) {
            uploadPhoto {
                uploadCompanion(it)
            }
        } else {
            uploadCompanion()
        }
    }

    private fun uploadPhoto(uploadSuccess: (String) -> Unit) {
        showLoading()
        val builder = CompressorPhoto()
        // Compresses the image into a multipart body before uploading; only the first returned
        // attach id is passed on. On error the loading view is dismissed here.
        builder.startByBody(this, listOf(customCover)) { body ->
            ApiService.api.uploadFile(body.build().parts.toMutableList())
                .compose(RxUtil.ioMain())
                .subscribe(HttpResultSubscriber(owner = this, onSuccess = {
                    if (it.isNotEmpty()) {
                        uploadSuccess(it[0].attachId)
                    }
                }, onError = {
                    dismissLoading()
                    ToastUtils.textToast(it.message)
                }))
        }
    }

    private fun uploadCompanion(attachId: String? = null) {
        // When an attach id is given, uploadPhoto has already shown the loading view.
        if (attachId == null) showLoading()
        val body = hashMapOf(
            "country_id" to location.countryId,
            "state_id" to location.stateId,
            "city_id" to location.cityId,
            "expected_time" to (endDateTime!!.time / 1000).toString(),
            "departure_time" to (startDateTime!!.time / 1000).toString(),
            "time_flexible" to "0",
            "type" to companionType?.id.toString(),
            "title" to etTitle.text.trim().toString(),
            "describe" to etContent.text.trim().toString(),
            "detailLocation" to etLocationDetail.text.trim().toString(),
            "inviteType" to inviteSizeType.toString()
        )
        if (companionType?.id == "100") {
            body["otherEventDesc"] = companionType?.descr.toString()
        }
        if (attachId != null)
            // A fresh upload's attach id wins; a custom cover that was not re-picked keeps the
            // edited event's backGroundKey, or "0"; a configured cover sends its own key.
            body["backGroundKey"] =
                attachId
        else
            body["backGroundKey"] =
                if (coverKey == CUSTOM_COVER_LOCAL_KEY) editCompanionEntity?.backGroundKey ?: "0"
                else coverKey.toInt().toString()
        if (isNewFunEvent) body["anyoneCanAttend"] = anyoneCanAttend.toString()
        // companion_id is included only for a real edit, so a duplicate is created as a new event.
        if (editCompanionEntity != null && !isCreateDuplicate)
            body["companion_id"] = editCompanionEntity!!.companionId
        ApiService.api.postCompanion(body)
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(owner = this@CompanionAddActivity, onSuccess = {
                dismissLoading()
                showPostSuccessDialog()
            }, onError = {
                dismissLoading()
                ToastUtils.textToast(it.message)
            }, onComplete = {
            }))
    }

    private fun showPostSuccessDialog() {
        // Notifies listeners that an event was posted, then closes; no dialog is shown here.
        EventBusHelper.post(CompanionPostEvent())
        finish()
    }

    override fun onBackPressed() {
        // The system back button goes through the same discard check as the toolbar back icon.
        showBackDialog()
    }

    private fun checkIsNotChange(): Boolean {
        // With no edit entity this returns true. Title, content and detail location are compared
        // trimmed, times in milliseconds against seconds times 1000, type and cover key as
        // strings, and the location with ==. The qualified anyoneCanAttend is needed because the
        // entity's own field shadows the activity's field inside with.
        with(editCompanionEntity) {
            if (this == null) return true
            val trimTitle = etTitle.text.trim().toString()
            val trimDescr = etContent.text.trim().toString()
            val trimLocation = etLocationDetail.text.trim().toString()
            return (trimTitle == title
                    && trimDescr == describe
                    && trimLocation == detailLocation
                    && startDateTime?.time == departureTime * 1000
                    && endDateTime?.time == expectedTime * 1000
                    && companionType?.id == type.toString()
                    && coverKey.toString() == backGroundKey
                    && location == destination
                    && this@CompanionAddActivity.anyoneCanAttend == anyoneCanAttend)
        }
    }

    private fun showBackDialog() {
        // Closes without asking when nothing has been entered or chosen, including no cover.
        if (etContent.text.trim().isEmpty() && etTitle.text.trim().isEmpty()
            && startDate.text.trim().isEmpty() && startTime.text.trim().isEmpty()
            && endDate.text.trim().isEmpty() && endTime.text.trim().isEmpty()
            && etCompanionType.text.trim().isEmpty() && endDateTime == null && startDateTime == null
            && companionType == null
            && customCover.isEmpty()
            && coverKey == 0L
            && etLocationDetail.text.trim().isEmpty()
        ) {
            finish()
            return
        }

        // An unchanged edit also closes without asking.
        if ((!isCreateDuplicate && editCompanionEntity != null) && checkIsNotChange()) {
            finish()
            return
        }
        // The left button discards and finishes; the right action is empty.
        CustomAlertDialog(context = this, title = getString(R.string.label_discard_event),
            rightText = getString(android_libs.string.label_CANCEL),
            leftText = getString(android_common.string.label_discard),
            rightAction = {
            },
            leftAction = {
                finish()
            }).show()
    }

    fun getCityList(stateId: String) {
        // The city row is disabled while the request runs and re-enabled in onComplete.
        cityLayout.isEnabled = false
        ApiService.api.getCityList(stateId)
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(onSuccess = {
                val stateData =
                    if (it.isNotEmpty())
                        it.sortedBy { it.cityName }.getOrNull(0)?.let {
                            Pair(it.cityId, it.cityName)
                        }
                    else null
                if (stateData != null) {
                    hasCity = true
                    cityLayout.visible()
                    cityTv.text = stateData.second
                    location.cityId = stateData.first
                    location.city = stateData.second
                    setRightState()
                } else {
                    hasCity = false
                    cityTv.text = ""
                    cityLayout.gone()
                }
            }, onError = {
                hasCity = true
                cityLayout.visible(location.stateId.isNotEmpty())
            }, onComplete = {
                cityLayout.isEnabled = true
            }))
    }
}
