/*
 * Empty class; it holds no photo details, only its own type.
 */
package com.ralrofen.common.event

class ChangeLuxuryPhotoToPublicEvent
