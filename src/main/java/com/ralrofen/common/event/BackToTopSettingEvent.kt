/*
 * Marker event with no payload; only its class tells receivers anything.
 */
package com.ralrofen.common.event

class BackToTopSettingEvent
