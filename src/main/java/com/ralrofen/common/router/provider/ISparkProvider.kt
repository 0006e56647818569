package com.ralrofen.common.router.provider

import com.alibaba.android.arouter.facade.template.IProvider

/**
 * What the spark (card) module offers to the others.
 */
interface ISparkProvider : IProvider {
    fun getFilterParams(): MutableMap<String, Any?>
}
