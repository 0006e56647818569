/*
 * Binds the profile editor's basic-info rows (username, birthday, gender, star sign, region and
 * current location) to the shared userInfo object and sends each edit to the server. attach wires
 * every row once from userInfo, while update only refreshes the username row. Gender and birthday
 * edits follow the same path: a confirm dialog, then a chooser, then changes to userInfo, an
 * updateProfile call and the optional listeners set through the two setters. The birthday fields
 * initYear, initMonth and initDay are shared by initBirthInfo, the date picker and updateBirthday,
 * and a new birthday also recomputes the star sign. Current location combines a runtime permission
 * check, CustomLocationManager and a per-user preference flag that decides when the
 * location-change dialog appears.
 */
package com.ralrofen.user.fragment.editor

import android.graphics.Paint
import android.view.Gravity
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.data.entity.BooleanEntity
import com.ralrofen.common.data.entity.CheckChangeCountryEntity
import com.ralrofen.common.data.entity.LocationEntity
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.user.dialog.DataChooseDialog
import com.ralrofen.common.event.ChangeGenderEvent
import com.ralrofen.common.event.UpdateBasicInfoSuccessEvent
import com.ralrofen.common.helper.VerifyUserHelper
import com.ralrofen.common.manager.CustomLocationManager
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.router.goUpgrade
import com.ralrofen.common.util.DateUtils
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.view.LocationSelectView2
import com.ralrofen.common.widget.ProfileChooseItemView
import com.ralrofen.common.widget.datepicker.DatePickerDialog
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.action.DelayAction
import com.ralrofen.libs.extend.boolean__4
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.int_
import com.ralrofen.libs.extend.intArray
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.permission.PermissionFactor
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.user.R
import com.ralrofen.user.infoStuff.data.TypeDataProduction
import com.ralrofen.common.R as CommonR
import com.ralrofen.libs.R as LibsR

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.HashMap
import java.util.Locale

/**
 * Works as an editor attached to a host Fragment, which it reaches as root for isAdded checks and
 * the loading wrapper.
 */
class MainInfoEditor(root: Fragment) : BaseEditor(root) {

    private val pcUsername: ProfileChooseItemView by bind(this, R.id.pc_username)
    private val pcBirthday: ProfileChooseItemView by bind(this, R.id.pc_birthday)
    private val pcGender: ProfileChooseItemView by bind(this, R.id.pc_gender)
    private val pcSign: ProfileChooseItemView by bind(this, R.id.pc_sign)
    private val tvCurrentLocation: TextView by bind(this, R.id.tv_current_location_content)
    private val tvCurrentLocationUpdate: TextView by bind(this, R.id.tv_current_location_update)
    private val locationView: LocationSelectView2 by bind(this, R.id.location_view)
    private val switchCurrentLocation: ImageView by bind(this, R.id.switch_current_location)

    /**
     * Mirrors the current-location switch, where true means shown. It flips on each tap before
     * setProfilePrivacy runs.
     */
    private var isChecked = false
    /**
     * Set by flickerAnimation and cleared by clearAnimation. While it is true, taps on the update
     * link are ignored, so at most one location request runs at a time.
     */
    private var isPositioning = false
    /**
     * Holds the birthday last loaded or picked. The month is 1-based, so July is 7, and it is
     * shifted back to 0-based only where Calendar or Date need it.
     */
    private var initYear = 0
    private var initMonth = 0
    private var initDay = 0

    /**
     * Created lazily because requireActivity only works once the host is attached, and the first
     * use is a click handler.
     */
    private val customLocationManager by lazy {
        CustomLocationManager(requireActivity() as BaseActivity)
    }
    /**
     * Called after a new birthday is set, with the epoch milliseconds of local midnight and the
     * year.
     */
    private var onBirthdayChange: ((timeMillis: Long, birthYear: Int) -> Unit)? = null
    private var onBasicInfoChange: (() -> Unit)? = null

    fun setOnBirthdayChangeListener(onBirthdayChange: (timeMillis: Long, birthYear: Int) -> Unit) {
        this.onBirthdayChange = onBirthdayChange
    }
    fun setOnBasicInfoChangeListener(onBasicInfoChange: () -> Unit) {
        this.onBasicInfoChange = onBasicInfoChange
    }

