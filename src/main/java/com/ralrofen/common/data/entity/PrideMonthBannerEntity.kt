/*
 * Pairs an Int image value with text content for a banner.
 */
package com.ralrofen.common.data.entity

/**
 * Unlike the preview entities, this class is not Serializable.
 */
data class PrideMonthBannerEntity(
    var image: Int,
    var content: String
)
