package com.ralrofen.common.data.entity

import java.io.Serializable

/**
 * A service listed in the app center.
 */
data class AppCenterServiceEntity(
    var id: String = "",
    var name: String = ""
) : Serializable
