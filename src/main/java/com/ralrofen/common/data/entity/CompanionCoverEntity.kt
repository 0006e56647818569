/*
 * A cover image choice: a URL plus whether it is currently selected.
 */
package com.ralrofen.common.data.entity

class CompanionCoverEntity(
    var coverUrl: String,
    var isSelect: Boolean
)
