package com.ralrofen.common.router.provider

import com.alibaba.android.arouter.facade.template.IProvider

/**
 * What the Google sign-in module offers to the others.
 */
interface IGoogleProvider : IProvider {
    fun googleLogout()
}
