package com.ralrofen.common.data.entity

import java.io.Serializable

/**
 * An advertisement shown when the app opens.
 */
data class OpenAppAdvertisementEntity(
    var id: String = "",
    var url: String = ""
) : Serializable
