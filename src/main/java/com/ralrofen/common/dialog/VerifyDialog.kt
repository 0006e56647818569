/*
 * Shows a full-screen prompt urging the logged-in user to verify, filled in with another user's
 * profile from ListUserEntity. Callers go through shouldShow, which builds and shows the dialog
 * only when every gate passes. The views are populated in onCreate, which runs on the first
 * show(). show() records the day under the same key that shouldShow checks, so the prompt appears
 * at most once per day. The ID-verification option is hidden unless a resource flag is on and the
 * logged-in user's location matches.
 */
package com.ralrofen.common.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.Space
import android.widget.TextView
import com.ralrofen.common.R
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.data.config.getMultiData
import com.ralrofen.common.data.entity.ListUserEntity
import com.ralrofen.common.extend.keepOriginTextSize
import com.ralrofen.common.extend.load
import com.ralrofen.common.helper.VerifyUserHelper
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.manager.showedToday
import com.ralrofen.common.router.go
import com.ralrofen.common.util.applyImmersion
import com.ralrofen.common.util.userNeedShowVerifyIncomeIcon
import com.ralrofen.common.util.userNeedShowVerifyMIcon
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.insets.fixInsetsByMargin
import com.ralrofen.libs.utils.Flog
import java.util.Locale

class VerifyDialog(context: Context, private val listUserEntity: ListUserEntity) :
    Dialog(context, com.ralrofen.libs.R.style.fullscreen_dialog) {

    private val btVerifyId by bind<Button>(R.id.btVerifyId)
    private val btVerifySelfie by bind<Button>(R.id.btnVerifyBySelfie)
    private val tvContent by bind<TextView>(R.id.tvContent)
    private val ivHeader by bind<ImageView>(R.id.ivHeader)
    private val ivApproveIdea by bind<ImageView>(R.id.ivApproveIdea)
    private val ivClose by bind<ImageView>(R.id.ivClose)
    private val tvGender by bind<TextView>(R.id.tvGender)
    private val tvName by bind<TextView>(R.id.tvName)

    private val photoVerify by bind<ImageView>(R.id.profile_iv_photo_verify)

    private val incomeVerify by bind<TextView>(R.id.tv_income_verify)

    private val tvVerifyMultimillionaire by bind<TextView>(R.id.tvVerifyMultimillionaire)
    private val tvOr by bind<TextView>(R.id.tvOr)
    private val dividerLeft by bind<View>(R.id.divideLeft)
    private val dividerRight by bind<View>(R.id.divideRight)
    private val premium by bind<TextView>(R.id.premium)

    private val bottomSpace: Space by bind(R.id.bottom_space)

    private val tvTitle: TextView by bind(R.id.tvTitle)

    /**
     * Each size is applied through keepOriginTextSize with a fixed value. The views come from
     * dialog_verify, so this must run after setContentView.
     */
    private fun initFontSize() {
        tvContent.keepOriginTextSize(15f)
        tvGender.keepOriginTextSize(15f)
        tvName.keepOriginTextSize(15f)
        incomeVerify.keepOriginTextSize(10f)
        tvVerifyMultimillionaire.keepOriginTextSize(10f)
        tvOr.keepOriginTextSize(15f)
        premium.keepOriginTextSize(9f)
        tvTitle.keepOriginTextSize(16f)
        btVerifySelfie.keepOriginTextSize(14f)
        btVerifyId.keepOriginTextSize(14f)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_verify)
        window?.run {
            attributes.width = WindowManager.LayoutParams.MATCH_PARENT
            attributes.height = WindowManager.LayoutParams.MATCH_PARENT
            applyImmersion(false)
        }
        bottomSpace.fixInsetsByMargin()
        initFontSize()
        // Every action calls cancel() before navigating, which closes the dialog and fires any
        // cancel listener first.
        btVerifyId.click {
            cancel()
            AnalysisHelper.logEvent("Verify_Pop_Verify_Touch")
            go("/user/verifyId")
        }

        btVerifySelfie.click {
            cancel()
            VerifyUserHelper.getInstance().goVerify()
        }

        ivClose.click {
            cancel()
        }

        // Locale.ROOT makes the uppercasing independent of the device locale. For example, a
        // Turkish locale would otherwise change how "i" is uppercased.
        tvContent.text = context.getString(R.string.verify_dialog_content, listUserEntity.username.toUpperCase(Locale.ROOT))
        ivHeader.load(listUserEntity.avatar)
        // The label is the gender name from the TypeConfig lookup, then the dot string, a space,
        // and the location as a dotted address.
        tvGender.text =
                TypeConfig.getInstance().typeGender.getValueListByKey(listUserEntity.gender.toLong()).getMultiData() + context.getString(
            R.string.dot
        ) + " " + listUserEntity.location.toDotAddress()
        tvName.text = listUserEntity.username.toUpperCase(Locale.ROOT) + ", " + listUserEntity.age
        photoVerify.visible(listUserEntity.isVerified)
        ivApproveIdea.visible(listUserEntity.isApprovedIdea)

        // Income is shown only when the millionaire badge is not shown, so the two badges never
        // appear together.
        val isShowIncomeVerify = userNeedShowVerifyIncomeIcon(
                listUserEntity.incomeVerified(),
                listUserEntity.gender
            ) && !userNeedShowVerifyMIcon(listUserEntity.multiMillionaireVerified(), listUserEntity.gender)

        //收入
        incomeVerify.visible(isShowIncomeVerify)
        tvVerifyMultimillionaire.visible(userNeedShowVerifyMIcon(listUserEntity.multiMillionaireVerified(), listUserEntity.gender))
        // Hides the ID button, the "or" text and both dividers together, so the selfie button
        // stands alone.
        val remove = {
            btVerifyId.gone()
            tvOr.gone()
            dividerRight.gone()
            dividerLeft.gone()
        }
        // The ID verification option is kept only for users located in state 4245 / Illinois
        if (boolean(R.bool.has_liveness_verify)) {
            // The location check uses the logged-in user, not listUserEntity.
            val user = UserManager.getInstance().user
            val stateId = user?.location?.stateId
            val curLocation = user?.curLocation
            when {
                // An empty branch keeps the ID option, because nothing is removed.
                stateId == "4245" || curLocation?.stateId == "4245" -> {

                }
                // The "Illinois" check is case-insensitive. If there is no user or location, every
                // test is false, so the else branch hides the option.
                curLocation?.curAddress?.contains("Illinois", true) == true || curLocation?.state?.equals("Illinois", true) == true -> {

                }
                else -> remove.invoke()
            }
        } else {
            // When the flag is off, the option is hidden regardless of location.
            remove.invoke()
        }

        premium.visible(listUserEntity.isGold)
    }

    override fun show() {
        super.show()
        // Writes the same key that shouldShow reads, so a later call on the same day returns
        // false.
        showedToday("KEY_VERIFY_DIALOG(user_id)", true)
        Flog.e("lifeCycle dialog", "show==" + this::class.java.name)
    }

    companion object {
        /**
         * Returns true only when it has shown the dialog. If there is no logged-in user, the
         * nullable comparisons with false fail, so nothing is shown.
         */
        fun shouldShow(context: Context, listUserEntity: ListUserEntity): Boolean {
            if (UserManager.getInstance().user?.isVerified == false && UserManager.getInstance().user?.isVerifyPhotoPending() == false && !showedToday(
                    "KEY_VERIFY_DIALOG(user_id)"
                )
                && listUserEntity.avatar.isNotEmpty()
            ) {
                // show() triggers onCreate and records today's display; the view event is logged
                // afterwards.
                VerifyDialog(context, listUserEntity).show()
                AnalysisHelper.logEvent("Verify_Pop_View")
                return true
            }
            return false
        }
    }
}
