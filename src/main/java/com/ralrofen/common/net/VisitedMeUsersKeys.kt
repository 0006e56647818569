package com.ralrofen.common.net

/**
 * A sort value naming the visit-count field, visitedCnt.
 */
object VisitedMeUsersKeys {
    const val  SORT_VISITEDCNT="visitedCnt"
}
