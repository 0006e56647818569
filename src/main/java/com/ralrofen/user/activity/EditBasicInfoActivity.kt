/*
 * Shows the current user's username, birthday, gender and location on a settings screen and lets
 * each one be changed. Edits go to a local copy held in userInfo and to the row title, and only
 * the changed form fields are sent to updateProfile. A successful reply replaces both the shared
 * user and the local copy. It also posts UpdateBasicInfoSuccessEvent, which this same activity
 * receives to redraw every row. initView must find a user before userInfo, the listeners and the
 * event subscription are set up.
 */
package com.ralrofen.user.activity

import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.data.config.TypeEntityList
import com.ralrofen.common.data.entity.LocationEntity
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.dialog.BottomSelectedDialog
import com.ralrofen.common.dialog.ChooseLocationDialog
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.event.UpdateBasicInfoSuccessEvent
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.router.goUpgrade
import com.ralrofen.common.util.DateUtils
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.widget.RightArrowItem
import com.ralrofen.common.widget.datepicker.DatePickerDialog
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.boolean_
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.int__2
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.toolbar.ToolbarView
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.user.R
import java.util.Calendar
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class EditBasicInfoActivity : BaseActivity() {
    private val raChangeUsername by bind<RightArrowItem>(R.id.raChangeUsername)
    private val raBirthDay by bind<RightArrowItem>(R.id.raBirthDay)
    private val raGender by bind<RightArrowItem>(R.id.raGender)
    private val raLocation by bind<RightArrowItem>(R.id.raLocation)
    /**
     * These seed the birthday picker. initUserInfo and initCurrentTimeBirth store a 1-based month,
     * which is why the picker is given initMonth - 1.
     */
    private var initYear = 0
    private var initMonth = 0
    private var initDay = 0
    private var dateDialog: DatePickerDialog? = null


    /**
     * Assigned only in initView when UserManager has a user, and read by every listener and
     * callback set up after that.
     */
    private lateinit var userInfo: UserEntity

    override fun getLayoutId() = R.layout.activity_edit_basic_info

    override fun initView() {
        val activity = this
        toolbar.left(com.ralrofen.common.R.drawable.icon_back).click {
            activity.finish()
        }
        val edit_basics = getString(R.string.EDIT_BASICS)
        toolbar.center(edit_basics)

        // With no current user the screen shows only its toolbar: no rows are filled, no click
        // handlers are set and no event subscription is made.
        UserManager.instance.user?.let { user ->
            userInfo = user
            initUserInfo()
            initListener()
            EventBusHelper.register(this)
        }
    }

    /**
     * Passed to ChooseLocationDialog. The new location is stored and shown as a dotted address at
     * once, before the server confirms it.
     */
    private val chooseLocationCallback = fun(location: LocationEntity) {
        userInfo.location = location
        raLocation.arrowTitle = userInfo.location.toDotAddress()
        updateProfileLocation()
    }

    private fun initListener() {
        val activity = this@EditBasicInfoActivity
        // Only gold users reach the username editor, which gets the current name under
        // EDIT_CURRENT_USERNAME. Others go to the upgrade flow tagged Edit_Profile_Nickname.
        raChangeUsername.click {
            if (!userInfo.isGold) {
                goUpgrade(from = "Edit_Profile_Nickname")
            } else {
                "/user/changeUser".go {
                    withString("EDIT_CURRENT_USERNAME", userInfo.username)
                }
            }
        }
        raBirthDay.click {
            showChooseBirthdayDialog()
        }

        // A changedGender of 0 means the gender may still be changed, so the arrow shows. Any
        // other value hides it.
        if (userInfo.changedGender == 0) {
            raGender.hideArrowIcon(false)
        } else {
            raGender.hideArrowIcon(true)
        }

        raGender.click {
            // Checked at click time, so once a change sets changedGender to 1, later taps do
            // nothing.
            if (userInfo.changedGender == 0) {
                CustomAlertDialog(activity,
                    title = string(com.ralrofen.common.R.string.change_gender_title),
                    content = string(com.ralrofen.common.R.string.change_gender_tips),
                    rightText = string(com.ralrofen.libs.R.string.label_CANCEL),
                    leftText = string(R.string.label_CONTINUE),
                    leftAction = {
                        showDataChooseDialog(userInfo.gender.toLong(), getString(R.string.label_gender), TypeConfig.instance.typeGender, supportBlank = false) { l ->
                            userInfo.gender = l.toInt()
                            // Set locally before the server replies, so the row locks at once. A
                            // successful reply then replaces userInfo with the server's user.
                            userInfo.changedGender = 1


                            raGender.arrowTitle = TypeConfig.instance.typeGender.getValueByKey(userInfo.gender)
                            raGender.hideArrowIcon(true)
                            val map = mutableMapOf<String, String>()
                            map["user[gender]"] = l.toString()
                            activity.updateProfile(map)
                        }
                    }).show()
            }
        }
        raLocation.click {
            showChooseLocationDialog()
        }
    }

    private fun showChooseLocationDialog() {
        ChooseLocationDialog(this, userInfo.location, chooseLocationCallback).show()

    }

    private fun updateProfileLocation() {
        val map = mutableMapOf<String, String>()
        map["user[countryId]"] = userInfo.location.countryId
        map["user[stateId]"] = userInfo.location.stateId
        map["user[cityId]"] = userInfo.location.cityId
        updateProfile(map)
    }


    private fun showDataChooseDialog(defaultData: Long, title: String, valueList: TypeEntityList, multiNum: Int = 1, supportBlank: Boolean = true, onItemClick: (Long) -> Unit = {}) {
        BottomSelectedDialog(this, valueList, defaultData, supportBlank, multiNum, title = title, onSelectClick = onItemClick).show()
    }

    private fun showChooseBirthdayDialog() {
        // The picker takes a zero-based month. For example, May stored as 5 is passed as 4.
        val dialog = DatePickerDialog(this, com.ralrofen.common.R.style.AppTheme_MustacheDialog, initYear, initMonth - 1, initDay, null)
        // With the cub limit in force, a user already older than that limit keeps their own age as
        // the bound, so their current birthday stays selectable. Otherwise age_picker_max_age
        // applies.
        if (needCubMaxAge()) {
            if (userInfo.age > int__2(com.ralrofen.common.R.integer.age_picker_cub_max_age)) {
                dialog.datePicker.maxAge = userInfo.age
            } else {
                dialog.datePicker.maxAge = int__2(com.ralrofen.common.R.integer.age_picker_cub_max_age)
            }
        } else {
            dialog.datePicker.maxAge = int__2(com.ralrofen.common.R.integer.age_picker_max_age)
        }
        val activity = this
        // Every dismissal reads the picker's final date and sends it, whether or not the date
        // changed.
        dialog.setOnDismissListener {
            initYear = dialog.datePicker.year
            initMonth = dialog.datePicker.month
            initDay = dialog.datePicker.dayOfMonth

            val map = mutableMapOf<String, String>()
            map["user[birthday]"] = DateUtils.formatBirthdayTime("$initYear-$initMonth-$initDay")
            activity.updateProfile(map)
        }
        // Live changes update only the row title; the request waits for dismissal.
        dialog.setOnDateChangeListener { _, year, month, day ->
            initYear = year
            initMonth = month
            initDay = day

            raBirthDay.arrowTitle = DateUtils.formatBirthdayTime("$initYear-$initMonth-$initDay")

        }
        dateDialog = dialog
        dialog.show()
    }

    /**
     * True only when the need_cub_max_age flag is on and the shared user's gender key is 2. It
     * reads UserManager, not userInfo.
     */
    private fun needCubMaxAge(): Boolean {
        if (!boolean_(com.ralrofen.common.R.bool.need_cub_max_age)) {
            return false
        }
        val user = UserManager.instance.user
        return user != null && user.gender == 2
    }


    /**
     * Runs on an IO thread and reports on the main thread. On failure only a toast is shown, so
     * titles already changed locally keep their new values.
     */
    private fun updateProfile(params: MutableMap<String, String>) {
        val activity = this
        ApiService.api.updateProfile(params)
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(this, onSuccess = {
                UserManager.instance.user = it
                activity.userInfo = it
                EventBusHelper.post(UpdateBasicInfoSuccessEvent())
            }, onError = {
                ToastUtils.textToast(it.message)
            }, onComplete = {}))
    }


    /**
     * Runs at start-up and again after each successful update, refilling every row from userInfo.
     */
    private fun initUserInfo() {
        raChangeUsername.arrowTitle = userInfo.username
        if (userInfo.birthday.isNotEmpty()) {
            // The birthday is stored in seconds, hence * 1000. The text's first three '-' parts
            // become year, month and day: for example, "1990-05-17" gives 1990, 5 and 17. Fewer
            // parts or empty text fall back to initCurrentTimeBirth.
            val s = DateUtils.timeStampToString(userInfo.birthday.toLong() * 1000)
            if (s.isNotEmpty()) {
                val list = s.split("-")
                if (list.size >= 3) {
                    initYear = list[0].toInt()
                    initMonth = list[1].toInt()
                    initDay = list[2].toInt()
                } else {
                    initCurrentTimeBirth()
                }
            } else {
                initCurrentTimeBirth()
            }
            // The title shows the formatted text even when the picker date fell back.
            raBirthDay.arrowTitle = s
        } else {
            initCurrentTimeBirth()
        }
        raGender.arrowTitle = TypeConfig.instance.typeGender.getValueByKey(userInfo.gender)
        raLocation.arrowTitle = userInfo.location.toDotAddress()
    }

    private fun initCurrentTimeBirth() {
        val calendar = Calendar.getInstance()
        // The default is the cut-off age_picker_min_age years back, less 86,400,000 ms.
        calendar.timeInMillis = DateUtils.getTimeMillisBeforeYear(resources.getInteger(com.ralrofen.common.R.integer.age_picker_min_age)) - 86400000L // 截止时间减一天
        initYear = calendar.get(Calendar.YEAR)
        // Calendar.MONTH is zero-based, so one is added to keep initMonth 1-based.
        initMonth = calendar.get(Calendar.MONTH) + 1
        initDay = calendar.get(Calendar.DAY_OF_MONTH)
    }

    /**
     * Also receives the events this activity's own updateProfile posts, so rows redraw after each
     * save.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun updateBasicInfo(event: UpdateBasicInfoSuccessEvent) {
        initUserInfo()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Ends the subscription made in initView so no events reach a destroyed activity.
        EventBusHelper.unregister(this)
    }
}
