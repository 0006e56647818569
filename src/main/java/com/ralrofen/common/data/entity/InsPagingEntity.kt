/*
 * Carries paging cursors and next/previous links for a list response; an absent link stays an
 * empty string.
 */
package com.ralrofen.common.data.entity

import java.io.Serializable

data class InsPagingEntity(
        var cursors: InsCursorsEntity = InsCursorsEntity(),
        var next: String = "",
        var previous: String = ""
) : Serializable