    /**
     * Runs every init once and reads userInfo directly, so userInfo must already be loaded when
     * attach is called.
     */
    override fun attach() {
        initUserName()
        initRegion()
        initGender()
        initBirthInfo()
        initCurrentLocation()
    }
    /**
     * Re-reads only the username, because it can change on the separate change-username screen.
     */
    override fun update() {
        super.update()
        pcUsername.setContent(userInfo.username)
        pcUsername.setIsGold(!userInfo.isGold)
    }

    private fun initUserName() {
        pcUsername.setIsGold(!userInfo.isGold)
        pcUsername.setContent(userInfo.username)
        // A non-gold user is routed to the upgrade screen. A gold user opens the rename screen,
        // with the current name passed under EDIT_CURRENT_USERNAME.
        pcUsername.click {
            if (!userInfo.isGold) {
                goUpgrade(from = "Edit_Profile_Nickname")
            } else {
                go("/user/changeUser") { withString("EDIT_CURRENT_USERNAME", userInfo.username) }
            }
        }
    }
    private fun initGender() {
        pcGender.setContent(
            TypeConfig.getInstance().typeGender.getValueByKey(
                userInfo.gender
            )
        )
        // changedGender 0 means the one allowed change is still unused, so the arrow only shows
        // while an edit can still happen.
        pcGender.setArrowVisible(userInfo.changedGender == 0)
        pcGender.click {
            if (userInfo.changedGender == 0) {
                // When a change is still allowed, CONTINUE opens the chooser. When it is not, the
                // left button opens the feedback screen instead.
                CustomAlertDialog(
                    requireContext(),
                    string(CommonR.string.change_gender_title),
                    string(CommonR.string.change_gender_tips),
                    leftText = string(LibsR.string.label_CANCEL),
                    rightText = string(R.string.label_CONTINUE),
                    leftBtnColor = CommonR.color.color_999999,
                    rightBtnColor = CommonR.color.text_theme,
                    rightAction = { showGenderDialog() }
                ).show()
            } else {
                CustomAlertDialog(
                    requireContext(),
                    content = string(R.string.birthday_already_changed),
                    leftText = string(CommonR.string.label_continue),
                    rightText = string(CommonR.string.label_cancel),
                    leftBtnColor = CommonR.color.color_888888,
                    rightBtnColor = CommonR.color.text_theme,
                    canceledOutSide = false,
                    leftAction = { go("/setting/feedback") }
                ).show()
            }
        }
    }
    private fun showGenderDialog() {
        // Single choice with no empty option, so onDataChanged always receives one gender key as a
        // Long.
        DataChooseDialog(requireContext()).show(
            userInfo.gender, string(R.string.label_gender),
            TypeConfig.getInstance().typeGender,
            isMultiChoice = false, canSelectNone = false,
            onDataChanged = { gender ->
                if (gender != userInfo.gender.toLong()) {
                    userInfo.gender = gender.toInt()
                    // Marked as used locally before the server call, so a second tap lands in the
                    // feedback branch right away.
                    userInfo.changedGender = 1
                    pcGender.setContent(
                        TypeConfig.getInstance().typeGender.getValueByKey(
                            userInfo.gender
                        )
                    )
                    pcGender.setArrowVisible(false)
                    updateProfile("user[gender]", gender.toString(), true)
                    // Other screens learn the new gender through the event bus, and the host
                    // learns it through onBasicInfoChange.
                    EventBusHelper.post(ChangeGenderEvent(gender.toInt()))
                    onBasicInfoChange?.invoke()
                }
            })
    }


