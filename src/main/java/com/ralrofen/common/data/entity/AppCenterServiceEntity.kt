package com.ralrofen.common.data.entity

import java.io.Serializable

/**
 * A service listed in the app center: the server's title, detail and reviews of the local entry
 * with the same id; one of them may carry the running blog contest and its hashtag.
 */
data class AppCenterServiceEntity(
    var id: Int = 0,
    var name: String = "",
    var itemTitle: String = "",
    var itemDetail: String = "",
    var avgScore: Double = 0.0,
    var reviewCnt: Int = 0,
    var reviewList: MutableList<AppCenterReviewEntity> = mutableListOf(),
    var contestId: String = "",
    var hashtag: Hashtag = Hashtag()
) : Serializable {

    data class Hashtag(var id: String = "", var descr: String = "") : Serializable
}
