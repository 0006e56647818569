/*
 * Builds the premium search filter form. Every control reads from and writes into one FilterEntity
 * taken from the activity-scoped DiscoverSearchModel, and accepted edits are posted back to
 * newSearchFilterEntity through updateResetStatus. Gold status gates editing: for non-gold users
 * the switches flip back off, the seek bars snap back and the choice dialogs send the user to the
 * upgrade route instead of storing the choice, and initReset clears the filters. initView has to
 * load searchFilterEntity before the init steps, because each step draws its control from that
 * entity. Location filtering ties a switch, a GPS and permission check run through DelayAction and
 * CustomLocationManager, and a stepped distance bar built from the distance type config.
 */
package com.ralrofen.discover.fragment

import android.Manifest
import android.annotation.SuppressLint
import android.graphics.Paint
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.activityViewModels
import com.google.gson.reflect.TypeToken
import com.jaygoo.widget.OnRangeChangedListener
import com.jaygoo.widget.RangeSeekBar
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.BrowseLocationType
import com.ralrofen.common.data.SearchFilterManager
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.data.config.TypeEntity
import com.ralrofen.common.data.config.TypeEntityList
import com.ralrofen.common.data.config.getMultiData
import com.ralrofen.common.data.entity.FilterEntity
import com.ralrofen.common.data.entity.LocationAndGPSEntity
import com.ralrofen.common.dialog.BottomSelectedDialog
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.extend.keepOriginTextSize
import com.ralrofen.common.manager.CustomLocationManager
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.router.go
import com.ralrofen.common.router.goUpgrade
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.util.buildSpannableString
import com.ralrofen.common.view.CustomUnderlineTextView
import com.ralrofen.discover.R
import com.ralrofen.discover.viewmodel.DiscoverSearchModel
import com.ralrofen.discover.widget.FilterSpinner
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.action.DelayAction
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.clicks
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.int
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.permission.PermissionFactor
import com.ralrofen.libs.utils.Flog
import com.ralrofen.libs.utils.json.JsonUtil
import java.util.ArrayList
import java.util.Locale
import kotlin.math.roundToInt

/**
 * The fields bound with bind are views from fragment_premium_search_fragment. The remaining fields
 * hold the filter being edited, the gold flag and a few resource-driven feature switches.
 */
class PremiumSearchFragment : BaseFragment() {
    private val tvIncomeTitle: TextView by bind(R.id.tv_income_title)
    private val fsIncome: FilterSpinner by bind(R.id.fs_income)
    /**
     * Scoped to the host activity, so the filter posted here is the same LiveData value that other
     * screens of that activity observe.
     */
    private val viewModel: DiscoverSearchModel by activityViewModels()
    /**
     * Replaced in initView by the view model's current value. The same object is then mutated by
     * each control and posted back, so edits build up on one instance.
     */
    private var searchFilterEntity: FilterEntity = FilterEntity()
    /**
     * Read once when the fragment is created and read again in refreshUserState. A missing user
     * counts as non-gold.
     */
    private var isGold: Boolean = UserManager.getInstance().user?.isGold() ?: false
    private val swPhotoVerifyOnly: SwitchCompat by bind(R.id.sw_photo_verify_only)
    /**
     * Shown by every spinner whose stored key is 0, whose label cannot be resolved, or whose user
     * is not gold.
     */
    private var defaultNoPreference: String = string(com.ralrofen.common.R.string.filter_item_state_normal)
    private val tvLivingWithTitle: TextView by bind(R.id.tv_living_with_title)
    private val fsLivingWith: FilterSpinner by bind(R.id.fs_living_with)
    private val tvHeightSelect: TextView by bind(R.id.tv_height_select)
    private val rsbHeight by bind<RangeSeekBar>(R.id.rsb_height)
    private val fsEducation by bind<FilterSpinner>(R.id.fs_education)
    private val fsReligion by bind<FilterSpinner>(R.id.fs_religion)
    private val fsEthnicity by bind<FilterSpinner>(R.id.fs_ethnicity)
    private val fsRelation by bind<FilterSpinner>(R.id.fs_relationship)
    private val fsSmoking by bind<FilterSpinner>(R.id.fs_smoking)
    private val fsDrinking by bind<FilterSpinner>(R.id.fs_drinking)
    private val fsChildren by bind<FilterSpinner>(R.id.fs_children)
    private val fsBodyType by bind<FilterSpinner>(R.id.fs_body_type)
    private val tvTitleUpgrade by bind<TextView>(R.id.tvTitleUpgrade)
    private val clUpgrade by bind<View>(R.id.clUpgrade)
    private val fsResetAll by bind<CustomUnderlineTextView>(R.id.fs_reset_all)
    private val btUpgrade by bind<Button>(R.id.bt_upgrade)
    private val llUpgrade by bind<LinearLayout>(R.id.llUpgrade)

    private val swCurrentLocation by bind<SwitchCompat>(R.id.sw_current_location)
    private val tvLocationCurrentLocation by bind<TextView>(R.id.tv_location_current_location)
    private val tvUpdateLocation by bind<TextView>(R.id.tv_update_location)
    private val clDistance by bind<ConstraintLayout>(R.id.cl_distance)
    private val tvDistanceLabel by bind<TextView>(R.id.tv_distance_label)
    private val rsbDistance by bind<RangeSeekBar>(R.id.rsb_distance)
    private val tvDistanceStart by bind<TextView>(R.id.tv_distance_start)
    private val tvDistanceCenter by bind<TextView>(R.id.tv_distance_center)
    private val tvDistanceEnd by bind<TextView>(R.id.tv_distance_end)
    private val pbLocation by bind<ProgressBar>(R.id.pb_location)

    /**
     * Assigned in initView before initCurrentLocation runs. The location switch's off branch and
     * chooseCurrentLocation both depend on it being set.
     */
    private lateinit var customLocationManager: CustomLocationManager
    private var canReset = false
    private val flRelocation: FrameLayout by bind(R.id.fl_relocation)
    private val swRelocation: SwitchCompat by bind(R.id.sw_relocation)
    /**
     * Taken from a resource flag in initView. It decides whether the relocation row is shown, and
     * whether relocationPreference is reset and counted by checkResetStatus.
     */
    private var needRelocation = false

