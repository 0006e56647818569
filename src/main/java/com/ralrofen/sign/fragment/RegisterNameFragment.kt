/*
 * Username step of sign-up: the user types or accepts a name, the server checks it, and only an
 * accepted name is sent on. A text watcher keeps the clear icon and Next in step with whether the
 * field holds non-blank text. The email value from the shared view model fills the field only
 * while it is empty. Next hides the keyboard and calls checkName. An accepted name goes into the
 * form and on the bus, and then registerNext moves the flow on.
 */
package com.ralrofen.sign.fragment

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.hiddenInputMethod
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.sign.R
import com.ralrofen.sign.activity.TempParamEvent

/**
 * Username step: the email's local part is offered first; the server must accept the name.
 */
class RegisterNameFragment : BaseRegisterFragment() {

    private val nameInput by bind<EditText>(R.id.et_name)
    private val clear by bind<ImageView>(R.id.iv_clear)
    private val next by bind<Button>(R.id.next)

    override val layoutResId get() = R.layout.frg_register_name

    override fun initView(root: View) {
        nameInput.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun afterTextChanged(s: Editable?) {
                // Whitespace-only text counts as empty, so "  " hides the clear icon and disables
                // Next.
                clear.visible(!s.isNullOrBlank())
                next.isEnabled = !s.isNullOrBlank()
            }
        })
        // Next starts disabled and is turned on by the watcher once text arrives.
        next.isEnabled = false
        registerParamViewMode.registerEmailParam.observe(viewLifecycleOwner) {
            // A later email value never overwrites text that is already in the field.
            if (nameInput.text.isEmpty()) nameInput.setText(it)
        }
        clear.click { nameInput.setText("") }
        next.click {
            hiddenInputMethod()
            // The name is trimmed before the check, so the name that is checked and stored has no
            // outer spaces.
            checkName(nameInput.text.toString().trim())
        }
    }

    private fun checkName(name: String) {
        ApiService.api.checkUsername(name)
            .compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(HttpResultSubscriber(this, {
                if (it.result) {
                    registerParamViewMode.registerParam.value = Pair("user[username]", name)
                    EventBusHelper.post(TempParamEvent("user[username]", name))
                    AnalysisHelper.logEvent("Register_Third_Nickname_Continue_Touch", mapOf("Result" to "Successful"))
                    registerParamViewMode.registerNext.value = javaClass.name
                } else {
                    // A rejected name disables Next, and the watcher enables it again only when
                    // the text is edited.
                    next.isEnabled = false
                }
            }, {
                // A failed request only shows its message. Next stays enabled, so the user can try
                // again.
                ToastUtils.textToast(it.message)
                AnalysisHelper.logEvent("Register_Third_Nickname_Continue_Touch", mapOf("Result" to "Error"))
            }))
    }
}
