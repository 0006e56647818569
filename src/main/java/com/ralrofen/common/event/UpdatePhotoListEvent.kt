/*
 * Holds one mutable refresh flag, false unless the sender sets it.
 */
package com.ralrofen.common.event

class UpdatePhotoListEvent(var isRefresh:Boolean = false)