    /**
     * Order matters: the filter and the location manager must exist before the init steps, and
     * initReset runs last because for non-gold users it calls reset, which touches views and
     * listeners set up by those steps.
     */
    override fun initView(root: View) {
        needRelocation = boolean(com.ralrofen.common.R.bool.need_relocate)

        // With no value posted yet, a fresh FilterEntity is used, so every filter starts at its
        // default.
        searchFilterEntity = viewModel.newSearchFilterEntity.value ?: FilterEntity()
        // Requires the host activity to be a BaseActivity; any other host fails this cast.
        customLocationManager = CustomLocationManager(super.requireActivity() as BaseActivity)
        // Computed from the filter as loaded, before any control has changed it.
        canReset = checkResetStatus()
        initPhotoOnly()
        initIncome()
        initLivingWith()
        initHeight()
        initRelation()
        initEducation()
        initReligion()
        initEthnicity()
        initSmoking()
        initDrinking()
        initChildren()
        initBodyType()
        initCurrentLocation()
        initRelocation()
        // A change in the seeking value can turn the income row on or off, so visibility is worked
        // out again from the current filter.
        viewModel.seekChange.observe(this) { checkShowIncome() }
        // Lets the gold gate follow profile changes while the screen is open, for example after an
        // upgrade.
        viewModel.profileStatusChange.observe(this) {
            refreshUserState()
        }
        // The upgrade button, its container and the upgrade header are shown only to non-gold
        // users.
        btUpgrade.visible(!this.isGold)
        llUpgrade.visible(!this.isGold)
        btUpgrade.click {
            showUpgradeDialog("Discover_Filters_Upgrade_Button_New")
        }
        // Also re-run from refreshUserState, which registers the reset click again and re-applies
        // the non-gold reset.
        initReset()
        clUpgrade.visible(!this.isGold)
    }

    /**
     * Shows the relocation switch only when needRelocation is set; otherwise the row is hidden and
     * the preference is never touched here.
     */
    private fun initRelocation() {
        if (needRelocation) {
            flRelocation.visible()
            // Setting the state before the listener is attached keeps the initial value from
            // firing the listener. The switch starts on only for gold users whose stored
            // preference is 1.
            swRelocation.isChecked = isGold && (searchFilterEntity.relocationPreference == 1L)
            swRelocation.setOnCheckedChangeListener { buttonView, isChecked ->
                AnalysisHelper.logEvent("Discover_Filters_Photo_Verified")
                if (isChecked) {
                    if (isGold)
                        searchFilterEntity.relocationPreference = 1
                    else {
                        // Turning the switch back off re-enters this listener with isChecked
                        // false. That stores 0 and posts the filter before the upgrade route
                        // opens.
                        swRelocation.isChecked = false
                        showUpgradeDialog("Discover_Filters_Photo_Verified")
                    }
                } else {
                    searchFilterEntity.relocationPreference = 0
                }
                // Runs for both branches, so even a rejected toggle posts the current filter.
                updateResetStatus()
            }
        } else {
            flRelocation.gone()
        }
    }

    /**
     * Re-reads gold status, updates the three upgrade views and repeats the reset setup. The
     * spinners keep their current text until something redraws them.
     */
    private fun refreshUserState() {
        this.isGold = UserManager.getInstance().user?.isGold() ?: false
        btUpgrade.visible(!this.isGold)
        llUpgrade.visible(!this.isGold)
        clUpgrade.visible(!this.isGold)
        // If the user is no longer gold, this clears every filter through reset.
        initReset()
    }

    /**
     * Builds the two-part upgrade header, wires Reset All, and clears the filters for non-gold
     * users. The second text part is added with the flag set to true, the first with false.
     */
    private fun initReset() {
        val str1 = string(com.ralrofen.common.R.string.following_premium_members_only)
        val str2 = string(R.string.premium_filter_suggest)
        tvTitleUpgrade.buildSpannableString {
            addText(str1, false)
            addText(str2, true)
        }
        // For gold users, Reset All does something only when checkResetStatus finds a non-default
        // value. In that case it clears, shows a success toast and posts the filter.
        fsResetAll.click {
            if (!isGold) {
                showUpgradeDialog("Filter_Reset_All")
            } else if (checkResetStatus()) {
                reset()
                ToastUtils.textToast("Your filters have been reset.", toastLevel = ToastUtils.TOAST_LEVEL_SUCCESS)
                updateResetStatus()
            }
        }
        // Keeps non-gold users from holding premium filter values carried in from the view model.
        if (!isGold) {
            reset()
        }
        updateResetStatus()
    }