    private fun initBirthInfo() {
        pcBirthday.setArrowVisible(userInfo.changedBirthday == 0)
        pcBirthday.setTitleTip(string(R.string.edit_birthday_tip))
        pcBirthday.click {
            // Birthday uses the same one-change rule as gender, keyed by changedBirthday. In the
            // used-up branch, feedback opens with default topic 16.
            if (userInfo.changedBirthday == 0) {
                CustomAlertDialog(
                    requireContext(), "",
                    string(CommonR.string.change_birthday_tips),
                    leftText = string(LibsR.string.label_CANCEL),
                    rightText = string(R.string.label_CONTINUE),
                    leftBtnColor = CommonR.color.color_999999,
                    rightBtnColor = CommonR.color.text_theme,
                    canceledOutSide = false,
                    rightAction = { showChooseBirthdayDialog() }
                ).show()
            } else {
                CustomAlertDialog(
                    requireContext(),
                    content = string(R.string.birthday_already_changed_tips),
                    leftText = string(CommonR.string.label_continue),
                    rightText = string(CommonR.string.label_cancel),
                    leftBtnColor = CommonR.color.color_888888,
                    rightBtnColor = CommonR.color.text_theme,
                    canceledOutSide = false,
                    leftAction = {
                        go("/setting/feedback") { withLong("key_default_topic", 16L) }
                    }
                ).show()
            }
        }
        // userInfo.birthday holds epoch seconds as text. For example, "800000000" becomes
        // 800000000000 ms, and toLong throws if the text is not numeric.
        if (userInfo.birthday.isNotEmpty()) {
            val time = userInfo.birthday.toLong() * 1000
            // yyyy-MM-dd
            val dateString: String = DateUtils.timeStampToString(time)
            if (dateString.isNotEmpty()) {
                // Splits the formatted date into year, month and day. "1995-07-14" gives 1995, 7
                // and 14, because toInt drops the leading zero.
                val parser: Array<String?> = dateString.split("-").toTypedArray()
                if (parser.size >= 3) {
                    initYear = parser[0]!!.toInt()
                    initMonth = parser[1]!!.toInt()
                    initDay = parser[2]!!.toInt()
                } else {
                    initCurrentTimeBirth()
                }
            } else {
                initCurrentTimeBirth()
            }
            pcBirthday.setContent(formatDate(Date(time)))
        } else {
            // With no stored birthday, the content text is left unset and only the picker's start
            // date is filled.
            initCurrentTimeBirth()
        }
    }
    /**
     * Preselects the day before the date that lies age_picker_min_age years back. Calendar.MONTH
     * is 0-based, so 1 is added to keep initMonth 1-based.
     */
    private fun initCurrentTimeBirth() {
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = DateUtils.getTimeMillisBeforeYear(int_(CommonR.integer.age_picker_min_age)) - (1000 * 60 * 60 * 24) // min age years ago - 1day
        initYear = calendar[Calendar.YEAR]
        initMonth = calendar[Calendar.MONTH] + 1
        initDay = calendar[Calendar.DAY_OF_MONTH]
    }

