/*
 * Shows a horizontal, centred row of badges for a user: a premium label, a photo-verification icon
 * and at most one of two certification labels. Each badge view is built lazily on first use and
 * then reused. setUser clears the row and re-adds only the badges the user qualifies for, always
 * in the order premium, photo, income, multimillionaire. All text badges share one style from
 * createText, and every badge gets the same left margin from setMargin.
 */
package com.ralrofen.common.view

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import com.ralrofen.common.R
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.util.userNeedShowVerifyIncomeIcon
import com.ralrofen.common.util.userNeedShowVerifyMIcon
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.string

class UserCertifiedIconLayout constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) :
    LinearLayout(context, attrs, defStyleAttr) {
    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    /**
     * Used both as each badge's left margin and as the text badges' left and right padding.
     */
    private val space by lazy { 4.dp2Px() }
    private val padTop by lazy { 1.dp2Px() }

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER
    }

    private val photoVerify by lazy {
        ImageView(context).also { imageView ->
            imageView.setImageResource(R.drawable.icon_photo_verify_black)
            setMargin(imageView)
        }
    }
    private val goldPremium by lazy {
        createText(string(R.string.label_premium))
    }

    private val incomeVerify by lazy {
        createText(string(R.string.label_certified_millionaire))
    }

    private val millionaireVerify by lazy {
        createText(string(R.string.label_certified_multimillionaire))
    }

    private fun createText(label: String): TextView {
        // This runs once per label, because each label property is lazy.
        val font = ResourcesCompat.getFont(context, com.ralrofen.libs.R.font.mm_hind_medium)
        return TextView(context).apply {
            text = label
            textSize = 9f
            gravity = Gravity.CENTER
            typeface = font
            isAllCaps = true
            color(R.color.text_theme).run { setTextColor(this) }
            setPadding(space, padTop, space, 0)
            setBackgroundResource(R.drawable.bg_profile_user_premium_tag)
            setMargin(this)
        }
    }

    /**
     * The space-wide left margin separates each badge from the one before it, including the first
     * one.
     */
    private fun setMargin(view: View) {
        val margin = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
            setMargins(space, 0, 0, 0)
        }
        view.layoutParams = margin
    }

    fun setUser(user: UserEntity) {
        // The cached badge views must be detached before they are added again, because addView
        // throws for a child that already has a parent.
        removeAllViews()
        if (user.isGold()) {
            addView(goldPremium)
        }
        if (user.isVerified()) {
            addView(photoVerify)
        }

        // The income icon is left out when the multimillionaire icon is shown
        val showIncomeVerifiedIcon = userNeedShowVerifyIncomeIcon(
            user.incomeVerified(),
            user.gender
        ) && !userNeedShowVerifyMIcon(user.multiMillionaireVerified(), user.gender)
        // When this is true, showIncomeVerifiedIcon is false, so only one of the two certification
        // labels is ever added.
        val showMIcon = userNeedShowVerifyMIcon(user.multiMillionaireVerified(), user.gender)
        if (showIncomeVerifiedIcon) {
            addView(incomeVerify)
        }
        if (showMIcon) {
            addView(millionaireVerify)
        }
    }
}
