/*
 * Base for sign-up steps that take a single choice: a subclass supplies the view id, title, form
 * key and list, and this class handles picking and sending. The chosen index starts at -1, and
 * Next stays disabled until the dialog reports a choice. Next then publishes the choice's key to
 * the shared view model and on the event bus, and last sets registerNext to the class name.
 */
package com.ralrofen.sign.fragment

import android.view.View
import android.widget.Button
import android.widget.TextView
import com.ralrofen.common.data.config.TypeEntity
import com.ralrofen.common.dialog.BottomSingleChooseDialog
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.sign.activity.TempParamEvent
import com.ralrofen.sign.R

/**
 * A sign-up step that takes one choice from a type list and sends its key under [paramKey].
 */
abstract class RegisterChoiceFragment : BaseRegisterFragment() {

    abstract val choiceId: Int
    abstract val titleRes: Int
    abstract val paramKey: String
    abstract fun types(): List<TypeEntity>

    private val tvChoice by bind<TextView>(choiceId)
    private val next by bind<Button>(R.id.next)
    /**
     * -1 means nothing is chosen. Next is enabled only after the dialog sets a real index, so
     * types[selected] never runs with -1.
     */
    private var selected = -1

    override fun initView(root: View) {
        next.isEnabled = false
        // The list is read once per view setup. The dialog shows each entry's value, while the
        // form receives the matching key.
        val types = types()
        tvChoice.click {
            BottomSingleChooseDialog(requireContext(), types.map { it.value }.toMutableList(), selected,
                string(titleRes)) { position ->
                selected = position
                tvChoice.text = types[position].value
                next.isEnabled = true
            }.show()
        }
        next.click {
            val value = types[selected].key.toString()
            registerParamViewMode.registerParam.value = Pair(paramKey, value)
            EventBusHelper.post(TempParamEvent(paramKey, value))
            // registerNext is set last, after registerParam and the event, so the value has
            // already been published when the flow moves on.
            registerParamViewMode.registerNext.value = javaClass.name
        }
    }
}
