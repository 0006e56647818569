package com.ralrofen.sign.fragment

import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.sign.R
import com.ralrofen.common.R as CommonR

/**
 * Income step: one choice from the income list. RegisterActivity skips it for non-male users when gender_skips_income is set.
 */
class RegisterIncomeFragment : RegisterChoiceFragment() {
    override val choiceId get() = R.id.tv_income
    override val titleRes get() = CommonR.string.sign_income
    override val paramKey get() = "user[income]"
    override val layoutResId get() = R.layout.frg_register_income

    override fun types() = TypeConfig.getInstance().typeIncome.data
}
