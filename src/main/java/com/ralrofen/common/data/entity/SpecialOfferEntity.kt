/*
 * Mutable coin amount with two purchase flags, defaulting to zero and false; unlike its neighbours
 * it is not Serializable.
 */
package com.ralrofen.common.data.entity

data class SpecialOfferEntity(
    var coins: Int = 0,
    var specialOffer: Boolean = false,
    var canBuy: Boolean = false,
)
