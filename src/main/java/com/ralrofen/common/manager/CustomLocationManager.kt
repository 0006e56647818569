/*
 * Gets one device location per request and hands it to a caller-supplied block, and can also
 * resolve it to country, state and city and push it to the server. updateLocation arms a timeout,
 * registers this object as a lifecycle observer, picks a provider and checks permissions. It then
 * either reuses a cached fix or listens for live updates. The listener, the geocoding coroutine
 * and the timeout all end in cancelAll(location), where the requestFinished flag lets only the
 * first of them deliver a result. Request state lives in mutable fields, so a new call replaces
 * the state of any earlier one.
 */
package com.ralrofen.common.manager

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import androidx.core.app.ActivityCompat
import androidx.core.location.LocationManagerCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.ralrofen.common.R
import com.ralrofen.common.data.entity.LocationAndGPSEntity
import com.ralrofen.common.db.LocationDao
import com.ralrofen.common.db.LocationDatabase
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.BaseApplication
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.utils.Flog
import java.util.Locale
import java.util.Timer
import java.util.TimerTask
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.CoroutineExceptionHandler

/**
 * The activity supplies the lifecycle, the permission checks, the geocoder context and the
 * settings dialog, while the LocationManager comes from the application context.
 */
class CustomLocationManager(internal var activity: BaseActivity) : DefaultLifecycleObserver {
    companion object {
        private const val TAG = "CustomLocationManager"
        private const val FUSED_PROVIDER = "fused"
    }

    /**
     * Gets the server call's success or error when a result is uploaded, and false whenever a
     * request ends with no location, whatever updateCurrentLocation was.
     */
    private var locationUpdateCallback: ((Boolean) -> Unit)? = null
    fun setLocationUpdateCallback(locationStateCallback: (Boolean) -> Unit) {
        locationUpdateCallback = locationStateCallback
    }


    private var timer: Timer? = null
    private var timerTask: TimerTask? = null
    /**
     * Set for each request by updateLocation, and read by cancelAll(location) to decide whether a
     * result is uploaded.
     */
    private var updateCurrentLocation = false
    /**
     * Reset to false at the start of each request and set on the first completion or on destroy,
     * so later timeouts, fixes or geocoder results are dropped.
     */
    private var requestFinished = false
    private var addressJob: Job? = null
    /**
     * Timeout in milliseconds when only coordinates are needed; when an address is resolved the
     * default doubles, so 5000 becomes 10000.
     */
    private val defaultOverTime = 5000L


    /**
     * Stops every source that could still complete the request: location updates, the timeout and
     * the geocoding coroutine. It leaves requestFinished untouched, so calling it alone never
     * delivers anything.
     */
    fun cancelAll() {
        locationManager.removeUpdates(locationListener)
        timer?.cancel()
        timerTask?.cancel()
        addressJob?.cancel()
        Flog.e(TAG, "cancelAll")
    }

    /**
     * Ends a request. A non-null result is pushed to the server only when updateCurrentLocation
     * was requested and a user is logged in; a null result reports false to the update callback.
     * The block is invoked at most once per request, before updates and the timer are stopped.
     */
    internal fun cancelAll(location: LocationAndGPSEntity?) {
        if (requestFinished) return
        requestFinished = true
        if (updateCurrentLocation && location != null) {
            val user = UserManager.instance.user
            if (user != null) {
                // The address is saved locally before the upload, so the stored user keeps the new
                // location even if the server call fails.
                user.curLocation.curAddress = location.toDotAddress()
                UserManager.instance.saveUser()
                ApiService.api.updateLocation(
                    location.lat.toString(),
                    location.lon.toString(),
                    location.countryId,
                    location.stateId,
                    location.cityId,
                    location.toDotAddressContainCountry()
                ).compose(RxUtil.ioMain()).subscribe(
                    HttpResultSubscriber(
                        onSuccess = {
                            locationUpdateCallback?.invoke(true)
                        },
                        onError = {
                            locationUpdateCallback?.invoke(false)
                        })
                )
            }
        }
        if (location == null) {
            locationUpdateCallback?.invoke(false)
        }
        finalTask.invoke(location)
        cancelAll()
    }