    /**
     * Puts each filter field back to its default: 0 for choice filters, and the first and last
     * height keys for the height range. It also redraws the matching views with the default label.
     */
    private fun reset() {
        val maxAge = TypeConfig.getInstance().typeHeight
        // Takes the first and last entries of typeHeight as the bounds, so the config list must be
        // non-empty and ordered from low to high. An empty list makes last() throw.
        val maxHeightInt = maxAge.data.last().key
        val minHeightInt = maxAge.data[0].key

        // Unchecking fires the photo-verify listener when the switch is on. Verified is also put
        // back to 0 here for when the switch is already off.
        swPhotoVerifyOnly.isChecked = false
        searchFilterEntity.verified = 0
        // If the switch was on, unchecking it runs its listener, which sets the location type to
        // ANYWHERE, hides the distance row and cancels pending location work. If it was already
        // off, nothing fires.
        swCurrentLocation.isChecked = false
        searchFilterEntity.photo = 0
        searchFilterEntity.education = 0
        searchFilterEntity.religion = 0
        searchFilterEntity.marital = 0
        searchFilterEntity.ethnicity = 0
        searchFilterEntity.smoke = 0
        searchFilterEntity.drink = 0
        searchFilterEntity.children = 0
        searchFilterEntity.bodyType = 0
        searchFilterEntity.minHeight = minHeightInt.toInt()
        searchFilterEntity.maxHeight = maxHeightInt.toInt()
        // Takes the sort from the global SearchFilterManager filter, or its normal sort when that
        // one has none, instead of clearing it.
        searchFilterEntity.filterSortEntity =
            SearchFilterManager.getInstance().searchFilterEntity.filterSortEntity ?: SearchFilterManager.getInstance().getNormalSortEntity()

        fsEducation.setContent(defaultNoPreference)
        fsReligion.setContent(defaultNoPreference)
        // Height keys are the stored values, while customHeightKey is the seek bar position. Both
        // ends must be found before the bar is moved; otherwise the bar keeps its place and only
        // the text changes.
        val seekBarMinKey = maxAge.data.find { it.key.toInt() == searchFilterEntity.minHeight }
        val seekBarMaxKey = maxAge.data.find { it.key.toInt() == searchFilterEntity.maxHeight }
        if (seekBarMinKey != null && seekBarMaxKey != null) {
            rsbHeight.setProgress(seekBarMinKey.customHeightKey.toFloat(), seekBarMaxKey.customHeightKey.toFloat())
        }
        tvHeightSelect.text =
            "${maxAge.getValueByKey(searchFilterEntity.minHeight.toLong())} - ${maxAge.getValueByKey(searchFilterEntity.maxHeight.toLong())}"
        fsRelation.setContent(defaultNoPreference)
        fsEthnicity.setContent(defaultNoPreference)
        fsSmoking.setContent(defaultNoPreference)
        fsDrinking.setContent(defaultNoPreference)
        fsChildren.setContent(defaultNoPreference)
        fsBodyType.setContent(defaultNoPreference)
        // Income and living-with are cleared only when their feature flags are on, matching the
        // rows that initIncome and initLivingWith show.
        if (boolean(com.ralrofen.common.R.bool.is_filter_income_showing)) {
            searchFilterEntity.income = 0
            fsIncome.setContent(defaultNoPreference)
        }
        if (boolean(com.ralrofen.common.R.bool.need_living_with)) {
            searchFilterEntity.livingWith = 0
            fsLivingWith.setContent(defaultNoPreference)
        }
        // Unchecking fires the relocation listener if the switch was on. The preference is also
        // set to 0 directly for when it was already off.
        if (needRelocation) {
            swRelocation.isChecked = false
            searchFilterEntity.relocationPreference = 0
        }
    }


    /**
     * The income row shows when the income flag is on and, if gender_skips_income is also on, only
     * when the seeking value is not a female type. Example: both flags on and seeking female gives
     * hidden; income flag on and skip flag off gives shown.
     */
    private fun checkShowIncome() {
        val showIncome = if (boolean(com.ralrofen.common.R.bool.is_filter_income_showing)) {
            if (boolean(com.ralrofen.common.R.bool.gender_skips_income)) {
                !TypeConfig.getInstance().isFemale(searchFilterEntity.seeking.toInt())
            } else {
                true
            }
        } else {
            false
        }
        tvIncomeTitle.visible(showIncome)
        fsIncome.visible(showIncome)
    }

    /**
     * Same gate as the relocation switch, applied to the verified field. The switch starts on only
     * for gold users with verified equal to 1.
     */
    private fun initPhotoOnly() {
        swPhotoVerifyOnly.isChecked = isGold && (searchFilterEntity.verified == 1)
        swPhotoVerifyOnly.setOnCheckedChangeListener { buttonView, isChecked ->
            AnalysisHelper.logEvent("Discover_Filters_Photo_Verified")
            if (isChecked) {
                if (isGold)
                    searchFilterEntity.verified = 1
                else {
                    // Unchecking re-enters the listener, which writes verified 0 and posts before
                    // the upgrade route opens.
                    swPhotoVerifyOnly.isChecked = false
                    showUpgradeDialog("Discover_Filters_Photo_Verified")
                }
            } else {
                searchFilterEntity.verified = 0
            }
            updateResetStatus()
        }
    }

    /**
     * Income options come from a JSON list stored under key_income_config in SharedPreferences. An
     * empty stored string gives an empty list, so the spinner can only show the default label.
     */
    private fun initIncome() {
        if (boolean(com.ralrofen.common.R.bool.is_filter_income_showing)) {
            val incomeConfig = SharedPreferenceUtil.get("key_income_config", "")
            val list: MutableList<TypeEntity> = if (incomeConfig.isEmpty()) {
                ArrayList()
            } else {
                JsonUtil.fromJson(incomeConfig, object : TypeToken<List<TypeEntity>>() {}.type)
            }
            val typeEntityList = TypeEntityList(data = list)
            // Replaces the labels of known keys before the first draw, so the spinner text and the
            // dialog use the same wording.
            typeEntityList.data = changeData(typeEntityList.data)
            showIncome(typeEntityList)
            // Each click rebuilds the option list in place. When income_not_show_least_300000 is
            // on, keys below minimum_income_certified are removed from typeEntityList itself, so
            // they stay removed for later clicks and for showIncome.
            fsIncome.click {
                if (boolean(com.ralrofen.common.R.bool.income_not_show_least_300000)) {
                    typeEntityList.data =
                        typeEntityList.data.filter { it.key >= int(com.ralrofen.common.R.integer.minimum_income_certified) }.toMutableList()
                }
                typeEntityList.data = changeData(typeEntityList.data)
                // Single choice. The dialog's selection callback receives the chosen key, which is
                // stored only for gold users.
                BottomSelectedDialog(
                    context = fsIncome.context,
                    data = typeEntityList,
                    selectKey = searchFilterEntity.income,
                    isSingle = true,
                    multiSize = typeEntityList.data.size,
                    sheetTitle = string(com.ralrofen.common.R.string.label_income),
                    changeListener = {
                        if (!isGold) {
                            // Non-gold users go straight to the upgrade route here; it matches
                            // showUpgradeDialog with this origin.
                            goUpgrade("PAYMENT_BANNER_INDEX_FILTER", from = "Discover_Filters_Annual_Income_New")
                        } else {
                            searchFilterEntity.income = it
                            showIncome(typeEntityList)
                            updateResetStatus()
                        }
                    }
                ).show()
            }
        }
        // Runs even when the income flag is off, so the title and spinner are hidden in that case.
        checkShowIncome()
    }

