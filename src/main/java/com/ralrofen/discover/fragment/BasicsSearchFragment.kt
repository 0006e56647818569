/*
 * Lets the user edit a discovery search filter: the genders they are seeking, an age range, a
 * location mode (anywhere, region or current location) and a distance. The fragment works on one
 * FilterEntity taken from the activity-scoped DiscoverSearchModel in initView. Every edit mutates
 * that entity and then hands it back through updateResetStatus, which sets newSearchFilterEntity.
 * The current-location mode and the distance slider are gated on the cached isGold flag, which is
 * refreshed whenever profileStatusChange fires. Location results arrive as JSON strings on the
 * model's address LiveData and are written into the filter's coordinates and address text.
 */
package com.ralrofen.discover.fragment

import android.graphics.Paint
import android.text.TextUtils
import android.view.View
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.helper.widget.Layer
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.activityViewModels
import com.google.gson.JsonSyntaxException
import com.jaygoo.widget.OnRangeChangedListener
import com.jaygoo.widget.RangeSeekBar
import com.ralrofen.common.data.BrowseLocationType
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.data.entity.FilterEntity
import com.ralrofen.common.data.entity.LocationAndGPSEntity
import com.ralrofen.common.data.entity.LocationEntity
import com.ralrofen.common.db.LocationDatabase
import com.ralrofen.common.dialog.BottomSelectedDialog
import com.ralrofen.common.dialog.ChooseRegionDialog
import com.ralrofen.common.manager.CustomLocationManager
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.router.goUpgrade
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.discover.R
import com.ralrofen.discover.viewmodel.DiscoverSearchModel
import com.ralrofen.discover.widget.FilterSpinner
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.boolean__2
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.clicks
import com.ralrofen.libs.extend.genderToPlural
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.int__3
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.Flog
import com.ralrofen.libs.utils.json.JsonUtil
import java.util.Locale
import kotlin.math.roundToInt
import kotlinx.coroutines.runBlocking

class BasicsSearchFragment : BaseFragment() {
    companion object {
        /**
         * Request code passed to go() when opening the "/common/chooseMap" route from the
         * current-location row.
         */
        const val REQUEST_CODE_CHOOSE_MAP = 1001
    }

    override val layoutResId: Int get() = R.layout.fragment_basic_fragment

    private val viewModel by activityViewModels<DiscoverSearchModel>()

    /**
     * Working filter that every handler edits; initView replaces it with the view model's entity
     * when one exists, so edits act on that same object.
     */
    private var searchFilterEntity = FilterEntity()

    private val rsbAge: RangeSeekBar by bind(R.id.rsb_age)
    private val tvAge: TextView by bind(R.id.tv_age)
    private val fsSeeking: FilterSpinner by bind(R.id.fs_seeking)
    private val cbAnywhere: ImageButton by bind(R.id.cb_anywhere)
    private val cbRegion: ImageButton by bind(R.id.cb_region)
    private val cbCurrentLocation: ImageButton by bind(R.id.cb_current_location)
    private val tvLocationAnywhere: TextView by bind(R.id.tv_location_anywhere)
    private val tvLocationRegionLabel: TextView by bind(R.id.tv_location_region_label)
    private val tvLocationCurrentLocationLabel: TextView by bind(R.id.tv_location_current_location_label)
    private val fsCountry: FilterSpinner by bind(R.id.fsCountry)
    private val fsState: FilterSpinner by bind(R.id.fsState)
    private val fsCity: FilterSpinner by bind(R.id.fsCity)
    private val lyCountry: Layer by bind(R.id.lyCountry)
    private val tvAgeRangeTip: TextView? by bind(R.id.tv_age_range_tip)

