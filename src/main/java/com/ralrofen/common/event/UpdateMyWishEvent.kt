/*
 * Has no fields; each instance differs from the others only by identity.
 */
package com.ralrofen.common.event

class UpdateMyWishEvent
