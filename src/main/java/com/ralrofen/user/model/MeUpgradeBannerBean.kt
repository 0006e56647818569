/*
 * Serializable banner data; the no-argument constructor defaults to empty strings and -1.
 */
package com.ralrofen.user.model

import java.io.Serializable

class MeUpgradeBannerBean(
    var title: String,
    var content: String,
    var type: Int,
    var bannerType: String
) : Serializable {
    constructor() : this("", "", -1, "")
}
