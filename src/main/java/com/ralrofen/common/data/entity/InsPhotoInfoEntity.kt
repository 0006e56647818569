/*
 * Pairs a page of photo entries with their paging data; a photo's children nest this same type.
 */
package com.ralrofen.common.data.entity

import java.io.Serializable

data class InsPhotoInfoEntity(
        var data: List<InsPhotoEntity> = mutableListOf(),
        var paging: InsPagingEntity = InsPagingEntity()
) : Serializable
