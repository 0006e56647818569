/*
 * Holds three string fields, each empty by default.
 */
package com.ralrofen.common.data.entity

data class MatchNotSugEntity(
    var canProvideSuggest:String="",
    var reason:String="",
    var suggestion:String="",
)
