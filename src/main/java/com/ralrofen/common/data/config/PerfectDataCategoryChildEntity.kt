/*
 * Selectable child category option with id, pid and a selection flag.
 */
package com.ralrofen.common.data.config

import java.io.Serializable

data class PerfectDataCategoryChildEntity(
    var category: String = "",
    var id: Int = 0,
    var pid: Int = 0,
    var isSelected: Boolean = false
): Serializable
