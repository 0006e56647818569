package com.ralrofen.common.util

import com.ralrofen.common.R
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.libs.extend.boolean

/** The income badge shows for a verified income, except on women where gender_skips_income is set. */
fun userNeedShowVerifyIncomeIcon(verified: Boolean, gender: Int): Boolean =
    verified && !(R.bool.gender_skips_income.boolean() && TypeConfig.instance.isFemale(gender))

/** The multimillionaire badge shows where certified millionaires are shown, by the same gender rule. */
fun userNeedShowVerifyMIcon(verified: Boolean, gender: Int): Boolean =
    R.bool.show_certified_millionaire.boolean() && userNeedShowVerifyIncomeIcon(verified, gender)

@JvmName("userNeedShowVerifyIncomeIconOf")
fun Boolean.userNeedShowVerifyIncomeIcon(gender: Int) = userNeedShowVerifyIncomeIcon(this, gender)

@JvmName("userNeedShowVerifyMIconOf")
fun Boolean.userNeedShowVerifyMIcon(gender: Int) = userNeedShowVerifyMIcon(this, gender)
