/*
 * Holds a read-only type plus mutable content and smaller content, all empty by default.
 */
package com.ralrofen.common.event

data class UpdateMoreInfoStoryEvent(
    val type:String = "",
    var content:String = "",
    var smallerContent:String = "")