    private val tvLocationCurrentLocation: TextView by bind(R.id.tv_location_current_location)
    private val tvUpdateLocation: TextView by bind(R.id.tv_update_location)
    private val clDistance: ConstraintLayout by bind(R.id.cl_distance)
    private val tvDistanceLabel: TextView by bind(R.id.tv_distance_label)
    private val rsbDistance: RangeSeekBar by bind(R.id.rsb_distance)
    private val tvDistanceStart: TextView by bind(R.id.tv_distance_start)
    private val tvDistanceCenter: TextView by bind(R.id.tv_distance_center)
    private val tvDistanceEnd: TextView by bind(R.id.tv_distance_end)

    private val ivCurrentLocationIcon: TextView by bind(R.id.ivLocationCurrentLocation)

    private val pbLocation: ProgressBar by bind(R.id.pb_location)

    private lateinit var customLocationManager: CustomLocationManager

    /**
     * Read once when the fragment is constructed and updated only by refreshUserState; click and
     * slider handlers read it at event time, so they see the latest value.
     */
    private var isGold = UserManager.getInstance().user?.isGold() ?: false


    override fun initView(root: View) {
        // Falls back to a fresh FilterEntity when the view model holds none, so later code never
        // deals with a null filter.
        searchFilterEntity = viewModel.newSearchFilterEntity.value ?: FilterEntity()

        // Must be assigned before initLocation, because chooseLocationType calls cancelAll on it
        // and a lateinit read before assignment throws.
        customLocationManager = CustomLocationManager(requireActivity() as BaseActivity)

        initSeeking()
        initAge()
        initLocation()

        viewModel.profileStatusChange.observe(this) {
            //监听用户付费
            refreshUserState()
        }

        // Empty strings are ignored, and malformed JSON becomes null, which updateCurrentLocation
        // treats as a failed lookup and answers by showing the profile's stored address.
        viewModel.address.observe(this) {
            if (TextUtils.isEmpty(it)) {
                return@observe
            }
            val localBean = try {
                JsonUtil.fromJson(it, LocationAndGPSEntity::class.java)
            } catch (e: JsonSyntaxException) {
                null
            }
            updateCurrentLocation(localBean)
        }
    }

    /**
     * Only updates the flag and redraws nothing; gold-only controls honour the new value on the
     * user's next interaction.
     */
    private fun refreshUserState() {
        val next = UserManager.getInstance().user?.isGold() ?: false
        isGold = next
    }

    private fun showSeeking() {
        // The seeking key maps to a list of gender labels, which are joined with the default ", "
        // separator and turned into a plural phrase for the spinner.
        val str = genderToPlural(
            TypeConfig.getInstance().typeMatchGender.getValueListByKey(
                searchFilterEntity.seeking
            ).joinToString {
                it
            }
        )
        fsSeeking.setContent(str)
    }

    private fun initSeeking() {
        showSeeking()
        fsSeeking.click {
            // On confirm, the callback stores the new seeking key, redraws the label, publishes
            // the key on seekChange for other observers and then writes the whole filter back.
            BottomSelectedDialog(
                requireContext(),
                TypeConfig.getInstance().typeMatchGender,
                searchFilterEntity.seeking,
                false,
                TypeConfig.getInstance().typeMatchGender.data.size,
                string(com.ralrofen.common.R.string.bottom_selected_muti),
                string(com.ralrofen.common.R.string.label_seeking),
                {},
                {
                    searchFilterEntity.seeking = it
                    showSeeking()
                    viewModel.seekChange.value = it
                    updateResetStatus()
                },
                true,
                true
            ).show()
        }
    }

    /**
     * Despite the name, this only republishes the working filter to the view model; every edit
     * path ends here so observers see the change.
     */
    private fun updateResetStatus() {
        viewModel.newSearchFilterEntity.value = searchFilterEntity
    }

