/*
 * Immutable-shaped serializable record describing one premium wink icon, with empty URLs and
 * not-displayed defaults.
 */
package com.ralrofen.common.helper

import java.io.Serializable

data class PremiumWinkIconEntity(
    var id: String,
    var name: String,
    var displayName: String,
    var url: String = "",
    var lottieUrl: String = "",
    var displayed : Boolean = false
) : Serializable
