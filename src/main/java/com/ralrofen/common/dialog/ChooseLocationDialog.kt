/*
 * A bottom-anchored dialog lets the user pick a country, then a state, then a city. It edits a
 * copy of the passed location and hands that copy to onDone when the Done text is tapped. The
 * three header rows share one RecyclerView. Clicking a row loads that level into dataList, sets
 * chooseType through switchView and marks selectedKey. Tapping an item writes it into
 * locationEntity, clears the lower levels and opens the next row by calling that row's click
 * handler. Countries and states come from LocationDao inside coroutines on a MainScope, while
 * cities are requested through ApiService and cached for the state they belong to.
 */
package com.ralrofen.common.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.R
import com.ralrofen.common.data.config.TypeLocationEntity
import com.ralrofen.common.data.entity.CityEntity
import com.ralrofen.common.data.entity.LocationEntity
import com.ralrofen.common.db.LocationDao
import com.ralrofen.common.db.LocationDatabase
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.goUpgrade
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.widget.WaveSideBarView
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.Flog
import com.ralrofen.libs.utils.ScreenUtil
import com.ralrofen.libs.utils.json.JsonUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * cityNeedGold puts a gold gate on the city row, showAllStatesAndAllCities prepends "all states"
 * and "all cities" entries, and needLimitCountry restricts countries to the comma-separated names
 * in R.string.limit_country.
 */
