package com.ralrofen.sign.design

import android.content.Context
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.libs.BaseFragment

/**
 * Base of the design-flow steps. The host activity is the IRegisterDesign; the values entered are
 * kept in its map and in preferences, so RegisterViewModel can restore them.
 */
abstract class RegisterDesignFragment : BaseFragment() {
    protected var register: IRegisterDesign? = null

    protected val registerMap: Map<String, String>
        get() = register?.getRegisterMap() ?: emptyMap()

    override fun onAttach(context: Context) {
        super.onAttach(context)
        register = context as? IRegisterDesign
    }

    override fun onDetach() {
        register = null
        super.onDetach()
    }

    protected fun putRegisterParameter(param: Pair<String, String>) {
        (registerMap as? MutableMap<String, String>)?.put(param.first, param.second)
        SharedPreferenceUtil.put(param.first, param.second)
    }
}
