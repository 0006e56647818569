/*
 * Holds a single token string, which is empty unless set.
 */
package com.ralrofen.common.data.entity

data class AgoraTokenEntity(
    var token: String = ""
)
