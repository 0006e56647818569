/*
 * Wraps a single mutable expired flag, which is false unless set.
 */
package com.ralrofen.common.event

class PremiumExpireEvent(var expired: Boolean = false)
