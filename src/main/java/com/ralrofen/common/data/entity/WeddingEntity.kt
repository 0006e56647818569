/*
 * Holds one record that Gson fills from JSON, mapping each property from the key named in its
 * SerializedName annotation, including a nested Address object.
 */
package com.ralrofen.common.data.entity

import com.google.gson.annotations.SerializedName

data class WeddingEntity(
    @SerializedName("address")
    val address: Address,
    @SerializedName("description")
    val description: String,
    @SerializedName("id")
    val id: String,
    @SerializedName("offical_url")
    val officalUrl: String,
    @SerializedName("phone")
    val phone: String,
    @SerializedName("price_range")
    val priceRange: String,
    @SerializedName("rating")
    val rating: Int,
    @SerializedName("review_count")
    val reviewCount: Int,
    @SerializedName("subject")
    val subject: String
)
