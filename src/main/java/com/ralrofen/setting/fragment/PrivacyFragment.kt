/*
 * Renders a privacy-and-visibility settings screen as three checkbox lists (profile, liked,
 * activity) and a pattern-lock section, and pushes each toggle to the server through
 * setProfilePrivacy. Each list is rebuilt from UserManager.instance.user by setProfileData,
 * setLikeData or setActivityData. A tap runs the adapter's check listener, which may first show a
 * confirmation dialog and then calls changeHide. On success, updateProfilePrivacy or
 * updateActivityPrivacy writes the new value onto the cached user and rebuilds the list. On
 * failure or cancel, the list is rebuilt from the unchanged user, which reverts the tap. Gold
 * status is cached in isGold and refreshed on resume and on premium events, and it gates
 * premium-only items.
 */
package com.ralrofen.setting.fragment

import android.app.Dialog
import android.text.SpannableString
import android.text.Spanned
import android.text.style.TypefaceSpan
import android.view.Gravity
import android.view.View
import android.widget.TextView

import androidx.core.widget.NestedScrollView
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.blankj.utilcode.util.LogUtils
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.event.BackToTopSettingEvent
import com.ralrofen.common.event.PaySuccessEvent
import com.ralrofen.common.event.PremiumExpireEvent
import com.ralrofen.common.event.ProfileHideChangeEvent
import com.ralrofen.common.event.UpdateBoostEvent
import com.ralrofen.common.manager.BoostManager
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.router.goUpgrade
import com.ralrofen.common.util.LockPatternUtils
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.widget.RightArrowItem
import com.ralrofen.common.widget.RightCheckItem
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.int
import com.ralrofen.libs.extend.privacyGenderToPlural
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.setting.R
import com.ralrofen.setting.adapter.PrivacyItemAdapter
import com.ralrofen.setting.dialog.ConfirmPasswordDialog

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Lifecycle order matters: initView registers for events, creates mLockPatternUtils and builds the
 * lists. onResume then reads gold status and lays out the lock section. onStop refetches the
 * profile, and onDestroyView unregisters from the event bus.
 */
class PrivacyFragment : BaseSettingFragment() {

    /**
     * Assigned in initView; initPatternLock reads it from onResume and from the password dialog
     * callbacks, so it must already be set before either of those runs.
     */
    private lateinit var mLockPatternUtils: LockPatternUtils
    private val profileRecycler: RecyclerView by bind(R.id.profile_recycler)
    private val activityRecycler: RecyclerView by bind(R.id.activity_recycler)
    private val likeRecycler: RecyclerView by bind(R.id.likeRecycler)
    private val tvSetLockTitle: TextView by bind(R.id.tvSetLockTitle)
    private val rcPatternLock: RightCheckItem by bind(R.id.rcPatternLock)
    private val raChangePattern: RightArrowItem by bind(R.id.raChangePattern)
    private val split: View by bind(R.id.split)
    private val note: TextView by bind(R.id.tvNote)
    private val reset: TextView by bind(R.id.reset)
    private val nsvRoot: NestedScrollView by bind(R.id.nsv_root)
    /**
     * Each section has its own adapter instance, so its list, checked state and gold flag stay
     * separate from the other two sections.
     */
    private val profileItemAdapter by lazy {
        PrivacyItemAdapter()
    }
    private val activityItemAdapter by lazy {
        PrivacyItemAdapter()
    }
    private val likeItemAdapter by lazy {
        PrivacyItemAdapter()
    }
    /**
     * Sum of the yesValue of every gender row shown in multi-gender mode. setProfileData resets
     * and recomputes it, and the profile listener compares a new gender mask against it to detect
     * that every gender would be hidden.
     */
    private var allGenderValue = 0L
    /**
     * Cached gold flag used by the three gold gates. It changes only in onResume and
     * refreshUserState, not on every tap.
     */
    private var isGold = false

    override fun getTitle(): String {
        return string(com.ralrofen.common.R.string.setting_title_privacy_visibility)
    }

    override fun getDone(): String {
        return ""
    }

    override val layoutResId: Int get() {
        return R.layout.frg_setting_privacy
    }

    override fun clickBarDone() {
    }

    /**
     * Runs on every return to the screen, so the gold flag and the lock switch pick up changes
     * made elsewhere, such as a purchase or a pattern set on the lock screen.
     */
    override fun onResume() {
        super.onResume()
        isGold = UserManager.instance.user?.isGold() == true
        profileItemAdapter.updateIsGold(isGold)
        activityItemAdapter.updateIsGold(isGold)
        initPatternLock()
    }

    /**
     * Refetches the profile whenever the screen stops, so the cached user carries the server's
     * view of the privacy fields the next time these lists are built.
     */
    override fun onStop() {
        super.onStop()
        requestProfileInfo()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        EventBusHelper.unregister(this)
    }

