/*
 * A base fragment shows a title, a text and a button for one required verification step, and each
 * subclass only supplies two string resources and the route its button opens. initView fills the
 * texts from the resources and wires the button to the lambda, so the subclasses need no view code
 * of their own.
 */
package com.ralrofen.common.force

import android.view.View
import android.widget.Button
import android.widget.TextView
import com.ralrofen.common.R
import com.ralrofen.common.router.CompSetting
import com.ralrofen.common.router.go
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.string

/**
 * A step of the forced verification: says what must be verified and opens the screen that does it.
 */
abstract class VerificationRequiredFragment(
    private val titleRes: Int,
    private val contentRes: Int,
    private val open: () -> Unit
) : BaseFragment() {
    private val tvTitle by bind<TextView>(R.id.tvTitle)
    private val tvContent by bind<TextView>(R.id.tvContent)
    private val btnVerify by bind<Button>(R.id.btnVerify)

    override val layoutResId get() = R.layout.fragment_verification_required

    /**
     * The resources are resolved here, when the view is made, not when the fragment is
     * constructed.
     */
    override fun initView(root: View) {
        tvTitle.text = string(titleRes)
        tvContent.text = string(contentRes)
        // Every tap runs open again; nothing here stops repeated taps.
        btnVerify.click { open() }
    }
}

/**
 * Opens the photo management route.
 */
class VerificationPhotoRequiredFragment : VerificationRequiredFragment(
    R.string.force_verify_photo_title, R.string.force_verify_photo_content, { go("/user/managePhoto") }
)

/**
 * Opens the liveness ID verification route.
 */
class VerificationIdRequiredFragment : VerificationRequiredFragment(
    R.string.force_verify_id_title, R.string.force_verify_id_content, { go("/user/verifyIdByLiveness") }
)

class VerificationPhoneRequiredFragment : VerificationRequiredFragment(
    R.string.force_verify_phone_title, R.string.force_verify_phone_content, {
        // The Setting route gets KEY_START_PAGE set to PATH_FRG_PHONE_NUMBER, naming the page to
        // open first.
        go(CompSetting.Setting.PATH) { withString(CompSetting.Setting.KEY_START_PAGE, CompSetting.Setting.PATH_FRG_PHONE_NUMBER) }
    }
)
