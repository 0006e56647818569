/*
 * Shows a full-screen consent dialog in which the user must tick an agreement box before the yes
 * button runs the caller's rightAction. The message is one span-built string: its plain parts
 * toggle the same box as the agree row, while the two underlined parts open the service agreement
 * and privacy policy pages in a browser. isSelect is the single state behind the check mark, the
 * yes button's enabled flag and the guard on rightAction. The yes button never dismisses the
 * dialog itself in this code; only the no and back buttons do.
 */
package com.ralrofen.common.dialog

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.ralrofen.common.R
import com.ralrofen.common.router.jumpPhoneBrowser
import com.ralrofen.common.util.buildSpannableString
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.string

class ReactiveDialog(private val rightAction: (() -> Unit)? = null) : DialogFragment() {
    private val checkBox by bind<ImageView>(R.id.iv_check)
    private val content2 by bind<TextView>(R.id.content2) //用户协议
    private val noButton by bind<TextView>(R.id.btn_no)
    private val yesButton by bind<Button>(R.id.btn_yes)
    private val agreeLayout by bind<LinearLayout>(R.id.llAgree)
    private val ivBack by bind<ImageView>(R.id.iv_back)

    /**
     * Starts false, so yes does nothing until the first toggle.
     */
    private var isSelect = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Made again from saved state, the dialog has no action left to run, so it closes.
        if (savedInstanceState != null && rightAction == null) dismiss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return Dialog(requireContext(), com.ralrofen.libs.R.style.fullscreen_dialog)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        // Inflated with no parent, so the container's layout params are not applied to the root
        // view.
        return View.inflate(context, R.layout.dialog_reactive, null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
    }

    private fun initView() {
        noButton.click { dismiss() }
        yesButton.click {
            // The guard repeats the enabled check, so rightAction cannot run while the box is
            // unticked, even if the button were enabled.
            if (isSelect) {
                rightAction?.invoke()
            }
        }
        ivBack.click { dismiss() }
        val themeColor = requireContext().color(R.color.text_theme)
        // The four pieces are appended in order: intro text, agreement link, connector, policy
        // link.
        content2.buildSpannableString {
            addText(string(R.string.reactive_dialog_content)) {
                config(
                    color = themeColor,
                    useUnderLine = false,
                    onClick = { agreementClick() }
                )
            }
            addText(string(R.string.label_service_agreement)) {
                config(
                    // 自定义属性
                    color = themeColor,
                    useUnderLine = true,
                    // 监听文字点击
                    // 按需自行扩展所需监听
                    onClick = {
                        jumpPhoneBrowser(
                            requireContext(),
                            "https://www.app-host.example/" + string(R.string.serviceAgreement_url),
                            string(R.string.label_service_agreement)
                        )
                    },
                )
            }
            // The connector toggles the agreement, just like the intro text does.
            addText("and the") {
                config(
                    color = themeColor,
                    useUnderLine = false,
                    onClick = { agreementClick() }
                )
            }
            addText(string(R.string.label_privacy_policy)) {
                config(
                    color = themeColor,
                    useUnderLine = true,
                    onClick = {
                        jumpPhoneBrowser(
                            requireContext(),
                            "https://www.app-host.example/" + string(R.string.privacyPolicy_url),
                            string(R.string.label_privacy_policy)
                        )
                    },
                )
            }
        }
        agreeLayout.click {
            agreementClick()
        }
    }

    private fun agreementClick() {
        // Each call flips the state, so two taps on the text or the row leave the box unticked and
        // yes disabled again.
        isSelect = !isSelect
        checkBox.isSelected = isSelect
        yesButton.isEnabled = isSelect
    }

    fun show(fragmentManager: FragmentManager) {
        // The canonical class name is used as the tag, so the fragment manager can find this
        // dialog by that tag.
        this.show(fragmentManager, javaClass.canonicalName)
    }
}