    private fun initAge() {
        val minAgeLimit = int__3(com.ralrofen.common.R.integer.match_age_min)
        val maxAgeLimit = int__3(com.ralrofen.common.R.integer.match_age_max)
        // Smallest allowed gap between the two age thumbs, read from the seek bar as a Float; this
        // is why results below are converted with toInt.
        val minAgeInterval = rsbAge.minInterval
        with(searchFilterEntity) {
            // Out-of-range ages are replaced by the limit itself. With limits of, say, 18 and 80,
            // a stored minAge of 10 becomes 18 and a maxAge of 120 becomes 80.
            if (minAgeLimit > minAge || minAge > maxAgeLimit) {
                minAge = minAgeLimit
            }
            if (minAgeLimit > maxAge || maxAge > maxAgeLimit) {
                maxAge = maxAgeLimit
            }
            // Swaps reversed bounds, so a stored range of 40 and 30 becomes 30 to 40.
            if (minAge > maxAge) {
                val temp = maxAge
                maxAge = minAge
                minAge = temp
            }
            // Widens a too-narrow range inside the limits. With a max limit of 80 and an interval
            // of 5: 78–80 has no room above, so min becomes 75; 30–31 has room, so max becomes 35.
            if (maxAge - minAge < minAgeInterval) {
                if (maxAgeLimit - maxAge < minAgeInterval) {
                    minAge = (maxAge - minAgeInterval).toInt()
                } else {
                    maxAge = (minAge + minAgeInterval).toInt()
                }
            }
        }
        rsbAge.setProgress(
            searchFilterEntity.minAge.toFloat(),
            searchFilterEntity.maxAge.toFloat()
        )
        rsbAge.setIndicatorTextDecimalFormat("0")
        tvAge.text = "${searchFilterEntity.minAge} - ${searchFilterEntity.maxAge}"

        // Set while a callback is correcting a range that is too narrow; that callback then skips
        // publishing, so a range below the minimum gap is not pushed to the view model.
        var isAnimate = false
        rsbAge.setOnRangeChangedListener(
            object : OnRangeChangedListener {

                override fun onStartTrackingTouch(
                    view: RangeSeekBar?,
                    isLeft: Boolean
                ) {

                }

                override fun onStopTrackingTouch(view: RangeSeekBar?, isLeft: Boolean) {

                }

                override fun onRangeChanged(
                    view: RangeSeekBar?,
                    leftValue: Float,
                    rightValue: Float,
                    isFromUser: Boolean
                ) {
                    isAnimate = false
                    // The bar reports floats, so both ends are rounded to whole years before being
                    // stored.
                    val intLeftValue = leftValue.roundToInt()
                    val intRightValue = rightValue.roundToInt()
                    // The rounded values are stored even when the gap is too small; the entity
                    // keeps them until a later callback with a valid gap arrives.
                    searchFilterEntity.minAge = intLeftValue
                    searchFilterEntity.maxAge = intRightValue
                    if (intRightValue - intLeftValue < minAgeInterval) {
                        isAnimate = true
                        if (view != null) {
                            // Snaps the thumbs apart on screen. With a max limit of 80 and an
                            // interval of 5: a drag to 78–79 has room above, so the bar is set to
                            // 78–83; a drag to 77–80 has no room above, so it is set to 75–80.
                            if (maxAgeLimit - intRightValue < minAgeInterval) {
                                view.setProgress(
                                    intRightValue - minAgeInterval,
                                    intRightValue.toFloat()
                                )
                            } else {
                                view.setProgress(
                                    intLeftValue.toFloat(),
                                    intLeftValue + minAgeInterval
                                )
                            }
                        }
                    }
                    tvAge.text = "${searchFilterEntity.minAge} - ${searchFilterEntity.maxAge}"
                    if (!isAnimate) {
                        updateResetStatus()
                    }
                }
            }

        )

    }

    private fun initLocation() {

        // Region and current-location widgets are prepared first, so the chooseLocationType call
        // below can toggle views that are already filled in.
        initRegion()
        initCurrentLocation()
        //设置不用触发点击
        chooseLocationType(searchFilterEntity.locationType, false)

        listOf(cbAnywhere, tvLocationAnywhere).clicks {
            chooseLocationType(BrowseLocationType.ANYWHERE)
        }

        listOf(cbRegion, tvLocationRegionLabel).clicks {
            chooseLocationType(BrowseLocationType.REGION)
        }

        // Non-gold users are sent to the upgrade screen instead of switching to current location;
        // the row's label and icon behave the same as its checkbox.
        listOf(cbCurrentLocation, tvLocationCurrentLocationLabel, ivCurrentLocationIcon).clicks {
            if (!isGold) {
                goUpgrade(
                    "PAYMENT_BANNER_INDEX_FILTER", from = "Discover_Filters_Current_Location"
                )
            } else {
                chooseLocationType(BrowseLocationType.CURRENT_LOCATION)
            }
        }
    }

