/*
 * Holds the last joke text and a count, empty and zero by default.
 */
package com.ralrofen.common.event

class UpdateJokesEvent(var lastJoke:String = "", var count:Int = 0)