    /**
     * Set by updateLocation; reaching cancelAll(location) before the first updateLocation would
     * throw because this is lateinit.
     */
    private lateinit var finalTask: (LocationAndGPSEntity?) -> Unit
    /**
     * Read by the listener to choose between finishing with raw coordinates and geocoding.
     */
    private var justNeedGps: Boolean = true

    /**
     * 触发定位
     * @param block 定位结果（如果获取成功则返回具体信息，失败则返回null）
     * @param justNeedGps 是否只需要gps坐标，不需要做具体的地址解析
     * @param overTime 超时时间（毫秒）如果超过该时间，将返回null，表示定位失败。默认5秒，需要地址解析时默认10秒
     * @param updateCurrentLocation 是否同步更新当前的地址到服务器。默认是不更新
     */
    fun updateLocation(
        block: (LocationAndGPSEntity?) -> Unit,
        justNeedGps: Boolean = true,
        overTime: Long = if (justNeedGps) {
            defaultOverTime
        } else {
            defaultOverTime * 2
        },
        updateCurrentLocation: Boolean = false
    ) {
        this.finalTask = block
        this.justNeedGps = justNeedGps
        this.updateCurrentLocation = updateCurrentLocation
        this.requestFinished = false
        // The timeout runs on the Timer's own thread and hops to the UI thread before it ends the
        // request with null.
        timerTask = object : TimerTask() {
            override fun run() {
                Flog.e(TAG, "定位超时")
                activity.runOnUiThread {
                    cancelAll(null)
                }
            }
        }
        // Cancelling the previous Timer stops a timeout left over from an earlier request from
        // ending this one.
        timer?.cancel()
        timer = Timer()
        timer?.schedule(timerTask, overTime)
        //绑定生命周期
        activity.lifecycle.addObserver(this)
        // The observer registered just above is brought up to the current lifecycle state, which
        // runs onCreate and sets locationDao before any geocoding needs it. Adding the same
        // observer again on later requests has no effect.
        initProvider()
        // Preference order is fused, then gps, then network. With none enabled, provider stays
        // empty and the request fails at once with null.
        provider = if (fusedProviderEnabled) {
            FUSED_PROVIDER
        } else if (gpsProviderEnabled) {
            LocationManager.GPS_PROVIDER
        } else if (networkProviderEnabled) {
            LocationManager.NETWORK_PROVIDER
        } else {
            ""
        }

        Flog.e(TAG, "provider=${provider}")
        if (provider.isEmpty()) {
            cancelAll(null)
            return
        }


        // Both fine and coarse permission must be granted. Missing either ends the request with
        // null; no permission is requested here.
        if (PackageManager.PERMISSION_GRANTED != ActivityCompat.checkSelfPermission(
                activity,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) ||
            PackageManager.PERMISSION_GRANTED != ActivityCompat.checkSelfPermission(
                activity,
                Manifest.permission.ACCESS_COARSE_LOCATION
            )
        ) {
            cancelAll(null)
            return
        }

        // A cached fix from any provider skips live updates entirely, so the result can be older
        // than the request. Without one, updates come from the chosen provider at most every 1000
        // ms or 500 m.
        val last = tryGetLastKnowLocation()
        if (last != null) {
            if (justNeedGps) {
                cancelAll(LocationAndGPSEntity(last.latitude, last.longitude))
            } else {
                getAddressByGps(last)
            }

        } else {
            // 注册位置监听
            locationManager.requestLocationUpdates(
                provider,
                1000,
                500f,
                locationListener
            )
        }
    }

    private val locationManager: LocationManager by lazy {
        BaseApplication.gContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    }

