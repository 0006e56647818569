/*
 * A registration step that collects the password, limiting what can be typed and showing a
 * strength label once the length reaches the minimum. A TextWatcher on the field drives the clear
 * and show icons, the continue button and the strength label after every edit. The eye icon
 * toggles between masked and plain text, and the clear icon empties the field, which again runs
 * the watcher. Continue hides the keyboard and publishes the password through the shared view
 * model and as a TempParamEvent.
 */
package com.ralrofen.sign.fragment

import android.text.Editable
import android.text.InputFilter
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.extend.EmojiInputFilter
import com.ralrofen.common.util.StringUtils
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.hiddenInputMethod
import com.ralrofen.libs.extend.hideInputWhenTouchOtherView
import com.ralrofen.libs.extend.int__4
import com.ralrofen.libs.extend.showSoftInput
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.sign.R
import com.ralrofen.sign.activity.TempParamEvent

class RegisterPasswordFragment : BaseRegisterFragment() {

    private val etPassword: EditText by bind(R.id.et_password)
    private val next: Button by bind(R.id.next)
    private val ivSee: ImageView by bind(R.id.iv_see)
    private val ivClear: ImageView by bind(R.id.iv_clear)
    private val tvPwdStrength: TextView by bind(R.id.tvPwdStrength)

    override val layoutResId get() = R.layout.frg_register_password

    override fun initView(root: View) {
        etPassword.let { et ->
            et.transformationMethod = PasswordTransformationMethod.getInstance()
            // Returning "" drops the inserted text and null keeps it, so any insertion made only
            // of whitespace, such as a typed space, is rejected while non-blank pasted text is
            // kept whole.
            val spaceForbidFilter = InputFilter { source, _, _, _, _, _ ->
                if (source.isBlank()) "" else null
            }
            // Filters run in order: whitespace rejection, the length cap from the integer
            // resource, then emoji removal.
            et.filters = arrayOf(
                spaceForbidFilter,
                InputFilter.LengthFilter(et.int__4(com.ralrofen.common.R.integer.register_password_limit)),
                EmojiInputFilter()
            )
            et.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                }

                // Runs after every change, including the clear button, so an empty field hides
                // both icons and a text shorter than min_password_length disables continue and
                // hides the strength label.
                override fun afterTextChanged(s: Editable?) {
                    val text: String = s.toString()
                    val empty: Boolean = TextUtils.isEmpty(text)
                    if (empty) {
                        ivClear.gone()
                        ivSee.gone()
                    } else {
                        ivSee.visible()
                        ivClear.visible()
                    }
                    setCanContinue(text.length >= et.int__4(com.ralrofen.common.R.integer.min_password_length))
                }
            })
        }

        ivSee.click {
            // The icon's selected state is the only record of whether the password is shown in
            // plain text.
            it.isSelected = !it.isSelected
            if (it.isSelected) {
                etPassword.transformationMethod = HideReturnsTransformationMethod.getInstance()
            } else {
                etPassword.transformationMethod = PasswordTransformationMethod.getInstance()
            }
            // Swapping the transformation method moves the cursor, so it is put back at the end
            // when there is text.
            val s = etPassword.text.toString()
            if (!TextUtils.isEmpty(s)) {
                etPassword.setSelection(s.length)
            }
        }
        ivClear.click {
            etPassword.text.clear()
        }

        next.click {
            hiddenInputMethod()
            // Hides the keyboard first, then sends "user[password]" to the view model and the
            // event bus before setting registerNext to this class name.
            registerParamViewMode.registerParam.value =
                Pair("user[password]", etPassword.text.toString())
            EventBusHelper.post(
                TempParamEvent(
                    "user[password]",
                    etPassword.text.toString()
                )
            )
            registerParamViewMode.registerNext.value = javaClass.name

            AnalysisHelper.logEvent(
                "Register_Second_Password_Continue_Touch",
                mapOf("Result" to "Successful")
            )
        }

        // Returning false leaves the touch unconsumed, so the keyboard is hidden on taps outside
        // the field without blocking other handling.
        root.setOnTouchListener { _, event ->
            hideInputWhenTouchOtherView(requireActivity(), event, mutableListOf(etPassword))
            false
        }
    }

    override fun onResume() {
        super.onResume()
        AnalysisHelper.logEvent(
            "Register_Second_Password_Page_Open"
        )
        // Focuses the field and opens the keyboard on every resume, not only the first display.
        showSoftInput(etPassword)
    }

    /**
     * The strength label is computed and shown only while the length requirement is met, otherwise
     * it is hidden.
     */
    private fun setCanContinue(canContinue: Boolean) {
        next.isEnabled = canContinue
        if (canContinue) {
            checkPwdStrong()
            tvPwdStrength.visible()
        } else {
            tvPwdStrength.gone()
        }
    }

    private fun checkPwdStrong() {
        val s = etPassword.text.toString()
        // The strong check runs first, so a password that passes both checks is labelled strong;
        // anything passing neither is weak.
        if (StringUtils.isStrongPwd(s)) {
            tvPwdStrength.text = string(com.ralrofen.common.R.string.label_strong)
            tvPwdStrength.setTextColor(color(com.ralrofen.common.R.color.color_008000))
        } else if (StringUtils.isMediumPwd(s)) {
            tvPwdStrength.text = string(com.ralrofen.common.R.string.label_medium)
            tvPwdStrength.setTextColor(color(com.ralrofen.common.R.color.color_1B1B1B))
        } else {
            tvPwdStrength.text = string(com.ralrofen.common.R.string.label_weak)
            tvPwdStrength.setTextColor(color(com.ralrofen.common.R.color.color_EA5043))
        }
    }
}