    override fun initView(root: View) {
        EventBusHelper.register(this)
        mLockPatternUtils = LockPatternUtils(activity)
        setResetColor()
        profileRecycler.layoutManager = LinearLayoutManager(requireContext())
        profileRecycler.adapter = profileItemAdapter
        activityRecycler.layoutManager = LinearLayoutManager(requireContext())
        activityRecycler.adapter = activityItemAdapter
        likeRecycler.layoutManager = LinearLayoutManager(requireContext())
        likeRecycler.adapter = likeItemAdapter
        // Profile-list taps take one of four paths: the gold gate, the "hide" confirmation for
        // hide-all, gender or liked-only while boosting, the confirmation for disabling the global
        // profile, or a direct server call. Every accepted path ends in updateProfilePrivacy.
        profileItemAdapter.setCheckClickListener { _, position, data ->
            LogUtils.d("itemChecked:" + data.isChecked)
            // A premium-only row tapped while unchecked by a non-gold user opens the upgrade
            // screen, passing the row's hideType as the source ("HIDE_FROM_ALL" when it is null).
            // notifyItemChanged then redraws the row from its data.
            if (data.goldAction && !this.isGold && !data.isChecked) {
                goUpgrade(
                    from = data.hideType ?: "HIDE_FROM_ALL"
                )
                profileItemAdapter.notifyItemChanged(position)
            } else {
                profileItemAdapter.setChecked(position)
                // Value sent to the server: the row's yesValue when it reads as checked after
                // setChecked, otherwise 0, which switches that key off.
                val value = if (data.isChecked) data.yesValue else 0L
                // Only turning on hide-all, a gender, or liked-only while a boost runs needs
                // showHideAction. The other keys skip straight to the final else branch.
                if (data.isChecked && (data.requestKey == "hidden_all" || data.requestKey == "hidden_gender" || (data.requestKey == "hidden_except_liked" && BoostManager.instance.isBoosting()))) {
                    showHideAction(data.requestKey!!) {
                        if (it) {
                            if (data.requestKey == "hidden_gender" && boolean(com.ralrofen.common.R.bool.hidden_multi_gender)) {
                                // In multi-gender mode the server value is a bitmask of hidden
                                // genders. For example, a current hiddenFromGender of 1 plus a
                                // tapped yesValue of 2 gives 3. With no user the mask falls back
                                // to 0.
                                val v =
                                    UserManager.instance.user?.let { user -> user.hiddenFromGender + value }
                                        ?: 0L
                                // If the new mask covers every listed gender (for example 3 when
                                // the yesValues are 1 and 2), the request is rerouted to hide-all
                                // instead of sending a gender mask.
                                if (v == allGenderValue) {
                                    // 全部性别等同与隐藏全部,此时应该进入隐藏全部逻辑
                                    noticeHiddenAll()
                                } else {
                                    changeHide(data.requestKey, v) { updateSuccess ->
                                        updateProfilePrivacy(
                                            data.requestKey,
                                            v,
                                            updateSuccess
                                        )
                                    }
                                }
                            } else {
                                changeHide(data.requestKey, value) { updateSuccess ->
                                    updateProfilePrivacy(
                                        data.requestKey,
                                        value,
                                        updateSuccess
                                    )
                                }
                            }
                        } else {
                            // Declined confirmation: rebuilding from the unchanged cached user
                            // puts the tapped checkbox back in its previous state.
                            setProfileData()
                        }
                    }
                } else if (!data.isChecked && data.requestKey == "is_open_profile") {
                    showGlobalProfileTip {
                        if (it) {
                            changeHide(data.requestKey, value) { updateSuccess ->
                                updateProfilePrivacy(
                                    data.requestKey,
                                    value,
                                    updateSuccess
                                )
                            }
                        } else {
                            setProfileData()
                        }
                    }
                } else {
                    // Clearing one gender in multi-gender mode removes only that row's bits. For
                    // example, 3 and the inverse of 2 leaves 1, so the other hidden genders stay
                    // set. In single-gender mode the plain value (0 when unchecked) is sent.
                    val v = if (data.requestKey == "hidden_gender" && boolean(com.ralrofen.common.R.bool.hidden_multi_gender))
                        UserManager.instance.user?.let { user -> user.hiddenFromGender.toLong() and data.yesValue.inv() } ?: 0L
                    else value
                    changeHide(data.requestKey, v) { updateSuccess ->
                        updateProfilePrivacy(
                            data.requestKey,
                            v,
                            updateSuccess
                        )
                    }
                }
            }
        }
        setProfileData()
        // Same gold gate and value rules as the profile list. Only the same-disability row asks
        // for confirmation, and only while a boost is running.
        likeItemAdapter.setCheckClickListener { _, position, data ->
            LogUtils.d("itemChecked:" + data.isChecked)
            if (data.goldAction && !this.isGold && !data.isChecked) {
                goUpgrade(
                    from = data.hideType ?: "HIDE_FROM_ALL"
                )
                likeItemAdapter.notifyItemChanged(position)
            } else {
                likeItemAdapter.setChecked(position)
                val value = if (data.isChecked) data.yesValue else 0L
                if (data.isChecked && (data.requestKey == "hidden_except_same_disability") && BoostManager.instance.isBoosting()) {
                    showHideAction(data.requestKey!!) {
                        if (it) {
                            changeHide(data.requestKey, value) { updateSuccess ->
                                updateProfilePrivacy(
                                    data.requestKey,
                                    value,
                                    updateSuccess
                                )
                            }
                        } else {
                            setLikeData()
                        }
                    }
                } else {
                    changeHide(data.requestKey, value) { updateSuccess ->
                        updateProfilePrivacy(
                            data.requestKey,
                            value,
                            updateSuccess
                        )
                    }
                }
            }
        }

        initNote()
        setLikeData()
        // Activity-list taps report to updateActivityPrivacy rather than updateProfilePrivacy, so
        // they never cancel a boost or touch the profile and liked lists.
        activityItemAdapter.setCheckClickListener { _, position, data ->
            if (data.goldAction && !this.isGold && !data.isChecked) {
                goUpgrade(
                    from = data.hideType ?: "HIDE_FROM_ALL"
                )
                activityItemAdapter.notifyItemChanged(position)
            } else {
                activityItemAdapter.setChecked(position)
                val value = if (data.isChecked) data.yesValue else 0L
                // Both anonymous viewing and hiding online status ask for confirmation only when
                // they are switched on. Switching either off goes through the final else branch
                // without a dialog.
                if (data.isChecked && data.requestKey == "hidden_view") {
                    showHideAnonymousTip {
                        if (it) {
                            changeHide(data.requestKey, value) { updateSuccess ->
                                updateActivityPrivacy(
                                    data.requestKey,
                                    value,
                                    updateSuccess
                                )
                            }
                        } else {
                            setActivityData()
                        }
                    }
                } else if (data.isChecked && data.requestKey == "hidden_online") {
                    showHideOnlineTip {
                        if (it) {
                            changeHide(data.requestKey, value) { updateSuccess ->
                                updateActivityPrivacy(
                                    data.requestKey,
                                    value,
                                    updateSuccess
                                )
                            }
                        } else {
                            setActivityData()
                        }
                    }
                } else {
                    changeHide(data.requestKey, value) { updateSuccess ->
                        updateActivityPrivacy(
                            data.requestKey,
                            value,
                            updateSuccess
                        )
                    }
                }
            }


        }
        setActivityData()
        // Reset does nothing unless getHideState reports at least one hide option in effect.
        reset.click {
            //RESET ALL恢复初始状态
            if (getHideState()) {
                // The literal "reset" key with value 0 asks the server to clear every privacy
                // option in one call.
                ApiService.api.setProfilePrivacy("reset", 0)
                    .compose(RxUtil.ioMain())
                    .compose(withLoading())
                    .subscribe(HttpResultSubscriber(onSuccess = {
                        UserManager.instance.user?.apply {
                            // These six fields are zeroed locally to mirror the server reset, so
                            // the three rebuilt lists show everything unchecked without a refetch.
                            hiddenGender = 0
                            hiddenFromGender = 0
                            hiddenView = 0
                            hidden = 0
                            hiddenCurrentLocation = 0
                            hiddenOnline = 0
                        }
                        setProfileData()
                        setLikeData()
                        setActivityData()
                        SharedPreferenceUtil.put("key_user_hide_profile_tip_config(user_id)", 0)
                        EventBusHelper.post(ProfileHideChangeEvent())

                        ToastUtils.textToast(
                            "YOUR FILTERS HAVE BEEN RESET.",
                            level = ToastUtils.TOAST_LEVEL_SUCCESS
                        )
                    }, onError = {
                        ToastUtils.textToast(it?.message)
                    }))
            }
        }
    }

