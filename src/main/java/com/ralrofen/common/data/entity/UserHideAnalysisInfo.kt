/*
 * Mutable numeric user fields, all zero by default; only disability is a Long.
 */
package com.ralrofen.common.data.entity

class UserHideAnalysisInfo {
    var disability: Long = 0
    var gender: Int = 0
    var hidden: Int = 0
    var hiddenGender: Int = 0
    var liked: Int = 0
    var likedMe: Int = 0
    var member: Int = 0
}
