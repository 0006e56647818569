/*
 * Category with its list of child options, which is empty by default.
 */
package com.ralrofen.common.data.config

import java.io.Serializable

data class PerfectDataCategoryEntity(
    var category: String = "",
    var children: List<PerfectDataCategoryChildEntity> = arrayListOf(),
    var id: Int = 0
): Serializable