    private fun showChooseBirthdayDialog() {
        // The picker opens on the stored or default date. The month is passed as initMonth - 1
        // because the stored value is 1-based.
        val datePickerDialog = DatePickerDialog(
            requireContext(), CommonR.style.AppTheme_MustacheDialog,
            initYear, initMonth - 1, initDay
        ) { _, year, month, dayOfMonth ->
            updateBirthday(year, month, dayOfMonth)
        }
        // Uses the larger of the user's current age and the cub max age as the limit, so an
        // existing age above that cap is not cut off. needCubMaxAge decides when this cap applies.
        if (needCubMaxAge()) {
            if (userInfo.age > int_(CommonR.integer.age_picker_cub_max_age)) {
                datePickerDialog.datePicker.setMaxAge(userInfo.age)
            } else {
                datePickerDialog.datePicker.setMaxAge(int_(CommonR.integer.age_picker_cub_max_age))
            }
        } else {
            datePickerDialog.datePicker.setMaxAge(int_(CommonR.integer.age_picker_max_age))
        }
        datePickerDialog.show()
    }
    /**
     * Called with the values the picker reports. The changed flag is set only when the date really
     * differs, so picking the same date leaves the one-time change unused.
     */
    private fun updateBirthday(year: Int, month: Int, dayOfMonth: Int) {
        if (initYear != year || initMonth != month || initDay != dayOfMonth) {
            userInfo.changedBirthday = 1
            pcBirthday.setArrowVisible(false)
        }
        initYear = year
        initMonth = month
        initDay = dayOfMonth
        // The deprecated Date constructor takes the year minus 1900 and a 0-based month. For
        // example, 1995, 7, 14 becomes Date(95, 6, 14), which is 14 July 1995 at local midnight.
        val birthday = Date(initYear - 1900, initMonth - 1, initDay)
        pcBirthday.setContent(formatDate(birthday))
        onBirthdayChange?.invoke(birthday.time, initYear)

        // The birthday is sent as "year-month-day" without zero padding, for example "1995-7-14",
        // and DateUtils.formatBirthdayTime does the conversion.
        updateProfile("user[birthday]", DateUtils.formatBirthdayTime("$initYear-$initMonth-${initDay}"), true)
        // A new birthday can move the user to another star sign, so the sign is recomputed and
        // sent in a second request.
        updateSign(initMonth, initDay)
    }
    /**
     * Gets the sign for a 1-based month and day. If no sign is found, the key is 0 and the row
     * shows label_none.
     */
    private fun updateSign(month: Int, day: Int) {
        val sign = DateUtils.getAstrologicalSign(month, day)
        val hashMap = HashMap<String, Any>()
        hashMap["user[sign]"] = sign?.key ?: 0L
        // The row text changes only in the callback given to updateTypeState.
        TypeDataProduction.getInstance().updateTypeState(hashMap) {
            pcSign.setContent(sign?.value ?: string(CommonR.string.label_none))
        }
        /**
         * 上报星座
         */
        userInfo.sign = sign?.key?.toInt() ?: 0
        updateProfile("user[sign]", (sign?.key ?: 0L).toString(), true)
    }


