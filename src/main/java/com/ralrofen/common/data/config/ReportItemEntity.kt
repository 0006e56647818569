/*
 * Selectable report option with description, id and a checked flag.
 */
package com.ralrofen.common.data.config

import java.io.Serializable

class ReportItemEntity(
    var descr: String = "",
    var id: String = "",
    var checked: Boolean = false
): Serializable