    /**
     * Confirms a switch to hide-all when the multi-gender mask would cover every gender. Accepting
     * sends hidden_all with value 1, and updateProfilePrivacy then clears both gender fields
     * because the value is non-zero.
     */
    private fun noticeHiddenAll() {
        buildHiddenAllDialog {
            if (it) {
                //开启隐藏全部，关闭其它选项隐藏
                val index =
                    profileItemAdapter.data.indexOfFirst { it.requestKey == "hidden_all" }
                profileItemAdapter.setChecked(index)
                // Sends hide-all rather than the full gender mask, so the user ends up with hidden
                // = 1 instead of every gender bit set.
                changeHide("hidden_all", 1) { updateSuccess ->
                    updateProfilePrivacy(
                        "hidden_all",
                        1,
                        updateSuccess
                    )
                }
            } else {
                setProfileData()
            }
        }.also { dialog ->
            dialog.setOnCancelListener {
                //更新ui
                setProfileData()
            }
            dialog.show()
        }

    }

    /**
     * True when any option that reset clears is active: hidden profile, anonymous viewing, hidden
     * online status or hidden current location. False when there is no user.
     */
    private fun getHideState(): Boolean =
        UserManager.instance.user?.isMyProfileHidden() == true
                || UserManager.instance.user?.anonymous() == true ||
                UserManager.instance.user?.hideOnline() == true || UserManager.instance.user?.hideCurrentLocation() == true

