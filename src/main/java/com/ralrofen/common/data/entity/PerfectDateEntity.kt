/*
 * Holds one record's text, place and location fields plus two attachment lists, as a mutable,
 * serializable data class that can be built empty and filled in field by field.
 */
package com.ralrofen.common.data.entity

import java.io.Serializable

/**
 * Because every parameter has a default, Kotlin also generates a no-argument constructor. Equality
 * and copy() use all fields, and copy() keeps the same attachment list objects.
 */
data class PerfectDateEntity(
    var category: String = "",
    var categoryId: Int = 0,
    var cityId: String = "",
    var cityName: String = "",
    var content: String = "",
    var contentPending: String = "",
    var countryAbbr: String = "",
    var countryCode: String = "",
    var countryId: String = "",
    var countryName: String = "",
    var id: String = "",
    var pid: Int = 0,
    var place: String = "",
    var placePending: String = "",
    var rn: Int = 0,
    var stateAbbr: String = "",
    var stateId: String = "",
    var stateName: String = "",
    var likeCnt: String = "",
    var attachments: MutableList<AttachmentEntity> = mutableListOf(),
    var videoAttachments: MutableList<AttachmentEntity> = mutableListOf()
):Serializable {
}
