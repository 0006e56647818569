/*
 * Pairs a required read-only user id with a read-only hide flag.
 */
package com.ralrofen.common.event

class UpdateHideFromSearchEvent(val userId:String, val isHide:Boolean)
