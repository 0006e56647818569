/*
 * Location step of the sign-up form: a dialog picks a place, and Next sends its state, city and
 * country ids. chosen holds the latest pick and seeds the dialog when it reopens. Next is enabled
 * only while that pick has a country id. putParam publishes each id to the shared view model and
 * on the event bus, and then registerNext is set to move on.
 */
package com.ralrofen.sign.fragment

import android.view.View
import android.widget.Button
import android.widget.TextView
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.entity.LocationEntity
import com.ralrofen.common.dialog.ChooseLocationDialog
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.sign.R
import com.ralrofen.sign.activity.TempParamEvent

/**
 * Location step. The country goes last: RegisterActivity reacts to it by skipping the income page
 * when that applies, before registerNext moves one page on.
 */
class RegisterLocationFragment : BaseRegisterFragment() {

    private val location by bind<TextView>(R.id.location)
    private val next by bind<Button>(R.id.next)
    private var chosen: LocationEntity? = null

    override val layoutResId get() = R.layout.frg_register_location

    override fun initView(root: View) {
        next.isEnabled = false
        location.click {
            ChooseLocationDialog(requireContext(), chosen ?: LocationEntity(), { entity ->
                chosen = entity
                // Empty parts are dropped: an empty city with state "X" and country "Y" reads "X,
                // Y".
                location.text = listOf(entity.city, entity.state, entity.country).filter { it.isNotEmpty() }.joinToString(", ")
                // A pick without a country id disables Next again, even if an earlier pick had
                // enabled it.
                next.isEnabled = entity.countryId.isNotEmpty()
            }).show()
        }
        next.click {
            // With no pick nothing is sent, though Next cannot be enabled in that case.
            chosen?.let {
                // State and city ids are sent even when empty; only the country id has to be
                // present.
                putParam("user[state]", it.stateId)
                putParam("user[city]", it.cityId)
                putParam("user[country]", it.countryId)
                AnalysisHelper.logEvent("Register_Sixth_Location_Continue_Touch", mapOf("Result" to "Successful"))
                registerParamViewMode.registerNext.value = javaClass.name
            }
        }
    }

    /**
     * Each pair is published twice: as registerParam for observers of the view model and as a
     * TempParamEvent for bus subscribers.
     */
    private fun putParam(key: String, value: String) {
        registerParamViewMode.registerParam.value = Pair(key, value)
        EventBusHelper.post(TempParamEvent(key, value))
    }
}
