package com.ralrofen.common.dialog

import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.ralrofen.common.R
import com.ralrofen.common.event.PPSADismissEvent
import com.ralrofen.common.event.PPSAInfoEvent
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.jumpPhoneBrowser
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.libs.BaseApplication
import com.ralrofen.libs.dialog.LoadingDialog
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.ScreenUtil
import io.reactivex.FlowableTransformer

/**
 * Blocking dialog that asks the user to agree to or decline an updated PPSA. Agreeing records the
 * accepted id on the cached user, and declining signs the user out. Showing and dismissing both
 * post a PPSADismissEvent.
 */
class PPSAUpdateBottomDialog : DialogFragment() {

    var ppsaInfoEvent: PPSAInfoEvent?= null

    private var loadingDialog: LoadingDialog? = null

    var disMissCallback: (() -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set here because DialogFragment only applies a style given before its dialog is created.
        super.setStyle(STYLE_NORMAL, R.style.MoreDialog)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view: View = inflater.inflate(R.layout.layout_ppsa_update_bottom_view, container, false)
        val window = dialog?.window
        window?.attributes?.gravity = Gravity.CENTER
        // Transparent so only the layout's own background shows around the content.
        window?.setBackgroundDrawable(ColorDrawable(0x00000000))
        window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val window = dialog?.window
        if (window != null) {
            // Width is 85% of the screen, so 1080 px gives 918. It is set here, once the dialog's
            // window exists.
            window.attributes.width = (ScreenUtil.getScreenWidth() * 0.85).toInt()
            window.attributes.height = ViewGroup.LayoutParams.WRAP_CONTENT
        }
        // With outside taps and cancel both off, and back swallowed below, the buttons are the
        // only way out.
        dialog?.setCanceledOnTouchOutside(false)
        dialog?.setCancelable(false)
        // Swallow the back key so the user has to choose an option
        dialog?.setOnKeyListener { dialog, keyCode, event ->
            keyCode == KeyEvent.KEYCODE_BACK
        }
        bindAction(view)
        bindSpannableView(view)
    }

    private fun bindSpannableView(view: View) {
        val agreementTv = view.findViewById<TextView>(R.id.agreementTipTv)
        val agreementTv1 = String.format(string(R.string.update_ppsa_bottom_tip),
            string(R.string.app_name),
            string(R.string.app_name))
        agreementTv.text = agreementTv1
        val serviceAgreement = string(R.string.label_service_agreement)
        val privacyPolicy = string(R.string.label_privacy_policy)
        val builder = SpannableString(agreementTv1)
        // Uses the last match, since the format string also carries the app name. If the label is
        // missing, the range is 0..0 and nothing is clickable.
        val serviceStart = if (agreementTv1.lastIndexOf(serviceAgreement) != -1) agreementTv1.lastIndexOf(serviceAgreement) else 0
        val serviceEnd = if (agreementTv1.lastIndexOf(serviceAgreement) != -1) agreementTv1.lastIndexOf(serviceAgreement) + serviceAgreement.length else 0
        val serviceAgreementSpan = object : ClickableSpan() {
            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.color = this@PPSAUpdateBottomDialog.color(R.color.key_theme)
                ds.isUnderlineText = true
                ds.isFakeBoldText = true

            }
            override fun onClick(widget: View) {
                goToServiceAgreementPage()
            }
        }
        builder.setSpan(serviceAgreementSpan, serviceStart, serviceEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        val policyStart = if (agreementTv1.lastIndexOf(privacyPolicy) != -1) agreementTv1.lastIndexOf(privacyPolicy) else 0
        val policyEnd = if (agreementTv1.lastIndexOf(privacyPolicy) != -1) agreementTv1.lastIndexOf(privacyPolicy) + privacyPolicy.length else 0
        val privacyPolicySpan = object : ClickableSpan() {
            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.color = this@PPSAUpdateBottomDialog.color(R.color.key_theme)
                ds.isUnderlineText = true
                ds.isFakeBoldText = true
            }

            override fun onClick(widget: View) {
                goToPrivacyPolicyPage()
            }
        }
        builder.setSpan(privacyPolicySpan, policyStart, policyEnd,  Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        // Keeps the tapped link from flashing a highlight background.
        agreementTv.highlightColor = Color.TRANSPARENT
        agreementTv.text = builder
        // Without LinkMovementMethod the ClickableSpan onClick handlers never fire.
        agreementTv.movementMethod = LinkMovementMethod.getInstance()
    }

    private fun bindAction(view: View) {
        val btnLeft = view.findViewById<Button>(R.id.btn_left)
        val btnRight = view.findViewById<Button>(R.id.btn_right)

        btnLeft.click { dealPPSA(false) }

        btnRight.click { dealPPSA(true) }
    }

    private fun goToServiceAgreementPage() {
        requireContext().jumpPhoneBrowser(
            url = "https://www.app.example/" + string(R.string.serviceAgreement_url),
            title = string(R.string.label_service_agreement)
        )
    }

    private fun goToPrivacyPolicyPage() {
        requireContext().jumpPhoneBrowser(
            url = "https://www.app.example/" + string(R.string.privacyPolicy_url),
            title = string(R.string.label_privacy_policy)
        )
    }

    private fun dealPPSA(isAgree: Boolean) {
        // 1 is sent for agree and 2 for decline.
        val dealType = if (isAgree) 1 else 2
        loadingDialog = LoadingDialog(requireContext())
        loadingDialog?.show()
        ApiService.api.dealPPSA(ppsaInfoEvent?.id.toString(), dealType)
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(null, {
                // On decline the loading dialog stays up. signOut reuses this same instance and
                // withLoading dismisses it.
                if (!isAgree) {
                    signOut()
                } else {
                    val user = UserManager.instance.user
                    user?.agreedPpsaID = ppsaInfoEvent?.id.toString()
                    // Dismissing runs onDismiss, which fires the callback and posts the dismiss
                    // event.
                    dialog?.dismiss()
                    loadingDialog?.dismiss()
                }
            }))
    }

    private fun signOut() {
        ApiService.api.signOut()
            .compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(HttpResultSubscriber(this, {
                boolean(R.bool.new_live_support)
                BaseApplication.showTokenInvalid = false

                UserManager.instance.signOut()

                // Reset these user preferences to their default values
                SharedPreferenceUtil.put("key_is_first_time", false)
                SharedPreferenceUtil.put("key_current_guide_view", 0)
                SharedPreferenceUtil.put("key_spark_timer", 0)

                dialog?.dismiss()
            }, {
                ToastUtils.textToast(it.message)
            }))
    }

    /**
     * Shows loadingDialog on subscribe and hides it in doFinally, so it closes on success, error
     * or cancel. If dealPPSA has not created it yet, both steps do nothing.
     */
    private fun <T> withLoading(): FlowableTransformer<T, T> = FlowableTransformer { upstream ->
        upstream.doOnSubscribe {
            loadingDialog?.show()
        }.doFinally {
            loadingDialog?.dismiss()
        }
    }

    override fun show(manager: FragmentManager, tag: String?) {
        super.show(manager, tag)
        // Posted right after super.show, which commits the fragment transaction but does not wait
        // for it.
        EventBusHelper.post(PPSADismissEvent(isShow = true, isDismiss = false))
    }

    override fun onDismiss(dialog: DialogInterface) {
        // The callback runs before the event is posted and before the fragment's own dismiss
        // handling.
        disMissCallback?.invoke()
        EventBusHelper.post(PPSADismissEvent(isShow = false, isDismiss = true))
        super.onDismiss(dialog)
    }
}
