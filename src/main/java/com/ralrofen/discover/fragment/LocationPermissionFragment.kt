/*
 * Shows a location-permission prompt with an enable button and an optional later button. Choosing
 * later, or enabling while GPS is off, goes straight to showed(). Enabling with GPS on runs a
 * DelayAction whose PermissionFactor asks for coarse and fine location. The factor's callback
 * shows a dialog that either opens the app's settings or falls back to showed(). showed() records
 * the reminder with showedToday and posts ClickDiscoverLocationPermissionEvent for listeners.
 */
package com.ralrofen.discover.fragment

import android.Manifest
import android.view.View
import android.widget.Button
import com.ralrofen.common.R as CR
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.event.ClickDiscoverLocationPermissionEvent
import com.ralrofen.common.manager.CustomLocationManager
import com.ralrofen.common.manager.showedToday
import com.ralrofen.discover.R
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.action.DelayAction
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.permission.PermissionFactor
import com.ralrofen.libs.utils.EventBusHelper

class LocationPermissionFragment : BaseFragment() {

    companion object {
        /**
         * Argument key read as a Boolean; when the key is missing, the later button stays visible
         * because the read defaults to true.
         */
        const val NEED_LATER = "need_later"
    }

    override val layoutResId: Int
        get() = R.layout.fragment_location_permission

    private val btEnable: Button by bind(R.id.bt_enable)
    private val btLater: Button by bind(R.id.bt_later)

    override fun initView(root: View) {
        // With no arguments bundle at all, the later button keeps whatever visibility the layout
        // gives it.
        arguments?.let {
            val needLater = it.getBoolean(NEED_LATER, true)
            btLater.visible(needLater)
        }
        btLater.click {
            showed()
        }
        btEnable.click {
            turnOnPermission()
        }
    }

    /**
     * Requests the location permissions when GPS is on; otherwise marks the reminder as shown.
     */
    private fun turnOnPermission() {
        //判断GPS是否正常启动
        val mgr = CustomLocationManager(activity as BaseActivity)
        // GPS is checked first, so with it off no permission request is made.
        val gpsOpen = mgr.isGpsOn()
        if (gpsOpen) {
            val permissions = arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
            DelayAction.getInstance()
                .addFactor(PermissionFactor(this, permissions.toMutableList(), {
                    // Dialog built in the PermissionFactor callback: its right button opens the
                    // permission settings, and its left button records the reminder just like the
                    // later button.
                    CustomAlertDialog(
                        requireContext(),
                        string(CR.string.enable_location),
                        string(CR.string.location_request_content),
                        string(CR.string.ALLOW_ACCESS),
                        string(CR.string.maybe_later),
                        leftBtnColor = CR.color.color_666666,
                        rightBtnColor = CR.color.text_theme,
                        contentGravity = 8388611,
                        titleGravity = 17,
                        rightAction = {
                            activity?.let { PermissionFactor.goToSettingAccessPermission(it) }
                        },
                        leftAction = {
                            showed()
                        }
                    ).show()
                }, false))
                .setAction {
                    // Runs as the DelayAction's action and marks the reminder as shown.
                    showed()
                }
                .execute()
        } else {
            showed()
        }
    }

    /**
     * Shared end point of the later button, the GPS-off branch, the DelayAction action and the
     * dialog's left button; it stores the fixed key through showedToday, then posts the event.
     */
    private fun showed() {
        showedToday("KEY_DISCOVER_LOCATION_PERMISSION_REMIND(user_id)", true)
        EventBusHelper.post(ClickDiscoverLocationPermissionEvent())
    }

}
