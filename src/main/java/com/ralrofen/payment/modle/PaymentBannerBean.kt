package com.ralrofen.payment.modle

/**
 * One page of a payment banner. upgradeType is the banner adapters' view type (3 plain feature
 * card, 1 liked-me card, ...); icon is a drawable id; userGender picks the pronoun of the
 * liked-me and visitor cards.
 */
data class PaymentBannerBean(
    var title: String = "",
    var content: String = "",
    var icon: Int = 0,
    var bannerType: String = "",
    var upgradeType: Int = 0,
    var userGender: Int = 0,
)
