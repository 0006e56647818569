/*
 * Carries one charity-category story, with its author, age, gender and approval details, as a
 * mutable Java-serializable object whose Gson keys all equal the property names.
 */
package com.ralrofen.common.data.entity

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Not a data class, so two instances compare by identity; serializing one also serializes every
 * attachment, which needs AttachmentEntity to be serializable too.
 */
class StoryOfCharityEntity(@SerializedName("age")
                           var age: String = "",
                           @SerializedName("approveBy")
                           var approveBy: String = "",
                           @SerializedName("approvedTime")
                           var approvedTime: Int = 0,
                           @SerializedName("attachments")
                           var attachments: List<AttachmentEntity> = emptyList(),
                           @SerializedName("categoryId")
                           var categoryId: String = "",
                           @SerializedName("categoryName")
                           var categoryName: String = "",
                           @SerializedName("content")
                           var content: String = "",
                           @SerializedName("gender")
                           var gender: Int = 0,
                           @SerializedName("userId")
                           var userId: Int = 0,
                           @SerializedName("username")
                           var username: String = "") : Serializable