    private fun initRegion() {

        showLocationContent(false)

        fsCountry.click {
            showChooseLocationDialog(0)
        }

        fsState.click {
            // State can only be picked once a country is set, and city only once a state is set,
            // which keeps the three levels consistent.
            if (searchFilterEntity.countryId.isEmpty()) return@click
            showChooseLocationDialog(1)
        }

        fsCity.click {
            if (searchFilterEntity.stateId.isEmpty()) return@click
            showChooseLocationDialog(2)
        }
    }

    /**
     * isNeedGetCity is true only after the state level was just chosen; in that case a network
     * lookup decides whether the city picker shows, instead of showing it directly.
     */
    private fun showLocationContent(isNeedGetCity: Boolean) {
        val locationDao = LocationDatabase.getInstance().locationDao()
        fsCountry.setContent(if (searchFilterEntity.country.isEmpty()) {
            fsState.gone()
            string(com.ralrofen.common.R.string.label_none)
        } else runBlocking {
            // Show the state picker only when the selected country has states
            val states = locationDao.getStateList(searchFilterEntity.countryId)
            if (states.isEmpty()) fsState.gone() else fsState.visible()
            searchFilterEntity.country
        })
        fsState.setContent(if (TextUtils.isEmpty(searchFilterEntity.state)) string(com.ralrofen.common.R.string.all_states) else searchFilterEntity.state)

        // When the configuration turns cities off, the layer is re-pointed at the state and
        // country pickers only, so hiding or showing the layer never touches the city picker.
        if (!boolean__2(com.ralrofen.common.R.bool.search_filter_need_city)) {
            fsCity.gone()
            lyCountry.referencedIds = intArrayOf(R.id.fsState, R.id.fsCountry)
        } else {
            if (TextUtils.isEmpty(searchFilterEntity.state)) {
                fsCity.gone()
            } else {
                if (searchFilterEntity.stateId == "-2") {
                    //这个表示不用选择城市
                    fsCity.gone()
                } else {
                    if (isNeedGetCity) {
                        getCityInfo()
                    } else {
                        fsCity.visible()
                    }
                }
            }
            fsCity.setContent(if (TextUtils.isEmpty(searchFilterEntity.city)) {
                // getCityInfo stores "-1" when a state has no cities, so later redraws keep the
                // city picker hidden instead of offering "all cities".
                if (searchFilterEntity.cityId == "-1") {
                    fsCity.gone()
                }
                string(com.ralrofen.common.R.string.all_cities)

            } else searchFilterEntity.city)
        }


    }

