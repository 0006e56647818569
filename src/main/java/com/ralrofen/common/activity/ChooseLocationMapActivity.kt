/*
 * Lets the user pick a point on a Google map and returns it, reverse-geocoded, as a JSON activity
 * result. initBeforeSetContent parses any incoming location under "RESULT_CURRENT_LOCATION_STR"
 * into locationEntity, initView wires the toolbar and zoom buttons and requests the map, and
 * onMapReady centres on that location or falls back to the device location. Map taps and device
 * fixes both go through changeMarker, so mMap and marker are the shared state every helper reads.
 * Save geocodes the marker position and finishes with the result under the same key.
 */
package com.ralrofen.common.activity

import android.content.Intent
import android.location.Address
import android.location.Geocoder
import android.widget.Button
import android.widget.ImageView
import androidx.lifecycle.lifecycleScope
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.gson.JsonSyntaxException
import com.hjq.permissions.OnPermissionCallback
import com.hjq.permissions.XXPermissions
import com.ralrofen.common.R
import com.ralrofen.common.data.entity.LocationAndGPSEntity
import com.ralrofen.common.manager.CustomLocationManager
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.utils.Flog
import com.ralrofen.libs.utils.json.JsonUtil
import java.io.IOException
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ChooseLocationMapActivity : BaseActivity(), OnMapReadyCallback {
    /**
     * Resolved on first use in initView, after the layout holding R.id.map is set.
     */
    private val mapFragment: SupportMapFragment by lazy {
        supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
    }

    private val btWorld: Button by bind(this, R.id.btWorld)
    private val btContinent: Button by bind(this, R.id.btContinent)
    private val btCity: Button by bind(this, R.id.btCity)

    private val btZoomOut: ImageView by bind(this, R.id.btZoomOut)
    private val btZoomIn: ImageView by bind(this, R.id.btZoomIn)
    private val btLocation: ImageView by bind(this, R.id.btLocation)

    /**
     * Null until onMapReady; every camera and marker helper checks it, so button taps before then
     * do nothing.
     */
    private var mMap: GoogleMap? = null
    private var marker: Marker? = null

    override fun getLayoutId(): Int = R.layout.activity_choose_location_map

    override fun initView() {
        toolbar.left(R.drawable.icon_back).click {
            onBackPressed()
        }
        toolbar.center(string(R.string.label_travel_location))
        toolbar.right(getString(com.ralrofen.libs.R.string.label_save)).click {
            // Saving requires a marker, placed either by tapping the map or by a device location
            // fix.
            if (marker == null) {
                ToastUtils.textToast("Please choose a location.")
                return@click
            }
            // Coordinates are copied before launching, so the coroutine uses the marker position
            // from the moment Save was tapped.
            val latitude = marker!!.position.latitude
            val longitude = marker!!.position.longitude
            // lifecycleScope cancels this if the activity is destroyed before geocoding ends; the
            // result keeps the marker coordinates and adds only the address string.
            geoJob = lifecycleScope.launch {
                val address = getAddressByGps(latitude, longitude, true)
                finish(LocationAndGPSEntity(latitude, longitude).apply {
                    curAddress = address
                })
            }
        }

        mapFragment.getMapAsync(this)

        // Fixed levels 1, 5 and 10 correspond to world, continent and city views.
        btWorld.click {
            zoomTo(1f)
        }

        btContinent.click {
            zoomTo(5f)
        }

        btCity.click {
            zoomTo(10f)
        }

        btZoomOut.click {
            zoomBy(-2f)
        }

        btZoomIn.click {
            zoomBy(2f)
        }

        btLocation.click {
            myLocation()
        }
    }

    override fun initBeforeSetContent() {
        super.initBeforeSetContent()
        // Only a JsonSyntaxException is caught; it leaves locationEntity null, so onMapReady falls
        // back to the device location.
        val string: String? = intent.getStringExtra("RESULT_CURRENT_LOCATION_STR")
        if (!string.isNullOrEmpty()) {
            try {
                locationEntity = JsonUtil.fromJson(string, LocationAndGPSEntity::class.java)
            } catch (e: JsonSyntaxException) {
                Flog.e(e)
                locationEntity = null
            }
        }
    }

    internal fun finish(locationEntity: LocationAndGPSEntity) {
        // Written under the same extra key that initBeforeSetContent reads, so a caller can pass
        // the result straight back in.
        val str = JsonUtil.toJson(locationEntity)
        val intent = Intent()
        intent.putExtra("RESULT_CURRENT_LOCATION_STR", str)
        setResult(RESULT_OK, intent)
        finish()
    }

    private val defaultZoomNum = 10f

    /**
     * With a marker the camera also recentres on it; otherwise only the zoom changes and the
     * current centre stays.
     */
    private fun zoomTo(zoom: Float) {
        mMap?.let {
            it.moveCamera(
                marker?.position?.let { position ->
                    CameraUpdateFactory.newLatLngZoom(position, zoom)
                } ?: CameraUpdateFactory.zoomTo(zoom)
            )
        }
    }

    private fun zoomBy(zoom: Float) {
        mMap?.let {
            it.moveCamera(
                marker?.position?.let { position ->
                    CameraUpdateFactory.newLatLngZoom(position, it.cameraPosition.zoom + zoom)
                } ?: CameraUpdateFactory.zoomBy(zoom)
            )
            Flog.d("Zoom=${it.cameraPosition.zoom}")
        }
    }

    override fun onMapReady(googleMap: GoogleMap) {
        with(googleMap) {
            val settings = googleMap.uiSettings

            setMaxZoomPreference(15f)
            // Returning true consumes the tap, so myLocation runs instead of the map's own
            // my-location handling.
            setOnMyLocationButtonClickListener {
                myLocation()
                true
            }
            // A tap moves the marker but not the camera.
            setOnMapClickListener { latLng ->
                Flog.d("${latLng.latitude}, ${latLng.longitude}")
                changeMarker(latLng)
            }
        }
        mMap = googleMap
        locationEntity?.let {
            googleMap.moveCamera(
                    CameraUpdateFactory.newLatLngZoom(
                            LatLng(it.lat, it.lon),
                            if (it.lat == 0.0 && it.lon == 0.0) 1f else defaultZoomNum
                    )
            )
            changeMarker(LatLng(it.lat, it.lon))
        } ?: run {
            // With no incoming location, behaves as if the location button were tapped: asks for
            // permission and centres on the device.
            btLocation.callOnClick()
        }
    }

    private fun requestPermission(
            success: () -> Unit = { },
    ) {
        XXPermissions.with(this)
                // 申请单个权限
                .permission("android.permission.ACCESS_FINE_LOCATION")
                .request(object : OnPermissionCallback {
                    override fun onGranted(permissions: MutableList<String>, all: Boolean) {
                        // success runs only when every requested permission is granted; on denial
                        // nothing happens.
                        if (all) {
                            success()
                        }
                    }
                })
    }

    private var geoJob: Job? = null
    private fun myLocation() {
        requestPermission {
            showLoading()
            CustomLocationManager(this@ChooseLocationMapActivity).updateLocation(
                { entity ->
                    dismissLoading()
                    // A null fix only dismisses the loading indicator and leaves camera and marker
                    // unchanged.
                    if (entity != null) {
                        Flog.d("${entity.lat}, ${entity.lon}")
                        mMap?.let { googleMap ->
                            with(googleMap) {
                                uiSettings.apply {
                                    isMyLocationButtonEnabled = true
                                }
                                moveCamera(
                                    CameraUpdateFactory.newLatLngZoom(
                                        LatLng(entity.lat, entity.lon),
                                        defaultZoomNum
                                    )
                                )
                                changeMarker(LatLng(entity.lat, entity.lon))
                            }
                        }
                    }
                },
                updateCurrentLocation = false
            )
        }
    }

    private fun changeMarker(latLng: LatLng) {
        // Removing first keeps at most one marker on the map.
        marker?.remove()
        mMap?.let {
            marker = it.addMarker(MarkerOptions().position(latLng))
            Flog.d("Zoom=${it.cameraPosition.zoom}")
        }
    }

    internal var locationEntity: LocationAndGPSEntity? = null

    internal suspend fun getAddressByGps(
        lat: Double,
        lon: Double,
        withLoading: Boolean = false,
    ): String {
        if (withLoading) {
            showLoading()
        }
        // Up to five candidate addresses are fetched off the main thread; an IOException yields an
        // empty list.
        val addressList: List<Address> = withContext(Dispatchers.IO) {
            try {
                Geocoder(baseContext, Locale.US).getFromLocation(lat, lon, 5) ?: emptyList()
            } catch (e: IOException) {
                Flog.e(e)
                emptyList()
            }
        }
        val entity = LocationAndGPSEntity(lat, lon).apply {
            // Each field takes the first non-null value across the candidates, e.g. country and
            // state from the first result and city from the second when the first has no locality;
            // curAddress is rebuilt after every candidate.
            for (address in addressList) {
                if (this.country.isEmpty()) {
                    this.country = address.countryName ?: ""
                }
                if (this.state.isEmpty()) {
                    this.state = address.adminArea ?: ""
                }
                if (this.city.isEmpty()) {
                    this.city = address.locality ?: ""
                }
                this.curAddress = this.toDotAddress()
            }
        }
        // Dismissed even when withLoading is false.
        dismissLoading()
        return entity.curAddress
    }
}
