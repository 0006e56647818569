package com.ralrofen.sign.fragment

import android.view.View
import android.widget.Button
import android.widget.TextView
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.dialog.BottomSingleChooseDialog
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.sign.activity.TempParamEvent
import com.ralrofen.sign.R
import com.ralrofen.common.R as CommonR

/**
 * Living-with step: one choice from the type list, sent under the disability key.
 */
class RegisterLivingWithFragment : BaseRegisterFragment() {

    private val tvChoice by bind<TextView>(R.id.tv_living_with)
    private val next by bind<Button>(R.id.next)
    private var selected = -1

    override val layoutResId get() = R.layout.frg_register_living_with

    override fun initView(root: View) {
        next.isEnabled = false
        val types = TypeConfig.getInstance().typeDisability.data
        tvChoice.click {
            BottomSingleChooseDialog(requireContext(), types.map { it.value }.toMutableList(), selected,
                string(CommonR.string.sign_living_with)) { position ->
                selected = position
                tvChoice.text = types[position].value
                next.isEnabled = true
            }.show()
        }
        next.click {
            val value = types[selected].key.toString()
            registerParamViewMode.registerParam.value = Pair("user[disability]", value)
            EventBusHelper.post(TempParamEvent("user[disability]", value))
            registerParamViewMode.registerNext.value = javaClass.name
        }
    }
}
