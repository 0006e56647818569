/*
 * Shows three drop-down rows for country, state and city over one shared LocationEntity and keeps
 * them in step with it. setLocation takes the entity in, then initLocation shows its set parts and
 * wires each row's click to ChooseRegionDialog. A picked country or state is written into the
 * entity and the next level down is then filled in: states come from the local location database
 * in a coroutine, cities from the network through an Rx chain. Each step that changes the entity
 * reports it through changeCallback, so one pick can fire the callback several times. Register
 * mode leaves lower levels blank instead of pre-selecting their first entry.
 */
package com.ralrofen.common.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.ralrofen.common.R
import com.ralrofen.common.data.entity.LocationEntity
import com.ralrofen.common.db.LocationDatabase
import com.ralrofen.common.dialog.ChooseRegionDialog
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.widget.DownArrowItem
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.UIHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LocationSelectView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {
    private val epCountry: DownArrowItem by bind(R.id.ep_country)
    private val epState: DownArrowItem by bind(R.id.ep_state)
    private val epCity: DownArrowItem by bind(R.id.ep_city)
    /**
     * Mutated in place by every pick and passed as the same instance to the dialog and the
     * callback, so a holder of it sees later edits.
     */
    private var location = LocationEntity()
    /**
     * When true, picks clear the lower levels rather than pre-selecting their first entry; it is
     * also passed on to the dialog.
     */
    private var isRegister = false
    /**
     * Only updated when setLocation gets a non-null entity; decides whether initLocation reports
     * the entity at once.
     */
    private var invokeChange = false
    private val locationDao by lazy {
        LocationDatabase.getInstance().locationDao()
    }
    private var changeCallback: ((LocationEntity) -> Unit)? = null
    /**
     * Holds the running state lookup so that a newer country pick or detaching the view can cancel
     * it.
     */
    private var fillStateJob: Job? = null

    init {
        UIHelper.inflate(context, R.layout.layout_location_select, this)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        fillStateJob?.cancel()
    }

    /**
     * A null entity keeps the current one and its invokeChange flag, but the rows are still
     * redrawn and the clicks rebound.
     */
    fun setLocation(location: LocationEntity?, invokeChange: Boolean = false) {
        if (location != null) {
            this.location = location
            this.invokeChange = invokeChange
        }
        initLocation()
    }

    fun setIsRegister(isRegister: Boolean) {
        this.isRegister = isRegister
    }

    fun hideTitle(isHide: Boolean) {
        epCountry.setIsShowTitle(!isHide)
        epState.setIsShowTitle(!isHide)
        epCity.setIsShowTitle(!isHide)
    }

    fun setTitleHint(hint: String) {
        epCountry.setHint(hint)
        epState.setHint(hint)
        epCity.setHint(hint)
    }

    fun setLocationBackground(resId: Int) {
        epCountry.setDaBackground(resId)
        epState.setDaBackground(resId)
        epCity.setDaBackground(resId)
    }

    fun setChangeLocationCallback(changeCallback: ((LocationEntity) -> Unit)) {
        this.changeCallback = changeCallback
    }

    /**
     * Converts dp to pixels for a top margin above the state and city rows; the casts need both
     * rows to sit in a LinearLayout.
     */
    fun setItemSpace(dp: Int) {
        val space = dp.dp2Px()
        (epState.layoutParams as LinearLayout.LayoutParams).setMargins(0, space, 0, 0)
        (epCity.layoutParams as LinearLayout.LayoutParams).setMargins(0, space, 0, 0)
    }

    fun isCityVisible() = epCity.visibility == View.VISIBLE

    fun setTitleFont(fontRes: Int) {
        epCountry.setTitleFont(fontRes)
        epState.setTitleFont(fontRes)
        epCity.setTitleFont(fontRes)
    }

    /**
     * Empty values and the literal "N/A" count as unset: the country row then keeps its earlier
     * title, while the state and city rows are hidden. Example: state "N/A" with city "Austin"
     * hides the state row but shows the city row.
     */
    private fun initLocation() {
        val country = location.country
        if (country.isNotEmpty() && country != "N/A") {
            epCountry.setArrowTitle(country)
        }
        val state = location.state
        if (state.isNotEmpty() && state != "N/A") {
            epState.visible(true)
            epState.setArrowTitle(state)
        } else {
            epState.visible(false)
        }
        val city = location.city
        if (city.isNotEmpty() && city != "N/A") {
            epCity.visible(true)
            epCity.setArrowTitle(city)
        } else {
            epCity.visible(false)
        }
        if (invokeChange) {
            changeCallback?.invoke(location)
        }
        // The number is the level the dialog lists, and the same value showChooseLocationDialog
        // and setUpdateLocationParams switch on: 0 country, 1 state, 2 city.
        epCountry.click {
            showChooseLocationDialog(0)
        }
        epState.click {
            showChooseLocationDialog(1)
        }
        epCity.click {
            showChooseLocationDialog(2)
        }
    }

    private fun showChooseLocationDialog(type: Int) {
        ChooseRegionDialog(
            context,
            type,
            location,
            false,
            {
                // The picked item only supplies the fields of its own level; the callback fires
                // right away and again while the lower levels are refilled.
                when (type) {
                    0 -> {
                        location.country = it.country
                        location.countryId = it.countryId
                        location.countAbbr = it.countAbbr
                        changeCallback?.invoke(location)
                        autoFillState(it.countryId)
                    }
                    1 -> {
                        location.state = it.state
                        location.stateId = it.stateId
                        location.stateAbbr = it.stateAbbr
                        changeCallback?.invoke(location)
                        autoFillCity(it.stateId)
                    }
                    2 -> {
                        location.cityId = it.cityId
                        location.city = it.city
                        changeCallback?.invoke(location)
                    }
                }
                // Refreshes only the picked row's title; the lower rows are redrawn by the
                // auto-fill calls.
                setUpdateLocationParams(type)
            },
            needLimitCountry = string(R.string.limit_country).isNotEmpty(),
                isRegister = isRegister
        ).show()
    }

    /**
     * Runs the DAO query on the IO dispatcher; location changes, view changes and the callback run
     * afterwards on Main.
     */
    private fun autoFillState(countryId: String) {
        // Cancelling first keeps an older lookup from writing its states into the entity after a
        // newer pick.
        fillStateJob?.cancel()
        fillStateJob = CoroutineScope(Dispatchers.Main).launch {
            // The listed ids are dropped before each row is mapped to (id, name, abbr).
            val stateList = withContext(Dispatchers.IO) { locationDao.getStateListByCountryId(countryId).filter {
                it.id != "4010" && it.id != "4163" && it.id != "4175" && it.id != "4208"
            }.map {
                Triple(it.id, it.name, it.abbr)
            } }
            location.haveStateList = stateList.isNotEmpty()
            // finalCityId is the state id whose cities are fetched next, or null when nothing is
            // pre-selected; e.g. outside register mode with states [("12", "A", "AA"), ...] it
            // becomes "12" and the state row then reads A.
            val finalCityId = if (isRegister) {
                location.stateId = "0"
                location.state = ""
                location.stateAbbr = ""
                null
            } else {
                if (stateList.isNotEmpty()) {
                    location.stateId = stateList[0].first
                    location.state = stateList[0].second
                    location.stateAbbr = stateList[0].third
                    stateList[0].first
                } else {
                    // With no states the entity gets placeholder id "0" and empty texts, and the
                    // state row is hidden below.
                    location.stateId = "0"
                    location.state = ""
                    location.stateAbbr = ""
                    null
                }
            }
            withContext(Dispatchers.Main) {
                // Register mode redraws all three titles, so the state and city rows show their
                // cleared values.
                if (isRegister) {
                    epCountry.isEnabled = true
                    epState.visible(stateList.isNotEmpty())
                    epCity.visible(false)
                    setUpdateLocationParams(0)
                    setUpdateLocationParams(1)
                    setUpdateLocationParams(2)
                } else {
                    epState.visible(stateList.isNotEmpty())
                    epCity.visible(false)
                    setUpdateLocationParams(1)
                }
                // A null id hides and clears the city, firing the callback once before the call
                // below fires it again.
                autoFillCity(finalCityId)
                changeCallback?.invoke(location)
            }
        }
    }

    /**
     * A null pair writes placeholder id "0" and an empty name, and isVisible alone decides whether
     * the city row stays shown.
     */
    private fun setCityUpdateParams(cityPair: Pair<String, String>?, isVisible: Boolean = false) {
        if (cityPair == null) {
            epCity.visible(isVisible)
            location.cityId = "0"
            location.city = ""
        } else {
            epCity.visible(true)
            location.cityId = cityPair.first
            location.city = cityPair.second
        }
        setUpdateLocationParams(2)
        changeCallback?.invoke(location)
    }

    /**
     * The city row shows loading and is disabled while the list is fetched; onComplete turns
     * loading off and enables it again.
     */
    private fun autoFillCity(stateId: String?) {
        if (stateId == null) {
            setCityUpdateParams(null)
        } else {
            epCity.visible(true)
            epCity.isShowLoading(true)
            epCity.isEnabled = false
            ApiService.getApi().getCityList(stateId)
                .compose(RxUtil.ioMain())
                .subscribe(HttpResultSubscriber(onSuccess = {
                    location.haveCityList = it.isNotEmpty()
                    if (isRegister) {
                        // Register mode only records whether cities exist and shows the row empty
                        // when they do.
                        setCityUpdateParams(null, it.isNotEmpty())
                    } else {
                        // Outside register mode the first city by cityName is pre-selected, e.g.
                        // [Zeta, Alpha] picks Alpha; an empty list clears the city and hides its
                        // row.
                        setCityUpdateParams(it.sortedBy { city -> city.cityName }.let { list ->
                            if (list.isEmpty()) {
                                null
                            } else {
                                Pair(list[0].cityId, list[0].cityName)
                            }
                        })
                    }
                }, onError = {
                    ToastUtils.textToast(string(R.string.network_failed_title))
                }, onComplete = {
                    epCity.isShowLoading(false)
                    epCity.isEnabled = true
                }))
        }
    }

    /**
     * Copies one level's text from the entity into that row's title; any other type value does
     * nothing.
     */
    private fun setUpdateLocationParams(type: Int) {
        when (type) {
            0 -> {
                epCountry.setArrowTitle(location.country)
            }
            1 -> {
                epState.setArrowTitle(location.state)
            }
            2 -> {
                epCity.setArrowTitle(location.city)
            }
        }
    }

}
