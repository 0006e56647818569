/*
 * Data class with one read-only success flag, so equal flags give equal instances.
 */
package com.ralrofen.common.event

data class LivenessStateEvent(val isSuccess: Boolean)