    /**
     * Looks up the label for the stored income key. A missing label, an empty label or a non-gold
     * user shows the no-preference text.
     */
    private fun showIncome(typeEntityList: TypeEntityList) {
        val tempStr = typeEntityList.getValueByKey(searchFilterEntity.income)
        fsIncome.setContent(if (isGold && !tempStr.isNullOrEmpty()) tempStr else defaultNoPreference)
    }

    /**
     * Overwrites the value of each entry whose key is listed, in the list passed in, and returns
     * that same list. Keys not listed keep the label from the config.
     */
    private fun changeData(data: MutableList<TypeEntity>): MutableList<TypeEntity> {
        data.forEach { entity ->
            when (entity.key) {
                2L -> entity.value = "$25k+"
                3L -> entity.value = "$50k+"
                4L -> entity.value = "$75k+"
                5L -> entity.value = "$100k+"
                6L -> entity.value = "$150K+"
                23L -> entity.value = "$300k+"
                24L -> entity.value = "$350k+"
                25L -> entity.value = "$500k+"
                26L -> entity.value = "$750k+"
                27L -> entity.value = "$1m+"
                28L -> entity.value = "$5m+"
                29L -> entity.value = "$10m+"
                30L -> entity.value = "$50m+"
            }
        }
        return data
    }

    /**
     * Handled like the other choice filters, but only when the need_living_with flag is on.
     * Otherwise the title and spinner are hidden and livingWith is left as loaded.
     */
    private fun initLivingWith() {
        if (boolean(com.ralrofen.common.R.bool.need_living_with)) {
            fsLivingWith.visible()
            tvLivingWithTitle.visible()
            showLivingWith()
            fsLivingWith.click {
                // The options come from typeDisability. multiSize is the full option count
                // although isSingle is true.
                BottomSelectedDialog(
                    context = requireContext(),
                    data = TypeConfig.getInstance().typeDisability,
                    selectKey = searchFilterEntity.livingWith,
                    isSingle = true,
                    multiSize = TypeConfig.getInstance().typeDisability.data.size,
                    title = string(com.ralrofen.common.R.string.bottom_selected_muti),
                    sheetTitle = string(com.ralrofen.common.R.string.label_living_with),
                    changeListener = {
                        if (!isGold) {
                            showUpgradeDialog(from = "Discover_Filters_Living_With_New")
                        } else {
                            searchFilterEntity.livingWith = it
                            showLivingWith()
                            updateResetStatus()
                        }
                    }
                ).show()
                // The analytics event is logged when the dialog opens, not when a choice is made.
                AnalysisHelper.logEvent("Discover_Filters_For_LivingWith")
            }
        } else {
            fsLivingWith.gone()
            tvLivingWithTitle.gone()
        }
    }

    /**
     * getMultiData builds the text from the values that getValueListByKey returns for the stored
     * key. Empty text falls back to the no-preference label.
     */
    private fun showLivingWith() {
        val multiData = getMultiData(
            TypeConfig.getInstance().typeDisability.getValueListByKey(searchFilterEntity.livingWith)
        )
        fsLivingWith.setContent(if (isGold && multiData.isNotEmpty()) multiData else defaultNoPreference)
    }

    /**
     * Brings the stored height range into the config bounds, wires the two-thumb bar and draws the
     * range text.
     */
    private fun initHeight() {
        val typeHeight = TypeConfig.getInstance().typeHeight
        var maxHeightInt = typeHeight.data.last().key
        var minHeightInt = typeHeight.data[0].key
        // Each end outside the first-to-last key range is moved to the nearest bound it crossed.
        // For example, with keys from 48 to 84, a stored min of 40 becomes 48 and a stored max of
        // 90 becomes 84.
        if (minHeightInt > searchFilterEntity.minHeight.toLong() || searchFilterEntity.minHeight.toLong() > maxHeightInt) {
            searchFilterEntity.minHeight = minHeightInt.toInt()
        }
        if (minHeightInt > searchFilterEntity.maxHeight.toLong() || searchFilterEntity.maxHeight.toLong() > maxHeightInt) {
            searchFilterEntity.maxHeight = maxHeightInt.toInt()
        }

        // Swaps an inverted range, so a stored 70 to 60 becomes 60 to 70.
        if (searchFilterEntity.minHeight > searchFilterEntity.maxHeight) {
            val temp = searchFilterEntity.maxHeight
            searchFilterEntity.maxHeight = searchFilterEntity.minHeight
            searchFilterEntity.minHeight = temp
        }

        // Keeps the range text at 14 units regardless of the system font scale settings handled by
        // keepOriginTextSize.
        tvHeightSelect.keepOriginTextSize(14f)
        // These two entries are captured once. They give the starting thumb positions and are also
        // where a non-gold drag snaps back to.
        val seekBarMinKey = typeHeight.data.find { it.key.toInt() == searchFilterEntity.minHeight }
        val seekBarMaxKey = typeHeight.data.find { it.key.toInt() == searchFilterEntity.maxHeight }
        if (seekBarMinKey != null && seekBarMaxKey != null) {
            rsbHeight.setProgress(seekBarMinKey.customHeightKey.toFloat(), seekBarMaxKey.customHeightKey.toFloat())
        }
        rsbHeight.setOnRangeChangedListener(object : OnRangeChangedListener {
            override fun onRangeChanged(view: RangeSeekBar, leftValue: Float, rightValue: Float, isFromUser: Boolean) {
                // Only changes reported as coming from the user are handled. Moves made by
                // setProgress and reported with isFromUser false leave the filter alone.
                if (isFromUser) {
                    if (this@PremiumSearchFragment.isGold) {
                        // A NaN thumb value falls back to the matching config bound.
                        if (leftValue.isNaN()) {
                            searchFilterEntity.minHeight = minHeightInt.toInt()
                        } else {
                            // The thumb value is rounded to the nearest position and matched
                            // against customHeightKey. For example, 12.6 matches the entry whose
                            // customHeightKey is 13. If nothing matches, the old height is kept.
                            typeHeight.data.find { it.customHeightKey == leftValue.roundToInt() }?.also {
                                searchFilterEntity.minHeight = it.key.toInt()
                            }
                        }
                        if (rightValue.isNaN()) {
                            searchFilterEntity.maxHeight = maxHeightInt.toInt()
                        } else {
                            typeHeight.data.find { it.customHeightKey == rightValue.roundToInt() }?.also {
                                searchFilterEntity.maxHeight = it.key.toInt()
                            }
                        }
                        showHeight(typeHeight)
                    } else {
                        // Non-gold users cannot change the range: restore the initial selection
                        if (seekBarMinKey != null && seekBarMaxKey != null) {
                            rsbHeight.setProgress(seekBarMinKey.customHeightKey.toFloat(), seekBarMaxKey.customHeightKey.toFloat())
                        }
                        showUpgradeDialog("Discover_Filters_Height_New")
                    }
                    // Posts the filter after both branches, including a rejected non-gold drag.
                    updateResetStatus()
                }
            }

            override fun onStartTrackingTouch(view: RangeSeekBar, isLeft: Boolean) {
            }

            override fun onStopTrackingTouch(view: RangeSeekBar, isLeft: Boolean) {
            }
        })
        showHeight(typeHeight)
    }

