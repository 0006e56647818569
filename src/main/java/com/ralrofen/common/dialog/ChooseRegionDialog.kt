/*
 * Shows a bottom-sheet dialog that lets the user pick one country, state or city, as set by
 * chooseType, and passes an edited copy of the starting location to onDone. Countries and states
 * come from the local location database through coroutines on a main-thread scope. Cities come
 * from the network through an Rx subscriber. Each loaded list goes through updateListData, which
 * fills the adapter and rebuilds the letter side bar. A row click writes the picked level into
 * locationEntity, clears the levels below it, then calls onDone and dismisses. dismiss cancels the
 * scope and disposes the request, and show makes a new scope so the dialog can be shown again.
 */
package com.ralrofen.common.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView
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
import com.ralrofen.common.widget.dataLoad.DataLoadingView
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.ScreenUtil
import com.ralrofen.libs.utils.json.JsonUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class ChooseRegionDialog(
    context: Context,
    private val chooseType: Int,// 选择内容CHOOSE_TYPE_XXX
    private val oldLocationEntity: LocationEntity = LocationEntity(),
    private val needAll: Boolean = true,
    private val onDone: (LocationEntity) -> Unit = {},
    private val isFromSearchFilter: Boolean = false,//是否来自首页filter
    private val needLimitCountry: Boolean = false,
    private val emptyCityCallback: (() -> Unit)? = null,
    private val isRegister: Boolean = false
) : Dialog(context, R.style.MoreDialog) {
    companion object {
        /**
         * Values for chooseType. They set the title, which list is loaded and which fields a click
         * writes.
         */
        const val CHOOSE_TYPE_COUNTRY = 0
        const val CHOOSE_TYPE_STATE = 1
        const val CHOOSE_TYPE_CITY = 2
        /**
         * selectedKey value when no row is checked.
         */
        private const val SELECT_KEY_NULL = -1L
        /**
         * Shared id of the "all states" and "all cities" rows. A click on either writes "-2" as
         * the state or city id.
         */
        private const val SELECT_KEY_ALL = -2L
        const val UNCATEGORIZED_TAG = "#"
    }

    private val rvList by bind<RecyclerView>(R.id.rvList)
    private val wsbView by bind<WaveSideBarView>(R.id.wsbView)
    private val loadingView by bind<DataLoadingView>(R.id.loadingView)
    private val tvDone by bind<TextView>(R.id.tvDone)
    private val tvBackLeft by bind<TextView>(R.id.tvBackLeft)
    private val tvBackRight by bind<TextView>(R.id.tvBackRight)
    private val tvBack by bind<TextView>(R.id.tvBack)
    private val title by bind<TextView>(R.id.tvTitle)

    private lateinit var adapter: ListAdapter
    private lateinit var scope: CoroutineScope
    private lateinit var locationDao: LocationDao

    // Id of the row whose check mark is shown. convert compares each item against it, so a change
    // needs notifyItemChanged on the old and new rows.
    private var selectedKey = SELECT_KEY_NULL
    private var dataList = listOf<TypeLocationEntity>()
    private var cityList = listOf<TypeLocationEntity>()// 全部城市列表缓存数据
    private var cityListStateId = ""// 全部城市列表所在州ID
    private val allStatesEntity by lazy {
        TypeLocationEntity(SELECT_KEY_ALL, context.getString(R.string.all_states))
    }
    private val allCityEntity by lazy {
        TypeLocationEntity(SELECT_KEY_ALL, context.getString(R.string.all_cities))
    }
    // Kept so dismiss can dispose a city request that is still running.
    private var httpSubscriber: HttpResultSubscriber<MutableList<CityEntity>>? = null

    // Working copy that row clicks edit and onDone receives. It is built in onCreate, so it must
    // not be read before then.
    private lateinit var locationEntity: LocationEntity

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_choose_region)
        window?.apply {
            setGravity(Gravity.BOTTOM)
            // Height is three quarters of the screen, e.g. 2400 px gives 1800 px.
            attributes.height = ScreenUtil.screenHeight * 3 / 4
            attributes.width = ViewGroup.LayoutParams.MATCH_PARENT
        }
        scope = MainScope()
        locationDao = LocationDatabase.instance.locationDao()
        // Builds the working copy from oldLocationEntity by a JSON round trip. All later edits go
        // to locationEntity.
        locationEntity =
            JsonUtil.fromJson(JsonUtil.toJson(oldLocationEntity), LocationEntity::class.java)

        initView()
    }

    private fun initView() {
        tvDone.gone()
        // At a user font scale of 1.25 or more, the header texts drop to 12 sp so they still fit.
        if (UserManager.instance.userSetFontScale >= 1.25f) {
            tvBack.setTextSize(12f)
            tvBackLeft.setTextSize(12f)
            tvBackRight.setTextSize(12f)
            title.setTextSize(12f)
            tvDone.setTextSize(12f)
        }
        tvBack.click { dismiss() }
        title.text =
            when (chooseType) {
                CHOOSE_TYPE_COUNTRY -> "COUNTRY"
                CHOOSE_TYPE_STATE -> "STATE OR PROVINCE"
                else -> "CITY"
            }
        // Maps a side-bar letter to a list position. "#" jumps to the top. Any other letter jumps
        // to the first row whose name starts with it, ignoring case. Nothing scrolls when no row
        // matches.
        wsbView.setOnTouchLetterChangeListener {
            val position = when (it) {
                UNCATEGORIZED_TAG -> 0
                else -> {
                    // For countries the search starts at index 4, past the pinned rows at the top,
                    // so a letter lands on the alphabetical copy. The index < size check stops the
                    // search at the end of the list.
                    val offset = if (chooseType == CHOOSE_TYPE_COUNTRY) 4 else 0// 国家列表跳过头部的置顶国家
                    (offset until adapter.data.size + offset).firstOrNull { index ->
                        index < adapter.data.size && adapter.data[index].name.first()
                            .toString()
                            .equals(it, true)
                    } ?: -1
                }
            }
            if (position != -1) rvList.scrollToPosition(position)
        }
        rvList.layoutManager = LinearLayoutManager(context)
        adapter = ListAdapter().apply {
            setOnItemClickListener { adapter, _, position ->
                if (dataList.size <= position) return@setOnItemClickListener
                val id = dataList[position].id
                val name = dataList[position].name
                val abbr = dataList[position].abbr
                val abbrCode = dataList[position].abbrCode
                // 更新item
                val oldIndex = dataList.indexOfFirst { it.id == selectedKey }
                if (oldIndex > -1) adapter.notifyItemChanged(oldIndex)
                selectedKey = id
                adapter.notifyItemChanged(position)

                when (chooseType) {
                    // Picking a country resets state and city, because they belong to the old
                    // country.
                    CHOOSE_TYPE_COUNTRY -> {
                        locationEntity.countryId = id.toString()
                        locationEntity.country = name
                        locationEntity.countAbbr = abbr
                        locationEntity.countCode = abbrCode
                        locationEntity.stateId = ""
                        locationEntity.state = ""
                        locationEntity.cityId = ""
                        locationEntity.city = ""
                    }
                    CHOOSE_TYPE_STATE -> {
                        locationEntity.stateId = id.toString()
                        locationEntity.state = name
                        locationEntity.stateAbbr = abbr
                        locationEntity.cityId = ""
                        locationEntity.city = ""
                    }
                    CHOOSE_TYPE_CITY -> {
                        val userEntity = UserManager.instance.user
                        // A user without gold status who opens this from the search filter is sent
                        // to the upgrade page. The city fields stay unchanged, yet onDone below
                        // still receives the entity and the dialog closes.
                        if (userEntity?.isGold != true && isFromSearchFilter) {// 非会员在筛选中选城市时跳转升级
                            goUpgrade("PAYMENT_BANNER_INDEX_FILTER", from = "Filter_City")
                        } else {
                            locationEntity.cityId = id.toString()
                            locationEntity.city = name
                        }
                    }
                    else -> {}
                }
                onDone.invoke(locationEntity)
                dismiss()
            }
        }
        rvList.adapter = adapter

        // Treats "0", and the four state ids the state list leaves out, as no value. A city is
        // kept only while a state name and id are both present, so each loader below sees empty
        // strings instead.
        if(locationEntity.countryId == "0")locationEntity.countryId = ""
        when(locationEntity.stateId){
            "0", "4010", "4163", "4175", "4208" -> {
                locationEntity.stateId = ""
                locationEntity.state = ""
            }
        }
        if(locationEntity.cityId == "0")locationEntity.cityId = ""
        if(locationEntity.state.isEmpty() || locationEntity.stateId.isEmpty())locationEntity.cityId = ""

        when (chooseType) {
            CHOOSE_TYPE_COUNTRY -> getCountryList()
            CHOOSE_TYPE_STATE -> {
                getStateList()
            }
            CHOOSE_TYPE_CITY -> {
                getCityList()
            }
        }
    }

    /**
     * 州列表
     */
    private fun getStateList() {
        // With no country there is nothing to query, so the list stays empty.
        if (locationEntity.countryId.isEmpty()) return
        scope.launch {
            // Rows come from the database, minus the four excluded ids, sorted by name and mapped
            // to list entries.
            val list = locationDao.getStateListByCountryId(locationEntity.countryId)
                .filter { it.id != "4010" && it.id != "4163" && it.id != "4175" && it.id != "4208" }
                .sortedBy { it.name }
                .map { TypeLocationEntity(it.id.toLong(), it.name, it.abbr) }
            dataList = list
            dataListAddAllType(CHOOSE_TYPE_STATE)
            if (dataList.isNotEmpty()) {
                // With no saved state, the "all states" row (id -2) is the checked one.
                selectedKey =
                    if (locationEntity.stateId.isNotEmpty()) locationEntity.stateId.toLong() else SELECT_KEY_ALL
                updateListData(dataList)
                val oldIndex = dataList.indexOfFirst { it.id == selectedKey }
                rvList.scrollToPosition(oldIndex)
            }
        }
    }

    /**
     * 国家列表
     */
    private fun getCountryList() {
        scope.launch {
            val list = if(!needLimitCountry) {
                 locationDao.getCountryList().map { TypeLocationEntity(it.id.toLong(), it.name, it.abbr, it.code) }
            } else {
                 val countries = string(R.string.limit_country).split(",")
                 // The allowed country names come from a comma-separated string resource. The
                 // second sort is stable, so the final order is id descending, with names breaking
                 // ties.
                 locationDao.getCountryLimitList(countries).sortedBy { it.name }.sortedByDescending { it.id }
                     .map { TypeLocationEntity(it.id.toLong(), it.name, it.abbr, it.code) }
            }
            dataList = list
            // 置顶国家
            val domestic = dataList.filter { it.id == 237L || it.id == 42L || it.id == 236L || it.id == 14L }
            val (tab, _) = dataList.partition { it in domestic }
            dataList = tab + dataList.sortedBy { it.name }
            // Without a saved country, selectedKey stays at its current value and no row is
            // scrolled to.
            if (locationEntity.countryId.isNotEmpty()) selectedKey =
                locationEntity.countryId.toLong()
            updateListData(dataList)
            val oldIndex = dataList.indexOfFirst { it.id == selectedKey }
            if (oldIndex >= 0) rvList.scrollToPosition(oldIndex)
        }
    }

    /**
     * 城市列表
     */
    private fun getCityList() {
        // A city list needs a state id. Without one the dialog shows an empty list.
        if (locationEntity.stateId.isEmpty()) return
        selectedKey =
            if (locationEntity.cityId.isNotEmpty()) locationEntity.cityId.toLong() else SELECT_KEY_ALL
        // 缓存的数据，直接显示
        if (locationEntity.stateId == cityListStateId && cityList.isNotEmpty()) {
            dataList = cityList
            dataListAddAllType(CHOOSE_TYPE_STATE)
            updateListData(dataList)
            val oldIndex = dataList.indexOfFirst { it.id == selectedKey }
            rvList.scrollToPosition(oldIndex)
        } else {// 否则清空原数据，重新拉取
            adapter.setList(listOf())
            requestCityList(locationEntity.stateId)
        }
    }

    private fun requestCityList(stateId: String) {
        // The "all states" id "-2" has no cities to fetch.
        if (stateId == allStatesEntity.id.toString()) return
        loadingView.showLoading()
        httpSubscriber = HttpResultSubscriber<MutableList<CityEntity>>(onSuccess = {
            if (chooseType == CHOOSE_TYPE_CITY && stateId == locationEntity.stateId) {// 防意外
                cityListStateId = stateId// 刷新stateId
                cityList = it.sortedBy { city -> city.cityName }
                    .map { city -> TypeLocationEntity(city.cityId.toLong(), city.cityName) }
                dataList = cityList
                dataListAddAllType(CHOOSE_TYPE_CITY)
                updateListData(dataList)// adapter赋新值，wsb更新
                rvList.visible()
                val oldIndex = dataList.indexOfFirst { it.id == selectedKey }
                rvList.scrollToPosition(oldIndex)
                loadingView.showContentView()
                // An empty city list is reported through emptyCityCallback.
                if (cityList.isEmpty()) {
                    emptyCityCallback?.invoke()
                }
            }
        }, onError = {
            ToastUtils.textToast(string(R.string.network_failed_title))
            loadingView.showErrorView()
            loadingView.setErrorClickListener {
                // Retry repeats the request for the same state id.
                requestCityList(stateId)
            }
        }, onComplete = {})
        // The request runs on the I/O thread and delivers its result on the main thread, so the
        // success block can touch views.
        ApiService.api.getCityList(stateId)
            .compose(RxUtil.ioMain())
            .subscribe(httpSubscriber!!)
    }

    // Fills the adapter and rebuilds the side bar from the distinct first letters of the names.
    // For example, Chile, Canada and Brazil give B and C. A country list also gets "#", which
    // sorts before letters, giving #, B, C. The side bar is hidden when the list is empty.
    private fun updateListData(dataList: List<TypeLocationEntity>) {
        adapter.setList(dataList)
        wsbView.visible(dataList.isNotEmpty())
        wsbView.requestLayout()

        val letters = dataList.map { it.name.first().toString() }.toMutableSet().toMutableList()
        if (chooseType == CHOOSE_TYPE_COUNTRY) letters.add(0, UNCATEGORIZED_TAG)
        letters.sort()
        wsbView.setLetters(letters)
    }

    /**
     * “全部州” “全部城市”
     */
    private fun dataListAddAllType(dataType: Int) {
        // Adds nothing when the caller asked for no "all" row, or for the country type.
        if (!needAll) return
        val allTypeEntity = when (dataType) {
            CHOOSE_TYPE_STATE -> allStatesEntity
            CHOOSE_TYPE_CITY -> allCityEntity
            else -> return
        }
        // Puts the "all" row first, but only into a non-empty list that does not already contain
        // it.
        if (dataList.isNotEmpty() && !dataList.contains(allTypeEntity)) {
            dataList = dataList.toMutableList().also { it.add(0, allTypeEntity) }
        }
    }

    private inner class ListAdapter : BaseQuickAdapter<TypeLocationEntity, BaseViewHolder>(
        R.layout.item_choose_location_dialog_list
    ) {
        override fun convert(holder: BaseViewHolder, item: TypeLocationEntity) {
            // In the register flow, row text is fixed at 14 dp.
            if(isRegister){// 注册流程字号统一为14dp
                holder.getView<TextView>(R.id.tvContent).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
            }
            holder.setText(R.id.tvContent, item.name)
            // The check icon shows on the single row whose id equals selectedKey.
            holder.setVisible(R.id.ivCheck, selectedKey == item.id)
        }
    }

    override fun dismiss() {
        // Stops any database load or city request, so no late result reaches the views after the
        // dialog closes.
        scope.cancel()
        httpSubscriber?.dispose()
        super.dismiss()
    }

    override fun show() {
        super.show()
        // super.show runs onCreate on the first show, which creates the scope. After a dismiss the
        // scope is cancelled, so a fresh one is made here.
        if (!::scope.isInitialized || !scope.isActive) scope = MainScope()
    }
}
