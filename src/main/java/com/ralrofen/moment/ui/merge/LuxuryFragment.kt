package com.ralrofen.moment.ui.merge

import com.ralrofen.common.data.entity.TimeLineEntity
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.result.HttpResult
import io.reactivex.Flowable

/** The luxury photo moments, everyone's or one user's ("key_profile_id"). */
class LuxuryFragment : AllFragment() {
    override fun createRequest(): Flowable<HttpResult<List<TimeLineEntity>>> =
        ApiService.api.getTimeLinesOnlyLuxury(profileId.takeIf { it != 0 }, pageNum)
}
