/*
 * Holds a required mutable description and a count that defaults to zero.
 */
package com.ralrofen.common.event

class UpdateFriendlyJokeEvent(var des:String, var count:Int = 0)
