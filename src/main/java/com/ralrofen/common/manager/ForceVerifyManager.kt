package com.ralrofen.common.manager

import android.app.Activity
import android.content.Intent
import androidx.lifecycle.MutableLiveData
import com.ralrofen.common.R
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.force.ForcedCertificationActivity
import com.ralrofen.libs.extend.string

/**
 * The forced verification: a user whose mandatoryVerificationFlag is 1 must add a photo, verify
 * the ID and verify the phone before using the app.
 */
class ForceVerifyManager private constructor() {

    companion object {
        @get:JvmName("instance")
        val instance by lazy { ForceVerifyManager() }
        fun getInstance() = instance
    }

    val mandatoryVerificationFlag = MutableLiveData<Int?>()

    /** Counts the steps done since the verification began. */
    val forceVerifyCompleteStep = MutableLiveData(0)

    /** The steps still to do: photo, ID, phone. */
    val needForceVerifyStepCount: Int
        get() {
            val user = UserManager.instance.user ?: return 0
            return listOf(user.photos.isEmpty(), !user.isVerified(), !user.phoneVerified()).count { it }
        }

    /**
     * Tells the user which step is next; its button runs [next] (by default it opens the steps).
     */
    fun showForceVerifyTipDialog(activity: Activity, next: (() -> Unit)? = null) {
        val user = UserManager.instance.user
        val (title, content) = when {
            user == null || user.photos.isEmpty() -> R.string.force_verify_photo_title to R.string.force_verify_photo_content
            !user.isVerified() -> R.string.force_verify_id_title to R.string.force_verify_id_content
            else -> R.string.force_verify_phone_title to R.string.force_verify_phone_content
        }
        CustomAlertDialog(activity, title = title.string(), content = content.string(),
            rightText = R.string.verify_now.string(), canceledOutSide = false,
            rightAction = { next?.invoke() ?: showVerifyDialogOrGuideline(activity) }).show()
    }

    /** Opens the page that walks through the steps left, while any is left for a user who must verify. */
    fun showVerifyDialogOrGuideline(activity: Activity) {
        if (UserManager.instance.user?.mandatoryVerificationFlag == 1 && needForceVerifyStepCount > 0) {
            activity.startActivity(Intent(activity, ForcedCertificationActivity::class.java))
        }
    }
}
