/*
 * Serializable record pairing a sent wink's history id with its room id.
 */
package com.ralrofen.common.helper

import java.io.Serializable

data class PremiumWinkIconSendSuccessEntity(
    var historyId: Int,
    var roomId : String
) : Serializable