    private fun setResetColor() {
        reset.setTextColor(
            color(com.ralrofen.common.R.color.text_theme))
    }

    /**
     * Picks one of two tip texts by a resource flag and sets the first "Note" in it in a medium
     * sans-serif typeface.
     */
    private fun initNote() {
        val sg = if (boolean(com.ralrofen.common.R.bool.is_show_privacy_blocked_tip)) {
            string(com.ralrofen.common.R.string.setting_privacy_blocked_tip_new)
        } else {
            string(com.ralrofen.common.R.string.setting_privacy_blocked_tip)
        }
        note.text = SpannableString(sg).apply {
            val note = "Note"
            // The span starts at the first occurrence of "Note" and covers its four characters.
            val start = sg.indexOf(note)
            val span = TypefaceSpan("sans-serif-medium")
            setSpan(span, start, start + note.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }

    /**
     * Shows the lock section only when the app flag is on. It is called again after every password
     * dialog outcome so the switch and the change row match whether a pattern is stored.
     */
    private fun initPatternLock() {
        if (boolean(com.ralrofen.common.R.bool.app_has_pattern_lock)) {
            rcPatternLock.let {
                it.visible(true)
                it.titleView.setTextColor(it.color(com.ralrofen.common.R.color.profile_text_color))
                // The switch reflects storage rather than a saved setting: it reads as checked
                // exactly when a pattern exists.
                it.isChecked = mLockPatternUtils.savedPatternExists()
                // The listener reads the state after the toggle. Checked opens the lock-pattern
                // screen to create one; unchecked requires the account password before the pattern
                // is cleared.
                it.addCheckListener { _ ->
                    //开启执行跳转操作
                    if (rcPatternLock.isChecked) {
                        go("/setting/setting_lock_pattern")
                    } else {
                        showClearPatternDialog(string(com.ralrofen.common.R.string.btn_clear_pattern)) {
                            // Saving null clears the stored pattern. initPatternLock runs right
                            // after in the success callback, so the switch then reads as
                            // unchecked.
                            LockPatternUtils(activity).saveLockPattern(null)
                        }
                    }
                }
                // A tap anywhere on the row is forwarded to the check view, so the row click and
                // the checkbox click run the same listener.
                it.click {
                    rcPatternLock.checkView.performClick()
                }
            }

            raChangePattern.let {
                // Changing the pattern is offered only when one already exists; it also asks for
                // the password before opening the lock-pattern screen.
                it.visible(mLockPatternUtils.savedPatternExists())
                it.click {
                    showClearPatternDialog(string(com.ralrofen.common.R.string.label_change_pattern)) {
                        go("/setting/setting_lock_pattern")
                    }
                }
            }
            tvSetLockTitle.visible()
            split.visible()

        } else {
            // With the feature flag off, all four lock views are hidden, including the section
            // title and divider.
            raChangePattern.visible(false)
            rcPatternLock.visible(false)
            tvSetLockTitle.visible(false)
            split.visible(false)
        }
    }

    /**
     * Shows a password prompt and checks the entered text with confirmPassword. confirmSuccess
     * runs only on a server success.
     */
    private fun showClearPatternDialog(
        title: String,
        confirmSuccess: (() -> Unit)? = null
    ) {
        activity?.let {
            ConfirmPasswordDialog(activity = it, confirm = { text ->
                ApiService.api.confirmPassword(text)
                    .compose(RxUtil.ioMain())
                    .compose(withLoading())
                    .subscribe(HttpResultSubscriber(this, onSuccess = {
                        confirmSuccess?.invoke()
                        initPatternLock()
                    }, onError = {
                        ToastUtils.textToast(it?.message)
                        initPatternLock()
                    }))
            }, title = title, cancelBtnContent = string(com.ralrofen.common.R.string.label_confirm), confirmBtnContent = string(
                com.ralrofen.libs.R.string.label_CANCEL
            ), cancel = {
                initPatternLock()
            }).show()
        }
    }

    /**
     * Confirmation for turning on anonymous viewing. The left button reports false and the right
     * button reports true to the caller.
     */
    private fun showHideAnonymousTip(onResult: ((isHide: Boolean) -> Unit)) {
        CustomAlertDialog(
            requireContext(),
            title = string(com.ralrofen.common.R.string.label_hide_anonymous_view_tip_title),
            content = string(com.ralrofen.common.R.string.label_hide_anonymous_view_tip_content),
            leftText = string(com.ralrofen.common.R.string.label_cancel),
            rightText = string(com.ralrofen.common.R.string.label_hide),
            contentGravity = Gravity.START or Gravity.CENTER_VERTICAL,
            leftAction = {
                onResult(false)
            },
            rightAction = {
                onResult(true)
            }
        ).show()
    }

    /**
     * Confirmation for hiding online status, with the same false/true button mapping as the
     * anonymous tip.
     */
    private fun showHideOnlineTip(onResult: ((isHide: Boolean) -> Unit)) {
        CustomAlertDialog(
            requireContext(),
            title = string(com.ralrofen.common.R.string.hide_online_tip_title),
            content = string(com.ralrofen.common.R.string.hide_online_tip_content),
            leftText = string(com.ralrofen.common.R.string.label_cancel),
            rightText = string(com.ralrofen.common.R.string.label_hide),
            contentGravity = Gravity.START or Gravity.CENTER_VERTICAL,
            leftAction = {
                onResult(false)
            },
            rightAction = {
                onResult(true)
            }
        ).show()
    }

    /**
     * Confirmation for disabling the global profile. It has no title; the right "disable" button
     * reports true.
     */
    private fun showGlobalProfileTip(onResult: ((isHide: Boolean) -> Unit)) {
        CustomAlertDialog(
            requireContext(),
            content = string(com.ralrofen.common.R.string.hide_global_profile_tip_content),
            leftText = string(com.ralrofen.common.R.string.label_cancel),
            rightText = string(com.ralrofen.common.R.string.label_disable),
            contentGravity = Gravity.START or Gravity.CENTER_VERTICAL,
            leftAction = {
                onResult(false)
            },
            rightAction = {
                onResult(true)
            }
        ).show()
    }

    /**
     * Rebuilds the whole profile list from the cached user and resource flags. It doubles as the
     * undo path after a cancelled or failed tap, and with no user every user-derived check reads
     * false.
     */
    private fun setProfileData() {
        val user = UserManager.instance.user
        val items = resources.getStringArray(com.ralrofen.common.R.array.profile_privacy_array)
        val genders = mutableListOf<PrivacyItemAdapter.PrivacyItem>()

        // Reset before the loops so a rebuild never adds to a total left over from an earlier
        // call.
        allGenderValue = 0L
        // Merged mode uses one row per entry of typeBiPrivacyGender, checked when hiddenGender
        // equals the entry key, so at most one gender is hidden at a time.
        if (boolean(com.ralrofen.common.R.bool.app_privacy_gender_merge)) {
            val typeBiConfigs = TypeConfig.instance.typeBiPrivacyGender
            typeBiConfigs.data.forEach {
                val item = PrivacyItemAdapter.PrivacyItem(
                    "hidden_gender",
                    it.key,
                    string(
                        com.ralrofen.common.R.string.setting_privacy_hide_me_from_s,
                        it.value.privacyGenderToPlural().lowercase()
                    ),
                    isChecked = user?.hiddenGender == it.key.toInt(),
                    type = 0,
                    hideType = when {
                        TypeConfig.instance.isMale(it.key.toInt()) -> "Hide_From_Man"
                        TypeConfig.instance.isFemale(it.key.toInt()) -> "Hide_From_Woman"
                        else -> "Hide_From_Gender"
                    }
                )
                genders.add(item)
            }
        } else {
            val typeConfigs = TypeConfig.instance.typeGender
            val enableMultiGender =
                boolean(com.ralrofen.common.R.bool.hidden_multi_gender)
            typeConfigs.data.forEach {
                // In multi-gender mode rows use type 3 and are checked when their key bit is set
                // in hiddenFromGender, and every row reads as checked when there is no user.
                // Otherwise rows use type 0 and match hiddenGender exactly.
                val item = PrivacyItemAdapter.PrivacyItem(
                    "hidden_gender",
                    it.key,
                    string(
                        com.ralrofen.common.R.string.setting_privacy_hide_me_from_s,
                        it.value.privacyGenderToPlural().lowercase()
                    ),
                    type = if (enableMultiGender) {
                        3
                    } else {
                        0
                    },
                    isChecked = if (enableMultiGender)
                        (user == null || user.hiddenFromGender and it.key.toInt() != 0)
                    else
                        user?.hiddenGender == it.key.toInt(),
                    hideType = when {
                        TypeConfig.instance.isMale(it.key.toInt()) -> "Hide_From_Man"
                        TypeConfig.instance.isFemale(it.key.toInt()) -> "Hide_From_Woman"
                        else -> "Hide_From_Gender"
                    }
                )

                // A positive limit keeps only gender keys up to that value, and only kept rows add
                // to allGenderValue. A limit of 0 or less keeps every gender.
                if (int(com.ralrofen.common.R.integer.hide_gender_limit_key) > 0) {
                    if (it.key <= int(com.ralrofen.common.R.integer.hide_gender_limit_key)) {
                        genders.add(item)
                        if (enableMultiGender) {
                            allGenderValue += item.yesValue
                        }
                    }
                } else {
                    genders.add(item)
                    if (enableMultiGender) {
                        allGenderValue += item.yesValue
                    }
                }
            }
        }

        // Base order is current location, the Premium header row of type -1, hide-all, then the
        // two liked-only rows. The liked-only rows share the hidden_except_liked key with values 3
        // and 4. The gender rows are inserted at index 3, right after hide-all.
        val list = arrayListOf(
            PrivacyItemAdapter.PrivacyItem(
                "hidden_current_location",
                yesValue = 1,
                title = items[0],
                tips = string(R.string.enable_current_travel_location_tip),
                goldAction = false,
                isChecked = user?.hideCurrentLocation() == true,
                type = -2,
                hideType = "Hide_Online_Status"
            ),
            PrivacyItemAdapter.PrivacyItem(
                "",
                yesValue = 1,
                title = string(com.ralrofen.common.R.string.label_Premium),
                type = -1
            ),
            PrivacyItemAdapter.PrivacyItem(
                "hidden_all",
                yesValue = 1,
                title = items[1],
                tips = string(R.string.hide_from_all_member_tip),
                goldAction = !boolean(com.ralrofen.common.R.bool.hide_from_all_is_free),
                isChecked = user?.hideAll() == true,
                type = 0,
                hideType = "HIDE_FROM_ALL"
            ),
            PrivacyItemAdapter.PrivacyItem(
                "hidden_except_liked",
                yesValue = 3,
                title = items[2],
                isChecked = user?.isShowLikeOnly() == true,
                type = 0,
                hideType = "type_hidden_except_liked"
            ),
            PrivacyItemAdapter.PrivacyItem(
                "hidden_except_liked",
                yesValue = 4,
                title = items[3],
                isChecked = user?.isShowLikeAndPremium() == true,
                type = 0,
                hideType = "type_hidden_except_liked_and_premium"
            )
        ).apply { addAll(3, genders) }
        // The open-profile row is added at the top only when the flag is on and the user's
        // showGlobalProfile is 1. This shifts every later row down by one.
        if (boolean(com.ralrofen.common.R.bool.privacy_has_open_global_profile)) {
            if (user?.showGlobalProfile == 1) {
                list.add(
                    0,
                    PrivacyItemAdapter.PrivacyItem(
                        "is_open_profile",
                        yesValue = 1,
                        title = string(R.string.label_is_hidden_open_profile_title),
                        tips = string(R.string.label_is_hidden_open_profile_content),
                        goldAction = false,
                        isChecked = user?.isOpenGlobalProfile() == true,
                        type = -2,
                        hideType = "HIDE_IS_OPEN_GLOBAL_PROFILE"
                    )
                )
            }
        }
        // Inserted at index 3 after the optional row above. Without the open-profile row it lands
        // after hide-all; with it, it lands before hide-all.
        if(boolean(com.ralrofen.common.R.bool.privacy_has_not_initiate_contact)){
            list.add(
                3,
                PrivacyItemAdapter.PrivacyItem(
                    "initiate_contact_only",
                    yesValue = 1,
                    title = string(R.string.label_initiate_contact_only_title),
                    tips = string(R.string.label_initiate_contact_only_content),
                    goldAction = true,
                    isChecked = user?.isInitiateContactOnly() == true,
                    type = -2,
                    hideType = "PAY_SUCCESS_FROM_Initiate_Contact_Only_Icon"
                )
            )
        }
        // setList replaces the adapter's rows wholesale, so any unsent checkbox state is dropped
        // in favour of the user's stored values.
        profileItemAdapter.setList(list)
        setResetColor()
    }


    /**
     * The liked list holds only the same-disability row, and only when need_living_with is on;
     * otherwise it is set to an empty list.
     */
    private fun setLikeData() {
        val user = UserManager.instance.user
        val items = resources.getStringArray(com.ralrofen.common.R.array.profile_privacy_array)

        val arr = mutableListOf<PrivacyItemAdapter.PrivacyItem>()
        if (boolean(com.ralrofen.common.R.bool.need_living_with)) {
            arr.add(
                PrivacyItemAdapter.PrivacyItem(
                    "hidden_except_same_disability",
                    yesValue = 5,
                    title = items[4],
                    isChecked = user?.isShowSameSTD() == true,
                    type = 0,
                    hideType = "type_hidden_same_std"
                )
            )
        }
        likeItemAdapter.setList(arr)
        setResetColor()
    }

    /**
     * The activity list always holds two rows: anonymous viewing and hidden online status, read
     * from items 0 and 2 of the string array.
     */
    private fun setActivityData() {
        val user = UserManager.instance.user
        val items = resources.getStringArray(com.ralrofen.common.R.array.activity_privacy_array)
        activityItemAdapter.setList(
            listOf(
                PrivacyItemAdapter.PrivacyItem(
                    "hidden_view",
                    yesValue = 1,
                    title = items[0],
                    tips = string(com.ralrofen.common.R.string.setting_privacy_browse_profile_tips),
                    isChecked = user?.anonymous() == true,
                    type = 2,
                    hideType = "anonymous_view"
                ),
                PrivacyItemAdapter.PrivacyItem(
                    "hidden_online",
                    yesValue = 1,
                    title = items[2],
                    isChecked = user?.hideOnline() == true,
                    type = 2,
                    hideType = "Hide_Online_Status"
                )
            )
        )
        setResetColor()
    }

    /**
     * Applies a confirmed server change to the cached user and refreshes the lists that depend on
     * it. On failure it rebuilds the profile and liked lists so the tapped row reverts.
     */
    private fun updateProfilePrivacy(
        requestKey: String?,
        value: Long,
        success: Boolean
    ) {
        if (success) {
            when (requestKey) {
                "hidden_except_liked", "hidden_all" -> {
                    // hide-all (1), the two liked-only modes (3, 4) and same-disability (5) all
                    // share the user's hidden field, so turning one on replaces whichever was set
                    // before.
                    UserManager.instance.user?.hidden = value.toInt()
                    if (value != 0L) {
                        // Any non-zero hidden mode wipes both gender fields, matching how the
                        // server is expected to treat these options as exclusive.
                        UserManager.instance.user?.hiddenGender = 0
                        UserManager.instance.user?.hiddenFromGender = 0
                    }
                    setProfileData()
                    setLikeData()
                }
                "hidden_except_same_disability" -> {
                    UserManager.instance.user?.hidden = value.toInt()
                    setProfileData()
                    setLikeData()
                }
                "hidden_gender" -> {
                    // The value goes to the bitmask field or the single-gender field depending on
                    // the multi-gender flag, the same flag the listener used to build it.
                    if (boolean(com.ralrofen.common.R.bool.hidden_multi_gender))
                        UserManager.instance.user?.hiddenFromGender = value.toInt()
                    else
                        UserManager.instance.user?.hiddenGender = value.toInt()

                    // Hiding from a gender ends hide-all locally. Other hidden modes such as 3, 4
                    // or 5 are left as they are.
                    if (value != 0L && UserManager.instance.user?.hidden == 1) {
                        UserManager.instance.user?.hidden = 0
                    }
                }
                "hidden_current_location" -> {
                    UserManager.instance.user?.hiddenCurrentLocation = value.toInt()
                }
                "is_open_profile" -> {
                    UserManager.instance.user?.isOpenProfile = value.toInt()
                    setProfileData()
                    setLikeData()
                }
                "initiate_contact_only" -> {
                    UserManager.instance.user?.initiateContactOnly = value.toInt()
                    AnalysisHelper.logEvent("Privacy_Visibility_Initiate_Contact_Only_Icon_Click")
                }
                else -> {

                }
            }
            // 只满足有gold boost且是开启隐藏时操作取消boost
            if (BoostManager.instance.isBoosting() && value != 0L) {
                // Any successful switch-on of a profile option cancels every running boost and
                // posts UpdateBoostEvent; a zero value never does.
                BoostManager.instance.cancelAll()
                EventBusHelper.post(UpdateBoostEvent())
            }
        } else {
            // On failure only the profile and liked lists are rebuilt. The cached user was not
            // touched, so the rows revert to their previous values.
            setProfileData()
            setLikeData()
        }
        setResetColor()
    }

    /**
     * Activity changes only update fields on the cached user; the list is rebuilt just on failure.
     * A key other than these three changes nothing.
     */
    private fun updateActivityPrivacy(
        requestKey: String?,
        value: Long,
        success: Boolean
    ) {
        if (success) {
            when (requestKey) {
                "hidden_view" -> {
                    UserManager.instance.user?.hiddenView = value.toInt()
                }
                "hidden_current_location" -> UserManager.instance.user?.hiddenCurrentLocation =
                    value.toInt()
                "hidden_online" -> UserManager.instance.user?.hiddenOnline = value.toInt()
            }
        } else {
            // Rebuilding from the unchanged user reverts the toggle that the server rejected.
            setActivityData()
        }
        setResetColor()
    }

    /**
     * Decides whether an enabling tap may go ahead. While boosting, a boost-specific dialog always
     * wins. Otherwise hide-all gets its own dialog, and every other key gets true at once.
     */
    private fun showHideAction(
        requestKey: String,
        onResult: ((suc: Boolean) -> Unit)
    ) {
        if (BoostManager.instance.isBoosting()) {
            CustomAlertDialog(
                context = requireContext(),
                title = string(com.ralrofen.common.R.string.boosting_hide_profile_dialog_title),
                content = string(com.ralrofen.common.R.string.boosting_hide_profile_dialog_message),
                rightText = string(com.ralrofen.common.R.string.boosting_hide_profile),
                leftText = string(com.ralrofen.common.R.string.label_cancel),
                leftAction = {
                    onResult.invoke(false)
                },
                rightAction = {
                    onResult.invoke(true)
                },
            ).show()
            return
        }
        if (requestKey == "hidden_all") {
            buildHiddenAllDialog {
                onResult.invoke(it)
            }.also {
                it.setOnCancelListener {
                    onResult.invoke(false)
                }
            }.show()
            return
        }
        // Reached only when no boost is running and the key is not hidden_all, for example a
        // gender row; the caller then sends the change without a dialog.
        onResult.invoke(true)
    }

    /**
     * Returns the hide-all confirmation without showing it, so callers can attach a cancel
     * listener before calling show().
     */
    private fun buildHiddenAllDialog(onResult: ((suc: Boolean) -> Unit)): Dialog {
        return CustomAlertDialog(
            context = requireContext(),
            title = string(com.ralrofen.common.R.string.tip_hide_all_title).uppercase(),
            content = string(com.ralrofen.common.R.string.tip_hide_all_content),
            rightText = string(com.ralrofen.common.R.string.label_hide),
            leftText = string(com.ralrofen.common.R.string.label_cancel),
            leftAction = {
                onResult.invoke(false)
            },
            rightAction = {
                onResult.invoke(true)
            },
        )
    }

    /**
     * Sends one privacy key and value to the server with a loading indicator, sending an empty key
     * when it is null. onResult is skipped once the fragment's lifecycle is DESTROYED, because the
     * callbacks rebuild views.
     */
    private fun changeHide(requestKey: String?, value: Long, onResult: ((suc: Boolean) -> Unit)) {
        ApiService.api.setProfilePrivacy(requestKey.orEmpty(), value)
            .compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(HttpResultSubscriber(onSuccess = {
                if (lifecycle.currentState != Lifecycle.State.DESTROYED) {
                    onResult.invoke(true)
                }
                SharedPreferenceUtil.put("key_user_hide_profile_tip_config(user_id)", 0)
                EventBusHelper.post(ProfileHideChangeEvent())
                setResetColor()
            }, onError = {
                if (lifecycle.currentState != Lifecycle.State.DESTROYED) {
                    onResult.invoke(false)
                }
                ToastUtils.textToast(it?.message)
                setResetColor()
            }))
    }

    /**
     * 更新用户信息
     */
    private fun requestProfileInfo() {
        // Skipped when there is no user or user id. On success the cached user is replaced
        // wholesale, and errors are ignored, which keeps the old cached user.
        val user = UserManager.instance.user
        user?.userId?.let { userId ->
            ApiService.api.getProfileInfo(
                userId
            ).compose(RxUtil.ioMain()).subscribe(
                HttpResultSubscriber(onSuccess = { receiveUser ->
                    UserManager.instance.user = receiveUser
                }, onError = {
                })
            )
        }
    }

    /**
     * A purchase may grant gold, so the gold flag is reread and handed to the adapters; this runs
     * on the main thread because it touches adapters.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun paySuccessEvent(event: PaySuccessEvent) {
        refreshUserState()
    }

    /**
     * Only an actual expiry triggers a refresh; an event with expired false is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onExpireEvent(event: PremiumExpireEvent) {
        if (event.expired) {
            refreshUserState()
        }
    }

    /**
     * Scrolls the root scroll view back to the top when the settings host asks for it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onBackToTopEvent(event: BackToTopSettingEvent) {
        nsvRoot.scrollTo(0,0)
    }

    /**
     * Updates the profile and activity adapters only; the liked adapter is not given the gold flag
     * here or in onResume.
     */
    private fun refreshUserState() {
        isGold = UserManager.instance.user?.isGold() == true
        profileItemAdapter.updateIsGold(isGold)
        activityItemAdapter.updateIsGold(isGold)
    }
}