    private fun initCurrentLocation() {
        //add underline
        tvCurrentLocationUpdate.paintFlags = tvCurrentLocationUpdate.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        //show or hide current location
        if (userInfo.hiddenCurrentLocation == 0) {
            isChecked = true
            switchCurrentLocation.setImageResource(CommonR.drawable.edit_profile_switch_show)
            tvCurrentLocation.visible()
            tvCurrentLocationUpdate.visible()
        } else {
            isChecked = false
            tvCurrentLocation.gone()
            tvCurrentLocationUpdate.gone()
        }
        switchCurrentLocation.setOnClickListener {
            isChecked = !isChecked
            if (isChecked) {
                switchCurrentLocation.setImageResource(CommonR.drawable.edit_profile_switch_show)
            } else {
                switchCurrentLocation.setImageResource(CommonR.drawable.edit_profile_switch_hide)
            }
            // The switch image and isChecked change at once. userInfo and the text views change
            // only when the request succeeds.
            setProfilePrivacy(isChecked)
        }
        //set current location text
        if (SharedPreferenceUtil.get(userInfo.userId, false)) {
            tvCurrentLocation.text = userInfo.curLocation.curAddress
        }

        tvCurrentLocationUpdate.click {
            if (!isPositioning) {
                updateCurrentLocation()
            }
        }

    }
    /**
     * Pulses the alpha from 0 to 1 and back over 800 ms each way, so one full cycle takes 1.6 s.
     * It repeats until clearAnimation runs.
     */
    private fun flickerAnimation(view: View) {
        isPositioning = true
        val anim = AlphaAnimation(0f, 1f)
        anim.duration = 800
        anim.interpolator = LinearInterpolator()
        anim.repeatCount = Animation.INFINITE
        anim.repeatMode = Animation.REVERSE
        view.startAnimation(anim)
    }
    private fun clearAnimation(view: View) {
        isPositioning = false
        view.clearAnimation()
    }
    /**
     * Both location permissions go through DelayAction. The PermissionFactor lambda builds a
     * dialog whose allow button opens the app's permission settings, and the action passed to
     * setAction requests a fresh location.
     */
    private fun updateCurrentLocation() {
        DelayAction.getInstance().
        addFactor(PermissionFactor(requireActivity() as BaseActivity,
            arrayOf(
                "android.permission.ACCESS_COARSE_LOCATION",
                "android.permission.ACCESS_FINE_LOCATION"
            ).toMutableList(), {
                CustomAlertDialog(
                    requireContext(),
                    string(CommonR.string.enable_location),
                    string(CommonR.string.location_request_content),
                    string(CommonR.string.ALLOW_ACCESS),
                    string(CommonR.string.maybe_later).uppercase(Locale.getDefault()),
                    leftBtnColor = CommonR.color.color_666666,
                    rightBtnColor = CommonR.color.text_theme,
                    contentGravity = Gravity.START,
                    titleGravity = Gravity.CENTER,
                    leftAction = {
                    },
                    rightAction = {
                        PermissionFactor.goToSettingAccessPermission(requireActivity())
                    }
                ).show()
            }, false))
            .setAction {
                customLocationManager.updateLocation({
                    it?.let {
                        // Runs before the flag and curLocation are updated, so the dialog compares
                        // against the previous location. It stays silent on the first stored fix,
                        // because the flag is still false then.
                        showLocationChangeDialog(it)
                        // The formatted address that includes the country replaces curAddress, and
                        // showLocationChangeDialog later reads its first comma-separated part as
                        // the city.
                        it.curAddress = it.toDotAddressContainCountry()
                        SharedPreferenceUtil.put(userInfo.userId, true)
                        tvCurrentLocation.text = it.curAddress// address
                        //update location
                        userInfo.apply {
                            curLocation = it
                        }
                        // Writes the changed userInfo back through UserManager's user setter.
                        UserManager.getInstance().user = userInfo
                    } ?: if (root.isAdded) ToastUtils.textToast(
                        string(R.string.label_location_update_failure),
                        toastLevel = ToastUtils.TOAST_LEVEL_FAIL
                    ) else null
                }, false, updateCurrentLocation = true)
            }.execute()
    }
    private fun showLocationChangeDialog(newLocation: LocationEntity) {
        //if ever edited current location
        if (!SharedPreferenceUtil.get(userInfo.userId, false)) return
        val sameCountry =
            newLocation.countryId == userInfo.curLocation.countryId
                    && newLocation.stateId == userInfo.curLocation.stateId
        // Compares the first ", " part of the old address with the new city, ignoring case. For
        // example, "Lagos, Lagos, Nigeria" gives "Lagos".
        val sameCity = userInfo.curLocation.curAddress.split(", ").let {
            (if (it.isEmpty()) "" else it[0]).equals(newLocation.city, true)
        }
        if (userInfo.curLocation.isEmpty()) return
        // The same country, state and city give only a success toast. Any difference offers to add
        // an event.
        if (sameCountry && sameCity) {
            if (root.isAdded) ToastUtils.textToast(
                string(R.string.label_location_updated),
                toastLevel = ToastUtils.TOAST_LEVEL_SUCCESS
            )
        } else {
            CustomAlertDialog(
                requireContext(), content = "Location updated. Add a fun event and invite others to join!",
                leftText = "ADD EVENT", rightText = "NOT NOW",
                canceledOutSide = false,
                leftAction = {
                    createCompanion()
                },
                rightAction = {
                },
            ).show()
        }
    }
    private fun createCompanion() {
        // verified 1 opens the add-event screen, and 2 shows the pending dialog. Any other value,
        // including a null user, asks the user to verify first.
        when (UserManager.getInstance().user?.verified) {
            1 -> {
                go("/moment/addCompanion", requireContext())
            }
            2 -> {
                //pending
                CustomAlertDialog.getPendingStateDialog(requireContext(), requireOwner()) {
                }.show()
            }
            else -> {
                //not verified
                CustomAlertDialog(
                    requireContext(), title = string(CommonR.string.title_verify_for_event),
                    content = string(CommonR.string.content_verify_for_event),
                    rightText = string(CommonR.string.verify_now),
                    leftBtnColor = CommonR.color.text_theme,
                    rightAction = {
                        VerifyUserHelper.getInstance().goVerify()
                    }
                ).show()
            }
        }
    }


