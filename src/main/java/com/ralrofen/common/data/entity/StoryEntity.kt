/*
 * Holds one story record as mutable properties with defaults; being a data class, its equality,
 * hashing and copy use every property, including the attachments list contents.
 */
package com.ralrofen.common.data.entity

data class StoryEntity(var anonymous: Int = 0,
                       var cityId: Int = 0,
                       var consentShow: Int = 0,
                       var content: String = "",
                       var countryId: Int = 0,
                       var hasPhoto: Int = 0,
                       var stateId: Int = 0,
                       var storyId: String = "",
                       var userId: String = "",
                       var username: String = "",
                       var attachments: MutableList<AttachmentEntity> = mutableListOf())