    private var gpsProviderEnabled = false
    private var fusedProviderEnabled = false
    private var networkProviderEnabled = false
    /**
     * Refreshes the three enabled flags, so each provider choice reflects the current settings.
     */
    private fun initProvider() {
        networkProviderEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        gpsProviderEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        fusedProviderEnabled = locationManager.isProviderEnabled(FUSED_PROVIDER)
    }

    private var provider = ""
    /**
     * Checks passive, network, gps and fused in that order and returns the first non-null cached
     * fix, whichever provider updateLocation chose.
     */
    private fun tryGetLastKnowLocation(): Location? {
        //"passive", "network", "gps", "fused"
        val array = arrayOf(
            LocationManager.PASSIVE_PROVIDER,
            LocationManager.NETWORK_PROVIDER,
            LocationManager.GPS_PROVIDER,
            FUSED_PROVIDER,
        )
        array.forEach {
            val lastKnownLocation = locationManager.getLastKnownLocation(it)
            if (lastKnownLocation != null) {
                Flog.e(TAG, "getLastKnownLocation, provider=${it}")
                return lastKnownLocation
            }
        }
        return null
    }

    /**
     * When addresses are needed, each fix that arrives before a result starts its own geocoding,
     * and whichever finishes first delivers. After that, cancelAll(location) removes this
     * listener.
     */
    private val locationListener = object : LocationListener {
        override fun onLocationChanged(location: Location) {
            if (this@CustomLocationManager.justNeedGps) {
                cancelAll(LocationAndGPSEntity(location.latitude, location.longitude))
            } else {
                getAddressByGps(location)
            }

        }


        @Deprecated("Deprecated in Java")
        override fun onStatusChanged(
            provider: String?,
            status: Int,
            extras: Bundle?
        ) {

        }

        // Turning the provider off during a request ends it with null.
        override fun onProviderDisabled(provider: String) {
            cancelAll(null)
            super.onProviderDisabled(provider)
        }

        // The default implementation forwards each location in the batch to
        // onLocationChanged(Location).
        override fun onLocationChanged(locations: MutableList<Location>) {
            super.onLocationChanged(locations)
        }

    }


