/*
 * Plain class holding two read-only flags; not a data class, so equality is by identity.
 */
package com.ralrofen.common.event

class PPSADismissEvent(val isShow:Boolean, val isDismiss:Boolean)
