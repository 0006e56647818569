/*
 * Binds one verification row for view type 0, deriving its labels, icon, masked contact text and
 * click action from the entity's status and type. convert first resets and shows views by status,
 * then re-attaches verifyView's end constraint to whichever sibling that status keeps, and finally
 * installs a click handler. The handler routes to the constructor callbacks, or to incomeVerify,
 * which may show a dialog leading to profile editing instead of starting the income flow. Pending
 * rows open a dialog whose "contact us" span opens feedback and closes that same dialog through
 * the contractUsDialog field.
 */
package com.ralrofen.user.adapter

import android.text.SpannableString
import android.text.Spanned
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.VerificationsEntity
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.router.go
import com.ralrofen.common.util.MasonClickableSpan
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.common.util.buildSpannableString
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.int_
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.addRegisteredFlag
import com.ralrofen.common.extend.setLPWidth
import com.ralrofen.common.extend.margin
import com.ralrofen.user.R

/**
 * Callbacks come from the host; goDownloadCertificate and goVerifyIncome receive the clicked
 * item's type, and showMainPhotoTip runs when the user has no photos.
 */
class VerificationCommonProvider(
    private val goVerifyPhoto: () -> Unit,
    private val goVerifyEmail: () -> Unit,
    private val goVerifyPhone: () -> Unit,
    private val goDownloadCertificate: ((Int) -> Unit),
    private val goVerifyIncome: ((Int) -> Unit),
    private val goVerifyQualitySingle: (() -> Unit),
    private val showMainPhotoTip: (() -> Unit)
) : BaseItemProvider<VerificationsEntity>() {

    override val layoutId: Int get() {
        return R.layout.item_verification
    }

    /**
     * The multi-type adapter picks a provider by this value; VerificationTextProvider answers 1.
     */
    override val itemViewType: Int get() {
        return 0
    }

    // status: 0 not verified, 1 verified, 2 pending, 3 failed
    // type: 1 photo, 5 email, 6 quality single, 7 phone; 0, 2, 3, 4 go through the income check
    override fun convert(helper: BaseViewHolder, item: VerificationsEntity) {
        val rootView = helper.getView<View>(R.id.clRoot)
        val alreadyVerify = helper.getView<TextView>(R.id.tvAlreadyVerify)
        val notVerifyTip = helper.getView<TextView>(R.id.tvNotVerifyTip)
        val verifyTitle = helper.getView<TextView>(R.id.tvVerify)
        val ivNew = helper.getView<ImageView>(R.id.iv_new)
        val ivVerify = helper.getView<ImageView>(R.id.ivVerify)
        val pendingTv = helper.getView<TextView>(R.id.tvVerifyPending)
        val verifyView = helper.getView<LinearLayout>(R.id.verifyView)
        // view that verifyView is constrained to end before
        var endAnchor: View = pendingTv
        ivVerify.gone()
        // The badge shows only for verified certificate types, but its text is still assigned
        // below for every row, so later branches may override both.
        alreadyVerify.visible(item.status == 1 && (item.type in listOf(4, 3, 6, 0)))
        alreadyVerify.text =
            if (item.type in listOf(4, 3, 2, 6, 0)
            ) string(R.string.label_click_to_check_certificate) else string(R.string.label_already_verified).uppercase()
        helper.setVisible(R.id.Verified, item.status == 1)
        notVerifyTip.visible(item.status == 0 || item.status == 3)
        notVerifyTip.text = item.tip
        // Status values outside 0 to 3 leave the pending label and arrow as a recycled holder last
        // set them.
        when (item.status) {
            0 -> {
                helper.setGone(R.id.tvVerifyPending, true)
                helper.setGone(R.id.verifyArrow, false)
                endAnchor = ivNew
            }

            1 -> {
                helper.setGone(R.id.verifyArrow, true)
                helper.setGone(R.id.tvVerifyPending, true)
                when (item.type) {
                    // The user is read with !! here, so a verified phone row needs a loaded user
                    // or binding throws.
                    7 -> {
                        alreadyVerify.visible(
                            UserManager.getInstance().user!!.phone.isNotEmpty() ||
                                UserManager.getInstance().user!!.phoneCountry.isNotEmpty()
                        )
                        val phoneCountry =
                            if (UserManager.getInstance().user!!.phoneCountry.isNotEmpty()) {
                                "+" + UserManager.getInstance().user!!.phoneCountry + "  "
                            } else {
                                ""
                            }
                        alreadyVerify.buildSpannableString {
                            var phone = UserManager.getInstance().user!!.phone
                            // keep the first digit and the last four, mask the rest
                            if (phone.length >= 6) {
                                // Example: "13812345678" (length 11) becomes "1******5678", and
                                // "123456" becomes "1*3456"; shorter numbers are shown unmasked.
                                phone = phone.replaceRange(1, phone.length - 4, "*".repeat(phone.length - 5))
                            }
                            addText(phoneCountry + phone, true) {
                                config(
                                    alreadyVerify.context.getColor(com.ralrofen.libs.R.color.text_theme),
                                    false,
                                    fontRes = com.ralrofen.libs.R.font.mm_hind_medium
                                ) {}
                            }
                        }
                        // Set after building the span so the size applies to the whole masked
                        // number.
                        alreadyVerify.textSize = 14f
                    }

                    // Email is plain text, so font and colour go on the view rather than into a
                    // span as for the phone.
                    5 -> {
                        alreadyVerify.typeface =
                            ResourcesCompat.getFont(
                                alreadyVerify.context,
                                com.ralrofen.libs.R.font.mm_hind_medium
                            )
                        alreadyVerify.setTextColor(
                            alreadyVerify.context.getColor(
                                com.ralrofen.libs.R.color.text_theme
                            )
                        )
                        alreadyVerify.visible(UserManager.getInstance().user!!.email.isNotEmpty())
                        val email = UserManager.getInstance().user!!.email
                        val index = email.indexOf("@")
                        // keep the first and the last character before "@", mask the rest
                        alreadyVerify.text =
                            if (index >= 3) {
                                email.replaceRange(1, index - 1, "*".repeat(index - 2))
                            } else {
                                email
                            }
                        alreadyVerify.textSize = 14f
                    }
                }
                // Both non-pending statuses hide tvVerifyPending, so verifyView anchors to ivNew
                // instead.
                endAnchor = ivNew
            }

            2 -> {
                // A pending quality-single row keeps its arrow because clicking it reopens that
                // flow.
                helper.setGone(R.id.verifyArrow, item.type != 6)
                helper.setGone(R.id.tvVerifyPending, false)
                helper.setText(R.id.tvVerifyPending, string(R.string.pending))
            }

            3 -> {
                helper.setGone(R.id.tvVerifyPending, false)
                helper.setText(R.id.tvVerifyPending, string(R.string.verify_failed))
                helper.setGone(R.id.verifyArrow, false)
            }
        }
        // Writing the params back is what makes the new endToStart take effect on the next layout.
        val constraintSet = verifyView.layoutParams as ConstraintLayout.LayoutParams
        constraintSet.endToStart = endAnchor.id
        verifyView.layoutParams = constraintSet
        verifyTitle.text = item.title
        ivNew.gone()
        // Type 4 gets a wider icon with a smaller margin, stretched with FIT_XY; every other type
        // is centred at 26dp.
        if (item.type == 4) {
            ivVerify.setLPWidth(36.dp2Px())
            ivVerify.margin(7.dp2Px())
            ivVerify.scaleType = ImageView.ScaleType.FIT_XY
        } else {
            ivVerify.setLPWidth(26.dp2Px())
            ivVerify.margin(12.dp2Px())
            ivVerify.scaleType = ImageView.ScaleType.FIT_CENTER
        }
        helper.setImageDrawable(R.id.ivVerify, item.icon)
        if (item.addRegisteredFlag) {
            verifyTitle.addRegisteredFlag(item.title)
        }
        // The three checks test disjoint status values, so one click triggers at most one of them.
        rootView.click {
            if (item.status == 2) {
                if (item.type == 6) {
                    goVerifyQualitySingle.invoke()
                } else {
                    // A pending photo row reopens the photo flow only when canSendVerifyPhoto is
                    // 1; otherwise the pending dialog appears.
                    if (item.type == 1 && UserManager.getInstance().user?.canSendVerifyPhoto == 1) {
                        goVerifyPhoto.invoke()
                    } else {
                        val tips = SpannableString(string(com.ralrofen.common.R.string.pending_tips))
                        val contactUs = string(com.ralrofen.common.R.string.pending_tips_contact_us)
                        // The span covers the first occurrence of the contact-us string inside the
                        // tips string, so both resources must contain it verbatim.
                        val contactUsIndex =
                            string(com.ralrofen.common.R.string.pending_tips).indexOf(contactUs)
                        tips.setSpan(
                            MasonClickableSpan(context.color(com.ralrofen.common.R.color.text_theme), true, false) {
                                go("/setting/feedback")
                                contractUsDialog?.dismiss()
                            },
                            contactUsIndex, contactUsIndex + contactUs.length,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                        // Kept in the field so the span's click handler, created before this
                        // assignment, can dismiss it.
                        contractUsDialog = CustomAlertDialog(
                            context,
                            rightText = string(com.ralrofen.common.R.string.label_ok),
                            pan = tips,
                            contentNeedPan = true,
                            canceledOutSide = true,
                            rightBtnColor = com.ralrofen.common.R.color.text_theme
                        ).also { it.show() }
                    }
                }
            }
            if (item.status == 0 || item.status == 3) {
                when (item.type) {
                    0, 2, 3, 4 -> {
                        // A missing user or photo list counts as zero photos, which shows the tip
                        // and ends the click.
                        val size = UserManager.getInstance().user?.photos?.size ?: 0
                        if (size <= 0) {
                            showMainPhotoTip.invoke()
                            return@click
                        }
                        if (item.type == 4) {
                            verifyTitle.text = item.title
                            SharedPreferenceUtil.put("key_is_show_rate_in_match", true)
                            incomeVerify(item.type)
                        } else {
                            // With no loaded user the click does nothing for types 0, 2 and 3.
                            UserManager.getInstance().user?.let {
                                // Users already verified with income type 2 get a blocking notice
                                // instead of another income check.
                                if (it.verifiedIncome == 1 && it.verifiedIncomeType == 2) {
                                    CustomAlertDialog(
                                        context,
                                        content = string(com.ralrofen.common.R.string.tip_multimillionaire_have_verified),
                                        rightText = string(com.ralrofen.common.R.string.label_ok),
                                        rightBtnColor = com.ralrofen.common.R.color.text_theme,
                                        canceledOutSide = false
                                    ).show()
                                } else {
                                    incomeVerify(item.type)
                                }
                            }
                        }
                    }

                    1 -> {
                        goVerifyPhoto.invoke()
                    }

                    5 -> {
                        goVerifyEmail.invoke()
                    }

                    6 -> {
                        goVerifyQualitySingle.invoke()
                    }

                    7 -> {
                        goVerifyPhone.invoke()
                    }
                }
            }
            // Verified certificate types start a download with the item's type.
            if ((item.type in listOf(3, 4, 6, 0)) && item.status == 1
            ) {
                goDownloadCertificate.invoke(item.type)
            }
        }
    }

    /**
     * Income and net worth default to 0 when there is no user. Types 2 and 3 stop at a dialog when
     * both values are below their resource minimums; for example, a user with 0 and 0 is stopped
     * if both minimums are positive. Type 4 stops when checkConditions is true. Type 0 and every
     * case that passes these checks call goVerifyIncome.
     */
    private fun incomeVerify(type: Int) {
        val income = UserManager.getInstance().user?.income ?: 0L
        val netWorth = UserManager.getInstance().user?.netWorth ?: 0L
        if (type == 4) {
            SharedPreferenceUtil.put("key_is_show_rate_in_match", true)
        }
        if ((type == 3 || type == 2) &&
            income < int_(com.ralrofen.common.R.integer.minimum_income_certified) &&
            netWorth < int_(com.ralrofen.common.R.integer.minimum_networth_certified)) {
            CustomAlertDialog(
                context,
                content = string(com.ralrofen.common.R.string.tips_verify_least),
                rightText = string(com.ralrofen.common.R.string.label_ok),
                rightBtnColor = com.ralrofen.common.R.color.text_theme,
                rightAction = {
                    go("/user/editProfile"){
                        // Tells the profile editor to open with income selection requested.
                        withBoolean("choose_income", true)
                    }
                }
            ).show()
        } else if (type == 4 && checkConditions(income, netWorth)) {
            CustomAlertDialog(
                context,
                content = string(com.ralrofen.common.R.string.tips_verify_least_multimillionaire),
                rightText = string(com.ralrofen.common.R.string.label_ok),
                rightBtnColor = com.ralrofen.common.R.color.text_theme,
                rightAction = {
                    go("/user/editProfile") {
                        withBoolean("choose_income", true)
                    }
                }
            ).show()
        } else {
            goVerifyIncome.invoke(type)
        }
    }

    /**
     * Compares the numbers' decimal strings against fixed lists; for example, income 30 makes the
     * result false, so type 4 proceeds to goVerifyIncome.
     */
    private fun checkConditions(income: Long, netWorth: Long): Boolean {
        val mutiIncomes = listOf("29", "30", "31", "32")
        val mutiNetWorths = listOf("9", "10", "11")
        return !mutiIncomes.contains(income.toString()) && !mutiNetWorths.contains(netWorth.toString())
    }

    /**
     * Shared between the pending dialog's creation and its span callback; it holds the most recent
     * dialog.
     */
    private var contractUsDialog: CustomAlertDialog? = null
}