    /**
     * Offers to open the location source settings, and falls back to the general settings screen
     * when no activity handles that action.
     */
    private fun showGpsOnDialog() {
        CustomAlertDialog(
            activity, content = string(R.string.location_open_gps_tips),
            leftText = string(R.string.label_cancel),
            rightText = string(R.string.label_ok), rightAction = {
                // 直接跳转到设置方位坐标的活动
                val intent = Intent()
                intent.action = Settings.ACTION_LOCATION_SOURCE_SETTINGS
                try {
                    activity.startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    // 若系统没有以上活动，则跳至设置活动
                    intent.action = Settings.ACTION_SETTINGS
                    try {
                        activity.startActivity(intent)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }).show()
    }


    /**
     * Asks the geocoder for up to five addresses near the fix and merges them into one entity. On
     * API 33 and later the listener form is used and the merge runs on the main thread; older
     * releases run the blocking call on IO. A failure inside the coroutine is only logged and does
     * not end the request, so the timeout later reports null.
     */
    private fun getAddressByGps(location: Location) {
        val errorHandler = CoroutineExceptionHandler { _, throwable ->
            Flog.e(TAG, "getAddressByGps error, location=$location, $throwable")
        }
        val finalLocationBean = LocationAndGPSEntity(location.latitude, location.longitude)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val geocoder = Geocoder(activity, Locale.US)
            geocoder.getFromLocation(
                location.latitude,
                location.longitude,
                5
            ) { it ->
                addressJob = CoroutineScope(Dispatchers.Main + errorHandler).launch {
                    // combineGetLocation fills only fields that are still empty, so for each of
                    // country, state and city the first address supplying it wins.
                    it.forEach { address ->
                        Flog.e(TAG, "getAddressByGps: $address")
                        combineGetLocation(finalLocationBean, address)
                    }
                    cancelAll(finalLocationBean)
                }


            }
        } else {
            addressJob = CoroutineScope(Dispatchers.Main + errorHandler).launch {
                val list = withContext(Dispatchers.IO) {
                    @Suppress("DEPRECATION")
                    Geocoder(activity, Locale.US).getFromLocation(
                        location.latitude,
                        location.longitude,
                        5
                    )
                }
                // A null list ends the request with bare coordinates and empty place fields.
                if (list == null) {
                    cancelAll(finalLocationBean)
                    return@launch
                }
                list.forEach {
                    Flog.e(TAG, "getAddressByGps: $it")
                    combineGetLocation(finalLocationBean, it)
                }
                cancelAll(finalLocationBean)
            }
        }

    }


    private lateinit var locationDao: LocationDao
    /**
     * Looks up the country by name in the local database. A match stores its id and code; a miss
     * keeps the raw name with an empty id. The state lookup uses that country id, so it runs with
     * an empty id when the country was unmatched, and falls back to the raw admin area. For
     * example, if the first address lacks adminArea and the second has it, the state comes from
     * the second.
     */
    internal suspend fun combineGetLocation(
        finalLocationBean: LocationAndGPSEntity,
        address: Address
    ) {
        if (finalLocationBean.country.isEmpty()) {
            address.countryName?.takeIf { it.isNotEmpty() }?.let {
                val countryEntity = locationDao.getCountryByName(it)
                finalLocationBean.countryId = countryEntity?.id ?: ""
                finalLocationBean.country = countryEntity?.code ?: it

            }
        }
        if (finalLocationBean.state.isEmpty()) {
            address.adminArea?.takeIf { it.isNotEmpty() }?.let {
                val stateEntity =
                    locationDao.getStateByCountryIdAndName(finalLocationBean.countryId, it)
                finalLocationBean.stateId = stateEntity?.id ?: ""
                finalLocationBean.state = stateEntity?.abbr ?: it
            }
        }
        if (finalLocationBean.city.isEmpty()) {
            address.locality?.let {
                finalLocationBean.city = it
            }
        }

        // Recomputed after each merged address, so curAddress matches the latest fields.
        finalLocationBean.curAddress = finalLocationBean.toDotAddress()
    }


    /**
     * @return 是否开启了gps服务
     * @param needShowDialog 如果没开，是否要弹窗提示
     */
    fun isGpsOn(needShowDialog: Boolean = true): Boolean {
        initProvider()
        val locationEnabled =
            LocationManagerCompat.isLocationEnabled(locationManager)
        if (needShowDialog && locationEnabled.not())
            showGpsOnDialog()
        return locationEnabled
    }


    /**
     * Never shows the dialog. Returns true only when location is on and both permissions are
     * granted.
     */
    fun canLocation(): Boolean {
        return isGpsOn(false) &&
                PackageManager.PERMISSION_GRANTED ==
                ActivityCompat.checkSelfPermission(
                    activity,
                    Manifest.permission.ACCESS_FINE_LOCATION
                )
                &&
                PackageManager.PERMISSION_GRANTED ==
                ActivityCompat.checkSelfPermission(
                    activity,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                )

    }


    /**
     * The only place locationDao is set. It runs when updateLocation adds this observer, and is
     * replayed if the activity is already created.
     */
    override fun onCreate(owner: LifecycleOwner) {
        super.onCreate(owner)
        locationDao = LocationDatabase.instance.locationDao()
    }

    /**
     * Setting requestFinished before teardown means a timeout or callback already queued returns
     * without running the block.
     */
    override fun onDestroy(owner: LifecycleOwner) {
        activity.lifecycle.removeObserver(this)
        requestFinished = true
        cancelAll()
        super.onDestroy(owner)
    }
}
