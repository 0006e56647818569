/*
 * Mutable record of one filter choice; examplePic holds a drawable resource id and stays 0 until
 * it is assigned.
 */
package com.ralrofen.user.imageFilter

data class PhotoFilterEntity(
    var name:String = "",
    var type:Int,
    var filterType:Int,
    var examplePic:Int = 0
)
