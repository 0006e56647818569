/*
 * A country, state and city picker that edits one LocationEntity held by the view and shows it in
 * three rows. setLocation stores the entity, fills the rows and wires each row to open
 * ChooseRegionDialog for its level (0 country, 1 state, 2 city). Picking a country clears the
 * lower levels, reads states from the local database off the main thread and selects the first
 * one. It then fetches cities for that state from the network and selects the first by name.
 * Picking a state goes straight to the city fetch. changeCallback fires once a city is settled, or
 * right away when a country has no states.
 */
package com.ralrofen.common.view

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import com.ralrofen.common.R
import com.ralrofen.common.data.config.TypeLocationEntity
import com.ralrofen.common.data.entity.CityEntity
import com.ralrofen.common.data.entity.LocationEntity
import com.ralrofen.common.db.LocationDao
import com.ralrofen.common.db.LocationDatabase
import com.ralrofen.common.dialog.ChooseRegionDialog
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.widget.ProfileChooseItemView
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.UIHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LocationSelectView2 @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private val pcCountry: ProfileChooseItemView by bind(R.id.pc_country)
    private val pcState: ProfileChooseItemView by bind(R.id.pc_state)
    private val pcCity: ProfileChooseItemView by bind(R.id.pc_city)

    /**
     * Edited in place by every selection. setLocation keeps the caller's instance, and the same
     * object is passed to the dialog and to changeCallback, so whoever holds it sees each later
     * change.
     */
    private var location: LocationEntity = LocationEntity()

    private val locationDao: LocationDao by lazy {
        LocationDatabase.getInstance().locationDao()
    }

    /**
     * Only the state lookup is tracked here, so it can be replaced by a newer pick and cancelled
     * when the view is detached.
     */
    private var fillStateJob: Job? = null

    init {
        UIHelper.inflate(context, R.layout.layout_location_select_2, this)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        fillStateJob?.cancel()
    }

    /**
     * A null argument keeps the current entity but still refreshes the rows and re-registers the
     * click handlers.
     */
    fun setLocation(location: LocationEntity?) {
        location?.let { this.location = it }
        initLocation()
    }

    fun setChangeLocationCallback(changeCallback: (LocationEntity) -> Unit) {
        this.changeCallback = changeCallback
    }

    private var changeCallback: ((LocationEntity) -> Unit)? = null

    /**
     * "N/A" is treated like an empty value. An empty country leaves its row as it was, while an
     * empty state or city hides that row.
     */
    private fun initLocation() {
        // Country
        location.country.also { country ->
            if (!country.isNullOrEmpty() && country != "N/A") {
                pcCountry.setContent(country)
            }
        }
        // State
        location.state.also { state ->
            if (state.isNullOrEmpty() || state == "N/A") {
                pcState.visible(false)
            } else {
                pcState.setContent(state)
            }
        }
        // City
        location.city.also { city ->
            if (city.isNullOrEmpty() || city == "N/A") {
                pcCity.visible(false)
            } else {
                pcCity.setContent(city)
            }
        }

        // These type numbers must match the branches in showChooseLocationDialog and
        // setUpdateLocationParams.
        pcCountry.click { showChooseLocationDialog(0) }
        pcState.click { showChooseLocationDialog(1) }
        pcCity.click { showChooseLocationDialog(2) }
    }

    private fun showChooseLocationDialog(type: Int) {
        ChooseRegionDialog(
            context,
            type,
            location,
            false,
            { locationSelect ->
                when (type) {
                    // autoFillState only launches a coroutine, so setUpdateLocationParams(0) below
                    // runs before the new state and city are filled in.
                    0 -> location.apply {
                        country = locationSelect.country
                        countryId = locationSelect.countryId
                        countAbbr = locationSelect.countAbbr
                        countCode = locationSelect.countCode
                        // 清空子级数据
                        clearState()
                        clearCity()
                        // 查找子级信息
                        autoFillState(countryId)
                    }

                    // Only the city is reloaded here; the callback fires later, from
                    // setCityUpdateParams.
                    1 -> location.apply {
                        state = locationSelect.state
                        stateId = locationSelect.stateId
                        stateAbbr = locationSelect.stateAbbr
                        // 清空子级数据
                        clearCity()
                        // 查找子级信息
                        autoFillCity(stateId)
                    }

                    // A city has no lower level to load, so the callback is invoked directly.
                    2 -> location.apply {
                        cityId = locationSelect.cityId
                        city = locationSelect.city
                        changeCallback?.invoke(this)
                    }
                }
                // Refreshes only the row for the level just picked; lower rows were already hidden
                // by the clear calls.
                setUpdateLocationParams(type)
            },
            needLimitCountry = string(R.string.limit_country).isNotEmpty()
        ).show()
    }

    private fun autoFillState(countId: String) {
        // Cancelling the previous job stops a slower, older lookup from overwriting the state
        // after a quick second country pick.
        fillStateJob?.cancel()
        fillStateJob = CoroutineScope(Dispatchers.Main).launch {
            val stateArray = withContext(Dispatchers.IO) {
                // A fixed set of state IDs is excluded. Each ID must parse as a Long, or toLong
                // throws inside the coroutine.
                locationDao.getStateListByCountryId(countId).filter {
                    it.id != "4010" && it.id != "4163" && it.id != "4175" && it.id != "4208"
                }.map {
                    TypeLocationEntity(it.id.toLong(), it.name, it.abbr)
                }
            }
            // 加载下级地区
            if (stateArray.isEmpty()) {
                // 清空下级级数据
                clearState()
                clearCity()
            } else {
                // 选择第一个
                val firstState = stateArray[0]
                // The first state in DAO order is chosen, and its stale city is cleared before the
                // network fetch.
                location.apply {
                    stateId = firstState.id.toString()
                    state = firstState.name
                    stateAbbr = firstState.abbr
                    // 清空子级数据
                    clearCity()
                }
            }
            // This block touches views, so it must run on the main thread.
            withContext(Dispatchers.Main) {
                setUpdateLocationParams(1)
                // With no states, the callback reports the location now with state and city
                // cleared; otherwise autoFillCity reports it later.
                if (stateArray.isEmpty()) {
                    changeCallback?.invoke(location)
                } else {
                    autoFillCity(location.stateId)
                }
            }
        }
    }

    /**
     * A null pair means the state has no cities: the city resets to "0" and an empty name, and the
     * row is hidden. The callback fires in both cases.
     */
    private fun setCityUpdateParams(pair: Pair<String, String>?) {
        if (pair == null) {
            pcCity.visible(false)
            location.apply {
                cityId = "0"
                city = ""
            }
        } else {
            pcCity.visible(true)
            location.apply {
                cityId = pair.first
                city = pair.second
            }
        }
        setUpdateLocationParams(2)
        // 回传选中城市信息
        changeCallback?.invoke(location)
    }

    internal fun autoFillCity(stateId: String) {
        pcCity.visible()
        // The row shows a loading state and stays disabled until the request completes.
        pcCity.setIsLoading(true)
        pcCity.isEnabled = false
        ApiService.api.getCityList(stateId).compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(onSuccess = { cityArray: List<CityEntity> ->
                val pair = if (cityArray.isEmpty()) {
                    null
                } else {
                    // The list is sorted by cityName and the first entry is taken; for example,
                    // ["Zeta", "Alpha"] gives Alpha.
                    cityArray.sortedBy { it.cityName }[0].let { it.cityId to it.cityName }
                }
                setCityUpdateParams(pair)
            }, onError = {
                ToastUtils.textToast(string(R.string.network_failed_title))
            }, onComplete = {
                pcCity.setIsLoading(false)
                pcCity.isEnabled = true
            }))
    }

    /**
     * "0" and empty strings mark "no selection", the same values setCityUpdateParams uses when
     * there are no cities.
     */
    private fun clearState() {
        location.apply {
            stateId = "0"
            state = ""
            stateAbbr = ""
        }
        pcState.gone()
    }

    private fun clearCity() {
        location.apply {
            cityId = "0"
            city = ""
        }
        pcCity.gone()
    }

    /**
     * Each row is shown only when its text is non-empty, so a cleared level stays hidden.
     */
    internal fun setUpdateLocationParams(type: Int) {
        when (type) {
            0 -> {
                // 设置国家
                pcCountry.visible(!location.country.isNullOrEmpty())
                pcCountry.setContent(location.country)
            }

            1 -> {
                // 更新州
                pcState.visible(!location.state.isNullOrEmpty())
                pcState.setContent(location.state)
            }

            2 -> {
                // 更新城市
                pcCity.visible(!location.city.isNullOrEmpty())
                pcCity.setContent(location.city)
            }
        }
    }
}
