package com.ralrofen.sign.fragment

import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.sign.R
import com.ralrofen.common.R as CommonR

/**
 * Living-with step: one choice from the type list, sent under the disability key.
 */
class RegisterLivingWithFragment : RegisterChoiceFragment() {
    override val choiceId get() = R.id.tv_living_with
    override val titleRes get() = CommonR.string.sign_living_with
    override val paramKey get() = "user[disability]"
    override val layoutResId get() = R.layout.frg_register_living_with

    override fun types() = TypeConfig.getInstance().typeDisability.data
}