    private fun initRegion() {
        locationView.setLocation(userInfo.location)
        // Each new region is checked with the server before anything is saved, so the local and
        // remote updates happen only inside the success callback.
        locationView.setChangeLocationCallback { location ->
            checkChangeCountryGroup(location.countryId) {
                //update user info location
                UserManager.getInstance().user?.location = location
                val map = mutableMapOf(
                    "user[countryId]" to userInfo.location.countryId,
                    "user[stateId]" to userInfo.location.stateId,
                    "user[cityId]" to userInfo.location.cityId
                )
                EventBusHelper.post(UpdateBasicInfoSuccessEvent(location))
                updateProfile(map) {
                    onBasicInfoChange?.invoke()
                }
                // A non-zero changed value means the country group changed. The tip is cached for
                // one day, 1000 × 60 × 60 × 24 = 86,400,000 ms, so it shows at most once in that
                // window.
                if (it != 0 && !SharedPreferenceUtil.getWithSaveTime("KEY_HAVE_SHOW_CHANGE_LOCATION_TIP_CACHE", false)) {
                    //have not showed yet
                    //cache save 1day
                    SharedPreferenceUtil.putWithSaveTime("KEY_HAVE_SHOW_CHANGE_LOCATION_TIP_CACHE", true, 1000L * 60 * 60 * 24)
                    CustomAlertDialog(requireContext(),
                        content = string(R.string.label_change_country_tip),
                        rightText = string(CommonR.string.got_it),
                        leftBtnColor = CommonR.color.text_theme,
                        canceledOutSide = false
                    ).show()
                }
            }
        }
    }
    private fun checkChangeCountryGroup(newCountryId: String,
        checkChangeCountryCallBack: (changed: Int) -> Unit
        ) {
        //change country from Africa and other
        val africanCountryList = intArray(CommonR.array.africa_country_id_list).toMutableList()
        val newLocationCountryAfricaId = africanCountryList.find { "$it" == newCountryId }
        val oldLocationCountryAfricaId = africanCountryList.find { "$it" == UserManager.getInstance().user?.location?.countryId }
        // An analytics event is logged only when the location crosses between the African list and
        // any other country, in either direction.
        if (newLocationCountryAfricaId != null && oldLocationCountryAfricaId == null) {
            AnalysisHelper.logEvent("Change_First_Livein_From_Other_to_Africa")
        }
        if (newLocationCountryAfricaId == null && oldLocationCountryAfricaId != null) {
            AnalysisHelper.logEvent("Change_First_Livein_From_Africa_to_Other")
        }
        ApiService.getApi()
            .checkCountryGroup(newCountryId)
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber<CheckChangeCountryEntity>(
                requireOwner(),
                onSuccess = {
                    checkChangeCountryCallBack.invoke(it.changed)
                },
                onError = {
                    ToastUtils.textToast(it.message)
                }
            ))
    }

    private fun setProfilePrivacy(isChecked: Boolean) {
        ApiService.getApi()
            .setProfilePrivacy(
                "hidden_current_location",
                if (isChecked) 0 else 1
            )
            .compose(RxUtil.ioMain())
            .compose((root as BaseFragment).withLoading())
            .subscribe(HttpResultSubscriber<BooleanEntity>(
                owner = requireOwner(),
                onSuccess = {
                    userInfo.hiddenCurrentLocation = if (isChecked) 0 else 1
                    tvCurrentLocation.visible(isChecked)
                    tvCurrentLocationUpdate.visible(isChecked)
                },
                onError = {
                    ToastUtils.textToast(it.message)
                }
            ))
    }


    /**
     * True only when the need_cub_max_age flag is set and the current user's gender is 2. A null
     * user gives false.
     */
    private fun needCubMaxAge(): Boolean =
        if (boolean__4(CommonR.bool.need_cub_max_age)) UserManager.getInstance().user?.gender == 2
        else false

    /**
     * Locale.US keeps month names in English whatever the device language, giving text like "Jul
     * 14, 1995".
     */
    private fun formatDate(time: Date): String =
        SimpleDateFormat("MMM dd, yyyy", Locale.US).format(time)



}