    private fun showHeight(typeHeight: TypeEntityList) {
        tvHeightSelect.text =
            "${typeHeight.getValueByKey(searchFilterEntity.minHeight.toLong())} - ${
                typeHeight.getValueByKey(searchFilterEntity.maxHeight.toLong())
            }"
    }

    /**
     * marital is stored as Int, so it is widened to Long for the lookup.
     */
    private fun showRelation() {
        val multiData = getMultiData(TypeConfig.getInstance().typeMarital.getValueListByKey(searchFilterEntity.marital.toLong()))
        fsRelation.setContent(if (isGold && multiData.isNotEmpty()) multiData else defaultNoPreference)
    }

    /**
     * Same pattern as the other choice filters: draw the current text, then on click open a
     * single-choice sheet whose callback stores the key only for gold users.
     */
    private fun initRelation() {
        showRelation()
        fsRelation.click {
            BottomSelectedDialog(
                context = fsRelation.context,
                data = TypeConfig.getInstance().typeMarital,
                selectKey = searchFilterEntity.marital.toLong(),
                isSingle = true,
                multiSize = TypeConfig.getInstance().typeMarital.data.size,
                title = string(com.ralrofen.common.R.string.bottom_selected_muti),
                sheetTitle = string(com.ralrofen.common.R.string.label_relation),
                changeListener = {
                    if (!isGold) {
                        // Non-gold users go straight to the upgrade route here; it matches
                        // showUpgradeDialog with this origin.
                        goUpgrade("PAYMENT_BANNER_INDEX_FILTER", from = "Discover_Filters_Relationship_Status_New")
                    } else {
                        // The dialog returns a Long key, which is narrowed back to the Int field.
                        searchFilterEntity.marital = it.toInt()
                        showRelation()
                        updateResetStatus()
                    }
                }
            ).show()
        }
    }

    /**
     * Draws the religion label for the stored key, or the no-preference text when the user is not
     * gold or nothing resolves.
     */
    private fun showReligion() {
        val multiData = getMultiData(TypeConfig.getInstance().typeReligion.getValueListByKey(searchFilterEntity.religion))
        fsReligion.setContent(if (isGold && multiData.isNotEmpty()) multiData else defaultNoPreference)
    }

    /**
     * Religion options come from typeReligion. A gold choice is stored, redrawn and posted.
     */
    private fun initReligion() {
        showReligion()
        fsReligion.click {
            BottomSelectedDialog(
                context = fsReligion.context,
                data = TypeConfig.getInstance().typeReligion,
                selectKey = searchFilterEntity.religion,
                isSingle = true,
                multiSize = TypeConfig.getInstance().typeReligion.data.size,
                title = string(com.ralrofen.common.R.string.bottom_selected_muti),
                sheetTitle = string(com.ralrofen.common.R.string.label_religion),
                changeListener = {
                    if (!isGold) {
                        showUpgradeDialog("Discover_Filters_Religion_New")
                    } else {
                        searchFilterEntity.religion = it
                        showReligion()
                        updateResetStatus()
                    }
                }
            ).show()
            // Logged on each click, whatever the user then picks.
            AnalysisHelper.logEvent("Discover_Filters_For_Religion")
        }
    }

    /**
     * Draws the education label for the stored key, or the no-preference text when the user is not
     * gold or nothing resolves.
     */
    private fun showEducation() {
        val multiData = getMultiData(TypeConfig.getInstance().typeEducation.getValueListByKey(searchFilterEntity.education))
        fsEducation.setContent(if (isGold && multiData.isNotEmpty()) multiData else defaultNoPreference)
    }

    /**
     * Education options come from typeEducation. A gold choice is stored, redrawn and posted.
     */
    private fun initEducation() {
        showEducation()
        fsEducation.click {
            BottomSelectedDialog(
                context = fsEducation.context,
                data = TypeConfig.getInstance().typeEducation,
                selectKey = searchFilterEntity.education,
                isSingle = true,
                multiSize = TypeConfig.getInstance().typeEducation.data.size,
                title = string(com.ralrofen.common.R.string.bottom_selected_muti),
                sheetTitle = string(com.ralrofen.common.R.string.label_education),
                changeListener = {
                    if (!isGold) {
                        showUpgradeDialog("Discover_Filters_Education")
                    } else {
                        searchFilterEntity.education = it
                        showEducation()
                        updateResetStatus()
                    }
                }
            ).show()
            AnalysisHelper.logEvent("Discover_Filters_For_Education")
        }
    }

    /**
     * Draws the ethnicity label for the stored key, or the no-preference text when the user is not
     * gold or nothing resolves.
     */
    private fun showEthnicity() {
        val multiData = getMultiData(TypeConfig.getInstance().typeEthnicity.getValueListByKey(searchFilterEntity.ethnicity))
        fsEthnicity.setContent(if (isGold && multiData.isNotEmpty()) multiData else defaultNoPreference)
    }

    /**
     * Ethnicity options come from typeEthnicity. A gold choice is stored, redrawn and posted.
     */
    private fun initEthnicity() {
        showEthnicity()
        fsEthnicity.click {
            BottomSelectedDialog(
                context = fsEthnicity.context,
                data = TypeConfig.getInstance().typeEthnicity,
                selectKey = searchFilterEntity.ethnicity,
                isSingle = true,
                multiSize = TypeConfig.getInstance().typeEthnicity.data.size,
                title = string(com.ralrofen.common.R.string.bottom_selected_muti),
                sheetTitle = string(com.ralrofen.common.R.string.label_ethnicity),
                changeListener = {
                    if (!isGold) {
                        showUpgradeDialog("Discover_Filters_Ethnicity_New")
                    } else {
                        searchFilterEntity.ethnicity = it
                        showEthnicity()
                        updateResetStatus()
                    }
                }
            ).show()
            AnalysisHelper.logEvent("Discover_Filters_For_Ethnicity")
        }
    }

    /**
     * Draws the body type label for the stored key, or the no-preference text when the user is not
     * gold or nothing resolves.
     */
    private fun showBodyType() {
        val multiData = getMultiData(
            TypeConfig.getInstance().typeBody.getValueListByKey(searchFilterEntity.bodyType)
        )
        fsBodyType.setContent(if (isGold && multiData.isNotEmpty()) multiData else defaultNoPreference)
    }

    /**
     * Body type options come from typeBody. The sheet is built with requireContext rather than the
     * spinner's context.
     */
    private fun initBodyType() {
        showBodyType()
        fsBodyType.click {
            BottomSelectedDialog(
                context = requireContext(),
                data = TypeConfig.getInstance().typeBody,
                selectKey = searchFilterEntity.bodyType,
                isSingle = true,
                multiSize = TypeConfig.getInstance().typeBody.data.size,
                title = string(com.ralrofen.common.R.string.bottom_selected_muti),
                sheetTitle = string(com.ralrofen.common.R.string.label_body_type),
                changeListener = {
                    if (!isGold) {
                        showUpgradeDialog(from = "Discover_Filters_Body_Type_New")
                    } else {
                        searchFilterEntity.bodyType = it
                        showBodyType()
                        updateResetStatus()
                    }
                }
            ).show()
            AnalysisHelper.logEvent("Discover_Filters_For_Body")
        }
    }

    /**
     * Draws the children label for the stored key, or the no-preference text when the user is not
     * gold or nothing resolves.
     */
    private fun showChildren() {
        val multiData = getMultiData(TypeConfig.getInstance().typeHaveChildren.getValueListByKey(searchFilterEntity.children))
        fsChildren.setContent(if (isGold && multiData.isNotEmpty()) multiData else defaultNoPreference)
    }

    /**
     * Children options come from typeHaveChildren. A gold choice is stored, redrawn and posted.
     */
    private fun initChildren() {
        showChildren()
        fsChildren.click {
            BottomSelectedDialog(
                context = fsChildren.context,
                data = TypeConfig.getInstance().typeHaveChildren,
                selectKey = searchFilterEntity.children,
                isSingle = true,
                multiSize = TypeConfig.getInstance().typeHaveChildren.data.size,
                title = string(com.ralrofen.common.R.string.bottom_selected_muti),
                sheetTitle = string(com.ralrofen.common.R.string.label_children),
                changeListener = {
                    if (!isGold) {
                        showUpgradeDialog("Discover_Filters_Children_New")
                    } else {
                        searchFilterEntity.children = it
                        showChildren()
                        updateResetStatus()
                    }
                }
            ).show()
            AnalysisHelper.logEvent("Discover_Filters_For_Children")
        }
    }

    /**
     * Draws the smoking label for the stored key, or the no-preference text when the user is not
     * gold or nothing resolves.
     */
    private fun showSmoking() {
        val multiData = getMultiData(TypeConfig.getInstance().typeSmoke.getValueListByKey(searchFilterEntity.smoke))
        fsSmoking.setContent(if (isGold && multiData.isNotEmpty()) multiData else defaultNoPreference)
    }

    /**
     * Smoking options come from typeSmoke. A gold choice is stored, redrawn and posted.
     */
    private fun initSmoking() {
        showSmoking()
        fsSmoking.click {
            BottomSelectedDialog(
                context = fsSmoking.context,
                data = TypeConfig.getInstance().typeSmoke,
                selectKey = searchFilterEntity.smoke,
                isSingle = true,
                multiSize = TypeConfig.getInstance().typeSmoke.data.size,
                title = string(com.ralrofen.common.R.string.bottom_selected_muti),
                sheetTitle = string(com.ralrofen.common.R.string.label_smoking),
                changeListener = {
                    if (!isGold) {
                        showUpgradeDialog("Discover_Filters_Smoking_New")
                    } else {
                        searchFilterEntity.smoke = it
                        showSmoking()
                        updateResetStatus()
                    }
                }
            ).show()
            AnalysisHelper.logEvent("Discover_Filters_For_Smoking")
        }
    }

    /**
     * Draws the drinking label for the stored key, or the no-preference text when the user is not
     * gold or nothing resolves.
     */
    private fun showDrinking() {
        val multiData = getMultiData(TypeConfig.getInstance().typeDrink.getValueListByKey(searchFilterEntity.drink))
        fsDrinking.setContent(if (isGold && multiData.isNotEmpty()) multiData else defaultNoPreference)
    }

    /**
     * Drinking options come from typeDrink. A gold choice is stored, redrawn and posted.
     */
    private fun initDrinking() {
        showDrinking()
        fsDrinking.click {
            BottomSelectedDialog(
                context = fsDrinking.context,
                data = TypeConfig.getInstance().typeDrink,
                selectKey = searchFilterEntity.drink,
                isSingle = true,
                multiSize = TypeConfig.getInstance().typeDrink.data.size,
                title = string(com.ralrofen.common.R.string.bottom_selected_muti),
                sheetTitle = string(com.ralrofen.common.R.string.label_drinking),
                changeListener = {
                    if (!isGold) {
                        showUpgradeDialog("Discover_Filters_Drinking_New")
                    } else {
                        searchFilterEntity.drink = it
                        showDrinking()
                        updateResetStatus()
                    }
                }
            ).show()
            AnalysisHelper.logEvent("Discover_Filters_For_Drinking")
        }
    }

    /**
     * Returns true when any field differs from the defaults that reset writes. Income, living-with
     * and relocation count only when their flags are on. Location type, distance and photo are not
     * checked, so a filter that differs only in those counts as unchanged.
     */
    private fun checkResetStatus(): Boolean {
        val maxAge = TypeConfig.getInstance().typeHeight
        val maxHeightInt = maxAge.data.last().key
        val minHeightInt = maxAge.data[0].key
        return if (searchFilterEntity.verified != 0 ||
            searchFilterEntity.education != 0L ||
            searchFilterEntity.religion != 0L ||
            searchFilterEntity.marital != 0 ||
            searchFilterEntity.ethnicity != 0L ||
            searchFilterEntity.smoke != 0L ||
            searchFilterEntity.drink != 0L ||
            searchFilterEntity.children != 0L ||
            searchFilterEntity.bodyType != 0L ||
            searchFilterEntity.minHeight != minHeightInt.toInt() ||
            searchFilterEntity.maxHeight != maxHeightInt.toInt() ||
            (boolean(com.ralrofen.common.R.bool.is_filter_income_showing) && searchFilterEntity.income != 0L) ||
            (boolean(com.ralrofen.common.R.bool.need_living_with) && this.searchFilterEntity.livingWith != 0L) ||
            (needRelocation && searchFilterEntity.relocationPreference != 0L)
        ) {
            true
        } else {
            false
        }
    }

    /**
     * Posts the same mutated entity with setValue, which must be called on the main thread.
     * Despite its name, it does not recompute checkResetStatus.
     */
    private fun updateResetStatus() = viewModel.newSearchFilterEntity.setValue(searchFilterEntity)

    /**
     * Every upgrade path on this screen uses the same banner key and differs only by the analytics
     * origin passed in.
     */
    private fun showUpgradeDialog(from: String) =
        goUpgrade("PAYMENT_BANNER_INDEX_FILTER", from = from)


    /**
     * Layout containing every view bound above.
     */
    override val layoutResId: Int get() = R.layout.fragment_premium_search_fragment

    /**
     * Wires the location switch, the two location texts and the distance bar, then loads the
     * initial state from the filter.
     */
    private fun initCurrentLocation() {
        // Runs first so the distance bar and labels are ready before the switch can show the
        // distance row.
        initDistance()
        swCurrentLocation.setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                if (isGold) {
                    chooseCurrentLocation()
                } else {
                    swCurrentLocation.isChecked = false
                    showUpgradeDialog("Discover_Filters_Current_Location")
                }
            } else {
                // Setting false while already false is a no-op, so this does not fire the listener
                // again.
                swCurrentLocation.isChecked = false
                searchFilterEntity.locationType = BrowseLocationType.ANYWHERE
                clDistance.gone()
                customLocationManager.cancelAll()
            }
            // Posts after every toggle, including a non-gold toggle that was reverted.
            updateResetStatus()
        }
        // For gold users, tapping either text turns the switch on if needed and then opens the map
        // picker with request code 1001. performClick fires the switch listener, so
        // chooseCurrentLocation can run twice in a row here.
        listOf(tvLocationCurrentLocation, tvUpdateLocation).clicks {
            if (isGold) {
                if (!swCurrentLocation.isChecked) swCurrentLocation.performClick()
                chooseCurrentLocation()
                // The picker receives the stored latitude and longitude as JSON in a
                // LocationAndGPSEntity.
                go("/common/chooseMap", requireActivity(), 1001) {
                    withString(
                        "RESULT_CURRENT_LOCATION_STR",
                        JsonUtil.toJson(
                            LocationAndGPSEntity(
                                searchFilterEntity.latitude,
                                searchFilterEntity.longitude
                            )
                        )
                    )
                }
            } else {
                goUpgrade("PAYMENT_BANNER_INDEX_FILTER", from = "Discover_Filters_Current_Location")
            }
        }
        tvUpdateLocation.apply {
            paint.flags = Paint.UNDERLINE_TEXT_FLAG
            paint.isAntiAlias = true
        }
        // A latitude or longitude of exactly 0.0, or an empty address, counts as no stored
        // location, so the user's profile address is shown instead.
        if (searchFilterEntity.latitude == 0.0 || searchFilterEntity.longitude == 0.0 || searchFilterEntity.currentLocationStr.isNullOrEmpty()) {
            tvLocationCurrentLocation.text = UserManager.getInstance().user?.curLocation?.curAddress
        } else {
            tvLocationCurrentLocation.text = searchFilterEntity.currentLocationStr
        }
        // The update link shows only when some address text is present.
        tvUpdateLocation.visible(tvLocationCurrentLocation.text.isNotBlank())
        // The listener is already attached, so a stored CURRENT_LOCATION turns the switch on and
        // triggers chooseCurrentLocation for gold users, or reverts the switch for non-gold users.
        swCurrentLocation.isChecked = searchFilterEntity.locationType == BrowseLocationType.CURRENT_LOCATION
        // Reads the switch after the listener has run, so a reverted non-gold switch keeps the
        // distance row hidden.
        clDistance.visible(swCurrentLocation.isChecked)
    }

    /**
     * Maps the config's distance options onto a stepped bar whose positions are list indexes, and
     * converts each position back to a key on change.
     */
    private fun initDistance() {
        val typeDistance = TypeConfig.getInstance().typeFilterDistance
        var selectDistanceKey = 0L
        selectDistanceKey = searchFilterEntity.distance.toLong()
        // The label shows the option text for the stored key, lowercased, inside the
        // matches_within_s string.
        tvDistanceLabel.text = string(com.ralrofen.common.R.string.matches_within_s, typeDistance.getValueByKey(selectDistanceKey).lowercase())
        // Strip the " miles" suffix for the scale labels
        val data = typeDistance.getValueList().map {
            var temp = it
            val endIndex = temp.indexOf(" miles")
            if (endIndex > 0) {
                temp = temp.substring(startIndex = 0, endIndex)
            }
            temp
        }
        val key = typeDistance.getKeyList()
        // The thumb position is the key's index. A stored distance that is not one of the keys
        // gives -1.
        val index = key.indexOf(selectDistanceKey)
        // With n options the range runs from 0 to n-1 in n-1 steps, so each step is one option.
        // For example, 5 options give a range of 0 to 4 with 4 steps.
        rsbDistance.setRange(0f, (data.count() - 1).toFloat())
        rsbDistance.setProgress(index.toFloat())
        rsbDistance.setSteps(data.size - 1)
        tvDistanceStart.text = data[0]
        tvDistanceEnd.text = data.last()
        // A centre label is set only for an odd count. With 5 options it shows data[2]; with an
        // even count it keeps its layout text.
        if (data.count() % 2 > 0) {
            tvDistanceCenter.text = data[data.count() / 2]
        }
        rsbDistance.setOnRangeChangedListener(object : OnRangeChangedListener {
            override fun onRangeChanged(view: RangeSeekBar, leftValue: Float, rightValue: Float, isFromUser: Boolean) {
                // Non-gold drags change nothing here; the touch callbacks snap the thumb back to
                // the starting index.
                if (isGold.not()) return
                // Rounds the thumb to the nearest step and takes the key at that index. For
                // example, 2.4 rounds to 2 and picks key[2].
                val progress = leftValue.roundToInt()
                val tempOption = key[progress]
                searchFilterEntity.distance = tempOption.toInt()
                tvDistanceLabel.text =
                    string(com.ralrofen.common.R.string.matches_within_s, typeDistance.getValueByKey(searchFilterEntity.distance.toLong()).lowercase())
                updateResetStatus()
            }

            override fun onStartTrackingTouch(view: RangeSeekBar, isLeft: Boolean) {
                // Both touch callbacks move the thumb back to the index captured when the bar was
                // set up.
                if (!isGold) rsbDistance.setProgress(index.toFloat())
            }

            override fun onStopTrackingTouch(view: RangeSeekBar, isLeft: Boolean) {
                if (!isGold) {
                    // The upgrade route opens when a non-gold touch ends, after the drag was
                    // ignored.
                    showUpgradeDialog("Discover_Filters_Current_Location_New")
                    rsbDistance.setProgress(index.toFloat())
                }
            }
        })
    }

    /**
     * Uses the stored location when it is complete; otherwise it needs GPS and the location
     * permissions before asking CustomLocationManager for a fresh fix.
     */
    @SuppressLint("MissingPermission")
    private fun chooseCurrentLocation() {
        // Uses the same incomplete-location test as initCurrentLocation: a 0.0 coordinate or an
        // empty address.
        if (searchFilterEntity.latitude == 0.0 || searchFilterEntity.longitude == 0.0 || searchFilterEntity.currentLocationStr.isNullOrEmpty()) {
            // With GPS off the switch is turned back off, which resets the location type, and no
            // new location is requested.
            if (customLocationManager.isGpsOn().not()) {
                swCurrentLocation.isChecked = false
                return
            }
            // Asks for both coarse and fine location through a PermissionFactor. Its lambda builds
            // a dialog whose right button opens the permission settings and whose left button does
            // nothing.
            DelayAction.getInstance()
                .addFactor(
                    PermissionFactor(
                        this,
                        arrayOf(
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_FINE_LOCATION
                        ).toMutableList(),
                        {
                            CustomAlertDialog(
                                requireActivity(),
                                string(com.ralrofen.common.R.string.enable_location),
                                string(com.ralrofen.common.R.string.location_request_content),
                                string(com.ralrofen.common.R.string.ALLOW_ACCESS),
                                string(com.ralrofen.common.R.string.maybe_later).uppercase(Locale.getDefault()),
                                leftBtnColor = com.ralrofen.common.R.color.color_666666,
                                rightBtnColor = com.ralrofen.common.R.color.text_theme,
                                contentFont = com.ralrofen.libs.R.font.mm_hind_medium,
                                titleGravity = Gravity.CENTER,
                                contentGravity = Gravity.CENTER,
                                rightAction = {
                                    PermissionFactor.goToSettingAccessPermission(requireContext())
                                },
                                leftAction = {}
                            ).show()
                        },
                        false
                    )
                ).setAction {
                    // The action shows the distance row and a spinner, then requests a location.
                    // Its callback hides the spinner and passes the result to
                    // updateCurrentLocation.
                    clDistance.visible()
                    pbLocation.visible()
                    customLocationManager.updateLocation({
                        pbLocation.gone()
                        updateCurrentLocation(it)
                    }, false)
                }.execute()
        } else {
            // With a stored location there is no request: the saved address is shown and the type
            // is set to CURRENT_LOCATION without posting here.
            tvLocationCurrentLocation.text = searchFilterEntity.currentLocationStr
            clDistance.visible()
            searchFilterEntity.locationType = BrowseLocationType.CURRENT_LOCATION
        }
    }

    /**
     * Applies the result of a location request to the view and the filter.
     */
    private fun updateCurrentLocation(
        locationEntity: LocationAndGPSEntity?,
    ) {
        // A non-null result stores address, latitude, longitude and type, then posts the filter. A
        // null result only shows the profile address; it neither changes nor posts the filter.
        if (locationEntity != null) {
            tvLocationCurrentLocation.text = locationEntity.curAddress
            searchFilterEntity.currentLocationStr = locationEntity.curAddress
            searchFilterEntity.latitude = locationEntity.lat
            searchFilterEntity.longitude = locationEntity.lon
            searchFilterEntity.locationType = BrowseLocationType.CURRENT_LOCATION
            updateResetStatus()
            // Logs the received entity on success and a short message on failure.
            Flog.e("定位成功 $locationEntity")
        } else {
            tvLocationCurrentLocation.text = UserManager.getInstance().user?.curLocation?.curAddress
            Flog.e("定位失败")
        }
        // As in initCurrentLocation, the update link follows whether any address text is shown.
        tvUpdateLocation.visible(tvLocationCurrentLocation.text.isNotBlank())
    }
}
