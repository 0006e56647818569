/*
 * An event with no payload, so its type is its only information.
 */
package com.ralrofen.common.event

class UpdateProfileVideoEvent
