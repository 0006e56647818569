/*
 * Plain mutable holder for one profile-completion item, every field defaulted.
 */
package com.ralrofen.user.entity

data class ProfileCompletionEntity(
    var icon: Int = 0,
    var title: String = "",
    var content: String = "",
    var completion: String = "",
    var type:String="",
    var sort:Int=0)