class ChooseLocationDialog(
    context: Context,
    private val oldLocationEntity: LocationEntity = LocationEntity(),
    private val onDone: (LocationEntity) -> Unit = {},
    private val cityNeedGold: Boolean = false,
    private val showAllStatesAndAllCities: Boolean = false,
    private val needLimitCountry: Boolean = false,
) : Dialog(context, R.style.MoreDialog) {

    companion object {
        /**
         * SELECT_KEY_NULL means no row is checked. SELECT_KEY_ALL is the id of the synthetic "all"
         * rows, so a chosen "all states" shows up as stateId "-2".
         */
        private const val SELECT_KEY_NULL = -1L
        private const val SELECT_KEY_ALL = -2L
        const val UNCATEGORIZED_TAG: String = "#"
        /**
         * These are the values of chooseType. NULL means no list is open and the RecyclerView is
         * hidden.
         */
        private const val CHOOSE_TYPE_NULL = -1
        private const val CHOOSE_TYPE_COUNTRY = 0
        private const val CHOOSE_TYPE_STATE = 1
        private const val CHOOSE_TYPE_CITY = 2
    }

    // Created in onCreate, cancelled in dismiss, and recreated in show if it was cancelled.
    private lateinit var scope: CoroutineScope

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_choose_location)
        window?.run {
            setGravity(Gravity.BOTTOM)
            // The dialog takes three quarters of the screen height, for example 1500 px on a 2000
            // px screen.
            attributes.height = ScreenUtil.screenHeight * 3 / 4
            attributes.width = ViewGroup.LayoutParams.MATCH_PARENT
        }
        scope = MainScope()
        locationDao = LocationDatabase.getInstance().locationDao()
        // The JSON round trip builds a separate object, so edits made while browsing leave
        // oldLocationEntity untouched unless onDone passes the copy on.
        locationEntity = JsonUtil.fromJson(JsonUtil.toJson(oldLocationEntity), LocationEntity::class.java)
        initView()
    }

    override fun dismiss() {
        // Cancelling first stops pending DAO coroutines from writing into views after the dialog
        // is gone.
        scope.cancel()
        super.dismiss()
    }

    // Lazy gives one instance per dialog, which dataListAddAllType's contains check relies on to
    // avoid adding it twice. Its id is SELECT_KEY_ALL.
    private val allStatesEntity by lazy { TypeLocationEntity(SELECT_KEY_ALL, context.getString(R.string.all_states)) }
    private val allCityEntity by lazy { TypeLocationEntity(SELECT_KEY_ALL, context.getString(R.string.all_cities)) }

    private val tvBack by bind<TextView>(R.id.tvBack)
    private val tvDone by bind<TextView>(R.id.tvDone)
    private val tvTitle by bind<TextView>(R.id.tvTitle)

    private val clCountry by bind<ConstraintLayout>(R.id.clCountry)
    private val tvCountryContent by bind<TextView>(R.id.tvCountryContent)
    internal val clState by bind<ConstraintLayout>(R.id.clState)
    internal val tvStateContent by bind<TextView>(R.id.tvStateContent)
    internal val clCity by bind<ConstraintLayout>(R.id.clCity)
    private val tvCityContent by bind<TextView>(R.id.tvCityContent)
    private val ivCityGold by bind<ImageView>(R.id.ivCityGold)
    private val pbCity by bind<ProgressBar>(R.id.pbCity)

    internal val rvList by bind<RecyclerView>(R.id.rvList)
    internal val wsbView by bind<WaveSideBarView>(R.id.wsbView)

    private lateinit var locationEntity: LocationEntity
    // What the adapter shows. Item clicks index into this list by position, so it must match the
    // adapter content.
    internal var dataList = listOf<TypeLocationEntity>()
    // Only the state row handler fills this list. switchView(CHOOSE_TYPE_NULL) reads it to decide
    // whether the state row stays visible.
    internal var stateList = listOf<TypeLocationEntity>()
    // Cities of the state named by cityListStateId. Reopening the city row for that same state
    // reuses them without a new request.
    private var cityList = listOf<TypeLocationEntity>()
    private lateinit var locationDao: LocationDao
    // Id of the checked row, which convert compares against each item. Any change needs
    // notifyDataSetChanged to redraw the marks.
    internal var selectedKey: Long = SELECT_KEY_NULL
    private var cityListStateId = ""
    private var chooseType = CHOOSE_TYPE_NULL

    private fun initView() {
        ivCityGold.visible(cityNeedGold)
        tvDone.text = string(com.ralrofen.libs.R.string.label_save)
        tvTitle.text = string(R.string.label_location).uppercase()

        // Runs after initView has returned and the row handlers are registered, so the
        // performClick calls below reach them. It first treats id "0" and the listed state ids as
        // unset.
        scope.launch {

            if (locationEntity.countryId == "0") {
                locationEntity.countryId = ""
            }
            if (locationEntity.stateId == "0"
                || locationEntity.stateId == "4010"
                || locationEntity.stateId == "4163"
                || locationEntity.stateId == "4175"
                || locationEntity.stateId == "4208"
            ) {
                locationEntity.stateId = ""
                locationEntity.state = ""
            }
            // A city is only kept when both the state name and id survive. For example, stateId
            // "4010" clears the state above and therefore the city here too.
            if (locationEntity.cityId == "0"
                || locationEntity.state.isEmpty()
                || locationEntity.stateId.isEmpty()
            ) {
                locationEntity.cityId = ""
            }

            when {
                // With no country known, the state and city rows are hidden and the country list
                // is opened.
                locationEntity.country.isEmpty() && locationEntity.countryId.isEmpty() -> {
                    dataList = if (needLimitCountry) {
                        // The second sort is stable, so the order is by id descending, with the
                        // name only ordering equal ids.
                        locationDao.getCountryLimitList(string(R.string.limit_country).split(","))
                            .sortedBy { it.name }
                            .sortedByDescending { it.id }.map { TypeLocationEntity(it.id.toLong(), it.name, it.abbr, it.code) }
                    } else {//all countries
                        locationDao.getCountryList().map { TypeLocationEntity(it.id.toLong(), it.name, it.abbr, it.code) }
                    }
                    clState.gone()
                    clCity.gone()
                    updateListData(dataList)
                    wsbView.gone()
                    // Every branch of this when ends by opening the country list.
                    clCountry.performClick()
                }

                else -> {
                    var country = locationEntity.country
                    if (country.isEmpty()) {
                        country = locationDao.getCountryById(this@ChooseLocationDialog.locationEntity.countryId)?.name
                            ?: ""
                    }
                    tvCountryContent.text = country

                    if (this@ChooseLocationDialog.locationEntity.state.isEmpty() &&
                        this@ChooseLocationDialog.locationEntity.stateId.isEmpty()
                    ) {

                        // When only the country name is stored, its id is looked up by name,
                        // falling back to an empty string.
                        val countryId: String =
                            this@ChooseLocationDialog.locationEntity.countryId.ifEmpty {
                                locationDao.getCountryByName(this@ChooseLocationDialog.locationEntity.country)?.id
                                    ?: ""
                            }

                        dataList = locationDao.getStateListByCountryId(countryId)
                            .filterNot {
                                it.id == "4010"
                                        || it.id == "4163"
                                        || it.id == "4175"
                                        || it.id == "4208"
                            }.map { TypeLocationEntity(it.id.toLong(), it.name, it.abbr) }

                        // A country without states hides the state row. With
                        // showAllStatesAndAllCities set, the label reads "all states" instead of
                        // staying blank.
                        if (dataList.isEmpty()) {
                            clState.gone()
                            if (showAllStatesAndAllCities) {
                                tvStateContent.text = string(R.string.all_states)
                            }
                        }

                        // dataListAddAllType adds nothing to an empty list, so the inner empty
                        // check still applies after the call.
                        if (showAllStatesAndAllCities) {
                            dataListAddAllType(CHOOSE_TYPE_STATE)
                            if (dataList.isEmpty()) {
                                tvStateContent.text = string(R.string.all_states)
                                clState.gone()
                            }
                        }
                        clCity.gone()
                        updateListData(dataList)
                        wsbView.gone()
                        clCountry.performClick()
                    } else {
                        // The state name falls back to a lookup by stateId.
                        var state = this@ChooseLocationDialog.locationEntity.state
                        if (state.isEmpty()) {
                            state = locationDao.getStateById(this@ChooseLocationDialog.locationEntity.stateId)?.name
                                ?: ""
                        }
                        tvStateContent.text = state
                        // Without a stored city, the city row either reads "all cities" or is
                        // hidden.
                        if (this@ChooseLocationDialog.locationEntity.city.isNotEmpty()) {
                            tvCityContent.text = this@ChooseLocationDialog.locationEntity.city
                        } else {
                            if (showAllStatesAndAllCities) {
                                tvCityContent.text = string(R.string.all_cities)
                            } else {
                                clCity.gone()
                            }
                        }
                        updateListData(dataList)
                        wsbView.gone()
                        clCountry.performClick()
                    }

                }
            }

        }

        val manager = LinearLayoutManager(context)
        rvList.layoutManager = manager
        // A letter jumps to the first item whose name starts with it, ignoring case, and "#" jumps
        // to the top. For example, "b" on [Austria, Belgium] gives 1. Nothing happens when no name
        // matches or the target is already on screen.
        wsbView.setOnTouchLetterChangeListener {
            // the uncategorized tag jumps to the top of the list
            val int = if (it != UNCATEGORIZED_TAG) adapter.data.indexOfFirst { data ->
                data.name.first().toString().equals(it, true)
            } else 0
            val firstPosition = manager.findFirstVisibleItemPosition()
            val lastPosition = manager.findLastVisibleItemPosition()
            when {
                int == -1 -> {

                }

                firstPosition <= int && int <= lastPosition -> {

                }

                else -> rvList.scrollToPosition(int)
            }

        }

        adapter = ListAdapter()
        adapter.setOnItemClickListener { selfAdapter, _, position ->
            if (dataList.size <= position) return@setOnItemClickListener
            val id = dataList[position].id
            val name = dataList[position].name
            val abbr = dataList[position].abbr
            val abbrCode = dataList[position].abbrCode
            // Tapping the checked item again calls the open level's row handler, which hides the
            // list because chooseType already equals that level.
            if (id == selectedKey) {
                when (chooseType) {
                    CHOOSE_TYPE_COUNTRY -> clCountry.callOnClick()
                    CHOOSE_TYPE_STATE -> clState.callOnClick()
                    CHOOSE_TYPE_CITY -> clCity.callOnClick()
                }
                return@setOnItemClickListener
            }

            if (dataList.indexOfFirst { it.id == selectedKey } > -1) {
                selfAdapter.notifyDataSetChanged()
            }
            // The new key takes effect in the following refresh, which moves the check mark.
            selectedKey = id
            selfAdapter.notifyDataSetChanged()

            when (chooseType) {
                // A new country clears state and city in both the entity and the labels, then
                // opens the state list.
                CHOOSE_TYPE_COUNTRY -> {
                    locationEntity.countryId = id.toString()
                    locationEntity.country = name
                    locationEntity.countAbbr = abbr
                    locationEntity.countCode = abbrCode
                    locationEntity.stateId = ""
                    locationEntity.state = ""
                    locationEntity.cityId = ""
                    locationEntity.city = ""
                    tvCountryContent.text = name
                    tvStateContent.text = ""
                    tvCityContent.text = ""
                    clState.callOnClick()
                }

                // A new state clears the city. When cities need gold and the user lacks it,
                // calling the state row again hides the list instead of opening cities.
                CHOOSE_TYPE_STATE -> {
                    locationEntity.stateId = id.toString()
                    locationEntity.state = name
                    locationEntity.stateAbbr=abbr
                    locationEntity.cityId = ""
                    locationEntity.city = ""

                    tvStateContent.text = name
                    tvCityContent.text = ""
                    when {
                        cityNeedGold && !UserManager.getInstance().user!!.isGold -> {
                            clState.callOnClick()
                        }
                        else -> clCity.callOnClick()
                    }
                }

                // Picking a city completes the chain and closes the list.
                CHOOSE_TYPE_CITY -> {
                    locationEntity.cityId = id.toString()
                    locationEntity.city = name
                    tvCityContent.text = name
                    switchView(CHOOSE_TYPE_NULL)
                }
            }
        }
        rvList.adapter = adapter

        // The country row toggles: a second click while the country list is open closes it.
        clCountry.click {
            if (chooseType == CHOOSE_TYPE_COUNTRY) {
                switchView(CHOOSE_TYPE_NULL)
                return@click
            }
            switchView(CHOOSE_TYPE_COUNTRY)
            scope.launch {
                // load the countries and mark the current one
                dataList = if (needLimitCountry) {
                    locationDao.getCountryLimitList(string(R.string.limit_country).split(","))
                        .sortedBy { it.name }
                        .sortedByDescending { it.id }.map { TypeLocationEntity(it.id.toLong(), it.name, it.abbr, it.code) }
                } else {
                    locationDao.getCountryList().map { TypeLocationEntity(it.id.toLong(), it.name, it.abbr, it.code) }
                }
                // The stored countryId string is parsed to match TypeLocationEntity ids. An empty
                // id leaves nothing checked.
                selectedKey = if (locationEntity.countryId.isNotEmpty()) {
                    locationEntity.countryId.toLong()
                } else SELECT_KEY_NULL
                updateListData(dataList)
                rvList.scrollToPosition(dataList.indexOfFirst { it.id == selectedKey })
            }
        }

        clState.click {
            // Nothing happens until a country is chosen.
            if (locationEntity.countryId.isEmpty()) return@click
            if (chooseType == CHOOSE_TYPE_STATE) {
                switchView(CHOOSE_TYPE_NULL)
                return@click
            }
            switchView(CHOOSE_TYPE_STATE)
            scope.launch {
                // load the states of the chosen country and mark the current one
                stateList = locationDao.getStateListByCountryId(locationEntity.countryId)
                    .filterNot {
                        it.id == "4010"
                                || it.id == "4163"
                                || it.id == "4175"
                                || it.id == "4208"
                    }
                    .map { TypeLocationEntity(it.id.toLong(), it.name, it.abbr) }
                // With showAllStatesAndAllCities set, the "all states" entry goes first. Choosing
                // it stores stateId "-2", which makes switchView and getCityList hide the city
                // row.
                dataList = stateList
                if (showAllStatesAndAllCities) {
                    dataListAddAllType(CHOOSE_TYPE_STATE)
                }
                selectedKey = if (locationEntity.stateId.isNotEmpty()) {
                    locationEntity.stateId.toLong()
                } else SELECT_KEY_NULL
                updateListData(dataList)
                rvList.scrollToPosition(dataList.indexOfFirst { it.id == selectedKey })
            }
        }

        clCity.click {
            //加载中不轻易打开
            if (cityNeedGold && !UserManager.getInstance().user!!.isGold) {
                // Without gold, the click opens the upgrade flow and never shows cities.
                showGoldDialog()
            } else {
                // Ignored while no state is chosen or while a city request is still running.
                if (locationEntity.stateId.isEmpty() || pbCity.visibility == View.VISIBLE) return@click
                // Opens the city list when it is not open or nothing is cached. Otherwise it
                // closes the list.
                if (cityList.isEmpty() || chooseType != CHOOSE_TYPE_CITY) {
                    switchView(CHOOSE_TYPE_CITY)
                    selectedKey = if (locationEntity.cityId.isNotEmpty()) {
                        locationEntity.cityId.toLong()
                    } else SELECT_KEY_NULL

                    // The cache is reused only when it belongs to the current state.
                    if (locationEntity.stateId == cityListStateId && cityList.isNotEmpty()) {
                        dataList = cityList
                        if (showAllStatesAndAllCities) {
                            dataListAddAllType(CHOOSE_TYPE_CITY)
                        }
                        updateListData(dataList)
                        // The index of the checked city, or -1 when none matches.
                        val scrollToIndex: Int? = dataList.find { it.id == selectedKey }?.let { dataList.indexOf(it) }
                        rvList.scrollToPosition(scrollToIndex ?: -1)
                    } else {
                        // The label and list are blanked so stale cities do not show while the
                        // request runs.
                        tvCityContent.text = ""
                        adapter.setList(emptyList())
                        getCityList(locationEntity.stateId)
                    }
                } else {
                    switchView(CHOOSE_TYPE_NULL)
                }
            }
        }

        tvBack.click { dismiss() }
        tvDone.isAllCaps = true
        tvDone.click {
            // onDone receives the edited copy, not oldLocationEntity.
            this.dismiss()
            onDone.invoke(locationEntity)
        }
    }

    private fun showGoldDialog() {
        goUpgrade("PAYMENT_BANNER_INDEX_FILTER",

            from = "Filter_City"
        )
    }

    // Loads the cities of one state and shows them only if the city list is still open for that
    // same state.
    private fun getCityList(stateId: String) {
        // A visible progress bar marks a request in flight, so only one runs at a time.
        if (pbCity.visibility == View.VISIBLE) return

        // "all states" (id -2) has no cities, so the row is hidden and no request is made.
        if (stateId == allStatesEntity.id.toString()) {
            clCity.gone()
            return
        }

        // From here the progress bar stays visible until the subscriber's last callback hides it.
        pbCity.visible()
        ApiService.getApi()
            .getCityList(stateId)
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber<MutableList<CityEntity>>(null, {

                // A result arriving after the user switched level or state is dropped and not
                // cached.
                if (chooseType == CHOOSE_TYPE_CITY) {
                    if (stateId == locationEntity.stateId) {
                        cityListStateId = stateId
                        // Sorting happens in place on the response before it is mapped to
                        // TypeLocationEntity, with city ids parsed to Long.
                        it.sortBy { city -> city.cityName }
                        cityList =
                            it.map { cityEntity -> TypeLocationEntity(cityEntity.cityId.toLong(), cityEntity.cityName) }
                        // A state with no cities hides the city row.
                        if (cityList.isEmpty()) {
                            clCity.gone()
                        }

                        dataList = cityList
                        if (showAllStatesAndAllCities) {
                            dataListAddAllType(CHOOSE_TYPE_CITY)
                        }
                        updateListData(dataList)
                        rvList.visible()
                        val scrollToIndex: Int =
                            dataList.find { data -> data.id == selectedKey }?.let { scrollToItem -> dataList.indexOf(scrollToItem) }
                                ?: -1
                        rvList.scrollToPosition(scrollToIndex)
                        // The label shows the checked city's name, or null when none is checked.
                        tvCityContent.text = dataList.find { data -> data.id == selectedKey }?.name
                    }
                }

            }, {
                // A failed request only shows a toast, leaving the list empty.
                ToastUtils.textToast(string(R.string.network_failed_title))
            }, {
                // This callback hides the progress bar, and the bar being gone is what the guards
                // in the city row and above check before starting.
                pbCity.gone()
            }))
    }

    // Sets which level the list shows and which header rows are visible for that level, then
    // records it in chooseType.
    private fun switchView(type: Int) {
        // Asking for the level already open first resets to NULL, then applies the level again.
        if (type == chooseType && type != CHOOSE_TYPE_NULL) {
            switchView(CHOOSE_TYPE_NULL)
        }
        when (type) {
            CHOOSE_TYPE_COUNTRY -> {
                clState.gone()
                clCity.gone()
                rvList.visible()
                pbCity.gone()
            }

            CHOOSE_TYPE_STATE -> {
                clState.visible()
                clCity.gone()
                rvList.visible()
                pbCity.gone()
            }

            CHOOSE_TYPE_CITY -> {
                clState.visible()
                clCity.visible(when {
                    // The city row is hidden for the "all states" choice and for stateId "-1".
                    // Otherwise it shows whenever a state is set.
                    showAllStatesAndAllCities && locationEntity.stateId == allStatesEntity.id.toString() -> false
                    locationEntity.stateId.isNotEmpty() -> locationEntity.stateId != "-1"
                    else -> false
                })
                rvList.visible()
            }

            CHOOSE_TYPE_NULL -> {
                // With no list open, the state row shows only once states have been loaded. The
                // city row additionally needs cached cities.
                clState.visible(stateList.isNotEmpty())
                clCity.visible(when {
                    showAllStatesAndAllCities && locationEntity.stateId == allStatesEntity.id.toString() -> false
                    locationEntity.stateId.isNotEmpty() -> locationEntity.stateId != "-1" && cityList.isNotEmpty()
                    else -> false
                })
                rvList.gone()
                pbCity.gone()
            }
        }
        // The letter bar follows the list's visibility.
        wsbView.visible(rvList.visibility == View.VISIBLE)

        // chooseType is assigned last, so the recursive reset above is overwritten by the
        // requested type.
        chooseType = type
    }

    private lateinit var adapter: ListAdapter

    // Shows one name per row with a check on the item whose id equals selectedKey.
    private inner class ListAdapter : BaseQuickAdapter<TypeLocationEntity, BaseViewHolder>(R.layout.item_choose_location_dialog_list, null) {
        override fun convert(holder: BaseViewHolder, item: TypeLocationEntity) {
            holder.setText(R.id.tvContent, item.name)
            holder.setVisible(R.id.ivCheck, selectedKey == item.id)
        }
    }

    override fun show() {
        super.show()
        // A dialog dismissed earlier gets a fresh scope so its row handlers can launch again.
        // onCreate, and with it the startup coroutine, does not run again.
        if (!::scope.isInitialized || !scope.isActive) {
            scope = MainScope()
        }
        Flog.e("lifeCycle dialog", "show==" + this.javaClass.name)
    }

    // Replaces the adapter content and rebuilds the letter bar from the first character of each
    // name.
    internal fun updateListData(dataList: List<TypeLocationEntity>) {
        adapter.setList(dataList)
        wsbView.visible(dataList.isNotEmpty())
        wsbView.requestLayout()

        // The set removes duplicates. For example, [Brazil, Bolivia, Chile] gives [B, C], and in
        // the country list "#" is added and sorts first, giving [#, B, C].
        val letters = dataList
            .map { it.name.first().toString() }
            .toMutableSet()
            .toMutableList()
        // chooseType is already set here, because each row handler calls switchView before
        // launching its load.
        if (chooseType == CHOOSE_TYPE_COUNTRY) {
            letters.add(0, UNCATEGORIZED_TAG)
        }
        letters.sort()
        wsbView.setLetters(letters)
    }

    // Prepends the matching "all" entry once, only to a non-empty dataList. Countries get no such
    // entry.
    internal fun dataListAddAllType(type: Int) {
        val item = when (type) {
            CHOOSE_TYPE_STATE -> allStatesEntity
            CHOOSE_TYPE_CITY -> allCityEntity
            //国家不需要添加全部选项
            CHOOSE_TYPE_COUNTRY -> return
            else -> return
        }
        // 数据不为空的时候加上
        if (dataList.isNotEmpty() && !dataList.contains(item)) {
            // dataList is a read-only list, so a mutable copy is built and reassigned.
            val listTemp = dataList.toMutableList()
            listTemp.add(0, item)
            dataList = listTemp
        }
    }

}