    /**
     * The state picker shows a loading state and is disabled while the request runs; the
     * onComplete handler restores it.
     */
    private fun getCityInfo() {
        fsState.setIsLoading(true)
        fsState.setEnabled(false)
        ApiService.api.getCityList(searchFilterEntity.stateId).compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(onSuccess = {
                if (it.isEmpty()) {
                    // An empty city list clears the chosen city and marks the state as having no
                    // cities with the "-1" id.
                    fsCity.gone()
                    searchFilterEntity.city = ""
                    searchFilterEntity.cityId = "-1"
                } else {
                    fsCity.visible()
                }
            }, onError = {
                ToastUtils.textToast(string(com.ralrofen.common.R.string.network_failed_title))
            }, onComplete = {
                fsState.setIsLoading(false)
                fsState.setEnabled(true)
            }))
    }

    /**
     * levelChoose comes from the three pickers: 0 for country, 1 for state, 2 for city.
     */
    private fun showChooseLocationDialog(levelChoose: Int) {
        ChooseRegionDialog(
            requireActivity(),
            levelChoose,
            LocationEntity(
                searchFilterEntity.city,
                searchFilterEntity.cityId,
                searchFilterEntity.country,
                searchFilterEntity.countryId,
                searchFilterEntity.state,
                searchFilterEntity.stateId
            ),
            false,
            {
                // All six fields are copied back, because a change at one level can alter the
                // levels below it.
                searchFilterEntity.countryId = it.countryId
                searchFilterEntity.country = it.country
                searchFilterEntity.stateId = it.stateId
                searchFilterEntity.state = it.state
                searchFilterEntity.cityId = it.cityId
                searchFilterEntity.city = it.city
                showLocationContent(levelChoose == 1)
                updateResetStatus()
            },
            true
        ).show()
    }

    private fun initCurrentLocation() {
        initDistance()

        // Gold users are switched to current-location mode and sent to the map chooser with the
        // filter's current coordinates as JSON; other users are sent to the upgrade screen.
        listOf<View>(tvLocationCurrentLocation, tvUpdateLocation).clicks {
            if (isGold) {
                chooseLocationType(BrowseLocationType.CURRENT_LOCATION)
                go(
                    "/common/chooseMap",
                    requireActivity(),
                    REQUEST_CODE_CHOOSE_MAP,
                ) {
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
                goUpgrade(
                    "PAYMENT_BANNER_INDEX_FILTER", from = "Discover_Filters_Current_Location"
                )
            }
        }
        tvUpdateLocation.paint.apply {
            flags = Paint.UNDERLINE_TEXT_FLAG
            isAntiAlias = true
        }
        // The saved address text is used only when both coordinates are non-zero and the text is
        // non-empty; otherwise the profile's current address is shown.
        if (searchFilterEntity.latitude != 0.0 && searchFilterEntity.longitude != 0.0 && !TextUtils.isEmpty(searchFilterEntity.currentLocationStr)) {
            tvLocationCurrentLocation.text = searchFilterEntity.currentLocationStr
        } else {
            tvLocationCurrentLocation.text = UserManager.getInstance().user?.curLocation?.curAddress
        }
    }

    private fun initDistance() {
        val distanceConfig = TypeConfig.getInstance().typeFilterDistance
        tvDistanceLabel.text = string(
            com.ralrofen.common.R.string.matches_within_s,
            distanceConfig.getValueByKey(
                searchFilterEntity.distance.toLong()
            ).lowercase(Locale.ROOT)
        )
        val valueList = distanceConfig.getValueList()
        val keyList = distanceConfig.getKeyList()
        // Strips the unit for the tick labels, so "50 miles" becomes "50"; values without "
        // miles", or values that start with it, are kept unchanged.
        val points = valueList.map {
            val index = it.indexOf(" miles")
            if (index > 0) {
                it.substring(0, index)
            } else {
                it
            }
        }
        // This is -1 when the stored distance is not among the configured keys.
        val selectedIndex =
            keyList.indexOf(searchFilterEntity.distance.toLong())
        // A range of 0 to n−1 split into n−1 steps makes each step one option; with five options
        // the range is 0–4 and the centre label is option 2.
        rsbDistance.setRange(0f, (points.size - 1).toFloat())
        rsbDistance.setProgress(selectedIndex.toFloat())
        rsbDistance.setSteps(points.size - 1)
        tvDistanceStart.text = points[0]
        tvDistanceEnd.text = points.last()
        // A centre label is set only for an odd number of options, where a true middle entry
        // exists.
        if (points.size % 2 > 0) tvDistanceCenter.text = points[points.size / 2]

        rsbDistance.setOnRangeChangedListener(object : OnRangeChangedListener {
            override fun onRangeChanged(
                view: RangeSeekBar,
                leftValue: Float,
                rightValue: Float,
                isFromUser: Boolean
            ) {
                // Non-gold drags change nothing; the touch callbacks below also put the thumb
                // back.
                if (!isGold) {
                    return
                }
                // The thumb position is rounded to the nearest step and used as an index into the
                // key list, so step 2 selects the third configured distance.
                val selectedIndex = leftValue.roundToInt()
                val key = keyList[selectedIndex]
                searchFilterEntity.distance = key.toInt()
                tvDistanceLabel.text = string(
                    com.ralrofen.common.R.string.matches_within_s,
                    distanceConfig.getValueByKey(
                        searchFilterEntity.distance.toLong()
                    ).lowercase(Locale.ROOT)
                )
                updateResetStatus()
            }

            override fun onStartTrackingTouch(view: RangeSeekBar, isLeft: Boolean) {
                if (!isGold) {
                    // This selectedIndex is the one captured when the slider was set up, not the
                    // local one in onRangeChanged, so the thumb returns to the stored distance.
                    rsbDistance.setProgress(selectedIndex.toFloat())
                }
            }

            override fun onStopTrackingTouch(view: RangeSeekBar, isLeft: Boolean) {
                if (!isGold) {
                    // Releasing the thumb opens the upgrade flow and puts the thumb back at the
                    // stored distance.
                    showUpgradeDialog("Discover_Filters_Current_Location_New")
                    rsbDistance.setProgress(selectedIndex.toFloat())
                }
            }
        })
    }

    private fun chooseLocationType(locationType: BrowseLocationType, isClick: Boolean = true) {
        // User clicks on the mode that is already active do nothing; passing isClick as false
        // bypasses this check so the initial draw still runs.
        if (locationType == searchFilterEntity.locationType && isClick) {
            return
        }
        lyCountry.visibility = if (locationType == BrowseLocationType.REGION) {
            View.VISIBLE
        } else {
            View.GONE
        }
        if (lyCountry.visibility == View.VISIBLE) {
            // The region pickers are refreshed only when the region layer becomes visible.
            showLocationContent(false)
        }
        tvLocationCurrentLocation.apply {
            if (locationType == BrowseLocationType.CURRENT_LOCATION) {
                isEnabled = true
                paint.apply {
                    isAntiAlias = true
                }
            } else {
                isEnabled = false
                // Clearing every paint flag also removes the underline, so the address no longer
                // reads as a link when this mode is not active.
                paint.flags = 0
            }
        }
        // On every mode switch the distance panel and the location spinner are hidden and any
        // pending location requests are cancelled before the new mode is stored.
        clDistance.gone()
        pbLocation.gone()
        customLocationManager.cancelAll()
        searchFilterEntity.locationType = locationType
        // Exactly one of the three mode buttons ends up activated, matching the stored
        // locationType.
        cbAnywhere.isActivated = locationType == BrowseLocationType.ANYWHERE
        cbRegion.isActivated = locationType == BrowseLocationType.REGION
        cbCurrentLocation.isActivated = locationType == BrowseLocationType.CURRENT_LOCATION
        updateResetStatus()
    }

    private fun updateCurrentLocation(locationEntity: LocationAndGPSEntity?) {

        // A successful lookup updates the label, the saved address and both coordinates, then
        // publishes the filter; on failure the filter is left unchanged and only the label reverts
        // to the profile address.
        if (locationEntity != null) {
            tvLocationCurrentLocation.text = locationEntity.curAddress
            searchFilterEntity.currentLocationStr = locationEntity.curAddress
            searchFilterEntity.latitude = locationEntity.lat
            searchFilterEntity.longitude = locationEntity.lon
            updateResetStatus()
            Flog.e("定位成功 $locationEntity")
        } else {
            tvLocationCurrentLocation.text = UserManager.getInstance().user?.curLocation?.curAddress
            Flog.e("定位失败")
        }

    }

    /**
     * Opens the upgrade screen with the shared filter banner id and records the given event as its
     * source.
     */
    private fun showUpgradeDialog(event: String) {
        goUpgrade("PAYMENT_BANNER_INDEX_FILTER", from = event)
    }
}
