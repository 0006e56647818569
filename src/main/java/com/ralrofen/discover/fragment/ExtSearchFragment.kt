/*
 * Runs an extended user search whose requests go through DiscoverApiService.extSearch instead of
 * the base fragment's createRequest stream. httpRequest settles the location on the first page,
 * then hands off to extHttpRequest. extHttpRequest stores pageNum, builds parameters from the
 * shared SearchFilterManager filter via createRequestMap, and merges the returned list with a
 * marker entry and the response's extends before calling onSuccess.
 */
package com.ralrofen.discover.fragment

import com.ralrofen.common.R
import com.ralrofen.common.data.BrowseLocationType
import com.ralrofen.common.data.SearchFilterManager
import com.ralrofen.common.data.entity.ListUserEntity
import com.ralrofen.common.manager.CustomLocationManager
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.result.HttpResult
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.discover.net.DiscoverApiService
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.boolean
import io.reactivex.Flowable

class ExtSearchFragment : BigSearchFragment() {

    // Marker items inserted before the extended results
    private val extLittle = ListUserEntity()
    private val extEmpty = ListUserEntity()

    /**
     * The same two marker instances are reused for every page, which lets the dataList.contains
     * checks below detect a marker already shown.
     */
    init {
        extLittle.userId = "-15"
        extEmpty.userId = "-14"
    }

    /**
     * Returns an empty stream; every real request is issued by extHttpRequest.
     */
    override fun createRequest(): Flowable<HttpResult<List<ListUserEntity>>> {
        return Flowable.empty()
    }

    override fun httpRequest(pageNum: Int) {
        val searchFilterEntity = SearchFilterManager.getInstance().searchFilterEntity
        // Only a first-page load with CURRENT_LOCATION does location work; later pages reuse
        // whatever coordinates the filter already holds.
        if (pageNum == START_PAGE_NUM && searchFilterEntity.locationType == BrowseLocationType.CURRENT_LOCATION) {
            val locationManager = CustomLocationManager(activity as BaseActivity)

            // Without location access the filter falls back to REGION, taking country, state and
            // city from the logged-in user only when no countryId is set. It is written back so
            // createRequestMap and later pages see REGION.
            if (!locationManager.canLocation()) {
                searchFilterEntity.locationType = BrowseLocationType.REGION;
                if (searchFilterEntity.countryId.isEmpty()) {
                    UserManager.getInstance().user?.let {
                        searchFilterEntity.countryId = it.location.countryId
                        searchFilterEntity.stateId = it.location.stateId
                        searchFilterEntity.cityId = it.location.cityId
                    }
                }
                SearchFilterManager.getInstance().searchFilterEntity = searchFilterEntity
                extHttpRequest(pageNum)
                return
            }

            // A latitude of 0.0 counts as not yet located; the request still fires when no fix
            // arrives, with the coordinates left at 0.0.
            if (searchFilterEntity.locationType == BrowseLocationType.CURRENT_LOCATION && searchFilterEntity.latitude == 0.0) {
                locationManager.updateLocation({
                    if (it != null) {
                        searchFilterEntity.latitude = it.lat
                        searchFilterEntity.longitude = it.lon
                        SearchFilterManager.getInstance().searchFilterEntity = searchFilterEntity
                    }
                    extHttpRequest(pageNum)
                })
            } else {
                extHttpRequest(pageNum)
            }
        } else {
            extHttpRequest(pageNum)
        }
    }

    private fun createRequestMap(): MutableMap<String, Any> {
        // Works on a copy, so blanking fields for the request leaves the shared filter untouched.
        val entity = SearchFilterManager.getInstance().searchFilterEntity.copy()
        // ANYWHERE drops both region and coordinates, CURRENT_LOCATION drops only the region, and
        // REGION drops only the coordinates.
        if (entity.locationType == BrowseLocationType.ANYWHERE || entity.locationType == BrowseLocationType.CURRENT_LOCATION) {
            entity.apply {
                country = ""
                countryId = ""
                state = ""
                stateId = ""
                city = ""
                cityId = ""
                if (locationType == BrowseLocationType.ANYWHERE) {
                    longitude = 0.0
                    latitude = 0.0
                }
            }
        } else if (entity.locationType == BrowseLocationType.REGION) {
            entity.apply {
                longitude = 0.0
                latitude = 0.0
            }
        }
        val mutableMap = entity.getMap()
        // Reads this.pageNum, so extHttpRequest must assign it before building the map.
        mutableMap.put("page", pageNum.toString())
        mutableMap.put("find[photo]", "1")
        // For example, income 25 sends "range:25,32" and income 10 sends "gte:10"; an income of 0
        // sends nothing.
        if (boolean(R.bool.is_filter_income_showing) && entity.income != 0L) {
            if (entity.income >= 23) {
                mutableMap.put("find[income]", "range:" + entity.income + ",32")
            } else {
                mutableMap.put("find[income]", "gte:" + entity.income)
            }
        }

        if (pageNum == START_PAGE_NUM) {
            //刷新结果
            mutableMap.put("refresh", "1")
        }
        return mutableMap
    }

    private fun extHttpRequest(pageNum: Int) {
        // Must run before createRequestMap, which reads the field.
        this.pageNum = pageNum
        DiscoverApiService.api.extSearch(createRequestMap())
                .compose(RxUtil.ioMain())
                .subscribe(HttpResultSubscriber(this, {
                    setCanRefreshOrLoadMore(true)
                    val list = arrayListOf<ListUserEntity>()
                    // Clearing on the first page also clears the markers, so a refresh can add
                    // them again.
                    if (pageNum == START_PAGE_NUM) {
                        dataList.clear()
                    }

                    // An empty first page shows extEmpty followed by the extends results.
                    if (it.list.isEmpty() && pageNum == START_PAGE_NUM) {
                        //第一页没有数据
                        if (!dataList.contains(extEmpty)) {
                            list.add(extEmpty)
                            list.addAll(it.extends)
                        }
                    } else {
                        list.addAll(it.list)

                        // For example, a page returning 12 users yields those 12, then extLittle,
                        // then extends; once either marker is in dataList, no further marker or
                        // extends are appended.
                        if ((it.list.isEmpty() && pageNum > START_PAGE_NUM) || it.list.size < 30) {
                            //不满一页数据或者后续页面没有数据
                            if (!dataList.contains(extLittle) && !dataList.contains(extEmpty)) {
                                list.add(extLittle)
                                list.addAll(it.extends)
                            }
                        }
                    }

                    onSuccess(list, pageNum)
                }, {
                    // Re-enables refresh and load-more on failure as well, so the list is not left
                    // locked.
                    setCanRefreshOrLoadMore(true)
                    onFailed(pageNum)
                }, {
                    onRequestFinish()
                }))
    }

    override fun processDataBeforeAddInAdapter(it: List<ListUserEntity>): List<ListUserEntity> {
        // Drops entries with userId "-2" or "-7" after the base processing.
        val list = super.processDataBeforeAddInAdapter(it).toMutableList()
        list.removeAll { node -> node.userId == "-2" || node.userId == "-7" }
        return list
    }

}
