/*
 * No fields at all, so creating one needs no arguments or setup.
 */
package com.ralrofen.common.event

class ChangePetPhotoToPublicEvent
